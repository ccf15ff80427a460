// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: one typed codepoint.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != '\u00a7';
    }
}
