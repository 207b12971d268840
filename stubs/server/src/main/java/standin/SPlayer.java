/* Stand-in for the Minecraft server: SPlayer. */
package standin;

public class SPlayer extends SLivingEntity implements org.bukkit.entity.Player {
    @Override
    public boolean canSee(org.bukkit.entity.Player p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void closeInventory() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.net.InetSocketAddress getAddress() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean getAllowFlight() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.EntityEquipment getEquipment() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public float getExp() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getFoodLevel() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.GameMode getGameMode() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.PlayerInventory getInventory() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.ItemStack getItemOnCursor() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getLevel() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.Set<String> getListeningPluginChannels() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.InventoryView getOpenInventory() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public float getSaturation() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Scoreboard getScoreboard() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasPermission(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void hidePlayer(org.bukkit.plugin.Plugin p0, org.bukkit.entity.Player p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isFlying() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isOnGround() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isOnline() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isPermissionSet(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isSneaking() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void kickPlayer(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void resetTitle() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void saveData() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void sendMessage(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void sendPluginMessage(org.bukkit.plugin.Plugin p0, String p1, byte[] p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void sendTitle(String p0, String p1, int p2, int p3, int p4) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setAllowFlight(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCompassTarget(org.bukkit.Location p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setExp(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFlying(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFoodLevel(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setGameMode(org.bukkit.GameMode p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setItemOnCursor(org.bukkit.inventory.ItemStack p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLevel(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSaturation(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setScoreboard(org.bukkit.scoreboard.Scoreboard p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void showPlayer(org.bukkit.plugin.Plugin p0, org.bukkit.entity.Player p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void spawnParticle(org.bukkit.Particle p0, double p1, double p2, double p3, int p4, double p5, double p6, double p7, double p8) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.entity.Player.Spigot spigot() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
