/*
 * Record for a typed character held as a code point, which can be turned into a String or checked
 * against the chat character rules.
 */
package me.welbevik.unbound.mc.gui;

import net.minecraft.util.StringUtil;

public record Typed(int codepoint) {
    public String codepointAsString() {
        return Character.toString(this.codepoint);
    }

    public boolean isAllowedChatCharacter() {
        // Code points above U+FFFF are rejected before the char cast, so 0x1F600 gives false
        // without reaching the chat check.
        return this.codepoint <= Character.MAX_VALUE && StringUtil.isAllowedChatCharacter((char) this.codepoint);
    }
}
