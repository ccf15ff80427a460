// Stand-in for the host type net.minecraft.client.gui.render.TextureSetup (skeleton; members come from the callers).
package net.minecraft.client.gui.render;

public class TextureSetup {
}
