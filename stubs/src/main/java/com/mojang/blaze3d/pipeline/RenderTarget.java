// Stand-in for the host type com.mojang.blaze3d.pipeline.RenderTarget (skeleton; members come from the callers).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
