/*
 * Draws a scrollable list of forge recipes, marks the ones the player can afford and the one that
 * is active, and animates droplets while a forge run is in progress. State comes from menu values:
 * value 0 equal to 1 means busy, value 1 over value 2 gives progress, value 5 marks gilded, and
 * value 7 is the active recipe index plus one. Each decorate pass records the hovered recipe
 * index, which decorTooltip and clickedDecor then read. Scrolling only shifts an offset, and
 * decorate clamps it before drawing.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.space.station.own.ForgeRecipe;
import me.welbevik.unbound.space.station.own.Forging;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The Zero-G Forge's recipe book screen: lists the forge recipes, highlights the one being forged
 * and animates its progress.
 */
public class ForgeScreen extends ConsoleScreen {
	private static final int LIST_X = 22;
	private static final int LIST_Y = 70;
	private static final int LIST_W = 196;
	/**
	 * Rows are 24 px apart, but the hover test stops 2 px short of the next row, leaving a gap
	 * that belongs to neither row.
	 */
	private static final int ROW = 24;
	/**
	 * Nine rows are visible at once, and both the box height and the scroll limit derive from
	 * this.
	 */
	private static final int ROWS = 9;

	private static final int TEXT = 0xFFE4EAFF;
	private static final int DIM = 0xFF7C86B4;
	private static final int READY = 0xFF8CF0A0;
	private static final int GOLD = 0xFFF0C868;

	/**
	 * Index of the first visible recipe; mouseScrolled may push it out of range until decorate
	 * clamps it.
	 */
	private int scroll;
	/**
	 * Recipe index under the mouse as of the last decorate, or -1 when there is none.
	 */
	private int hovered = -1;

	public ForgeScreen(PanelMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
	}

	// Menu value 5 set (gilded) gives a 0.2 discount on ingredient counts.
	private float discount() {
		return menu.value(5) > 0 ? 0.2F : 0.0F;
	}

	// What the player has of an ingredient: their inventory plus the menu's first four slots.
	private int have(ForgeRecipe.Input input) {
		int total = 0;
		Inventory inventory = minecraft.player.getInventory();

		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (input.ingredient().test(stack)) {
				total += stack.getCount();
			}
		}

		// the menu's first four slots
		for (int i = 0; i < 4 && i < menu.slots.size(); i++) {
			ItemStack stack = menu.slots.get(i).getItem();
			if (input.ingredient().test(stack)) {
				total += stack.getCount();
			}
		}

