package me.welbevik.unbound.natives.quest;

/**
 * Something that carries a {@link QuestLog}.
 */
public interface QuestHolder {

    /**
     * The QuestLog this holder carries.
     */
    QuestLog unbound$quests();
}
