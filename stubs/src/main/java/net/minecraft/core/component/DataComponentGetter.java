// Stand-in for Minecraft's net.minecraft.core.component.DataComponentGetter: reads data components by type.
package net.minecraft.core.component;

import org.jspecify.annotations.Nullable;

public interface DataComponentGetter {
    <T> @Nullable T get(DataComponentType<? extends T> type);
}
