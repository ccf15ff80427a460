// Stand-in for REI's me.shedaniel.rei.api.client.gui.drag.DraggingContext: the screen a drag happens over and where the mouse is.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.math.Point;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public interface DraggingContext<S extends Screen> {
    S getScreen();

    @Nullable Point getCurrentPosition();
}
