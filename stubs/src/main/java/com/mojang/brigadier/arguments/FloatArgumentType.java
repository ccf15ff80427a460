// Stand-in for brigadier's FloatArgumentType: a float argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public final class FloatArgumentType implements ArgumentType<Float> {
    private static final DynamicCommandExceptionType TOO_LOW =
            new DynamicCommandExceptionType(found -> new LiteralMessage("Float must not be less than " + found));
    private static final DynamicCommandExceptionType TOO_HIGH =
            new DynamicCommandExceptionType(found -> new LiteralMessage("Float must not be more than " + found));

    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            String bound = (value < minimum ? minimum : maximum) + ", found " + value;
            throw (value < minimum ? TOO_LOW : TOO_HIGH).createWithContext(reader, bound);
        }
        return value;
    }
}
