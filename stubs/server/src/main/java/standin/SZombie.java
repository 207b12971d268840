/* Stand-in for the Minecraft server: SZombie. */
package standin;

public class SZombie extends SMob implements org.bukkit.entity.Zombie {
    @Override
    public void setAdult() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
