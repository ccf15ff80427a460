/*
 * Plugs this mod into REI on the client. Category registration builds one category per viewer Page
 * and records each page's identifier in pages. It also adds workstations to REI's crafting,
 * smelting and fuel categories and binds the RecipeViewer callbacks. registerDisplays reads pages,
 * so it depends on categories being registered first. The screen hooks let REI overlay this mod's
 * windows, keep off their margins, accept dragged stacks and report hovered stacks. Two transfer
 * handlers fill crafting recipes into assembler and storage menus, and they can also be reached by
 * recipe id through RecipeViewer.
 */
package me.welbevik.unbound.compat.rei;

import dev.architectury.event.CompoundEventResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.compat.RecipeViewer;
import me.welbevik.unbound.compat.viewer.Page;
import me.welbevik.unbound.compat.viewer.Viewers;
import me.welbevik.unbound.compat.viewer.Windows;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.menu.StorageMenu;
import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.REIRuntime;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.screen.DisplayBoundsProvider;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.OverlayRendererProvider;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandler;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.api.client.view.ViewSearchBuilder;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.plugin.client.BuiltinClientPlugin;
import me.shedaniel.rei.plugin.common.BuiltinPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public class ReiCompat implements REIClientPlugin {
  /**
   * Maps each page to its category id in registration order. It is cleared and refilled on every
   * category registration, then read by registerDisplays and by the page binding.
   */
  private final Map<Page, CategoryIdentifier<PageDisplay>> pages = new LinkedHashMap<>();

  @Override
  public void registerCategories(CategoryRegistry categories) {
    pages.clear();
    for (Page page : Viewers.pages()) {
      CategoryIdentifier<PageDisplay> id = CategoryIdentifier.of(ModCommon.id(page.id()));
      pages.put(page, id);
      categories.add(new PageCategory(id, page));
      categories.addWorkstations(id, page.stations().stream().map(EntryStacks::of).toArray(EntryStack[]::new));
      // The provider returns null for every area, so page categories get no plus-button area.
      categories.setPlusButtonArea(id, area -> null);
    }
    Viewers.stations().forEach((vanilla, stations) -> {
      // The switch has no default, so every constant of the vanilla kind must map to a builtin
      // category.
      CategoryIdentifier<?> id =
          switch (vanilla) {
            case CRAFTING -> BuiltinPlugin.CRAFTING;
            case SMELTING -> BuiltinPlugin.SMELTING;
            case FUEL -> BuiltinPlugin.FUEL;
          };
      categories.addWorkstations(id, stations.stream().map(EntryStacks::of).toArray(EntryStack[]::new));
    });
    // The page lookup bound here reads pages when it is called, so it sees the latest
    // registration.
    bind();
  }

  @Override
  public void registerDisplays(DisplayRegistry registry) {
    // Each entry of each page becomes one display in that page's category.
    pages.forEach((page, id) -> page.entries().forEach(entry -> registry.add(new PageDisplay(id, entry))));
    for (Viewers.Info info : Viewers.infos()) {
      BuiltinClientPlugin.getInstance()
          .registerInformation(EntryStacks.of(info.stack()), info.stack().getHoverName(), lines -> {
            lines.addAll(info.lines());
            return lines;
          });
    }
  }

  @Override
  public void registerScreens(ScreenRegistry screens) {
    screens.registerDecider(
        new DisplayBoundsProvider<Screen>() {
          @Override
          public <R extends Screen> boolean isHandingScreen(Class<R> clazz) {
            // Also matches subclasses, because it only asks that a registered screen type be
            // assignable from clazz.
            return Windows.SCREENS.stream().anyMatch(ours -> ours.isAssignableFrom(clazz));
          }

          @Override
          public <R extends Screen> InteractionResult shouldScreenBeOverlaid(R screen) {
            // Every screen this decider handles is overlaid.
            return InteractionResult.SUCCESS;
          }

          @Override
          public Rectangle getScreenBounds(Screen screen) {
            Windows.Box frame = Windows.frame(screen);
            return new Rectangle(frame.x(), frame.y(), frame.width(), frame.height());
          }

          @Override
          public OverlayRendererProvider getRendererProvider() {
            return CanvasOverlay.INSTANCE;
          }

          @Override
          public double getPriority() {
            return 100;
          }
        });
    screens.registerDraggableStackVisitor(
        new DraggableStackVisitor<ConsoleScreen>() {
          @Override
          public <R extends Screen> boolean isHandingScreen(R screen) {
            return screen instanceof ConsoleScreen;
          }

          @Override
          public DraggedAcceptorResult acceptDraggedStack(
              DraggingContext<ConsoleScreen> context, DraggableStack stack) {
            Point point = context.getCurrentPosition();
            // Only item stacks dropped at a known position are taken. Other entry types, or a drop
            // with no position, pass to other visitors.
            if (point == null || !(stack.getStack().getValue() instanceof ItemStack item)) {
              return DraggedAcceptorResult.PASS;
            }
            ConsoleScreen screen = context.getScreen();
            // The first sample slot whose box holds the drop point receives the item. Slots
            // without a box are skipped.
            for (int slot : Windows.sampleSlots(screen)) {
              Windows.Box box = screen.spotBox(slot);
              if (box != null && box.holds(point.x, point.y)) {
                Windows.sample(screen, slot, item);
                return DraggedAcceptorResult.ACCEPTED;
              }
            }
            return DraggedAcceptorResult.PASS;
          }

          @Override
          public Stream<BoundsProvider> getDraggableAcceptingBounds(
              DraggingContext<ConsoleScreen> context, DraggableStack stack) {
            ConsoleScreen screen = context.getScreen();
            // Uses the same slots and boxes as acceptDraggedStack, so the reported areas match
            // exactly where a drop is accepted.
            return Windows.sampleSlots(screen).stream()
                .map(screen::spotBox)
                .filter(Objects::nonNull)
                .map(box -> BoundsProvider.ofRectangle(new Rectangle(box.x(), box.y(), box.width(), box.height())));
          }
        });
    screens.registerFocusedStack(
        (screen, mouse) -> {
          Windows.Spot spot = Windows.hovered(screen, mouse.x, mouse.y);
          // A missing or empty spot passes. Otherwise the hovered stack is reported and later
          // providers are not consulted.
          return spot == null || spot.stack().isEmpty()
              ? CompoundEventResult.pass()
              : CompoundEventResult.interruptTrue(EntryStacks.of(spot.stack()));
        });
  }

  // Keeps REI's overlay off the margins of our screens
  @Override
  public void registerExclusionZones(ExclusionZones zones) {
    for (Class<?> type : Windows.SCREENS) {
      zones.register(
          type,
          screen ->
              Windows.tightMargins((Screen) screen).stream()
                  .map(box -> new Rectangle(box.x(), box.y(), box.width(), box.height()))
                  .toList());
    }
  }

  @Override
  public void registerTransferHandlers(TransferHandlerRegistry transfers) {
    // Both handlers take only crafting displays, and each returns not-applicable for menus it does
    // not serve.
    transfers.register(ReiCompat::card);
    transfers.register(ReiCompat::parts);
  }

  private static TransferHandler.Result card(TransferHandler.Context context) {
    // Applies only to assembler menus showing crafting displays.
    if (!Windows.assembler(context.getMenu())
        || !context.getDisplay().getCategoryIdentifier().equals(BuiltinPlugin.CRAFTING)) {
      return TransferHandler.Result.createNotApplicable();
    }
    Minecraft minecraft = context.getMinecraft();
    // With no player the result is an empty message, which counts as a failure. Otherwise
    // Windows.card returns null on success or the reason the fill failed. A display without a
    // location passes null.
    Component miss = minecraft.player == null
        ? Component.empty()
        : Windows.card(
            (PanelMenu) context.getMenu(),
            minecraft.player,
            context.getDisplay().getDisplayLocation().orElse(null),
            false,
            context.isActuallyCrafting());
    return miss == null
        ? TransferHandler.Result.createSuccessful().blocksFurtherHandling()
        : TransferHandler.Result.createFailed(miss);
  }

  private static TransferHandler.Result parts(TransferHandler.Context context) {
    if (!(context.getMenu() instanceof StorageMenu menu)
        || !context.getDisplay().getCategoryIdentifier().equals(BuiltinPlugin.CRAFTING)) {
      return TransferHandler.Result.createNotApplicable();
    }
    // Empty ingredients are dropped first, so the indices in missing refer to this filtered list
    // and not to the display's slots.
    List<EntryIngredient> ingredients = context.getDisplay().getInputEntries().stream()
        .filter(ingredient -> !ingredient.isEmpty())
        .toList();
    // Each ingredient is reduced to its item stacks. Windows.parts returns the indices of the
    // ingredients it could not supply.
    List<Integer> missing = Windows.parts(
        menu,
        ingredients.stream()
            .map(ingredient -> ingredient.stream()
                .filter(stack -> stack.getValue() instanceof ItemStack)
                .map(stack -> (ItemStack) stack.getValue())
                .toList())
            .toList(),
        context.isActuallyCrafting());
    // On failure, the missing ingredients are listed as the tooltip: missing [0, 2] marks the
    // first and third non-empty inputs.
    return missing.isEmpty()
        ? TransferHandler.Result.createSuccessful().blocksFurtherHandling()
        : TransferHandler.Result.createFailed(Windows.partsMissing())
            .tooltipMissing(missing.stream().map(ingredients::get).toList());
  }

  private void bind() {
    RecipeViewer.bind((stack, uses) -> {
      EntryStack<ItemStack> target = EntryStacks.of(stack);
      // When uses is set, it searches for usages of the stack; otherwise it searches for recipes
      // that make it.
      ViewSearchBuilder search = uses ? ViewSearchBuilder.builder().addUsagesFor(target)
          : ViewSearchBuilder.builder().addRecipesFor(target);
      search.open();
    });
    // True only when REI's search field exists and has focus.
    RecipeViewer.bindSearch(() -> REIRuntime.getInstance().getSearchTextField() != null
        && REIRuntime.getInstance().getSearchTextField().isFocused());
    // Finds a page by its own id and opens its category. It returns a status such as "12 entries",
    // or "12 entries, not opened" when the open call returns false.
    RecipeViewer.bindPage("REI", id -> {
      for (Map.Entry<Page, CategoryIdentifier<PageDisplay>> page : pages.entrySet()) {
        if (!page.getKey().id().equals(id)) {
          continue;
        }
        boolean open = ViewSearchBuilder.builder().addCategory(page.getValue()).open();
        return page.getKey().entries().size() + " entries" + (open ? "" : ", not opened");
      }
      return "no page " + id;
    });
    RecipeViewer.bindTransfer(ReiCompat::transfer);
  }

  // Runs the crafting transfer handlers by hand for the recipe with the given id, against the open
  // container screen or REI's previous one
  private static String transfer(String id) {
    AbstractContainerScreen<?> current = Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> c
        ? c
        : REIRuntime.getInstance().getPreviousContainerScreen();
    // Nothing can be filled with neither a current nor a previous container screen.
    if (current == null) {
      return "no window";
    }
    for (Display display : DisplayRegistry.getInstance().get(BuiltinPlugin.CRAFTING)) {
      // Matches crafting displays by the string form of their location, so a display without a
      // location never matches.
      if (display.getDisplayLocation().filter(location -> location.toString().equals(id)).isEmpty()) {
        continue;
      }
      // The first flag is what card and parts read as isActuallyCrafting, so this call moves items
      // rather than only testing the fill.
      TransferHandler.Context context = TransferHandler.Context.create(true, false, current, display);
      // Uses the same order as the handlers' registration: card first, then parts only if card
      // returns not-applicable.
      TransferHandler.Result result = ReiCompat.card(context);
      if (!result.isApplicable()) {
        result = ReiCompat.parts(context);
      }
      // Only the first matching display is tried. The result is "sent", an error message, or a
      // note naming the menu class that no handler accepted.
      return !result.isApplicable()
          ? "no handler for " + current.getMenu().getClass().getSimpleName()
          : result.isSuccessful() ? "sent" : "error " + result.getError().getString();
    }
    return "no recipe " + id;
  }
}
