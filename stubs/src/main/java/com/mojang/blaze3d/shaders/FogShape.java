// Stand-in for the host type com.mojang.blaze3d.shaders.FogShape (skeleton; members come from the callers).
package com.mojang.blaze3d.shaders;

public class FogShape {
}
