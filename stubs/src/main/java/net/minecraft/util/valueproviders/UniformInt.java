// Stand-in for the host type net.minecraft.util.valueproviders.UniformInt (skeleton; members come from the callers).
package net.minecraft.util.valueproviders;

public class UniformInt {
}
