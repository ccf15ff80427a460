package me.welbevik.unbound.natives.quest;

/**
 * A quest badge, ordered by priority: a later constant wins over an earlier one.
 */
public enum QuestMark {
    /**
     * Declaration order is both the priority and the wire value, so reordering or inserting
     * constants changes both.
     */
    NONE,
    ACTIVE,
    REPEAT,
    AVAILABLE,
    READY;

    /** The badge with the given ordinal, or {@link #NONE} if out of range. */
    public static QuestMark of(int wire) {
        QuestMark[] values = values();
        // Negative or unknown values fall back to NONE instead of throwing.
        return wire >= 0 && wire < values.length ? values[wire] : NONE;
    }

    /** The higher of two badges. */
    public QuestMark max(QuestMark other) {
        // On a tie this badge is kept.
        return other.ordinal() > ordinal() ? other : this;
    }
}
