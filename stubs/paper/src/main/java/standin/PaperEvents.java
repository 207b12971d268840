/* Stand-in for the Minecraft server: fires the Paper-only events (found by name by standin.PaperBridge). */
package standin;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;
import java.util.LinkedHashSet;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PaperEvents extends PaperBridge {
    @Override
    public void chat(Player player, String message) {
        StandInServer server = StandInServer.get();
        Set<Audience> viewers = new LinkedHashSet<>(server.players());
        viewers.add(server.console());
        Component text = Component.text(message);
        // The event is fired with no signed message, unlike chat on a Paper server, where
        // signedMessage() gives one.
        AsyncChatEvent event = server.call(new AsyncChatEvent(true, player, viewers, ChatRenderer.defaultRenderer(), text, text, null));
        if (event.isCancelled()) {
            return;
        }
        Component name = LegacyComponentSerializer.legacySection().deserialize(player.getDisplayName());
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, name, event.message(), viewer));
        }
    }

    @Override
    public Location setSpawn(Player player, Location location, String cause, boolean forced) {
        PlayerSetSpawnEvent event = StandInServer.get().call(new PlayerSetSpawnEvent(player,
                PlayerSetSpawnEvent.Cause.valueOf(cause), location, null, forced));
        return event.isCancelled() ? null : event.getLocation();
    }

    @Override
    public boolean itemFrameChange(Player player, ItemFrame frame, ItemStack item, String action) {
        return !StandInServer.get().call(new PlayerItemFrameChangeEvent(player, frame, item,
                PlayerItemFrameChangeEvent.ItemFrameChangeAction.valueOf(action))).isCancelled();
    }
}
