// Stand-in for the host type software.bernie.geckolib.cache.GeckoLibCache (skeleton; members come from the callers).
package software.bernie.geckolib.cache;

public class GeckoLibCache {
}
