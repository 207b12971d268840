/* Stand-in for the Minecraft server: SConsoleSender. */
package standin;

public class SConsoleSender implements org.bukkit.command.ConsoleCommandSender {
    @Override
    public String getName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasPermission(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isPermissionSet(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void sendMessage(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
