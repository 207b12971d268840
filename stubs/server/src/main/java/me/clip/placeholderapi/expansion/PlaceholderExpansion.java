/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package me.clip.placeholderapi.expansion;

import java.util.List;

public abstract class PlaceholderExpansion extends me.clip.placeholderapi.PlaceholderHook {
    public PlaceholderExpansion() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean canRegister() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public abstract String getAuthor();
    public abstract String getIdentifier();
    public List<String> getPlaceholders() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public abstract String getVersion();
    public boolean persist() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean register() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean unregister() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
