/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends org.bukkit.entity.Display {
    void setAlignment(TextDisplay.TextAlignment p0);
    void setLineWidth(int p0);
    void setShadowed(boolean p0);
    void setText(String p0);
    void text(Component p0);

    public enum TextAlignment {
        CENTER;
    }
}
