/* Stand-in for the Minecraft server: SPotionMeta. */
package standin;

public class SPotionMeta extends SItemMeta implements org.bukkit.inventory.meta.PotionMeta {
    @Override
    public org.bukkit.potion.PotionType getBasePotionType() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBasePotionType(org.bukkit.potion.PotionType p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
