/*
 * Keeps each player's owned kit levels and selected kit in one YAML file, under
 * players.<uuid>.owned.<id> and players.<uuid>.selected, reading and writing the in-memory data of
 * a YamlDataFile. Reads go straight to that data, so every player counts as loaded. A purchase
 * charges points through the plugin's stats before writing and saves at once, while a plain
 * selection change is only queued. Reloading reads the file again and, only if that succeeds,
 * moves legacy kit ids with the caller's mapper and flushes when anything changed.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Single-file backing for kit purchases: {@code kits-data.yml}. Purchases are
 * saved immediately, selections are saved later; loads are a file read.
 *
 * Old kit ids are rewritten to the current ids on reload by the id mapper the
 * caller supplies, so an existing purchase survives the change.
 */
public final class YamlKitDataStore implements KitDataStore {

   public static final String FILE = "kits-data.yml";
   /**
    * Both results are completed futures built once and shared, because buy finishes synchronously
    * and has nothing to wait for.
    */
   private static final CompletableFuture<StoreResult> OK =
       CompletableFuture.completedFuture(StoreResult.SAVED);
   private static final CompletableFuture<StoreResult> NO_POINTS =
       CompletableFuture.completedFuture(StoreResult.NO_POINTS);

   private final HungerGamesPlugin plugin;
   private final YamlDataFile file;

   public YamlKitDataStore(HungerGamesPlugin plugin) {
      this.plugin = plugin;
      this.file = new YamlDataFile(plugin, FILE);
   }

   @Override
   public boolean isLoaded(UUID uuid) {
      // All data is already in the file's in-memory copy, so there is nothing per player to fetch
      // before level or selected can answer.
      return true;
   }

   @Override
   public int level(UUID uuid, String id) {
      // A kit the player never bought reads as level 0.
      return file.data().getInt("players." + uuid + ".owned." + id, 0);
   }

   @Override
   public String selected(UUID uuid) {
      return file.data().getString("players." + uuid + ".selected");
   }

   @Override
   public void setSelected(UUID uuid, String id) {
      file.data().set("players." + uuid + ".selected", id);
      // Unlike buy, which calls save, this only queues a write through saveLater.
      file.saveLater();
   }

   @Override
   public CompletableFuture<StoreResult> buy(UUID uuid, String id, int currentLevel, int newLevel, boolean select, int price) {
      // Spend first so a refused charge never persists, then write the
      // purchase (and selection if asked) and save once.
      if (price > 0 && !plugin.stats().spendPoints(uuid, price)) {
         return NO_POINTS;
      }
      // The level is overwritten, not compared, so writing a lower level than the one owned lowers
      // it.
      file.data().set("players." + uuid + ".owned." + id, newLevel);
      if (select) file.data().set("players." + uuid + ".selected", id);
      file.save();
      return OK;
   }

   /**
    * {@code idMapper} turns an old kit id into the current one, or returns
    * null when the id needs no change.
    */
   @Override
   public void reload(Function<String, String> idMapper) {
      // Migration runs only when reload returns true; on false the data in memory stays as it was
      // and no ids are mapped.
      if (file.reload("kits-data.yml could not be written, so it was NOT read again: "
          + "the purchases in memory are kept and will be saved on the next purchase "
          + "or when the server stops. Check that the file is not locked (antivirus, "
          + "backup) or read-only.")) {
         migrateLegacyData(idMapper);
      }
   }

   /**
    * Moves owned levels and selections from old kit ids to the current ones,
    * keeping the higher level when both exist, and flushes if anything moved.
    */
   private void migrateLegacyData(Function<String, String> idMapper) {
      ConfigurationSection players = file.data().getConfigurationSection("players");
      if (players == null) return;
      int moved = 0;
      for (String uuid : players.getKeys(false)) {
         ConfigurationSection player = players.getConfigurationSection(uuid);
         if (player == null) continue;
         ConfigurationSection owned = player.getConfigurationSection("owned");
         if (owned != null) {
            // The keys are copied into a list first because the loop adds mapped keys and removes
            // old ones in the same section it walks.
            for (String id : new ArrayList<>(owned.getKeys(false))) {
               String mapped = idMapper.apply(id);
               if (mapped == null) continue;
               // Example: old=2 and new=3 gives new=max(2,3)=3 and old is removed; with only
               // old=2, new becomes max(2,0)=2.
               owned.set(mapped, Math.max(owned.getInt(id, 0), owned.getInt(mapped, 0)));
               owned.set(id, null);
               moved++;
            }
         }
         // The selection goes through the same mapper; a non-null answer replaces it and counts as
         // one moved entry.
         String selected = idMapper.apply(player.getString("selected"));
         if (selected != null) {
            player.set("selected", selected);
            moved++;
         }
      }
      // Flushing only when something moved avoids a write on reloads where every id is already
      // current.
      if (moved > 0) {
         plugin.getLogger().info("kits-data.yml: moved " + moved
          + " entries from the old kit ids to the new ones.");
         flush();
      }
   }

   @Override
   public boolean flush() {
      return file.flush();
   }

   @Override
   public boolean isShared() {
      return false;
   }
}
