// Stand-in for brigadier's DynamicCommandExceptionType: makes errors whose message names a value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, Message> message;

    public DynamicCommandExceptionType(Function<Object, Message> message) {
        this.message = message;
    }

    public CommandSyntaxException create(Object value) {
        return new CommandSyntaxException(message.apply(value));
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object value) {
        return new CommandSyntaxException(message.apply(value), reader.getString(), reader.getCursor());
    }
}
