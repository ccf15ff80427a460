/*
 * Adds a quest button to the inventory screen for players without infinite materials, and keeps it
 * at a fixed offset from the panel. The button is created at the end of init and kept in a unique
 * field. Each render-state extraction moves it back to that offset, since leftPos can change
 * between inits.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.gui.QuestButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin extends AbstractRecipeBookScreen<InventoryMenu> {
	@Unique
	private @Nullable QuestButton unbound$quests;

	/**
	 * Present only so the class compiles against its superclass constructor.
	 */
	private InventoryScreenMixin(InventoryMenu menu, RecipeBookComponent<?> recipeBookComponent, Inventory inventory, Component title) {
		super(menu, recipeBookComponent, inventory, title);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void unbound$addQuestButton(CallbackInfo info) {
		// Cleared first, so when init returns early below, no reference to a widget from an
		// earlier init is kept or moved.
		unbound$quests = null;
		// Without a player, or when the player has infinite materials, no button is added.
		if (minecraft.player == null || minecraft.player.hasInfiniteMaterials())
			return;
		// x is leftPos + 126 and y is height / 2 - 22; for example, height 240 gives y = 98.
		// addRenderableWidget returns the widget it adds, which is kept for repositioning.
		unbound$quests = addRenderableWidget(new QuestButton(leftPos + 126, height / 2 - 22, this));
	}

	// The recipe book slides the panel around without re-running init
	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void unbound$followRecipeBook(GuiGraphicsExtractor graphics, int x, int y, float a, CallbackInfo info) {
		// Null whenever init skipped the button, so nothing is moved then.
		if (unbound$quests != null)
			unbound$quests.setPosition(leftPos + 126, height / 2 - 22);
	}
}
