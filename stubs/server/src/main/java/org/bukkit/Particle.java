/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

public enum Particle implements org.bukkit.Keyed {
    HAPPY_VILLAGER;
    public Class<?> getDataType() { throw new UnsupportedOperationException("stand-in: not implemented"); }

    public static class DustOptions {
        public DustOptions(Color p0, float p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }

    public static class DustTransition {
        public DustTransition(Color p0, Color p1, float p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }
    public NamespacedKey getKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
