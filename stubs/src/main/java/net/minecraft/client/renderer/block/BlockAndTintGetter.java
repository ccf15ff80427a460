// Stand-in for Minecraft's BlockAndTintGetter: a block view that fluids and blocks are tinted from.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
