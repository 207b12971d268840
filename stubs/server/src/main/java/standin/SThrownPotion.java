/* Stand-in for the Minecraft server: SThrownPotion. */
package standin;

public class SThrownPotion extends SProjectile implements org.bukkit.entity.ThrownPotion {
    @Override
    public java.util.Collection<org.bukkit.potion.PotionEffect> getEffects() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
