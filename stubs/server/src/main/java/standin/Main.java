/* Stand-in for the Minecraft server: entry point of the console server (see STANDIN notes in the README). */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;

/**
 * Runs in the current folder: reads server.properties, loads the plugins of plugins/, creates the main
 * world (level-name), enables the plugins, answers the server-list ping on server-port, then reads
 * console lines from standard input until "stop" or its end, and stops (plugins off, worlds saved).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(System.getProperty("user.dir")).getAbsoluteFile();
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(r);
            }
        }
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(SLogger.rootHandler());
        StandInServer server = new StandInServer(folder, properties);
        server.setMainThread(Thread.currentThread());
        Out.log(Level.INFO, "Starting minecraft server version 1.21.4");
        Out.log(Level.INFO, "This server is running " + Bukkit.getName() + " version " + Bukkit.getVersion());
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        Papi papi = new Papi(plugins);
        server.pluginManager().add(papi);
        List<Plugin> loaded = PluginLoader.loadPlugins(plugins);
        String level = properties.getProperty("level-name", "world");
        Out.log(Level.INFO, "Preparing level \"" + level + "\"");
        SWorld.create(new WorldCreator(level));
        server.pluginManager().enablePlugin(papi);
        for (Plugin p : loaded) {
            server.pluginManager().enablePlugin(p);
        }
        PingServer.start(Bukkit.getPort());
        server.scheduler().awaitAsync(3000);
        Out.log(Level.INFO, "Done! For help, type \"help\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Console.run(in, System.console() == null);
        Console.shutdown();
        System.exit(0);
    }
}
