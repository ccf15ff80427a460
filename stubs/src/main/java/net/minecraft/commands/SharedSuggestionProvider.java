// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: helpers that fill command suggestions.
package net.minecraft.commands;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/**
 * Filters suggestions, ignoring case. The input must match at the start of a candidate or just
 * after a '_', '.', '/', ':' or '-'. Resources match on their full id or only on its path.
 */
public interface SharedSuggestionProvider {
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int next = indexOfSeparator(candidate, i);
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    private static int indexOfSeparator(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == '.' || c == '/' || c == ':' || c == '-') return i;
        }
        return -1;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static <T> CompletableFuture<Suggestions> suggestResource(Stream<T> resources, SuggestionsBuilder builder,
                                                             Function<T, Identifier> id, Function<T, Message> tooltip) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        resources.forEach(resource -> {
            Identifier location = id.apply(resource);
            String text = location.toString();
            if (matchesSubStr(remaining, text) || matchesSubStr(remaining, location.getPath())) {
                builder.suggest(text, tooltip.apply(resource));
            }
        });
        return builder.buildFuture();
    }
}
