/* Stand-in for the Minecraft server: a display entity (its look is only stored). */
package standin;

import org.bukkit.Color;
import org.bukkit.entity.Display;

public class SDisplay extends SEntity implements Display {
    /**
     * Starts as null here, whereas a real display reports FIXED until a billboard is set.
     */
    private Display.Billboard billboard;
    private Display.Brightness brightness;
    private Color glowColor;
    private int teleportDuration;
    private float viewRange = 1;

    public Display.Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Display.Billboard value) {
        billboard = value;
    }

    public Display.Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(Display.Brightness value) {
        brightness = value;
    }

    public Color getGlowColorOverride() {
        return glowColor;
    }

    @Override
    public void setGlowColorOverride(Color value) {
        glowColor = value;
    }

    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int value) {
        teleportDuration = value;
    }

    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float value) {
        viewRange = value;
    }
}
