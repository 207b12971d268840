/* Stand-in for the Minecraft server: one entry's score on an objective. */
package standin;

import org.bukkit.scoreboard.Score;

public class SScore implements Score {
    private final SObjective objective;
    private final String entry;

    SScore(SObjective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    @Override
    public String getEntry() {
        return entry;
    }

    @Override
    public int getScore() {
        // Nothing checks that the objective is still registered, whereas CraftBukkit throws
        // IllegalStateException for an unregistered one.
        return objective.scores.getOrDefault(entry, 0);
    }

    @Override
    public void setScore(int score) {
        objective.scores.put(entry, score);
    }

    @Override
    public boolean isScoreSet() {
        return objective.scores.containsKey(entry);
    }
}
