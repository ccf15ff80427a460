// Stand-in for the host type com.mojang.blaze3d.systems.RenderSystem (skeleton; members come from the callers).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
