// Stand-in for the host type com.mojang.brigadier.suggestion.SuggestionsBuilder (skeleton; members come from the callers).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
