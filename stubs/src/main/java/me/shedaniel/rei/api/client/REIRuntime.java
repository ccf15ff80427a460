// Stand-in for REI's me.shedaniel.rei.api.client.REIRuntime: REI's running state: its search field, overlay and last container screen.
package me.shedaniel.rei.api.client;

import java.util.Optional;

import me.shedaniel.rei.api.client.gui.widgets.TextField;
import me.shedaniel.rei.api.client.overlay.ScreenOverlay;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jspecify.annotations.Nullable;

public final class REIRuntime {
    private static final REIRuntime INSTANCE = new REIRuntime();

    /**
     * Nothing here sets these fields, so the getters give null or empty, unlike REI once its
     * overlay is shown.
     */
    private @Nullable TextField searchTextField;
    private @Nullable ScreenOverlay overlay;
    private @Nullable AbstractContainerScreen<?> previousContainerScreen;

    public static REIRuntime getInstance() {
        return INSTANCE;
    }

    public @Nullable TextField getSearchTextField() {
        return searchTextField;
    }

    public Optional<ScreenOverlay> getOverlay() {
        return Optional.ofNullable(overlay);
    }

    public @Nullable AbstractContainerScreen<?> getPreviousContainerScreen() {
        return previousContainerScreen;
    }
}
