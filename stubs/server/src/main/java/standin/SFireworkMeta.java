/* Stand-in for the Minecraft server: SFireworkMeta. */
package standin;

public class SFireworkMeta extends SItemMeta implements org.bukkit.inventory.meta.FireworkMeta {
    @Override
    public void addEffect(org.bukkit.FireworkEffect p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setPower(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
