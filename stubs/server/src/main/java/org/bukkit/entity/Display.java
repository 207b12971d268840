/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.Color;

public interface Display extends org.bukkit.entity.Entity {
    void setBillboard(Display.Billboard value);
    void setBrightness(Display.Brightness value);
    void setGlowColorOverride(Color value);
    void setTeleportDuration(int value);
    void setViewRange(float value);

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER;
    }

    public static class Brightness {
        private final int blockLight;
        private final int skyLight;

        /**
         * Any int is accepted here; Bukkit's constructor rejects light levels outside 0 to 15.
         */
        public Brightness(int blockLight, int skyLight) {
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }
}
