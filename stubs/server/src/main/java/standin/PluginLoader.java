/* Stand-in for the Minecraft server: loads the plugin jars of plugins/ (plugin.yml, libraries, dependency order). */
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every jar in the folder with a plugin.yml is loaded after the plugins it depends on (depend, and
 * softdepend when present; loadbefore the other way round). Its libraries (group:artifact:version)
 * come from the local Maven repository (~/.m2/repository or -Dmaven.repo.local) with their runtime
 * dependencies, into the plugin's own class loader.
 */
public final class PluginLoader {
    private PluginLoader() {
    }

    /** Loads (constructs, then runs onLoad of) every plugin in the folder; returns them in load order. */
    public static List<Plugin> loadPlugins(File folder) {
        Map<String, File> files = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) {
            return List.of();
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                ZipEntry entry = jf.getEntry("plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException("Jar does not contain plugin.yml");
                }
                PluginDescriptionFile d;
                try (InputStream in = jf.getInputStream(entry)) {
                    d = new PluginDescriptionFile(in);
                }
                if (descriptions.containsKey(d.getName()) || StandInServer.get().pluginManager().getPlugin(d.getName()) != null) {
                    Out.log(Level.SEVERE, "Ambiguous plugin name `" + d.getName() + "' for files `" + jar.getPath() + "'");
                    continue;
                }
                descriptions.put(d.getName(), d);
                files.put(d.getName(), jar);
            } catch (Exception e) {
                Out.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'\n" + e);
            }
        }
        List<Plugin> loaded = new ArrayList<>();
        for (String name : order(descriptions)) {
            PluginDescriptionFile d = descriptions.get(name);
            File jar = files.get(name);
            try {
                List<URL> urls = new ArrayList<>();
                urls.add(jar.toURI().toURL());
                urls.addAll(libraries(d));
                PluginClassLoader cl = new PluginClassLoader(PluginLoader.class.getClassLoader(), d,
                        new File(folder, d.getName()), jar, urls.toArray(new URL[0]));
                JavaPlugin plugin = cl.create();
                StandInServer.get().pluginManager().add(plugin);
                loaded.add(plugin);
            } catch (Throwable e) {
                Out.log(Level.SEVERE, Commands.trace("Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", e));
            }
        }
        for (Plugin p : loaded) {
            try {
                p.getLogger().info("Loading " + p.getDescription().getFullName());
                p.onLoad();
            } catch (Throwable e) {
                Out.log(Level.SEVERE, Commands.trace(e.getMessage() + " initializing " + p.getDescription().getFullName() + " (Is it up to date?)", e));
            }
        }
        return loaded;
    }

    /** Names in load order: a plugin comes after its (present) depend and softdepend plugins and before its loadbefore ones. */
    private static List<String> order(Map<String, PluginDescriptionFile> all) {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (PluginDescriptionFile d : all.values()) {
            after.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>());
            for (String dep : d.getDepend()) {
                after.get(d.getName()).add(dep);
            }
            for (String dep : d.getSoftDepend()) {
                if (all.containsKey(dep)) {
                    after.get(d.getName()).add(dep);
                }
            }
            for (String other : d.getLoadBefore()) {
                if (all.containsKey(other)) {
                    after.computeIfAbsent(other, k -> new LinkedHashSet<>()).add(d.getName());
                }
            }
        }
        List<String> result = new ArrayList<>();
        Set<String> failed = new LinkedHashSet<>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Map.Entry<String, Set<String>> e : after.entrySet()) {
                String name = e.getKey();
                if (result.contains(name) || failed.contains(name) || !all.containsKey(name)) {
                    continue;
                }
                List<String> missing = new ArrayList<>();
                boolean ready = true;
                for (String dep : e.getValue()) {
                    boolean builtIn = StandInServer.get().pluginManager().getPlugin(dep) != null;
                    if (failed.contains(dep) || !all.containsKey(dep) && !builtIn) {
                        missing.add(dep);
                    } else if (!builtIn && !result.contains(dep)) {
                        ready = false;
                    }
                }
                if (!missing.isEmpty()) {
                    failed.add(name);
                    Out.log(Level.SEVERE, "Could not load 'plugins/" + name + "': Unknown/missing dependency plugins: " + missing);
                    progress = true;
                } else if (ready) {
                    result.add(name);
                    progress = true;
                }
            }
        }
        // When a pass makes no progress, every plugin left is reported as a circular dependency;
        // Bukkit's loader first retries such plugins with their softdepend entries ignored, so a
        // cycle made only through softdepend still loads there.
        for (String name : all.keySet()) {
            if (!result.contains(name) && !failed.contains(name)) {
                Out.log(Level.SEVERE, "Could not load 'plugins/" + name + "': circular dependency");
            }
        }
        return result;
    }

    private static File repository() {
        String local = System.getProperty("maven.repo.local");
        return local != null ? new File(local) : new File(System.getProperty("user.home"), ".m2/repository");
    }

    private static List<URL> libraries(PluginDescriptionFile d) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        if (d.getLibraries().isEmpty()) {
            return urls;
        }
        Out.log(Level.INFO, "[" + d.getName() + "] Loading " + d.getLibraries().size() + " libraries... please wait");
        Set<String> seen = new LinkedHashSet<>();
        for (String coords : d.getLibraries()) {
            String[] p = coords.split(":");
            if (p.length < 3) {
                Out.log(Level.WARNING, "[" + d.getName() + "] Bad library coordinates: " + coords);
                continue;
            }
            resolve(p[0], p[1], p[2], seen, urls, d.getName(), 0);
        }
        for (URL url : urls) {
            Out.log(Level.INFO, "[" + d.getName() + "] Loaded library " + url.getPath());
        }
        return urls;
    }

    private static void resolve(String group, String artifact, String version, Set<String> seen, List<URL> urls, String plugin, int depth)
            throws MalformedURLException {
        // Each group:artifact pair is taken once, at the first version met in this depth-first
        // walk, whereas Maven's resolver picks the version nearest to the root.
        if (depth > 20 || !seen.add(group + ":" + artifact)) {
            return;
        }
        // Only the local repository is read and nothing is downloaded; Spigot's library loader
        // fetches the libraries and their dependencies from Maven Central.
        File dir = new File(repository(), group.replace('.', '/') + "/" + artifact + "/" + version);
        File jar = new File(dir, artifact + "-" + version + ".jar");
        if (!jar.isFile()) {
            Out.log(Level.WARNING, "[" + plugin + "] Library " + group + ":" + artifact + ":" + version + " is not in " + repository());
            return;
        }
        urls.add(jar.toURI().toURL());
        File pom = new File(dir, artifact + "-" + version + ".pom");
        if (!pom.isFile()) {
            return;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document doc = f.newDocumentBuilder().parse(pom);
            Map<String, String> props = new LinkedHashMap<>();
            props.put("project.version", version);
            props.put("project.groupId", group);
            NodeList propNodes = doc.getElementsByTagName("properties");
            for (int i = 0; i < propNodes.getLength(); i++) {
                NodeList children = propNodes.item(i).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (children.item(j) instanceof Element el) {
                        props.put(el.getTagName(), el.getTextContent().trim());
                    }
                }
            }
            NodeList deps = doc.getElementsByTagName("dependency");
            for (int i = 0; i < deps.getLength(); i++) {
                Element dep = (Element) deps.item(i);
                if (dep.getParentNode() == null || !"dependencies".equals(dep.getParentNode().getNodeName())
                        || dep.getParentNode().getParentNode() == null || !"project".equals(dep.getParentNode().getParentNode().getNodeName())) {
                    continue;
                }
                String scope = text(dep, "scope");
                if ("true".equals(text(dep, "optional")) || !(scope == null || scope.equals("compile") || scope.equals("runtime"))) {
                    continue;
                }
                String v = expand(text(dep, "version"), props);
                String g = expand(text(dep, "groupId"), props);
                // Parent POMs and dependencyManagement are not read, so a dependency whose version
                // or groupId comes from them, or still holds an unexpanded property, is skipped
                // here, where Maven would resolve it.
                if (v != null && g != null && !v.contains("$")) {
                    resolve(g, text(dep, "artifactId"), v, seen, urls, plugin, depth + 1);
                }
            }
        } catch (Exception e) {
            Out.log(Level.WARNING, "[" + plugin + "] Could not read " + pom + ": " + e);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList n = parent.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }

    private static String expand(String value, Map<String, String> props) {
        if (value == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(value);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(props.getOrDefault(m.group(1), m.group())));
        }
        m.appendTail(out);
        return out.toString();
    }
}
