// Stand-in for the host type net.minecraft.util.valueproviders.IntProvider (skeleton; members come from the callers).
package net.minecraft.util.valueproviders;

public class IntProvider {
}
