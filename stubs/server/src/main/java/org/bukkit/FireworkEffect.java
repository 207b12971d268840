/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

public final class FireworkEffect {
    public static FireworkEffect.Builder builder() { throw new UnsupportedOperationException("stand-in: not implemented"); }

    public static final class Builder {
        public FireworkEffect build() { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder flicker(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder trail(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder with(FireworkEffect.Type p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder withColor(Iterable<?> p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder withColor(Color p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder withColor(Color... p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
        public FireworkEffect.Builder withFade(Color p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    }

    public enum Type {
        BALL, BALL_LARGE, BURST, STAR;
    }
}
