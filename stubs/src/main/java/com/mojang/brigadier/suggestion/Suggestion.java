// Stand-in for brigadier's Suggestion: a completion replacing the input from start on.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public record Suggestion(int start, String text, Message tooltip) {
}
