/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** One burst of a firework: shape, colours, fade colours, flicker and trail. */
public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, CREEPER, BURST;
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public Type getType() {
        return type;
    }

    /**
     * Type, colours, then any fades and flags; for example, BALL with red and a trail prints
     * "BALL[#ff0000] trail". Bukkit's FireworkEffect prints its serialized map instead, so this
     * text differs from a real server's.
     */
    @Override
    public String toString() {
        return type + colors.toString() + (fadeColors.isEmpty() ? "" : "->" + fadeColors) + (flicker ? " flicker" : "")
                + (trail ? " trail" : "");
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = Objects.requireNonNull(type, "Cannot have null type");
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(Objects.requireNonNull(color, "Cannot have null color"));
            return this;
        }

        public Builder withColor(Color... colors) {
            for (Color color : colors) {
                withColor(color);
            }
            return this;
        }

        /** Every element must be a Color. */
        public Builder withColor(Iterable<?> colors) {
            for (Object color : colors) {
                if (!(color instanceof Color c)) {
                    throw new IllegalArgumentException(color + " is not a Color in " + colors);
                }
                withColor(c);
            }
            return this;
        }

        public Builder withFade(Color color) {
            fadeColors.add(Objects.requireNonNull(color, "Cannot have null color"));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("Cannot make FireworkEffect without any color");
            }
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}
