// Stand-in for the host type com.geckolib.util.GeckoLibUtil (skeleton; members come from the callers).
package com.geckolib.util;

public class GeckoLibUtil {
}
