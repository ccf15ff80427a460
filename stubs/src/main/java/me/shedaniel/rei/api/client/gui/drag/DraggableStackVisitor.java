// Stand-in for REI's me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor: takes dragged entries dropped on a screen.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;

import net.minecraft.client.gui.screens.Screen;

public interface DraggableStackVisitor<T extends Screen> {
    @FunctionalInterface
    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle rectangle) {
            return () -> rectangle;
        }
    }

    <R extends Screen> boolean isHandingScreen(R screen);

    DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack);

    Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack);
}
