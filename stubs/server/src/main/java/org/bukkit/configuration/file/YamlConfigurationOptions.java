/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Header and footer comment lines of a YAML file (null = blank line), and whether comments are kept. */
public class YamlConfigurationOptions {
    private List<String> header = List.of();
    private List<String> footer = List.of();
    private boolean parseComments = true;

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
        return this;
    }

    public List<String> getFooter() {
        return footer;
    }

    public YamlConfigurationOptions setFooter(List<String> lines) {
        footer = lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
