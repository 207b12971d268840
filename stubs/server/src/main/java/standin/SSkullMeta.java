/* Stand-in for the Minecraft server: SSkullMeta. */
package standin;

public class SSkullMeta extends SItemMeta implements org.bukkit.inventory.meta.SkullMeta {
    @Override
    public void setOwnerProfile(org.bukkit.profile.PlayerProfile p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean setOwningPlayer(org.bukkit.OfflinePlayer p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
