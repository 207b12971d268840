/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material implements org.bukkit.Keyed {
    AIR, ARMOR_STAND, ARROW, BARREL, BARRIER, BLAZE_POWDER, BLAZE_ROD, BOOK, BUBBLE_COLUMN, BUCKET, CACTUS, CAMPFIRE, CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHEST, CLOCK, COBWEB, COMPASS, CRAFTING_TABLE, DIAMOND_SWORD, EMERALD, EMERALD_BLOCK, ENDER_CHEST, ENDER_EYE, END_GATEWAY, END_PORTAL, EXPERIENCE_BOTTLE, FEATHER, FILLED_MAP, FIRE, FIREWORK_ROCKET, GLISTERING_MELON_SLICE, GLOW_INK_SAC, GOLDEN_APPLE, GOLDEN_BOOTS, GOLDEN_CARROT, GOLD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GRAY_CONCRETE, GRAY_DYE, GRAY_STAINED_GLASS_PANE, GUNPOWDER, INK_SAC, IRON_DOOR, IRON_SWORD, IRON_TRAPDOOR, KELP, KELP_PLANT, LAVA, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET, LEATHER_LEGGINGS, LEVER, LIGHT, LIGHT_GRAY_CONCRETE, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_CONCRETE, LIME_DYE, MAGMA_BLOCK, MAP, NAME_TAG, NETHER_PORTAL, NETHER_STAR, ORANGE_CONCRETE, PLAYER_HEAD, POINTED_DRIPSTONE, POWDER_SNOW, REDSTONE, REDSTONE_BLOCK, RED_BED, RED_CONCRETE, RED_WOOL, SEAGRASS, SKELETON_SKULL, SOUL_CAMPFIRE, SOUL_FIRE, SPECTRAL_ARROW, STONE_AXE, STONE_SWORD, STRUCTURE_VOID, SUGAR, SWEET_BERRY_BUSH, TALL_SEAGRASS, TARGET, TRAPPED_CHEST, WATER, WHITE_WOOL, WITHER_ROSE, WOODEN_SWORD, YELLOW_CONCRETE;
    public static Material matchMaterial(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public BlockData createBlockData() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getItemTranslationKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public NamespacedKey getKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getMaxStackSize() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isAir() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isBlock() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isInteractable() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isItem() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isSolid() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
