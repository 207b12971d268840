/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends org.bukkit.entity.Display {
    void setAlignment(TextDisplay.TextAlignment value);
    void setLineWidth(int value);
    void setShadowed(boolean value);
    void setText(String text);
    void text(Component text);

    public enum TextAlignment {
        CENTER, LEFT, RIGHT;
    }
}
