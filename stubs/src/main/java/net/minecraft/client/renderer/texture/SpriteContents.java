// Stand-in for Minecraft's SpriteContents: a sprite's name and pixel size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name, int width, int height) {
    public boolean isTransparent(int frame, int x, int y) {
        return false;
    }
}
