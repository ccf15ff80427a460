// Stand-in for the host type com.mojang.brigadier.suggestion.Suggestions (skeleton; members come from the callers).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
