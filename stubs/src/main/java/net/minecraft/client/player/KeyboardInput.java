// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput: movement input read from the options' key bindings.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }
}
