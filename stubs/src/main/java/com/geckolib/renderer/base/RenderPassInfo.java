// Stand-in for the host type com.geckolib.renderer.base.RenderPassInfo (skeleton; members come from the callers).
package com.geckolib.renderer.base;

public class RenderPassInfo<T> {
}
