/*
 * Holds one player's counters in memory and keeps them consistent with the database through
 * pending totals. Game code calls change, stealPoints or reserve; each applies an increment under
 * this object's lock and adds the amount actually applied to the pending totals. Once that Delta
 * has been stored, written subtracts it again. refresh rebuilds the counters from a freshly read
 * row plus whatever is still pending, so unsaved local changes survive a reload. copy hands a
 * lock-consistent snapshot to persistence code.
 */
package com.jaldevik.hungergames.stats;

import java.util.Objects;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

/**
 * In-memory snapshot of one player's stats row. Mutations are applied here first and then
 * flushed to the database.
 * <p>
 * Thread-safety: every operation is {@code synchronized} on this object. The lock is
 * short-lived (no I/O inside).
 */
public final class PlayerStats {

    /**
     * Never null, because the constructor rejects it. Being final, it is the only field read
     * without the lock.
     */
    private final UUID uuid;

    /** Last seen IGN - display only; identity is the UUID. */
    private String name;

    private int points;
    private int wins;
    private int kills;
    private int deaths;
    private int games;
    private int currentStreak;
    private int bestStreak;
    /** Increments applied through {@link #change} that have not been marked as written yet. */
    private long pendingPoints;
    private long pendingWins;
    private long pendingKills;
    private long pendingDeaths;
    private long pendingGames;

    /**
     * Pending totals start at zero, so a newly built object treats every counter as already
     * stored.
     */
    public PlayerStats(UUID uuid, String name, int points, int wins, int kills,
                       int deaths, int games, int currentStreak, int bestStreak) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = name;
        this.points = points;
        this.wins = wins;
        this.kills = kills;
        this.deaths = deaths;
        this.games = games;
        this.currentStreak = currentStreak;
        this.bestStreak = bestStreak;
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getPoints() {
        return points;
    }

    public synchronized int getWins() {
        return wins;
    }

    public synchronized int getKills() {
        return kills;
    }

    public synchronized int getDeaths() {
        return deaths;
    }

    public synchronized int getGames() {
        return games;
    }

    public synchronized int getCurrentStreak() {
        return currentStreak;
    }

    public synchronized int getBestStreak() {
        return bestStreak;
    }

    /** Kill/death ratio; when there are no deaths yet the raw kill count is returned. */
    public synchronized double getKdr() {
        // For example, 7 kills and 0 deaths gives 7.0 rather than a division by zero.
        return deaths == 0 ? kills : (double) kills / deaths;
    }

    /** Atomic copy for persistence. Pending fields stay local because they are delta-owned. */
    public synchronized PlayerStats copy() {
        return new PlayerStats(uuid, name, points, wins, kills, deaths, games, currentStreak, bestStreak);
    }

    // ===========================================================
    // Package mutators
    // ===========================================================

    synchronized void setName(String name) {
        // A null or empty name is ignored, so the last known name is kept.
        if (name != null && !name.isEmpty()) {
            this.name = name;
        }
    }

    /**
     * Floors the percentage steal amount to whole points.
     * Also returns the stolen amount.
     *
     * @return the exact number of points actually stolen
     */
    synchronized int takeKillPoints(int percent, int minimum) {
        return takeKillPoints(percent, minimum, null);
    }

    /**
     * Floors the percentage steal amount and lets an extension reduce it before it is applied.
     */
    synchronized int takeKillPoints(int percent, int minimum, IntUnaryOperator adjust) {
        // Computed in double and floored. At 10 percent, 250 points gives 25 and 259 points also
        // gives 25.
        int gained = (int) Math.floor(points * (percent / 100.0));
        // The minimum is applied first and then capped by the balance. With 5 points and a minimum
        // of 20 the result is 5.
        int stolen = Math.min(Math.max(minimum, gained), points);
        // The adjuster can only lower the amount and the result is at least 0. For example, 25
        // stolen with an adjuster returning 10 takes 10, and an adjuster returning 40 still takes
        // 25.
        stolen = Math.max(0, Math.min(stolen, adjust == null ? stolen : adjust.applyAsInt(stolen)));
        // Unlike stealPoints, this path leaves the pending totals untouched.
        points -= stolen;
        return stolen;
    }

    /** Records a kill: adds the points and extends the current streak. */
    synchronized void addKill(int points) {
        // sum saturates at the int range instead of wrapping.
        this.points = sum(this.points, points);
        kills++;
        currentStreak++;
        // bestStreak only grows here; resetStreak and addDeath leave it as it is.
        if (currentStreak > bestStreak) {
            bestStreak = currentStreak;
        }
    }

    /** Resets the current kill streak. */
    synchronized void resetStreak() {
        currentStreak = 0;
    }

    /** Records a death and ends the current streak. */
    synchronized void addDeath() {
        deaths++;
        currentStreak = 0;
    }

    synchronized void addGame() {
        games++;
    }

    /**
     * Spends points if the balance allows it.
     *
     * @return true when enough points were available and deducted
     */
    synchronized boolean spend(int amount) {
        // Negative amounts are refused, so spend cannot add points. Spending the exact balance is
        // allowed and leaves 0.
        if (amount < 0 || points < amount) {
            return false;
        }
        points -= amount;
        return true;
    }

