package me.welbevik.unbound.script;

/**
 * Something that carries a {@link Lexicon}.
 */
public interface LexiconHolder {

    /**
     * The carried lexicon; pending changes are drained from what this returns.
     */
    Lexicon unbound$lexicon();
}
