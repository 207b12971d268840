/* Stand-in for the Minecraft server: the console as a command sender; what it is sent prints as "[console] ...". */
package standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

public class SConsoleSender implements org.bukkit.command.ConsoleCommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean hasPermission(String name) {
        return SPermissible.has(true, name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return SPermissible.isSet(true, name);
    }

    @Override
    public void sendMessage(String message) {
        Out.to("console", null, message);
    }

    @Override
    public void sendMessage(Component message) {
        Out.to("console", null, message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        Out.to("console", null, message);
    }
}
