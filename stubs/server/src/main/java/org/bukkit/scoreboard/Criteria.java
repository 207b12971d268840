/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scoreboard;

import standin.SCriteria;

/** What an objective counts; "dummy" is only changed by plugins. */
public interface Criteria {
    Criteria DUMMY = new SCriteria("dummy");

    String getName();

    static Criteria create(String name) {
        return new SCriteria(name);
    }
}
