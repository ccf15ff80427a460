// Stand-in for brigadier's IntegerArgumentType: an int argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_LOW =
            new DynamicCommandExceptionType(found -> new LiteralMessage("Integer must not be less than " + found));
    private static final DynamicCommandExceptionType TOO_HIGH =
            new DynamicCommandExceptionType(found -> new LiteralMessage("Integer must not be more than " + found));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            String bound = (value < minimum ? minimum : maximum) + ", found " + value;
            // Gives the same text as brigadier's built-in integer too-low and too-high errors, but
            // through this class's own exception types, not brigadier's shared built-in ones.
            throw (value < minimum ? TOO_LOW : TOO_HIGH).createWithContext(reader, bound);
        }
        return value;
    }
}
