/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import net.kyori.adventure.util.TriState;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private WorldType type; // null: the default (normal) terrain
    private ChunkGenerator generator;
    private String generatorSettings = "";
    private TriState keepSpawnLoaded = TriState.NOT_SET;

    /**
     * Bukkit's constructor throws an IllegalArgumentException for a null name; this stub stores
     * whatever name it gets.
     */
    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public World createWorld() {
        return standin.SWorld.create(this);
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator generatorSettings(String generatorSettings) {
        this.generatorSettings = generatorSettings;
        return this;
    }

    public String generatorSettings() {
        return generatorSettings;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    /**
     * This gives null until type(WorldType) is called, unlike Bukkit, whose WorldCreator starts at
     * WorldType.NORMAL.
     */
    public WorldType type() {
        return type;
    }

    public WorldCreator keepSpawnLoaded(TriState keepSpawnLoaded) {
        this.keepSpawnLoaded = keepSpawnLoaded;
        return this;
    }

    public TriState keepSpawnLoaded() {
        return keepSpawnLoaded;
    }
}