		return total;
	}

	private boolean affordable(ForgeRecipe recipe) {
		for (ForgeRecipe.Input input : recipe.ingredients()) {
			// One short ingredient rejects the recipe at once, and a recipe with no ingredients
			// counts as affordable.
			if (have(input) < ForgeRecipe.need(input.count(), discount())) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void decorate(GuiGraphicsExtractor gfx, Ui.View view, long time, float partialTicks) {
		List<Forging.Entry> recipes = Forging.all();
		int x0 = left() + LIST_X;
		int y0 = top() + LIST_Y;

		ConsoleArt.glass(gfx, x0 - 8, y0 - 30, LIST_W + 16, ROW * ROWS + 40, 0xFF78A8FF);
		Ui.text(gfx, Component.translatable("gui.unbound.zero_g_forge.book"), x0, y0 - 22,
				Ui.alpha(0xFF78A8FF, partialTicks), 1);

		// With 12 recipes, scroll ranges 0 to 3, so the last page shows recipes 3 to 11; with 9 or
		// fewer it stays at 0.
		scroll = Mth.clamp(scroll, 0, Math.max(0, recipes.size() - ROWS));
		hovered = -1;
		// Value 0 gives -1, which matches no row, so no row is gold when nothing is active.
		int active = menu.value(7) - 1;
		boolean busy = menu.value(0) == 1;

		for (int row = 0; row < ROWS && row + scroll < recipes.size(); row++) {
			int index = row + scroll;
			ForgeRecipe recipe = recipes.get(index).recipe();
			int ry = y0 + row * ROW;

			boolean hover = view.mouseX() >= x0 && view.mouseX() < x0 + LIST_W
					&& view.mouseY() >= ry && view.mouseY() < ry + ROW - 2;
			if (hover) {
				hovered = index;
			}

			boolean ready = affordable(recipe);
			if (index == active) {
				// While busy, the gold alpha factor swings between 0.20 and 0.90 on a sine of
				// time/160; when idle it holds at 0.70.
				ConsoleArt.button(gfx, x0 - 3, ry - 1, LIST_W + 6, ROW - 1, 0x400A0D1C,
						Ui.alpha(GOLD, (busy ? 0.55F + 0.35F * Mth.sin(time / 160F) : 0.70F) * partialTicks));
			} else if (hover) {
				ConsoleArt.button(gfx, x0 - 3, ry - 1, LIST_W + 6, ROW - 1, 0x300A0D1C,
						Ui.alpha(0xFF78A8FF, 0.60F * partialTicks));
			}

			Ui.item(gfx, recipe.output(), x0, ry + 2, 18);
			Ui.text(gfx, Ui.clip(recipe.output().getHoverName(), LIST_W - 36), x0 + 24, ry + 7,
					Ui.alpha(ready ? TEXT : DIM, partialTicks), 1);
			if (ready) {
				// small "you can make this now" dot on the row's edge
				ConsoleArt.disc(gfx, x0 + LIST_W - 4, ry + 11, 3.0F, Ui.alpha(READY, partialTicks));
			}
		}

		if (recipes.size() > ROWS) {
			// slim scrollbar when the list overflows
			float frac = ROWS / (float) recipes.size();
			// With 18 recipes, frac is 0.5, so the thumb spans 106 of the 212 px track; at scroll
			// 9 the offset is 1 and the thumb sits at y0 + 106.
			float offset = scroll / (float) Math.max(1, recipes.size() - ROWS);
			int track = 212;
			int trackX = x0 + LIST_W + 3;
			Ui.line(gfx, trackX, y0 + offset * track * (1F - frac), trackX, y0 + offset * track * (1F - frac) + track * frac, 2.0F, Ui.alpha(0xFF78A8FF, 0.6F));
		}

		if (recipes.isEmpty()) {
			Ui.paragraph(gfx, Component.translatable("gui.unbound.zero_g_forge.empty"), x0, y0, LIST_W,
					DIM, 1);
		}

		drops(gfx, time, partialTicks);
	}

	// Molten droplets circling in during the smelt, drawn in the recipe's colors: each one closes in on
	// the crucible and vanishes once absorbed, while the crucible's glow grows with progress.
	private void drops(GuiGraphicsExtractor gfx, long time, float partialTicks) {
		if (menu.value(0) != 1) {
			return;
		}
		Forging.Entry entry = Forging.get(menu.value(7) - 1);
		// Total is floored at 1 so a zero total cannot divide by zero, and progress stays within 0
		// to 1.
		int total = Math.max(1, menu.value(2));
		float progress = Mth.clamp(menu.value(1) / (float) total, 0.0F, 1.0F);

		List<Integer> colors = new ArrayList<>();
		if (entry != null) {
			for (String hex : entry.recipe().colors()) {
				try {
					// A leading # is removed and the rest is parsed as hex and made fully opaque;
					// strings that fail to parse are skipped, and the fallback colour below covers
					// an empty result.
					colors.add(0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (colors.isEmpty()) {
			colors.add(0xFFFFB060);
		}

		float cx = left() + 400;
		float cy = top() + 152;
		int drops = 7;
		float seconds = time / 1000.0F;
		for (int i = 0; i < drops; i++) {
			// each droplet starts at its own moment and falls; the further along, the closer to the crucible
			float start = 0.18F + 0.55F * i / (drops - 1);
			float fall = Mth.clamp((progress - start) / 0.06F, 0.0F, 1.0F);
			if (fall >= 1.0F) {
				continue; // already landed (folded into the crucible)
			}
			float angle = i * Mth.TWO_PI / drops + seconds * (0.6F + 0.1F * i);
			// orbit shrinks from 62 to 34 as progress nears the droplet's start, then to nothing as it falls
			float distance = Mth.lerp(Mth.clamp(progress / start, 0.0F, 1.0F), 62.0F, 34.0F) * (1.0F - fall);
			float dx = cx + Mth.cos(angle) * distance;
			// The 0.6 vertical factor flattens the circle into an ellipse.
			float dy = cy + Mth.sin(angle) * distance * 0.6F;
			int color = colors.get(i % colors.size());
			float size = 4.5F + 1.5F * Mth.sin(seconds * 3 + i);
			ConsoleArt.disc(gfx, dx, dy, size * 2.4F, Ui.alpha(color, 0.25F * partialTicks));
			ConsoleArt.disc(gfx, dx, dy, size, Ui.alpha(Ui.mix(color, 0xFFFFFFFF, 0.3F), partialTicks));
		}

		// the crucible's glow grows with progress
		ConsoleArt.disc(gfx, cx, cy, 30.0F + 20.0F * progress,
				Ui.alpha(Ui.mix(colors.getFirst(), 0xFFFFFFFF, progress), (0.2F + 0.6F * progress) * 0.35F * partialTicks));
	}

	@Override
	protected boolean decorTooltip(GuiGraphicsExtractor gfx, Ui.View view) {
		// Lookup with the stored index; a null entry, as when no row was hovered, means no
		// tooltip.
		Forging.Entry entry = Forging.get(hovered);
		if (entry == null) {
			return false;
		}
		ForgeRecipe recipe = entry.recipe();
		List<Component> lines = new ArrayList<>();
		for (ForgeRecipe.Input input : recipe.ingredients()) {
			int need = ForgeRecipe.need(input.count(), discount());
			int have = have(input);
			// The first item the ingredient accepts names it, or the empty stack when it accepts
			// none.
			ItemStack shown = input.ingredient().items().findFirst().map(ItemStack::new).orElse(ItemStack.EMPTY);
			lines.add(Component.translatable("gui.unbound.zero_g_forge.need", need, shown.getHoverName(), have)
					.withStyle(have >= need ? ChatFormatting.GREEN : ChatFormatting.RED));
		}
		// Divides by 20 and rounds, so a time of 50 shows as 3.
		lines.add(Component.translatable("gui.unbound.zero_g_forge.time", Math.round(recipe.time() / 20F)));
		if (discount() > 0.0F) {
			lines.add(Component.translatable("gui.unbound.zero_g_forge.gilded").withStyle(ChatFormatting.GOLD));
		}
		lines.add(Component.translatable("gui.unbound.zero_g_forge.place").withStyle(ChatFormatting.GRAY));
		Ui.tooltip(gfx, view, recipe.output().getHoverName(), GOLD, lines, 220);
		return true;
	}

	@Override
	protected boolean clickedDecor(float mouseX, float mouseY) {
		if (hovered >= 0 && Forging.get(hovered) != null) {
			Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.9F);
			// Sends button id 100 plus the recipe index, so recipe 4 sends 104.
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + hovered);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// Only wheel motion left of the list's right edge plus 12 px scrolls the list: an upward
		// scroll lowers the offset by one. Anything further right goes to the parent.
		if (Ui.view(x, y).mouseX() < left() + LIST_X + LIST_W + 12) {
			scroll -= (int) Math.signum(scrollY);
			return true;
		}
		return super.mouseScrolled(x, y, scrollX, scrollY);
	}
}
