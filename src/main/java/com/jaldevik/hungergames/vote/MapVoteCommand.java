/*
 * Static helpers that the main /hg command handler calls to send the map-vote forms of join, leave
 * and vote, and their tab completion, to MapVoteManager. Each entry first gets the manager from
 * the plugin. When the manager is null, each one backs off so the caller's ordinary handling runs:
 * onJoin and onLeave return false, vote falls back to the arena menu, and complete adds nothing.
 * The boolean results tell the caller whether the vote path used up the command.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.ui.ArenaMenu;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** 地图投票的 join/leave/vote 命令的解析与补全。 */
public final class MapVoteCommand {

    private MapVoteCommand() {
    }

    /** 取得投票管理器，可能为 null。 */
    private static MapVoteManager manager(HungerGamesPlugin plugin) {
        return plugin.mapVotes();
    }

    /**
     * {@code /hg join vote [地图]}：加入投票队列。
     *
     * @return 若已是 join 类命令并处理完毕则返回 true
     */
    public static boolean onJoin(HungerGamesPlugin plugin, Player player, String[] args) {
        MapVoteManager mapVotes = manager(plugin);
        // With no manager, returning false hands the whole command back to the caller's normal
        // join.
        if (mapVotes == null) {
            return false;
        }
        if (args.length > 1 && args[1].equalsIgnoreCase("vote")) {
            if (mapVotes.enabled()) {
                // The optional third argument names a pool, as the completion for this form
                // suggests. For example, /hg join vote ffa passes "ffa", while a bare /hg join
                // vote passes null.
                mapVotes.join(player, args.length > 2 ? args[2] : null);
                // Reported only after the vote join, so the plugin sees the new membership.
                plugin.membershipChanged();
                return true;
            }
            // 投票已关闭且没有名为 vote 的地图 => 提示“投票已关闭”；否则按普通 join 处理。
            if (plugin.arenas().get("vote") == null) {
                plugin.msg().send(player, "vote.disabled");
                return true;
            }
        }
        // 已在投票队列里时，改用其他命令形式 join 视为离队。
        if (mapVotes.isQueued(player.getUniqueId())) {
            mapVotes.leave(player, true);
        }
        return false;
    }

    /** {@code /hg leave}：离开投票队列。返回 true 表示已离开，调用方应停止普通 leave。 */
    public static boolean onLeave(HungerGamesPlugin plugin, Player player) {
        MapVoteManager mapVotes = manager(plugin);
        // A null manager short-circuits to false. Otherwise the manager's leave result decides.
        // The false flag here differs from the true passed when a player leaves the queue by
        // switching to another kind of join.
        return mapVotes != null && mapVotes.leave(player, false);
    }

    /** {@code /hg vote [地图]}：投票或打开菜单。 */
    public static void vote(HungerGamesPlugin plugin, Player player, String[] args) {
        MapVoteManager mapVotes = manager(plugin);
        boolean inQueue = mapVotes != null && mapVotes.isQueued(player.getUniqueId());
        // With no map argument, queued players get the vote menu and everyone else gets the arena
        // menu. A null manager also ends up at the arena menu, because inQueue is then false.
        if (args.length < 2) {
            if (inQueue) {
                mapVotes.openMenu(player);
            } else {
                // 不在队列时 /hg vote = 打开地图菜单。
                ArenaMenu.open(plugin, player);
            }
            return;
        }
        // A map name is only accepted from queued players. For example, /hg vote lake from a
        // player who is not queued only sends vote.not-queued.
        if (!inQueue) {
            plugin.msg().send(player, "vote.not-queued");
            return;
        }
        mapVotes.vote(player, args[1]);
    }

    /** 补全：{@code join vote <候选池>} 与 {@code vote <候选地图>}。 */
    public static void complete(HungerGamesPlugin plugin, CommandSender sender, String first,
            String[] args, List<String> out) {
        MapVoteManager mapVotes = manager(plugin);
        if (mapVotes == null || !mapVotes.enabled()) {
            return;
        }
        // args still holds the subcommand, so size 2 means the second word is being completed and
        // size 3 the third. For example, "join vo" has size 2 and is offered vote.
        int size = args.length;
        if (first.equals("join")) {
            if (size == 2) {
                out.add("vote");
            } else if (size == 3 && args[1].equalsIgnoreCase("vote")) {
                out.addAll(mapVotes.poolNames());
            }
        } else if (first.equals("vote")) {
            // 地图名按 Locale.ROOT 转小写，避免受系统语言影响。
            if (size == 2 && sender instanceof Player player) {
                for (String arena : mapVotes.optionsOf(player.getUniqueId())) {
                    out.add(arena.toLowerCase(Locale.ROOT));
                }
            }
        }
    }
}
