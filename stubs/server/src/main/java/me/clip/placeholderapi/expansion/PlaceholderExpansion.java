/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package me.clip.placeholderapi.expansion;

import java.util.List;
import org.bukkit.Bukkit;
import standin.Papi;

public abstract class PlaceholderExpansion extends me.clip.placeholderapi.PlaceholderHook {
    public PlaceholderExpansion() {
    }

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public String getName() {
        return getIdentifier();
    }

    public String getRequiredPlugin() {
        return null;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return getRequiredPlugin() == null || Bukkit.getPluginManager().getPlugin(getRequiredPlugin()) != null;
    }

    public boolean register() {
        return Papi.register(this);
    }

    public boolean unregister() {
        return Papi.unregister(this);
    }

    public boolean isRegistered() {
        return Papi.get(getIdentifier()) == this;
    }
}
