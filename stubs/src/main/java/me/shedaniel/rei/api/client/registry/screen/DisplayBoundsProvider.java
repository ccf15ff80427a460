// Stand-in for REI's me.shedaniel.rei.api.client.registry.screen.DisplayBoundsProvider: decides for which screens REI shows and where their window is.
package me.shedaniel.rei.api.client.registry.screen;

import me.shedaniel.math.Rectangle;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionResult;

public interface DisplayBoundsProvider<T> {
    <R extends Screen> boolean isHandingScreen(Class<R> screen);

    <R extends Screen> InteractionResult shouldScreenBeOverlaid(R screen);

    Rectangle getScreenBounds(T screen);

    OverlayRendererProvider getRendererProvider();

    double getPriority();
}
