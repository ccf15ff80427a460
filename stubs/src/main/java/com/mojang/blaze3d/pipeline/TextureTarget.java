// Stand-in for the host type com.mojang.blaze3d.pipeline.TextureTarget (skeleton; members come from the callers).
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
