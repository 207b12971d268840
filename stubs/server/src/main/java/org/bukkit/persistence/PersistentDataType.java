/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = null;
    PersistentDataType<Double, Double> DOUBLE = null;
    PersistentDataType<String, String> STRING = null;
}
