package me.welbevik.unbound.script;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.network.LexiconPayload;

import org.jspecify.annotations.Nullable;

/**
 * What one player has seen, guessed, deciphered and read. Changes are
 * remembered as they are made and handed out as a {@link LexiconPayload}
 * by {@link #drain()}; nothing moves until it is asked for.
 */
public final class Lexicon {

    /**
     * The stored form: the seen names, the guesses, the known glyphs and the
     * read phrases. Pending changes are not part of it.
     */
    public static final Codec<Lexicon> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().optionalFieldOf("seen", List.of()).forGetter(lexicon -> List.copyOf(lexicon.seen)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("guesses", Map.of()).forGetter(lexicon -> lexicon.guesses),
            Codec.STRING.listOf().optionalFieldOf("known", List.of()).forGetter(lexicon -> List.copyOf(lexicon.known)),
            Codec.STRING.listOf().optionalFieldOf("read", List.of()).forGetter(lexicon -> List.copyOf(lexicon.read))
    ).apply(instance, Lexicon::new));

    /**
     * Insertion order is kept, so lists go out in the order things were met.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    private final Map<String, String> guesses = new LinkedHashMap<>();
    private final Set<String> known = new LinkedHashSet<>();
    private final Set<String> read = new LinkedHashSet<>();

    /** Everything is new to the reader the first time; sends from then are only the change. */
    private boolean full = true;

    /**
     * Changes queued since the last drain; only a partial payload reads them.
     */
    private final Set<String> newSeen = new LinkedHashSet<>();
    private final Map<String, String> newGuesses = new LinkedHashMap<>();
    private final Set<String> newKnown = new LinkedHashSet<>();
    private final Set<String> newRead = new LinkedHashSet<>();
    /**
     * Only the latest flash and miss are kept; empty means there is none to send.
     */
    private String flash = "";
    private String wrong = "";

    public Lexicon() {
    }

    private Lexicon(List<String> seen, Map<String, String> guesses, List<String> known, List<String> read) {
        // Duplicates in the decoded lists collapse here, keeping the first place each one
        // appeared.
        this.seen.addAll(seen);
        this.guesses.putAll(guesses);
        this.known.addAll(known);
        this.read.addAll(read);
    }

    public Set<String> seen() {
        return Collections.unmodifiableSet(this.seen);
    }

    public Map<String, String> guesses() {
        return Collections.unmodifiableMap(this.guesses);
    }

    public Set<String> known() {
        return Collections.unmodifiableSet(this.known);
    }

    public Set<String> read() {
        return Collections.unmodifiableSet(this.read);
    }

    public boolean hasSeen(String name) {
        return this.seen.contains(name);
    }

    public boolean isKnown(String glyph) {
        return this.known.contains(glyph);
    }

    public boolean isRead(String phrase) {
        return this.read.contains(phrase);
    }

    /** What a glyph is taken to mean: its own concept once known, otherwise the guess at it, or empty. */
    public String meaning(String glyph) {
        if (this.known.contains(glyph)) {
            Script.Glyph definition = Script.glyph(glyph);
            // A known glyph never falls back to a guess, even without a definition, because
            // knowing it dropped the guess.
            return definition == null ? "" : definition.concept();
        }
        return this.guesses.getOrDefault(glyph, "");
    }

    /** Whether the glyph appears in any phrase that has been seen. */
    public boolean met(String glyph) {
        // Seen names without a phrase definition are skipped.
        for (String name : this.seen) {
            Script.Phrase phrase = Script.phrase(name);
            if (phrase != null && phrase.glyphs().contains(glyph)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark a name as seen. {@code true} only when it was not seen before.
     */
    public boolean see(String name) {
        if (this.seen.add(name)) {
            this.newSeen.add(name);
            return true;
        }
        return false;
    }

    /**
     * Write a guess for a glyph. Empty erases it; a known glyph takes no
     * guess. {@code true} when anything changed.
     */
    public boolean guess(String glyph, String meaning) {
        if (this.known.contains(glyph)) {
            return false;
        }
        // A missing guess counts as empty, so erasing a glyph that has no guess changes nothing.
        if (this.guesses.getOrDefault(glyph, "").equals(meaning)) {
            return false;
        }
        if (meaning.isEmpty()) {
            this.guesses.remove(glyph);
        } else {
            this.guesses.put(glyph, meaning);
        }
        // An erased guess is queued with an empty meaning, so the payload carries "glyph=" for it.
        this.newGuesses.put(glyph, meaning);
        return true;
    }

    /** Mark a glyph deciphered and drop what was only ever a guess at it. */
    public void know(String glyph) {
        if (this.known.add(glyph)) {
            this.newKnown.add(glyph);
            // The dropped guess is not queued in newGuesses; only the glyph's arrival in newKnown
            // is sent.
            this.guesses.remove(glyph);
        }
    }

    /** Mark a phrase read, and point at it. {@code true} the first time it is. */
    public boolean markRead(String phrase) {
        return this.markRead(phrase, true);
    }

    /**
     * Mark a phrase read; point at it only when {@code point} is set.
     * {@code true} the first time it is.
     */
    public boolean markRead(String phrase, boolean point) {
        if (this.read.add(phrase)) {
            this.newRead.add(phrase);
            if (point) {
                this.flash = phrase;
            }
            return true;
        }
        return false;
    }

    /** Record a miss, sent once with the next payload. */
    public void missed(String phrase) {
        this.wrong = phrase;
    }

    /** Wipe everything. The reader is owed a full relist. */
    public void clear() {
        this.seen.clear();
        this.guesses.clear();
        this.known.clear();
        this.read.clear();
        // The queued changes are kept, but the full send that follows replaces and clears them.
        this.resend();
    }

    /** Everything again on the next send. */
    public void resend() {
        this.full = true;
    }

    public boolean pending() {
        return this.full
                || !this.newSeen.isEmpty()
                || !this.newGuesses.isEmpty()
                || !this.newKnown.isEmpty()
                || !this.newRead.isEmpty()
                || !this.flash.isEmpty()
                || !this.wrong.isEmpty();
    }

    /** Take away what the reader is still owed, and start forgetting it; {@code null} when nothing is. */
    public @Nullable LexiconPayload drain() {
        if (!this.pending()) {
            return null;
        }
        LexiconPayload payload;
        if (this.full) {
            List<String> guesses = new ArrayList<>();
            // Each guess travels as one string, so glyph "a" guessed as "fire" becomes "a=fire".
            this.guesses.forEach((glyph, meaning) -> guesses.add(glyph + "=" + meaning));
            payload = new LexiconPayload(
                    true, List.copyOf(this.seen), guesses, List.copyOf(this.known), List.copyOf(this.read),
                    this.flash, this.wrong
            );
        } else {
            List<String> guesses = new ArrayList<>();
            this.newGuesses.forEach((glyph, meaning) -> guesses.add(glyph + "=" + meaning));
            payload = new LexiconPayload(
                    false, List.copyOf(this.newSeen), guesses, List.copyOf(this.newKnown), List.copyOf(this.newRead),
                    this.flash, this.wrong
            );
        }
        // Every branch ends here, so a full send also discards the queued changes it already
        // covers.
        this.full = false;
        this.newSeen.clear();
        this.newGuesses.clear();
        this.newKnown.clear();
        this.newRead.clear();
        this.flash = "";
        this.wrong = "";
        return payload;
    }

    /** A detached copy of the whole of this. */
    public Lexicon copy() {
        Lexicon copy = new Lexicon(
                List.copyOf(this.seen), this.guesses, List.copyOf(this.known), List.copyOf(this.read)
        );
        // The first send from the copy is everything.
        copy.full = true;
        return copy;
    }
}
