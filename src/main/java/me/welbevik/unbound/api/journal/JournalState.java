/*
 * Mirrors GuideNode.State one to one for the public API, and of maps each constant by name.
 */
package me.welbevik.unbound.api.journal;

import me.welbevik.unbound.progress.GuideNode;

/** Состояние узла Журнала. */
public enum JournalState {
    HIDDEN,
    LOCKED,
    AVAILABLE,
    DONE;

    static JournalState of(GuideNode.State state) {
        // No default branch, so an unhandled GuideNode.State constant is a compile error.
        return switch (state) {
            case HIDDEN -> HIDDEN;
            case LOCKED -> LOCKED;
            case AVAILABLE -> AVAILABLE;
            case DONE -> DONE;
        };
    }
}
