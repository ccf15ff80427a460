// Stand-in for Minecraft's net.minecraft.client.input.InputQuirks: platform input differences.
package net.minecraft.client.input;

public final class InputQuirks {
    public static final boolean REPLACE_CTRL_KEY_WITH_CMD_KEY = System.getProperty("os.name", "").toLowerCase().contains("mac");
}
