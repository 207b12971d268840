/* Stand-in for the Minecraft server: the class loader of one plugin jar (and its plugin.yml libraries). */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the plugin's classes from its jar and libraries (the server's classes first); a class found
 * nowhere else is looked up in the other plugins' jars, so a plugin sees its dependencies. Resources
 * come from the plugin's own jar only.
 */
public final class PluginClassLoader extends URLClassLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private volatile JavaPlugin plugin;

    PluginClassLoader(ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file, URL[] urls) {
        super("plugin " + description.getName(), urls, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        LOADERS.add(this);
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public File file() {
        return file;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Called by the JavaPlugin constructor. */
    public void initialize(JavaPlugin javaPlugin) {
        if (plugin != null || javaPlugin.getClass().getClassLoader() != this) {
            throw new IllegalArgumentException("Plugin already initialized!");
        }
        plugin = javaPlugin;
    }

    /** Makes the plugin's main class. */
    JavaPlugin create() throws ReflectiveOperationException {
        Class<?> jarClass = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(jarClass)) {
            throw new ClassCastException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        return (JavaPlugin) jarClass.getDeclaredConstructor().newInstance();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : LOADERS) {
                if (other != this) {
                    try {
                        return other.loadOwn(name);
                    } catch (ClassNotFoundException ignored) {
                        // not there either
                    }
                }
            }
            throw e;
        }
    }

    private Class<?> loadOwn(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }

    @Override
    public void close() throws IOException {
        LOADERS.remove(this);
        super.close();
    }
}