    /** Adds or removes points, clamped to stay non-negative. */
    synchronized void addPoints(int amount) {
        // Saturating add, then floored at zero. For example, 5 points plus -20 leaves 0.
        points = Math.max(0, sum(points, amount));
    }

    /** Records one win and adds the prize points. */
    synchronized void addWin(int prizePoints) {
        wins++;
        points = sum(points, prizePoints);
    }

    /** Applies several stat changes as one update. */
    synchronized void applyDelta(int points, int wins, int kills, int deaths, int games, int streak, boolean reset) {
        // Same arithmetic as change, but nothing is added to the pending totals.
        this.points = Math.max(0, sum(this.points, points));
        this.wins += wins;
        this.kills += kills;
        this.deaths += deaths;
        this.games += games;
        // reset takes precedence: when it is true the streak becomes 0 whatever streak holds.
        currentStreak = reset ? 0 : currentStreak + streak;
        if (currentStreak > bestStreak) {
            bestStreak = currentStreak;
        }
    }

    /**
     * Increments as actually applied. points can be smaller in size than requested because of the
     * zero floor.
     */
    record Delta(int points, int wins, int kills, int deaths, int games, int streakAdd, boolean streakReset) {
    }

    /** Applies a save-ready increment to the cache and returns the cache-clamped effective delta. */
    synchronized Delta change(long points, int wins, int kills, int deaths, int games, int streak, boolean reset) {
        // Keeping the old balance lets the returned Delta report the change that really happened.
        int before = this.points;
        this.points = Math.max(0, sum(this.points, points));
        this.wins += wins;
        this.kills += kills;
        this.deaths += deaths;
        this.games += games;
        currentStreak = reset ? 0 : currentStreak + streak;
        if (currentStreak > bestStreak) {
            bestStreak = currentStreak;
        }
        // For example, 5 points and a request of -20 clamps to 0, so the Delta carries -5, and
        // that -5 is what becomes pending.
        Delta effective = new Delta(this.points - before, wins, kills, deaths, games, streak, reset);
        // Sign 1 marks the increment as not yet stored; written removes it again with sign -1.
        track(effective, 1);
        return effective;
    }

    synchronized Delta stealPoints(int percent, int minimum) {
        return stealPoints(percent, minimum, null);
    }

    synchronized Delta stealPoints(int percent, int minimum, IntUnaryOperator adjust) {
        int stolen = (int) Math.floor(points * (percent / 100.0));
        // Same floor, minimum and balance cap as takeKillPoints, plus a floor at 0 for a negative
        // minimum or balance.
        stolen = Math.max(0, Math.min(Math.max(minimum, stolen), points));
        stolen = Math.max(0, Math.min(stolen, adjust == null ? stolen : adjust.applyAsInt(stolen)));
        // The loss goes through change with reset true. This ends the victim's current streak and
        // makes the stolen points pending.
        return change(-stolen, 0, 0, 0, 0, 0, true);
    }

    synchronized Delta reserve(int amount) {
        // Returns null when the amount is negative or exceeds the balance. Otherwise the deduction
        // is applied and tracked like any other change.
        return amount >= 0 && points >= amount ? change(-amount, 0, 0, 0, 0, 0, false) : null;
    }

    synchronized void written(Delta delta) {
        // Pass the exact Delta that change returned, so the pending totals go back to their value
        // before that change.
        track(delta, -1);
    }

    private void track(Delta delta, int sign) {
        // Cast to long before multiplying and adding. Streak fields are not tracked at all.
        pendingPoints += sign * (long) delta.points();
        pendingWins += sign * (long) delta.wins();
        pendingKills += sign * (long) delta.kills();
        pendingDeaths += sign * (long) delta.deaths();
        pendingGames += sign * (long) delta.games();
    }

    synchronized void refresh(PlayerStats latest) {
        // Stored value plus unsaved increments. For example, a row with 100 points and 30 pending
        // gives 130; the result is floored at 0 and clamped to int.
        points = clampInt(Math.max(0L, latest.getPoints() + pendingPoints));
        wins = clampInt(latest.getWins() + pendingWins);
        kills = clampInt(latest.getKills() + pendingKills);
        deaths = clampInt(latest.getDeaths() + pendingDeaths);
        games = clampInt(latest.getGames() + pendingGames);
        // The current streak stays local, and bestStreak takes the larger of the two sides.
        bestStreak = Math.max(bestStreak, latest.getBestStreak());
    }

    private static int clampInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    static int sum(int base, long delta) {
        // Added in long so the result saturates. For example, Integer.MAX_VALUE plus 1 stays
        // Integer.MAX_VALUE.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, base + delta));
    }

    @Override
    public synchronized String toString() {
        return "PlayerStats{" + uuid + ", " + name + ", points=" + points + ", wins=" + wins
                + ", kills=" + kills + ", deaths=" + deaths + ", games=" + games
                + ", streak=" + currentStreak + "/" + bestStreak + "}";
    }
}
