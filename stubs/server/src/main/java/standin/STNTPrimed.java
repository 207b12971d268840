/* Stand-in for the Minecraft server: primed TNT and the entity that lit it (it does not go off by itself). */
package standin;

import org.bukkit.entity.Entity;

public class STNTPrimed extends SEntity implements org.bukkit.entity.TNTPrimed {
    private Entity source;
    private int fuseTicks = 80;

    @Override
    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setFuseTicks(int fuseTicks) {
        this.fuseTicks = fuseTicks;
    }
}
