package com.jaldevik.hungergames.power;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Finds a safe landing spot at or just below a target location.
 *
 * <ol>
 *   <li>Reject out-of-world / out-of-border targets and dangerous ground
 *       ({@link #DANGER}).</li>
 *   <li>If the target block is not solid, drop up to {@link #MAX_DROP} blocks
 *       looking for solid ground; no ground within reach means no safe spot.</li>
 *   <li>Require the body's column above the ground to be free of solid and
 *       dangerous blocks, and no cactus next to the feet.</li>
 * </ol>
 */
final class SafeSpot {

    private SafeSpot() {}

    /** Materials that are unsafe to land on or in. */
    private static final Set<Material> DANGER = EnumSet.of(
            Material.LAVA,
            Material.FIRE, Material.SOUL_FIRE,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.MAGMA_BLOCK,
            Material.CACTUS,
            Material.POWDER_SNOW,
            Material.SWEET_BERRY_BUSH,
            Material.WITHER_ROSE,
            Material.POINTED_DRIPSTONE,
            // Portals teleport you away on touch; unsafe to land in.
            Material.NETHER_PORTAL,
            Material.END_PORTAL,
            Material.END_GATEWAY);

    /** How many blocks below the target are searched for solid ground. */
    private static final int MAX_DROP = 3;

    /**
     * A safe landing for {@code requested}, or null if there is none.
     */
    static Location find(Location requested) {
        if (requested == null) return null;
        World world = requested.getWorld();
        if (world == null) return null;
        // A Y equal to the max height still passes here; fits rejects any body column reaching it.
        if (requested.getY() < world.getMinHeight() || requested.getY() > world.getMaxHeight()) return null;
        if (!world.getWorldBorder().isInside(requested)) return null;

        Block column = requested.getBlock();
        Block ground = null;
        // The spot's Y is later snapped to this block's top.
        if (column.getType().isSolid()) {
            // Target is inside a block; treat it as the surface to stand on.
            ground = column;
        } else {
            Block below = column.getRelative(BlockFace.DOWN);
            // Checks at most three blocks under the target and never goes below min height. A
            // target at y=70 checks 69, 68 and 67.
            for (int i = 0; i < MAX_DROP && below.getY() >= world.getMinHeight(); i++) {
                // A hazard above the ground aborts the search, even if solid ground lies further
                // down.
                if (DANGER.contains(below.getType())) return null; // about to drop into/onto a hazard
                if (below.getType().isSolid()) {
                    ground = below;
                    break;
                }
                below = below.getRelative(BlockFace.DOWN);
            }
        }

        // Solid hazards such as magma or cactus can be found as ground and are refused here.
        if (ground == null || DANGER.contains(ground.getType())) return null;
        return fits(ground, requested, world);
    }

    /** Landing inside the column above {@code floor}, or null if it cannot be made safe. */
    private static Location fits(Block floor, Location requested, World world) {
        // Stand on the floor's real top face (e.g. a bottom slab), falling back
        // to one block above it.
        double groundTop;
        try {
            double maxY = floor.getBoundingBox().getMaxY();
            // A bottom slab at y=64 has maxY 64.5, so the top is 64.5; a full block gives 65.0. An
            // empty box falls back to y+1.
            groundTop = maxY > floor.getY() ? maxY : floor.getY() + 1.0;
        } catch (Throwable ignored) {
            groundTop = floor.getY() + 1.0;
        }

        // Keep the requested X/Z; snap Y to the surface.
        Location spot = requested.clone();
        // X, Z, yaw and pitch stay as requested.
        spot.setY(groundTop);
        if (!world.getWorldBorder().isInside(spot)) return null;

        // Judge every block the body's column touches from feet to eyes.
        int baseY = (int) Math.floor(groundTop + 0.01);
        int eyeY = (int) Math.floor(groundTop + 1.79);
        for (int y = baseY; y <= eyeY; y++) {
            if (y >= world.getMaxHeight()) return null;
            Block occupant = world.getBlockAt(spot.getBlockX(), y, spot.getBlockZ());
            // Only reached when the top lies inside the floor block, as with a slab.
            if (occupant.equals(floor)) continue; // the slab we're standing on
            Material type = occupant.getType();
            if (type.isSolid() || DANGER.contains(type)) return null; // no fit
        }

        // Don't land beside cactus; it can prick the player.
        Block feet = world.getBlockAt(spot.getBlockX(), baseY, spot.getBlockZ());
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            if (feet.getRelative(face).getType() == Material.CACTUS) return null;
        }

        return spot;
    }
}
