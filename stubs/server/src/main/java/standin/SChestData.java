/* Stand-in for the Minecraft server: chest block data (facing, chest type, waterlogged). */
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;

public class SChestData extends SBlockData implements Chest {
    private Chest.Type type = Chest.Type.SINGLE;

    public SChestData(Material material) {
        super(material);
        facing = BlockFace.NORTH;
    }

    @Override
    public Chest.Type getType() {
        return type;
    }

    @Override
    public void setType(Chest.Type type) {
        this.type = type;
    }

    @Override
    void properties(StringBuilder b) {
        b.append(",type=").append(type.name().toLowerCase(Locale.ROOT));
    }

    @Override
    void property(String name, String value) {
        if (name.equals("type")) {
            type = Chest.Type.valueOf(value.toUpperCase(Locale.ROOT));
        } else {
            super.property(name, value);
        }
    }
}
