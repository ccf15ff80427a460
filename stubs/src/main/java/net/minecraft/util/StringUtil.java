// Stand-in for Minecraft's net.minecraft.util.StringUtil: string checks.
package net.minecraft.util;

public final class StringUtil {
    public static boolean isAllowedChatCharacter(int c) {
        return c != 167 && c >= 32 && c != 127;
    }
}
