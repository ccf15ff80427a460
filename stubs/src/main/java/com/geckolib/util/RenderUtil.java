// Stand-in for the host type com.geckolib.util.RenderUtil (skeleton; members come from the callers).
package com.geckolib.util;

public class RenderUtil {
}
