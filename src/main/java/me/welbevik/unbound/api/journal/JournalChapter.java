/*
 * Wraps an internal Guide.Chapter for addons, exposing only its id and whether an addon added it.
 * Only this package can construct it.
 */
package me.welbevik.unbound.api.journal;

import me.welbevik.unbound.progress.Guide;

/**
 * Глава дерева Журнала.
 */
public final class JournalChapter {
    final Guide.Chapter chapter;

    JournalChapter(Guide.Chapter chapter) {
        this.chapter = chapter;
    }

    public String id() { return chapter.id(); }

    public boolean isAddon() { return chapter.addon(); }

    @Override
    public boolean equals(Object other) {
        // Equality is identity of the wrapped chapter, and hashCode uses that same chapter so the
        // two agree.
        return other instanceof JournalChapter chapter && chapter.chapter == this.chapter;
    }

    @Override
    public int hashCode() { return chapter.hashCode(); }

    @Override
    public String toString() { return chapter.id(); }
}
