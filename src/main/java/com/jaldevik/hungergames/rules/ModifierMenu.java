/*
 * Builds and repaints the voting inventory for one viewer in one game. The constructor fixes which
 * modifiers are offered and which slot each one takes, then calls `render`. `render` can be called
 * again to refresh vote counts, the viewer's own marks and the info item from ModifierManager
 * without changing the layout. `at` maps a clicked slot back to its modifier and gives null for
 * borders and the info slot.
 */
package com.jaldevik.hungergames.rules;

import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * El menú en el que se vota: una celda por cada modificador disponible, con el conteo
 * de votos y, para quien ya votó, el brillo que marca su elección.
 */
final class ModifierMenu implements InventoryHolder {

    private final ModifierManager manager;
    private final Game game;
    private final UUID viewer;

    /** Lo que se ofrece, fijado al abrir el menú. */
    private final List<Modifier> shown;
    /**
     * Maps each slot index to its modifier and is filled once in the constructor. Only cell slots
     * are keys, so border and info slots are absent.
     */
    private final Map<Integer, Modifier> slots = new HashMap<>();
    private final Inventory inventory;
    private final int infoSlot;

    ModifierMenu(ModifierManager manager, Game game, Player viewer) {
        this.manager = manager;
        this.game = game;
        this.viewer = viewer.getUniqueId();

        // Captured once, so modifiers that become available or unavailable after opening do not
        // change this menu.
        this.shown = manager.available();
        // Los modificadores van de siete en siete a partir de la segunda fila, y abajo se
        // reserva una fila para la explicación; el tamaño se limita al de un cofre doble.
        int rows = Math.max(1, (shown.size() + 6) / 7);
        int size = Math.min(54, (rows + 2) * 9);

        this.inventory = Platform.get().createInventory(this, size,
                Msg.color(manager.msg().raw("modifier.menu.title")));

        for (int i = 0; i < shown.size() && i < 28; i++) {
            // Each row uses columns 1 to 7 and leaves the edge columns empty: i = 0 lands on slot
            // 10, i = 7 on slot 19, and i = 27 on slot 43. The loop stops at 28 cells, the most
            // that fit between the top row and the bottom row of a 54-slot menu; any further
            // modifier gets no cell.
            int slot = 9 * (1 + i / 7) + 1 + i % 7;
            slots.put(slot, shown.get(i));
        }
        // The middle of the bottom row: slot 22 in a 27-slot menu, slot 49 in a 54-slot one.
        this.infoSlot = size - 5;
        render();
    }

    Game game() {
        return game;
    }

    UUID viewer() {
        return viewer;
    }

    /** El modificador que ocupa este slot, o {@code null} si no es una de las celdas. */
    Modifier at(int slot) {
        return slots.get(slot);
    }

    /** Pinta las celdas y el ítem de información con los votos actuales. */
    void render() {
        Msg msg = manager.msg();
        boolean random = manager.randomMode();
        // Read once per render. It drives both the glint marks and the vote count shown on the
        // info item.
        Set<Modifier> mine = manager.votesOf(game, viewer);

        for (Map.Entry<Integer, Modifier> entry : slots.entrySet()) {
            Modifier modifier = entry.getValue();
            int votes = manager.votes(game, modifier);
            boolean mark = mine.contains(modifier);

            // La cantidad del stack es el conteo de votos.
            ItemStack item = new ItemStack(manager.icon(modifier));
            // A stack holds 1 to 64 items, so zero votes still shows one item and anything past 64
            // shows 64.
            item.setAmount(Math.max(1, Math.min(64, votes)));
            ItemMeta meta = item.getItemMeta();

            Platform.get().displayName(meta, plain(Msg.color(msg.raw(
                    "modifier.menu.entry-name",
                    "name", msg.raw(modifier.langKey("name")),
                    "short", msg.raw(modifier.langKey("short"))))));

            List<Component> lore = new ArrayList<>();
            for (String line : msg.list(modifier.langKey("description"))) {
                lore.add(plain(Msg.color(line)));
            }
            // In random mode every cell uses the random footer, whether or not the viewer voted
            // for it. Otherwise the footer depends on whether this is one of the viewer's votes.
            for (String line : msg.list(random ? "modifier.menu.footer-random"
                    : mark ? "modifier.menu.footer-voted" : "modifier.menu.footer-vote",
                    "votes", votes)) {
                lore.add(plain(Msg.color(line)));
            }
            Platform.get().lore(meta, lore);

            // El voto propio se marca con el brillo de encantamiento.
            if (mark) {
                try {
                    // Wrapped in a catch so that where this method is missing, the cell still
                    // renders, just without the glint.
                    meta.setEnchantmentGlintOverride(true);
                } catch (Throwable ignored) { /* versiones sin el override */ }
            }
            item.setItemMeta(meta);
            inventory.setItem(entry.getKey(), item);
        }

        // Material.BOOK is passed as the fallback for the configured info material.
        ItemStack info = new ItemStack(Compat.material(
                manager.config().getString("modifiers.menu-info-material"), Material.BOOK));
        ItemMeta meta = info.getItemMeta();
        Platform.get().displayName(meta, plain(msg.component("modifier.menu.info.name")));

        List<Component> lore = new ArrayList<>();
        for (String line : msg.list(random ? "modifier.menu.info.lore-random" : "modifier.menu.info.lore-vote",
                "count", manager.count(), "min", manager.minVotes(),
                "chance", manager.randomChance(), "votes", mine.size())) {
            lore.add(plain(Msg.color(line)));
        }
        Platform.get().lore(meta, lore);
        info.setItemMeta(meta);
        inventory.setItem(infoSlot, info);
    }

    /** Quita la cursiva por defecto de los textos de ítems, salvo que el texto ya la fije. */
    private static Component plain(Component component) {
        // Only adds "not italic" when the component leaves italic undecided, so colour codes that
        // set italic explicitly are kept.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
