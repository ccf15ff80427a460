// Stand-in for brigadier's LiteralMessage: a Message of plain text.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
