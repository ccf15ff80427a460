// Stand-in for brigadier's StringArgumentType: a single word, a word or quoted phrase, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Type { WORD, QUOTABLE, GREEDY }

    private final Type type;

    private StringArgumentType(Type type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Type.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Type.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Type.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    // What string() reads back as the input: the input itself, or quoted with its quotes and backslashes escaped.
    public static String escapeIfRequired(String input) {
        if (input.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c))) return input;
        return '"' + input.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == Type.WORD) return reader.readUnquotedString();
        if (type == Type.QUOTABLE) return reader.readString();
        String rest = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return rest;
    }
}
