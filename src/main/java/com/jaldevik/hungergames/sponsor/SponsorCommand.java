/*
 * Handles /sponsor and its tab completion as static helpers. With fewer than two arguments the
 * sender gets the tribute list, with two the target's packages, and with three the package is sent
 * through the sponsor manager; at the first two steps spectators get chat text and everyone else a
 * SponsorMenu screen. SponsorMenu.check is the gate: it returns the sender's game, or null after
 * telling them why they cannot sponsor. The chat listings reuse the manager's denial reasons to
 * mark tributes that cannot be sponsored.
 */
package com.jaldevik.hungergames.sponsor;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.stats.PlayerStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /sponsor} — the command behind the menu. Spectators get chat
 * listings, everyone else gets the menu.
 *
 * <pre>
 *   /sponsor                       → list of living tributes / open menu
 *   /sponsor &lt;tribute&gt;             → their packages
 *   /sponsor &lt;tribute&gt; &lt;package&gt;   → send immediately
 * </pre>
 *
 * Sending is <b>immediate</b>: this command does not ask for confirmation.
 */
public final class SponsorCommand {

   public static final List<String> NAMES = List.of("sponsor", "patrocinar");

   private SponsorCommand() {}

   public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
      // Console and other non-player senders get the players-only message and nothing else.
      if (!(sender instanceof Player player)) {
         plugin.msg().send(sender, "players-only");
         return;
      }

      // Spectators are answered in chat instead of through the menu.
      boolean spectating = player.getGameMode() == GameMode.SPECTATOR;

      if (args.length < 2) {
         if (spectating) chatTributes(plugin, player);
         else SponsorMenu.open(plugin, player);
         return;
      }

      // The tribute is the second argument and must be an online player whose name matches
      // exactly.
      Player target = Bukkit.getPlayerExact(args[1]);
      if (target == null) {
         // Only report the unknown target if the sender may sponsor at all;
         // otherwise SponsorMenu.check has already told them why not.
         if (SponsorMenu.check(plugin, player) != null) {
            // The typed name is echoed back so the sender sees which name was not found.
            plugin.msg().send(player, "sponsor.deny.not-tribute", "player", args[1]);
         }
         return;
      }
      // On the chat path the sponsor check happens inside chatPackages before anything is listed.
      if (args.length < 3) {
         if (spectating) chatPackages(plugin, player, target);
         else SponsorMenu.openPackages(plugin, player, target.getUniqueId());
         return;
      }

      // The final step sends, and only when the sender may sponsor.
      if (SponsorMenu.check(plugin, player) == null) return;

      // The package is looked up by the id typed as the third argument, the same ids complete
      // offers.
      SponsorPackage pack = plugin.sponsors().get(args[2]);
      if (pack == null) {
         plugin.msg().send(player, "sponsor.deny.unknown-package", "package", args[2]);
         return;
      }
      plugin.sponsors().send(player, target, pack);
   }

   /**
    * Lists the living tributes in chat, marking those the sender cannot
    * sponsor and why.
    */
   private static void chatTributes(HungerGamesPlugin plugin, Player sender) {
      Game game = SponsorMenu.check(plugin, sender);
      if (game == null) return;
      SponsorManager sponsors = plugin.sponsors();
      // A negative count means there is no gift limit, shown with the unlimited text instead of a
      // number.
      int left = sponsors.giftsLeft(sender, game);
      plugin.msg().sendRaw(sender, "sponsor.chat.header-tributes",
       "points", points(plugin, sender),
       "left", left < 0 ? plugin.msg().raw("sponsor.menu.unlimited") : Integer.valueOf(left));

      List<Player> tributes = sponsors.tributes(game);
      if (tributes.isEmpty()) {
         plugin.msg().sendRaw(sender, "sponsor.chat.no-tributes");
      }
      for (Player tribute : tributes) {
         // A fresh map per tribute is passed and then dropped, since only the returned reason key
         // is used here.
         String why = sponsors.targetDenial(sender, game, tribute, new LinkedHashMap<>());
         plugin.msg().sendRaw(sender, why == null ? "sponsor.chat.tribute" : "sponsor.chat.tribute-blocked",
          "player", tribute.getName(),
          "kills", game.kills(tribute.getUniqueId()),
          "health", (int) Math.ceil(tribute.getHealth()),
          "reason", why == null ? "" : plugin.msg().raw("sponsor.menu.reason." + why));
      }
      plugin.msg().sendRaw(sender, "sponsor.chat.hint");
   }

   private static void chatPackages(HungerGamesPlugin plugin, Player sender, Player target) {
      Game game = SponsorMenu.check(plugin, sender);
      if (game == null) return;
      SponsorManager sponsors = plugin.sponsors();

      // A denial is sent with the placeholders the manager filled in, plus
      // the target's name.
      Map<String, Object> params = new LinkedHashMap<>();
      String why = sponsors.targetDenial(sender, game, target, params);
      if (why != null) {
         // The map is flattened into alternating key and value entries for the varargs send, so
         // {k=v} becomes k, v, "player", name.
         List<Object> out = new ArrayList<>();
         params.forEach((k, v) -> {
            out.add(k);
            out.add(v);
         });
         out.add("player");
         out.add(target.getName());
         plugin.msg().send(sender, "sponsor.deny." + why, out.toArray());
         return;
      }

      plugin.msg().sendRaw(sender, "sponsor.chat.header-packages",
       "player", target.getName(), "points", points(plugin, sender));
      for (SponsorPackage pack : sponsors.packages()) {
         // Packages whose allowed test fails for the sender are left out of the list.
         if (!pack.allowed(sender)) continue;
         plugin.msg().sendRaw(sender, "sponsor.chat.package",
          "player", target.getName(), "id", pack.id(),
          "package", pack.name(), "price", pack.price(), "description", pack.description());
      }
      plugin.msg().sendRaw(sender, "sponsor.chat.hint");
   }

   public static List<String> complete(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
      List<String> out = new ArrayList<>();
      // No suggestions for non-players or while the sponsor manager is null, the same case the
      // quit handler guards against.
      if (!(sender instanceof Player player) || plugin.sponsors() == null) return out;
      // at is the index of the word being typed: index 1 offers tribute names, index 2 package
      // ids, anything else nothing.
      int at = args.length - 1;
      if (at == 1) {
         // Only the tributes of the sender's game.
         Game game = plugin.games().gameOf(player.getUniqueId());
         for (Player tribute : plugin.sponsors().tributes(game)) out.add(tribute.getName());
      } else if (at == 2) {
         for (SponsorPackage pack : plugin.sponsors().packages()) out.add(pack.id());
      }
      return out;
   }

   private static int points(HungerGamesPlugin plugin, Player player) {
      // Only cached stats are read, so a player with no cached stats shows 0 points.
      PlayerStats ps = plugin.stats().cached(player.getUniqueId());
      return ps == null ? 0 : ps.getPoints();
   }
}
