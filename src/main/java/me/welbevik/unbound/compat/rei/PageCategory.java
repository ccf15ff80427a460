/*
 * Lays out one Page as an REI recipe category. Each PageDisplay becomes a recipe base holding a
 * slot for each cell of its entry, an arrow, and grey text lines. The category height comes from
 * the page and is shared by all of its displays, and each entry is centred vertically inside that
 * height. The width is a fixed 160.
 */
package me.welbevik.unbound.compat.rei;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.compat.viewer.Entry;
import me.welbevik.unbound.compat.viewer.Page;
import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Arrow;
import me.shedaniel.rei.api.client.gui.widgets.Slot;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class PageCategory implements DisplayCategory<PageDisplay> {
  private static final int PAD = 5;
  /**
   * Label colours for REI's light and dark themes, passed to color in that order.
   */
  private static final int GREY = 0xFF606060;
  private static final int GREY_DARK = 0xFFBBBBBB;

  private final CategoryIdentifier<PageDisplay> id;
  private final Page page;

  PageCategory(CategoryIdentifier<PageDisplay> id, Page page) {
    this.id = id;
    this.page = page;
  }

  @Override
  public CategoryIdentifier<? extends PageDisplay> getCategoryIdentifier() {
    return id;
  }

  @Override
  public Component getTitle() {
    return page.title();
  }

  @Override
  public Renderer getIcon() {
    return EntryStacks.of(page.icon());
  }

  @Override
  public int getDisplayHeight() {
    // Adds PAD above and below the page: a page height of 54 gives 64.
    return page.height() + PAD * 2;
  }

  @Override
  public int getDisplayWidth(PageDisplay display) {
    return 160;
  }

  @Override
  public List<Widget> setupDisplay(PageDisplay display, Rectangle area) {
    Entry entry = display.entry();
    int x = area.x + PAD;
    // Centres the entry within the page height. With a page of 54 and an entry of 36, the entry
    // sits 9 below the top padding. Integer division rounds odd gaps down.
    int y = area.y + PAD + (page.height() - entry.height()) / 2;
    List<Widget> widgets = new ArrayList<>();
    widgets.add(Widgets.createRecipeBase(area));
    for (Entry.Cell cell : entry.cells()) {
      List<EntryStack<?>> stacks = new ArrayList<>();
      for (ItemStack stack : cell.stacks()) {
        EntryStack<ItemStack> entryStack = EntryStacks.of(stack);
        // When the cell has a note, it becomes the tooltip of every stack in that cell.
        stacks.add(cell.note() == null ? entryStack : entryStack.tooltip(cell.note()));
      }
      // All stacks of a cell go into one slot, placed at the cell's offset from the padded origin.
      Slot slot = Widgets.createSlot(new Point(x + cell.x(), y + cell.y())).entries(stacks);
      widgets.add(cell.output() ? slot.markOutput() : slot.markInput());
    }
    Arrow arrow = Widgets.createArrow(new Point(x + entry.arrowX(), y + 1));
    // A positive time animates the arrow over that many ticks. Zero or less shows a still arrow.
    widgets.add(entry.time() > 0 ? arrow.animationDurationTicks(entry.time()) : arrow.disableAnimation());
    // Each line sits Entry.LINE pixels below the one before, starting textTop below the entry's
    // top.
    for (int i = 0; i < entry.lines().size(); i++) {
      widgets.add(Widgets.createLabel(new Point(x, y + entry.textTop() + i * Entry.LINE), entry.lines().get(i))
          .leftAligned()
          .noShadow()
          .color(GREY, GREY_DARK));
    }
    return widgets;
  }
}
