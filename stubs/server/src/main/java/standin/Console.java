/* Stand-in for the Minecraft server: the console, reading lines (verbs of STANDIN.md, else console commands) from standard input. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Collection;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSpawnChangeEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Each line is one verb (join, quit, op, deop, as, chat, tick, move, hold, use, click, close, drop,
 * pickup, hit, damage, break, place, sign, frame, look, block, tab, worlds, players, stop) or else a
 * console command. Blank lines and lines starting with '#' are skipped. After each line (and each
 * tick) the async tasks are given time to finish, so a script's output keeps its order.
 */
public final class Console {
    private static final long ASYNC_WAIT = Long.getLong("standin.async-wait", 3000);

    private Console() {
    }

    private static StandInServer server() {
        return StandInServer.get();
    }

    /** Reads lines until "stop" or the end of the input. */
    public static void run(BufferedReader in, boolean echo) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.stripLeading().startsWith("#")) {
                continue;
            }
            if (echo) {
                Out.print("> " + line);
            }
            if (line.trim().equals("stop")) {
                return;
            }
            try {
                handle(line.stripLeading());
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                note("bad line: " + e.getMessage());
            } catch (Throwable t) {
                Out.log(Level.SEVERE, Commands.trace("Console line failed: " + line, t));
            }
            // The plugin's own threads too: one just handed work gets 1 ms to wake up.
            server().scheduler().awaitAsync(ASYNC_WAIT, 1_000_000);
        }
    }

    /** The stand-in's own notes (bad lines, unknown names). */
    private static void note(String text) {
        Out.print("[stand-in] " + text);
    }

    static void handle(String line) {
        String[] w = line.trim().split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> join(arg(w, 1));
            case "quit" -> withPlayer(w, 1, Console::quit);
            case "op", "deop" -> op(arg(w, 1), verb.equals("op"));
            case "as" -> withPlayer(w, 1, p -> command(p, rest(line, 2)));
            case "chat" -> withPlayer(w, 1, p -> chat(p, rest(line, 2)));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "move" -> withPlayer(w, 1, p -> move(p, w));
            case "hold" -> withPlayer(w, 1, p -> hold(p, Integer.parseInt(arg(w, 2))));
            case "use" -> withPlayer(w, 1, p -> use(p, w.length >= 5 ? block(p.getWorld(), w, 2) : null));
            case "click" -> withPlayer(w, 1, p -> click(p, Integer.parseInt(arg(w, 2)), w.length > 3 ? w[3] : ""));
            case "close" -> withPlayer(w, 1, p -> p.closeInventory(InventoryCloseEvent.Reason.PLAYER));
            case "drop" -> withPlayer(w, 1, Console::drop);
            case "pickup" -> withPlayer(w, 1, p -> pickup(p, material(arg(w, 2)), w.length > 3 ? Integer.parseInt(w[3]) : 1,
                    w.length > 4 ? org.bukkit.potion.PotionType.valueOf(w[4].toUpperCase(Locale.ROOT)) : null));
            case "hit" -> withPlayer(w, 1, p -> hit(p, arg(w, 2), w.length > 3 ? Double.parseDouble(w[3]) : 1, w.length > 4 && w[4].equals("sweep")));
            case "damage" -> withPlayer(w, 1, p -> p.damage(Double.parseDouble(arg(w, 2)),
                    w.length > 3 ? DamageCause.valueOf(w[3].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM));
            case "break" -> withPlayer(w, 1, p -> breakBlock(p, block(p.getWorld(), w, 2)));
            case "place" -> withPlayer(w, 1, p -> {
                if (material(arg(w, 5)) == Material.ITEM_FRAME) {
                    hangFrame(p, block(p.getWorld(), w, 2));
                } else {
                    place(p, block(p.getWorld(), w, 2), material(arg(w, 5)));
                }
            });
            case "sign" -> withPlayer(w, 1, p -> sign(p, block(p.getWorld(), w, 2), rest(line, 5)));
            case "frame" -> withPlayer(w, 1, p -> frame(p, block(p.getWorld(), w, 2)));
            case "look" -> withPlayer(w, 1, Console::look);
            case "block" -> showBlock(w);
            case "tab" -> tab(arg(w, 1), rest(line, 2));
            case "worlds" -> worlds();
            case "entities" -> entities(arg(w, 1));
            case "players" -> players();
            case "help" -> Out.print("[help] verbs: join quit op deop as chat tick move hold use click close drop pickup hit damage"
                    + " break place sign frame look block tab worlds entities players stop; commands: " + String.join(" ", server().commands().labels()));
            default -> consoleCommand(line.trim());
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) {
            throw new IllegalArgumentException("missing argument " + i + " of: " + String.join(" ", w));
        }
        return w[i];
    }

    /** The line after its first n words, as typed (trailing spaces kept). */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int space = s.indexOf(' ');
            if (space < 0) {
                return "";
            }
            s = s.substring(space + 1).stripLeading();
        }
        return s;
    }

    private static void withPlayer(String[] w, int i, java.util.function.Consumer<SPlayer> action) {
        SPlayer p = server().player(arg(w, i));
        if (p == null) {
            note(w[i] + " is not online");
            return;
        }
        action.accept(p);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return m;
    }

    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(arg(w, i)), Integer.parseInt(arg(w, i + 1)), Integer.parseInt(arg(w, i + 2)));
    }

    // --- joining and leaving ---

    static void join(String name) {
        StandInServer server = server();
        if (server.player(name) != null) {
            note(name + " is already online");
            return;
        }
        SPlayer p = new SPlayer(name);
        // Only PlayerLoginEvent and PlayerJoinEvent reach plugins here, while a server fires
        // AsyncPlayerPreLoginEvent off the main thread before them.
        PlayerLoginEvent login = new PlayerLoginEvent(p, "127.0.0.1", p.getAddress().getAddress());
        if (server.players().size() >= org.bukkit.Bukkit.getMaxPlayers()) {
            login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full!");
        }
        server.call(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            Out.to(name, "kick", login.getKickMessage());
            return;
        }
        server.addPlayer(p);
        Location at = p.getLocation();
        // This line leaves out the port and entity id that a server's "logged in with entity id"
        // line carries.
        Out.log(Level.INFO, name + "[/127.0.0.1] logged in at ([" + at.getWorld().getName() + "]" + at.getX() + ", " + at.getY() + ", " + at.getZ() + ")");
        PlayerJoinEvent join = server.call(new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        broadcast(join.joinMessage());
    }

    /** The player leaves: open inventory closed, PlayerQuitEvent, off the server, quit message to the others. */
    public static void quit(SPlayer p) {
        StandInServer server = server();
        if (server.player(p.getUniqueId()) != p) {
            return;
        }
        p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent quit = server.call(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW)));
        server.removePlayer(p);
        broadcast(quit.quitMessage());
    }

    private static void broadcast(Component message) {
        if (message == null) {
            return;
        }
        Out.log(Level.INFO, Out.plain(message));
        for (SPlayer other : server().players()) {
            other.sendMessage(message);
        }
    }

    private static void op(String name, boolean op) {
        java.util.UUID id = StandInServer.uuidOf(name);
        server().remember(id, name);
        server().setOp(id, op);
        server().console().sendMessage(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
    }

    // --- commands and chat ---

    /** A player types "/line": PlayerCommandPreprocessEvent, then the command. */
    static void command(SPlayer p, String line) {
        Out.log(Level.INFO, p.getName() + " issued server command: /" + line);
        PlayerCommandPreprocessEvent event = server().call(new PlayerCommandPreprocessEvent(p, "/" + line, new HashSet<>(server().players())));
        if (event.isCancelled()) {
            return;
        }
        String message = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        if (!server().commands().dispatch(event.getPlayer(), message)) {
            event.getPlayer().sendMessage(Commands.unknown());
        }
    }

    private static void consoleCommand(String line) {
        ServerCommandEvent event = server().call(new ServerCommandEvent(server().console(), line));
        if (event.isCancelled()) {
            return;
        }
        if (!server().commands().dispatch(event.getSender(), event.getCommand())) {
            event.getSender().sendMessage(Commands.unknown());
        }
    }

    /** The chat event is fired off the main thread (as a server does), then the line is shown. */
    static void chat(SPlayer p, String message) {
        PaperBridge paper = PaperBridge.get();
        // The thread is joined at once, so this console line waits until chat handling ends. On a
        // server the chat event runs on the connection's thread while the main thread goes on.
        Thread t = new Thread(() -> {
            try {
                if (paper != null) {
                    paper.chat(p, message);
                } else {
                    spigotChat(p, message);
                }
            } catch (Throwable e) {
                Out.log(Level.SEVERE, Commands.trace("Chat of " + p.getName() + " failed", e));
            }
        }, "Async Chat Thread");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void spigotChat(SPlayer p, String message) {
        AsyncPlayerChatEvent event = server().call(new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(server().players())));
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
        server().console().sendMessage(line);
        for (Player r : event.getRecipients()) {
            r.sendMessage(line);
        }
    }

    private static void tab(String name, String line) {
        CommandSender sender = name.equalsIgnoreCase("console") ? server().console() : server().player(name);
        if (sender == null) {
            note(name + " is not online");
            return;
        }
        List<String> offered = server().commands().tabComplete(sender, line.startsWith("/") ? line.substring(1) : line);
        Out.print("[tab] " + (offered == null ? "" : String.join(", ", offered)));
    }

    // --- time ---

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server().scheduler().tick();
            server().scheduler().awaitAsync(ASYNC_WAIT);
        }
    }

    // --- moving, items and blocks ---

    private static void move(SPlayer p, String[] w) {
        Location from = p.getLocation();
        World world = w.length > 5 ? server().world(w[5]) : from.getWorld();
        if (world == null) {
            note("no world " + w[5]);
            return;
        }
        float yaw = w.length > 7 ? Float.parseFloat(w[6]) : from.getYaw();
        float pitch = w.length > 7 ? Float.parseFloat(w[7]) : from.getPitch();
        Location to = new Location(world, Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)), Double.parseDouble(arg(w, 4)), yaw, pitch);
        // A move into another world goes through PlayerMoveEvent here, while on a server a world
        // change is a teleport with PlayerTeleportEvent and never a plain move.
        PlayerMoveEvent event = server().call(new PlayerMoveEvent(p, from.clone(), to));
        if (!event.isCancelled() && event.getTo() != null) {
            p.moveTo(event.getTo());
        }
    }

    private static void hold(SPlayer p, int slot) {
        int previous = p.getInventory().getHeldItemSlot();
        if (!server().call(new PlayerItemHeldEvent(p, previous, slot)).isCancelled()) {
            p.getInventory().setHeldItemSlot(slot);
        }
    }

    /** Right click with the held item, on air or on a block: a container or ender chest opens, a bed sets the spawn. */
    private static void use(SPlayer p, Block block) {
        ItemStack item = p.getInventory().getItemInMainHand();
        item = item == null || item.getType().isAir() ? null : item;
        // The clicked face is always UP here, while a server passes the face actually clicked. An
        // empty hand on air still fires the event here, though a client sends nothing for that and
        // a server fires no PlayerInteractEvent.
        PlayerInteractEvent event = server().call(new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item, block, block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
        if (item != null && item.getType() == Material.SHIELD && event.useItemInHand() != Event.Result.DENY) {
            Out.to(p.getName(), null, "raises the shield");
        }
        if (item != null && event.useItemInHand() != Event.Result.DENY && launch(p, item, block)) {
            return;
        }
        if (block == null || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        BlockState state = block.getState();
        if (state instanceof InventoryHolder holder) {
            p.openInventory(holder.getInventory());
        } else if (block.getType() == Material.ENDER_CHEST) {
            p.openInventory(p.enderChest);
        } else if (block.getType().name().endsWith("_BED")) {
            setSpawn(p, block.getLocation().add(0.5, 1, 0.5));
        }
    }

    /**
     * A bow shoots one of the player's arrows, a splash potion is thrown (both with the launch
     * event). No flight: the arrow sticks in the clicked block (or the one under the player) a tick
     * later; the potion bursts there at once, with the splash event, affecting living entities
     * within 4 blocks (intensity 1 - distance / 4).
     */
    private static boolean launch(SPlayer p, ItemStack item, Block block) {
        Block target = block != null ? block : p.getLocation().getBlock().getRelative(BlockFace.DOWN);
        SProjectile shot;
        Inventory inv = p.getInventory();
        // The bow fires at once and no EntityShootBowEvent is fired, while a server fires that
        // event, with the draw force, before the arrow's launch event.
        if (item.getType() == Material.BOW) {
            int arrow = 0;
            while (arrow < inv.getSize() && (inv.getItem(arrow) == null || inv.getItem(arrow).getType() != Material.ARROW)) {
                arrow++;
            }
            if (arrow == inv.getSize()) {
                return true;
            }
            takeOne(inv, arrow);
            shot = new SArrow();
        } else if (item.getType() == Material.SPLASH_POTION) {
            SThrownPotion potion = new SThrownPotion();
            potion.setItem(item);
            // The potion is taken even in creative mode, while a server leaves a creative player's
            // stack as it was.
            takeOne(inv, p.getInventory().getHeldItemSlot());
            shot = potion;
        } else {
            return false;
        }
        shot.setShooter(p);
        shot.place(p.getEyeLocation());
        if (server().call(new org.bukkit.event.entity.ProjectileLaunchEvent(shot)).isCancelled()) {
            shot.remove();
            return true;
        }
        if (shot instanceof SArrow) {
            server().scheduler().runInternal(() -> shot.place(target.getLocation().add(0.5, 0.5, 0.5)), 1);
            return true;
        }
        Location at = target.getLocation().add(0.5, 1, 0.5);
        java.util.Map<LivingEntity, Double> hit = new java.util.HashMap<>();
        for (Entity e : ((SWorld) at.getWorld()).getNearbyEntities(at, 4, 2, 4)) {
            double d = e.getLocation().distance(at);
            if (e instanceof LivingEntity living && d < 4) {
                hit.put(living, 1 - d / 4);
            }
        }
        org.bukkit.event.entity.PotionSplashEvent splash = server().call(new org.bukkit.event.entity.PotionSplashEvent((SThrownPotion) shot, hit));
        if (!splash.isCancelled()) {
            for (LivingEntity living : splash.getAffectedEntities()) {
                double intensity = splash.getIntensity(living);
                for (org.bukkit.potion.PotionEffect effect : ((SThrownPotion) shot).getEffects()) {
                    String key = effect.getType().getKey().getKey();
                    if (key.equals("instant_damage")) {
                        ((SLivingEntity) living).hurt(new EntityDamageByEntityEvent(shot, living, DamageCause.MAGIC,
                                (6 << effect.getAmplifier()) * intensity), shot);
                    } else if (key.equals("instant_health")) {
                        // Health is set directly, so no EntityRegainHealthEvent is fired, while a
                        // server heals through that event with reason MAGIC. Undead are healed
                        // here like any other entity, while a server harms them with instant
                        // health (and heals them with instant damage).
                        living.setHealth(Math.min(((SLivingEntity) living).getMaxHealth(), living.getHealth() + (4 << effect.getAmplifier()) * intensity));
                    } else {
                        // Any scaled duration is applied here, even a few ticks. For example, 1800
                        // ticks at intensity 0.25 gives 450, and 40 ticks at 0.25 gives 10, which
                        // is still added. A server skips an effect whose scaled duration is 20
                        // ticks or less.
                        living.addPotionEffect(new org.bukkit.potion.PotionEffect(effect.getType(),
                                (int) Math.round(effect.getDuration() * intensity), effect.getAmplifier()));
                    }
                }
            }
        }
        shot.remove();
        return true;
    }

    private static void takeOne(Inventory inv, int slot) {
        ItemStack stack = inv.getItem(slot);
        if (stack.getAmount() > 1) {
            stack.setAmount(stack.getAmount() - 1);
        } else {
            inv.setItem(slot, null);
        }
    }

    private static void setSpawn(SPlayer p, Location at) {
        PaperBridge paper = PaperBridge.get();
        if (paper != null) {
            at = paper.setSpawn(p, at, "BED", false);
        } else {
            PlayerSpawnChangeEvent event = server().call(new PlayerSpawnChangeEvent(p, at, false, PlayerSpawnChangeEvent.Cause.BED));
            at = event.isCancelled() ? null : event.getNewSpawn();
        }
        if (at != null) {
            p.setRespawnLocation(at);
            p.sendMessage("Respawn point set");
        }
    }

    private static void click(SPlayer p, int slot, String how) {
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        ((SInventoryView) p.getOpenInventory()).click(slot, type);
    }

    /** The held stack is thrown: an item entity, then PlayerDropItemEvent (cancelled: it comes back). */
    private static void drop(SPlayer p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            return;
        }
        p.getInventory().setItemInMainHand(null);
        // The whole held stack is thrown, like a server's drop-whole-stack key, while a plain drop
        // there throws one item and keeps the rest in hand.
        org.bukkit.entity.Item item = ((SWorld) p.getWorld()).dropItem(p.getEyeLocation(), held);
        if (server().call(new PlayerDropItemEvent(p, item)).isCancelled()) {
            item.remove();
            p.getInventory().setItemInMainHand(held);
        }
    }

    /** An item lies at the player's feet and is picked up: PlayerPickupItemEvent and EntityPickupItemEvent. */
    private static void pickup(SPlayer p, Material material, int amount, org.bukkit.potion.PotionType potion) {
        ItemStack stack = new ItemStack(material, amount);
        if (potion != null && stack.getItemMeta() instanceof org.bukkit.inventory.meta.PotionMeta meta) {
            meta.setBasePotionType(potion);
            stack.setItemMeta(meta);
        }
        org.bukkit.entity.Item item = ((SWorld) p.getWorld()).dropItem(p.getLocation(), stack);
        PlayerPickupItemEvent old = server().call(new PlayerPickupItemEvent(p, item, 0));
        EntityPickupItemEvent event = new EntityPickupItemEvent(p, item, 0);
        event.setCancelled(old.isCancelled());
        server().call(event);
        if (event.isCancelled()) {
            return;
        }
        item.remove();
        for (ItemStack left : p.getInventory().addItem(((SItem) item).getItemStack()).values()) {
            ((SWorld) p.getWorld()).dropItem(p.getLocation(), left);
        }
    }

    /** An attack; a sweep is the splash damage a sword swing deals next to its target. */
    private static void hit(SPlayer p, String target, double damage, boolean sweep) {
        SPlayer victim = server().player(target);
        if (victim == null) {
            note(target + " is not online");
            return;
        }
        if (sweep) {
            victim.hurt(new EntityDamageByEntityEvent(p, victim, DamageCause.ENTITY_SWEEP_ATTACK, damage), p);
        } else {
            victim.damage(damage, p);
        }
    }

    private static void breakBlock(SPlayer p, Block block) {
        BlockBreakEvent event = server().call(new BlockBreakEvent(block, p));
        if (event.isCancelled()) {
            return;
        }
        Material type = block.getType();
        // The drop is one item of the block's own material, while a server uses the block's loot,
        // so stone gives stone here and cobblestone on a server. No BlockDropItemEvent follows
        // here either.
        block.setType(Material.AIR, true);
        if (event.isDropItems() && type.isItem() && p.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            ((SWorld) block.getWorld()).dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
    }

    /** The block is set, then BlockPlaceEvent; cancelled (or not buildable) puts the old block back. */
    private static boolean place(SPlayer p, Block block, Material type) {
        BlockState replaced = block.getState();
        ItemStack held = p.getInventory().getItemInMainHand();
        ItemStack inHand = held != null && held.getType() == type ? held : new ItemStack(type);
        block.setType(type, true);
        // canBuild is passed as true for every spot, while a server computes it and gives false
        // where building is refused, for example inside spawn protection.
        BlockPlaceEvent event = server().call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), inHand, p, true, EquipmentSlot.HAND));
        if (event.isCancelled() || !event.canBuild()) {
            replaced.update(true, false);
            return false;
        }
        if (inHand == held && p.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        }
        return true;
    }

    /** An item frame is hung on the block holding the player's held item (HangingPlaceEvent; cancelled: taken down). */
    private static void hangFrame(SPlayer p, Block block) {
        SHanging frame = new SHanging();
        ItemStack held = p.getInventory().getItemInMainHand();
        frame.setItem(held == null || held.getType().isAir() ? null : held);
        frame.place(block.getLocation());
        // The face is always UP here, while a server passes the face the frame was hung on.
        if (server().call(new HangingPlaceEvent(frame, p, block, BlockFace.UP, EquipmentSlot.HAND, new ItemStack(Material.ITEM_FRAME))).isCancelled()) {
            ((SWorld) block.getWorld()).removeEntity(frame);
        }
    }

    /** A sign is placed (place event), then SignChangeEvent with the lines; they are written unless cancelled. */
    private static void sign(SPlayer p, Block block, String text) {
        if (!place(p, block, Material.OAK_SIGN)) {
            return;
        }
        String[] parts = text.split("\\|", -1);
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            lines.add(Component.text(i < parts.length ? parts[i] : ""));
        }
        SignChangeEvent event = server().call(new SignChangeEvent(block, p, lines, Side.FRONT));
        if (event.isCancelled()) {
            return;
        }
        Sign sign = (Sign) block.getState();
        SignSide side = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) {
            side.line(i, event.line(i) == null ? Component.empty() : event.line(i));
        }
        sign.update(true, false);
    }

    /** The player punches the item frame at the block: damage event, Paper's frame change event, then the item drops. */
    private static void frame(SPlayer p, Block block) {
        ItemFrame frame = null;
        for (Entity e : block.getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e instanceof ItemFrame f && l.getBlockX() == block.getX() && l.getBlockY() == block.getY() && l.getBlockZ() == block.getZ()) {
                frame = f;
            }
        }
        if (frame == null) {
            note("no item frame at " + block.getX() + " " + block.getY() + " " + block.getZ());
            return;
        }
        if (server().call(new EntityDamageByEntityEvent(p, frame, DamageCause.ENTITY_ATTACK, 1)).isCancelled()) {
            return;
        }
        ItemStack item = frame.getItem();
        if (item == null || item.getType().isAir()) {
            return;
        }
        PaperBridge paper = PaperBridge.get();
        if (paper != null && !paper.itemFrameChange(p, frame, item, "REMOVE")) {
            return;
        }
        frame.setItem(null);
        ((SWorld) frame.getWorld()).dropItem(frame.getLocation(), item);
    }

    // --- what the console shows ---

    private static void look(SPlayer p) {
        String n = "[look " + p.getName() + "] ";
        Location l = p.getLocation();
        Out.print(n + "at " + l.getWorld().getName() + " " + fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ())
                + " facing " + fmt(l.getYaw()) + " " + fmt(l.getPitch()));
        Out.print(n + "health " + fmt(p.getHealth()) + ", food " + p.getFoodLevel() + ", " + p.getGameMode()
                + ", level " + p.getLevel() + (p.isFlying() ? ", flying" : "") + (p.isOp() ? ", op" : ""));
        Out.print(n + "held slot " + p.getInventory().getHeldItemSlot() + ", inventory " + slots(p.getInventory()));
        List<String> effects = new ArrayList<>(p.changedAttributes());
        for (org.bukkit.potion.PotionEffect e : p.getActivePotionEffects()) {
            effects.add(e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1) + " for " + e.getDuration() + " ticks");
        }
        if (p.getAllowFlight()) {
            effects.add("may fly");
        }
        if (!effects.isEmpty()) {
            Out.print(n + "effects " + String.join(", ", effects));
        }
        InventoryView view = p.getOpenInventory();
        if (p.hasOpenInventory()) {
            Out.print(n + "open \"" + Out.plain(view.getTitle()) + "\" " + slots(view.getTopInventory()));
        }
        if (p.getItemOnCursor() != null && !p.getItemOnCursor().getType().isAir()) {
            Out.print(n + "cursor " + Items.describe(p.getItemOnCursor()));
        }
        if (p.getScoreboard() instanceof SScoreboard board) {
            List<String> side = board.sidebarLines();
            if (!side.isEmpty()) {
                Out.print(n + "sidebar " + String.join(" | ", side));
            }
            Out.print(n + "tab name " + board.tabName(p));
        }
        List<String> bars = new ArrayList<>();
        for (SBossBar bar : SBossBar.shownTo(p)) {
            bars.add(bar.toString());
        }
        for (net.kyori.adventure.bossbar.BossBar bar : p.adventureBars()) {
            bars.add(Out.plain(bar.name()));
        }
        if (!bars.isEmpty()) {
            Out.print(n + "boss bars " + String.join(" | ", bars));
        }
        List<String> seeing = new ArrayList<>();
        for (SPlayer other : server().players()) {
            if (other != p && other.canSee(p)) {
                seeing.add(other.getName());
            }
        }
        Out.print(n + "seen by " + (seeing.isEmpty() ? "nobody" : String.join(", ", seeing)));
        for (Entity e : ((SWorld) l.getWorld()).getNearbyEntities(l, 16, 16, 16)) {
            if (e instanceof STextDisplay text) {
                Location at = text.getLocation();
                Out.print(n + "text display at " + SWorld.xyz(at.getX(), at.getY(), at.getZ()) + ": "
                        + Out.plain(text.text()).replace("\n", " | "));
            }
        }
    }

    private static String slots(Inventory inv) {
        List<String> out = new ArrayList<>();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && !contents[i].getType().isAir()) {
                out.add(i + ": " + Items.describe(contents[i]));
            }
        }
        return out.isEmpty() ? "empty" : "{" + String.join("; ", out) + "}";
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static void showBlock(String[] w) {
        World world = server().world(arg(w, 1));
        if (world == null) {
            note("no world " + w[1]);
            return;
        }
        Block b = block(world, w, 2);
        String n = "[block " + world.getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + "] ";
        Out.print(n + b.getType());
        BlockState state = b.getState();
        if (state instanceof Sign sign) {
            for (Side side : Side.values()) {
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    lines.add(Out.plain(sign.getSide(side).line(i)));
                }
                Out.print(n + side.name().toLowerCase(Locale.ROOT) + " " + String.join(" | ", lines));
            }
        }
        if (state instanceof InventoryHolder holder) {
            Out.print(n + slots(holder.getInventory()));
        }
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (e instanceof ItemFrame f && l.getBlockX() == b.getX() && l.getBlockY() == b.getY() && l.getBlockZ() == b.getZ()) {
                Out.print(n + "item frame " + (f.getItem() == null ? "empty" : Items.describe(f.getItem())));
            }
        }
    }

    private static void worlds() {
        for (SWorld world : server().worlds()) {
            Out.print("[worlds] " + world.getName() + " (" + world.kind() + "), " + world.getPlayers().size() + " players, time "
                    + world.getTime() + (world.hasStorm() ? ", storm" : ""));
        }
    }

    /** The world's entities other than players: kind, name, place, invisible or glowing. */
    private static void entities(String name) {
        SWorld world = server().world(name);
        if (world == null) {
            note("no world " + name);
            return;
        }
        for (Entity e : world.getEntities()) {
            if (!(e instanceof Player) && e instanceof SEntity se) {
                Location l = e.getLocation();
                Out.print("[entities " + name + "] " + se.getClass().getSimpleName().substring(1) + " \"" + se.getName() + "\" at "
                        + SWorld.xyz(l.getX(), l.getY(), l.getZ()) + (se instanceof SLivingEntity le && le.isInvisible() ? ", invisible" : "")
                        + (se.isGlowing() ? ", glowing" : ""));
            }
        }
    }

    private static void players() {
        Collection<SPlayer> all = server().players();
        if (all.isEmpty()) {
            Out.print("[players] nobody online");
        }
        for (SPlayer p : all) {
            Location l = p.getLocation();
            Out.print("[players] " + p.getName() + " in " + l.getWorld().getName() + " at " + fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ()));
        }
    }

    /** Stop (or the end of the input): plugins off, players off, worlds saved. */
    static void shutdown() {
        StandInServer server = server();
        Out.log(Level.INFO, "Stopping server");
        server.pluginManager().disablePlugins();
        for (SPlayer p : server.players()) {
            server.removePlayer(p);
        }
        server.scheduler().awaitAsync(ASYNC_WAIT);
        Out.log(Level.INFO, "Saving worlds");
        SWorld.saveAll();
    }
}
