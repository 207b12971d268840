/*
 * Handles the cosmetic subcommand. args[0] is the subcommand itself, args[1] the verb and args[2]
 * its target. With no verb it opens the menu. Otherwise the player must pass CosmeticMenu.check,
 * and the verb is then dispatched to the CosmeticManager with English and Spanish aliases.
 * complete() suggests values for the same argument positions.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /hg cosmetic ...}: the GUI's command twin. Without arguments it opens
 * the menu; otherwise it buys and equips from chat ({@code buy}/{@code equip <id>},
 * {@code unequip <type>}, {@code list}).
 */
public final class CosmeticCommand {

    /**
     * Names accepted for the subcommand.
     */
    public static final List<String> NAMES = List.of("cosmetics", "cosmetic", "cosmeticos");

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private CosmeticCommand() { }

    public static void run(HungerGamesPlugin plugin, CommandSender sender, String[] args) {
        // Console and other non-player senders only get the players-only message.
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return;
        }

        // Only the subcommand was typed.
        if (args.length < 2) {
            CosmeticMenu.open(plugin, player);
            return;
        }
        // Every chat verb, list included, needs this check to pass first.
        if (!CosmeticMenu.check(plugin, player))
            return;

        CosmeticManager manager = plugin.cosmetics();
        // Lowercased with the ROOT locale, so verb matching does not depend on the server's
        // language settings.
        String verb = args[1].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "list", "lista" -> list(plugin, player);
            case "buy", "comprar", "equip", "equipar" -> {
                if (args.length < 3) {
                    plugin.msg().send(player, "cosmetic.command.usage");
                    return;
                }
                Cosmetic cosmetic = manager.get(args[2]);
                // A disabled cosmetic gets the same reply as an id that does not exist.
                if (cosmetic == null || !cosmetic.enabled()) {
                    plugin.msg().send(player, "cosmetic.message.unknown", "cosmetic", args[2]);
                    return;
                }
                // startsWith("equip") matches both equip and equipar; buy and comprar fall through
                // to buy.
                if (verb.startsWith("equip"))
                    manager.equip(player, cosmetic);
                else
                    manager.buy(player, cosmetic);
            }
            case "unequip", "quitar" -> {
                // A missing argument and a name CosmeticType.of cannot resolve both end in the
                // usage message.
                CosmeticType type = args.length < 3 ? null : CosmeticType.of(args[2]);
                if (type == null) {
                    plugin.msg().send(player, "cosmetic.command.usage");
                    return;
                }
                manager.unequip(player, type);
            }
            default -> plugin.msg().send(player, "cosmetic.command.usage");
        }
    }

    /** The catalog in text form, grouped by type. */
    private static void list(HungerGamesPlugin plugin, Player player) {
        CosmeticManager manager = plugin.cosmetics();
        // Types are listed in declaration order, and a type with no cosmetics prints not even a
        // header.
        for (CosmeticType type : CosmeticType.values()) {
            List<Cosmetic> ofType = manager.byType(type);
            if (ofType.isEmpty())
                continue;

            plugin.msg().sendRaw(player, "cosmetic.command.list-header",
                    "type", plugin.msg().raw("cosmetic.type." + type.key() + ".name"));
            Cosmetic equipped = manager.equipped(player.getUniqueId(), type);
            for (Cosmetic cosmetic : ofType) {
                // Equipped takes precedence over owned, and owned over locked. The equipped check
                // compares ids.
                String state = equipped != null && equipped.id().equals(cosmetic.id())
                        ? "cosmetic.command.list-equipped"
                        : manager.owns(player.getUniqueId(), cosmetic)
                        ? "cosmetic.command.list-owned"
                        : "cosmetic.command.list-locked";
                plugin.msg().sendRaw(player, state,
                        "id", cosmetic.id(), "cosmetic", cosmetic.name(), "price", cosmetic.price());
            }
        }
    }

    /**
     * Tab-completion: the verbs, then the ids each verb acts on (the catalog for
     * buy/equip, the types for unequip).
     */
    public static List<String> complete(HungerGamesPlugin plugin, String[] args) {
        List<String> out = new ArrayList<>();
        // Position 2 suggests verbs and position 3 targets; any other length suggests nothing.
        // Only English verbs are suggested, but the Spanish ones are still recognised at position
        // 3.
        switch (args.length) {
            case 2 -> out.addAll(List.of("list", "buy", "equip", "unequip"));
            case 3 -> {
                // With no manager there is nothing to suggest.
                if (plugin.cosmetics() == null)
                    return out;

                String verb = args[1].toLowerCase(Locale.ROOT);
                if (verb.equals("unequip") || verb.equals("quitar")) {
                    for (CosmeticType type : CosmeticType.values())
                        out.add(type.key());
                } else if (List.of("buy", "comprar", "equip", "equipar").contains(verb)) {
                    for (Cosmetic cosmetic : plugin.cosmetics().all())
                        out.add(cosmetic.id());
                }
            }
            default -> { }
        }
        // The list is not narrowed to what the player has typed so far.
        return out;
    }
}
