// Stand-in for the host type com.mojang.renderpearl.api.pipeline.ColorTargetState (skeleton; members come from the callers).
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
}
