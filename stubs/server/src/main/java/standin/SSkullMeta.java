/* Stand-in for the Minecraft server: player head meta (owner profile). */
package standin;

import java.util.Map;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SSkullMeta extends SItemMeta implements org.bukkit.inventory.meta.SkullMeta {
    private PlayerProfile owner;

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : new SPlayerProfile(player.getUniqueId(), player.getName());
        return true;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return owner;
    }

    @Override
    public SSkullMeta clone() {
        return (SSkullMeta) super.clone();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) {
            // The owner is stored here as one string, UUID then name split by a space with "null"
            // for a missing part; the server stores a serialized profile under this key instead.
            map.put("skull-owner", owner.getUniqueId() + " " + owner.getName());
        }
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("skull-owner") != null) {
            String[] parts = map.get("skull-owner").toString().split(" ", 2);
            owner = new SPlayerProfile(parts[0].equals("null") ? null : UUID.fromString(parts[0]), parts[1].equals("null") ? null : parts[1]);
        }
    }
}
