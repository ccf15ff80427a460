// Stand-in for brigadier's com.mojang.brigadier.LiteralMessage: a Message of plain text.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
