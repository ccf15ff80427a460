// Stand-in for REI's me.shedaniel.rei.api.client.registry.transfer.TransferHandler: moves a display's ingredients into the open container.
package me.shedaniel.rei.api.client.registry.transfer;

import java.util.List;

import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface TransferHandler {
    Result handle(Context context);

    interface Context {
        Minecraft getMinecraft();

        boolean isActuallyCrafting();

        AbstractContainerMenu getMenu();

        Display getDisplay();

        static Context create(boolean actuallyCrafting, boolean stackedCrafting, AbstractContainerScreen<?> containerScreen, Display display) {
            return new Simple(actuallyCrafting, stackedCrafting, containerScreen, display);
        }
    }

    record Simple(boolean actuallyCrafting, boolean stackedCrafting, AbstractContainerScreen<?> containerScreen, Display display)
            implements Context {
        @Override
        public Minecraft getMinecraft() {
            return Minecraft.getInstance();
        }

        @Override
        public boolean isActuallyCrafting() {
            return actuallyCrafting;
        }

        @Override
        public AbstractContainerMenu getMenu() {
            return containerScreen.getMenu();
        }

        @Override
        public Display getDisplay() {
            return display;
        }
    }

    final class Result {
        private final boolean applicable;
        private final boolean successful;
        private final @Nullable Component error;
        private boolean blocking;
        private List<EntryIngredient> missing = List.of();

        private Result(boolean applicable, boolean successful, @Nullable Component error) {
            this.applicable = applicable;
            this.successful = successful;
            this.error = error;
        }

        public static Result createNotApplicable() {
            return new Result(false, false, null);
        }

        public static Result createSuccessful() {
            return new Result(true, true, null);
        }

        public static Result createFailed(Component error) {
            return new Result(true, false, error);
        }

        public Result blocksFurtherHandling() {
            blocking = true;
            return this;
        }

        public Result tooltipMissing(List<EntryIngredient> missingIngredients) {
            missing = List.copyOf(missingIngredients);
            return this;
        }

        public boolean isApplicable() {
            return applicable;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public @Nullable Component getError() {
            return error;
        }
    }
}
