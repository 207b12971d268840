/*
 * Position helpers. Pos is an immutable position without a world (x, y, z, yaw, pitch) that arena
 * files and the lobby setting store as the text "x,y,z,yaw,pitch"; parse reads that text back
 * (null for null or malformed text) and in places it in a world as a new Location. blockKey gives
 * the "x,y,z" key of a block, the same form Game uses for chest keys.
 */
package com.jaldevik.hungergames.util;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Static position helpers and the stored position type. */
public final class Locs {

    private Locs() {
    }

    /** Coordinates-only key of a block, equal to Game's chest key. */
    public static String blockKey(Block b) {
        return b.getX() + "," + b.getY() + "," + b.getZ();
    }

    /** A position without a world. */
    public record Pos(double x, double y, double z, float yaw, float pitch) {

        /** Reads "x,y,z[,yaw,pitch]"; null when the text is null or malformed. */
        public static Pos parse(String s) {
            if (s == null) return null;
            String[] p = s.trim().split(",");
            if (p.length != 3 && p.length != 5) return null;
            try {
                return new Pos(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                        Double.parseDouble(p[2].trim()),
                        p.length == 5 ? Float.parseFloat(p[3].trim()) : 0f,
                        p.length == 5 ? Float.parseFloat(p[4].trim()) : 0f);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /** The exact location, facing included. */
        public static Pos of(Location l) {
            return new Pos(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        }

        /** The centre of the location's block, keeping the facing. */
        public static Pos centered(Location l) {
            return new Pos(l.getBlockX() + 0.5, l.getY(), l.getBlockZ() + 0.5, l.getYaw(), l.getPitch());
        }

        /** The stored form, "x,y,z,yaw,pitch" (never contains ';'). */
        public String serialize() {
            return x + "," + y + "," + z + "," + yaw + "," + pitch;
        }

        /** A new location in the given world. */
        public Location in(World w) {
            return new Location(w, x, y, z, yaw, pitch);
        }

        /** Readable form for chat, e.g. "10.5, 64.0, -3.5". */
        public String pretty() {
            return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z);
        }
    }
}
