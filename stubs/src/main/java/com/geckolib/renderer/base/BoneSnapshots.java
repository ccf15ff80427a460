// Stand-in for the host type com.geckolib.renderer.base.BoneSnapshots (skeleton; members come from the callers).
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
