// Stand-in for the host type com.mojang.blaze3d.platform.GlStateManager (skeleton; members come from the callers).
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
