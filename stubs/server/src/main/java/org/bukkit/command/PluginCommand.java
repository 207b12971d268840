/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.command;

public final class PluginCommand extends org.bukkit.command.Command {
    public void setExecutor(CommandExecutor p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setTabCompleter(TabCompleter p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
