// Stand-in for the host type com.geckolib.cache.GeckoLibResources (skeleton; members come from the callers).
package com.geckolib.cache;

public class GeckoLibResources {
}
