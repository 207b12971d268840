/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML (SnakeYAML), as Bukkit writes it: block style, indent 2, comments of
 * keys kept when parseComments is on; comment lines before the first blank line of the file are
 * the header. Maps become sections; a map with "==" is a serialized value.
 */
public class YamlConfiguration extends FileConfiguration {
    /**
     * These options hold only header, footer and parseComments. Bukkit's options also carry
     * copyDefaults, pathSeparator, indent and width, and this class reads none of them.
     */
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            standin.Out.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            standin.Out.log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Builds maps and "=="-tagged values from nodes. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions loaderOptions) {
            super(loaderOptions);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    if (node.isTwoStepsConstruction()) {
                        throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                    }
                    Map<?, ?> raw = (Map<?, ?>) super.construct(node);
                    if (!raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                        return raw;
                    }
                    Map<String, Object> typed = new LinkedHashMap<>();
                    raw.forEach((k, v) -> typed.put(k.toString(), v));
                    try {
                        return ConfigurationSerialization.deserializeObject(typed);
                    } catch (IllegalArgumentException e) {
                        throw new YAMLException("Could not deserialize object", e);
                    }
                }
            });
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    private LoaderOptions loaderOptions() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        loader.setProcessComments(options.parseComments());
        return loader;
    }

    private Yaml yaml(Constructor constructor) {
        DumperOptions dumper = new DumperOptions();
        // Indent and width are fixed at 2 and 80, Bukkit's defaults. Bukkit reads them from
        // options().indent() and options().width() instead.
        dumper.setIndent(2);
        dumper.setWidth(80);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setProcessComments(options.parseComments());
        return new Yaml(constructor, new Representer(dumper), dumper, loaderOptions());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Constructor constructor = new Constructor(loaderOptions());
        MappingNode node;
        try {
            node = (MappingNode) yaml(constructor).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (node == null) {
            return;
        }
        // Comment lines up to the last blank line before the first key are the file's header.
        List<String> header = List.of();
        // When the root node already carries block comments, this stub leaves the header empty.
        // Bukkit takes those comments, less their last line, as the header.
        if (node.getBlockComments() == null && !node.getValue().isEmpty()) {
            Node first = node.getValue().get(0).getKeyNode();
            List<CommentLine> lines = first.getBlockComments();
            int blank = -1;
            for (int i = 0; lines != null && i < lines.size(); i++) {
                if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) {
                    blank = i;
                }
            }
            if (blank >= 0) {
                header = new ArrayList<>(lines(lines.subList(0, blank)));
                while (!header.isEmpty() && header.get(0) == null) {
                    header.remove(0);
                }
                first.setBlockComments(lines.subList(blank + 1, lines.size()));
            }
        }
        options.setHeader(header);
        options.setFooter(lines(node.getEndComments()));
        try {
            read(node, this, constructor);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static void read(MappingNode node, ConfigurationSection section, Constructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            while (valueNode instanceof AnchorNode anchor) {
                valueNode = anchor.getRealNode();
            }
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode map && !serialized(map)) {
                read(map, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            section.setComments(key, lines(keyNode.getBlockComments()));
            boolean nested = valueNode instanceof MappingNode || valueNode instanceof SequenceNode;
            section.setInlineComments(key, lines((nested ? keyNode : valueNode).getInLineComments()));
        }
    }

    private static boolean serialized(MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode s && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(s.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Comment text without the space after '#'; null for a blank line. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments != null) {
            for (CommentLine c : comments) {
                String v = c.getValue();
                out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            out.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? line : " " + line, type));
        }
        return out;
    }

    @Override
    public String saveToString() {
        Yaml yaml = yaml(new Constructor(loaderOptions()));
        MappingNode node = write(this, yaml);
        List<String> header = new ArrayList<>(options.getHeader());
        if (!header.isEmpty()) {
            header.add(null);
        }
        node.setBlockComments(comments(header, CommentType.BLOCK));
        node.setEndComments(comments(options.getFooter(), CommentType.BLOCK));
        if (header.isEmpty() && options.getFooter().isEmpty() && node.getValue().isEmpty()) {
            return "";
        }
        if (node.getValue().isEmpty()) {
            node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private static MappingNode write(ConfigurationSection section, Yaml yaml) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = yaml.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child ? write(child, yaml) : yaml.represent(plain(e.getValue()));
            key.setBlockComments(comments(section.getComments(e.getKey()), CommentType.BLOCK));
            boolean nested = value instanceof MappingNode || value instanceof SequenceNode;
            (nested ? key : value).setInLineComments(comments(section.getInlineComments(e.getKey()), CommentType.IN_LINE));
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Sections and serializable values as plain maps, inside lists and maps too. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plain(section.getValues(false));
        }
        if (value instanceof ConfigurationSerializable serializable) {
            return plain(ConfigurationSerialization.serializeObject(serializable));
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(plain(v)));
            return out;
        }
        return value;
    }
}
