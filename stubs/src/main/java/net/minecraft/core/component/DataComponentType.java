// Stand-in for the host type net.minecraft.core.component.DataComponentType (skeleton; members come from the callers).
package net.minecraft.core.component;

public class DataComponentType<T> {
}
