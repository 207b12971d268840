/*
 * Holds the schedule of one event run, in the seconds reported by events.elapsed(), together with
 * its progress flags. Subclasses must implement start and may override the other hooks, which do
 * nothing by default.
 */
package com.jaldevik.hungergames.event;

/** One scheduled run of a global event; {@link GameEvents} calls these methods. */
abstract class EventRun {

    final GameEvents events;
    final EventType type;

    int announceAt;
    int startAt;
    int endAt;

    boolean announced;
    boolean started;
    boolean ended;

    EventRun(GameEvents events, EventType type) {
        this.events = events;
        this.type = type;
    }

    /** Warns the players how many seconds remain until {@link #startAt}. */
    void announce() {
        // Clamped at 0 so a late announcement never shows a negative count.
        int remaining = Math.max(0, startAt - events.elapsed());
        events.broadcast(type.lang("warning"), "seconds", remaining);
        events.title("event.warning-title", type.lang("warning-subtitle"),
            "seconds", remaining);
        events.sound("event-warning", "block.bell.use 1 0.6");
    }

    /** Countdown before the start; does nothing by default. */
    void countdown(int remaining) {}

    abstract void start();

    /** Runs once per second while active; does nothing by default. */
    void second(int elapsed) {}

    /** Optional particle effects; does nothing by default. */
    void visual() {}

    void end(boolean showMessage) {
        if (showMessage) events.broadcast(type.lang("end"));
    }

    int remaining() {
        // With endAt 120 and elapsed 100 this gives 20, and 0 once the end has passed. Subclasses
        // use it to size effect and weather durations.
        return Math.max(0, endAt - events.elapsed());
    }
}
