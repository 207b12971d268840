/* Stand-in for the Minecraft server: a player profile (id and name). */
package standin;

import java.util.Objects;
import java.util.UUID;

/**
 * Holds only an id and a name, without the server profile's textures and other properties.
 */
public class SPlayerProfile implements com.destroystokyo.paper.profile.PlayerProfile {
    private final UUID uniqueId;
    private final String name;

    public SPlayerProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SPlayerProfile p && Objects.equals(uniqueId, p.uniqueId) && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name);
    }
}
