/*
 * Client-side helpers that let a recipe viewer work with this mod's screens. They report which
 * screens belong to the mod, the scaled 800x450 frame those screens draw into, the side strips
 * left over when the frame sits near the edges, and which stack is under the cursor. They also
 * send server requests: placing a mail-station sample, pulling a recipe's ingredients out of
 * networked storage, and asking the assembler to write a recipe card.
 */
package me.welbevik.unbound.compat.viewer;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.ClientStorage;
import me.welbevik.unbound.client.gui.ConsoleScreen;
import me.welbevik.unbound.client.gui.StorageScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ShipScreen;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.menu.StorageMenu;
import me.welbevik.unbound.network.AssemblerCardPayload;
import me.welbevik.unbound.network.StorageActionPayload;
import me.welbevik.unbound.network.ViewerSamplePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModMenus;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class Windows {

    public record Box(int x, int y, int width, int height) {
        /**
         * Left and top edges are inclusive; right and bottom edges are exclusive.
         */
        public boolean holds(double gx, double gy) {
            return gx >= this.x && gy >= this.y && gx < this.x + this.width && gy < this.y + this.height;
        }
    }

    public record Spot(ItemStack stack, Box box) {
    }

    private Windows() {
    }

    public static final List<Class<? extends Screen>> SCREENS = List.of(
            ConsoleScreen.class,
            StorageScreen.class,
            ShipScreen.class);

    /**
     * If the frame's left offset is at least this many pixels, the margins count as roomy and no
     * strips are reported.
     */
    private static final int ROOMY = 64;

    public static boolean ours(@Nullable Screen screen) {
        return screen instanceof ConsoleScreen
                || screen instanceof StorageScreen
                || screen instanceof ShipScreen;
    }

    public static Box frame(Screen screen) {
        Ui.View view = Ui.view(0.0, 0.0);
        float scale = view.scale();
        // Centres the 800x450 frame in the view and scales both the offset and the size by the
        // view's scale.
        int x = Math.round((view.width() - 800) / 2 * scale);
        int y = Math.round((view.height() - 450) / 2 * scale);
        return new Box(x, y,
                Math.round(800.0F * scale),
                Math.round(450.0F * scale));
    }

    public static List<Box> tightMargins(Screen screen) {
        Box frame = frame(screen);
        // Otherwise it returns two full-height strips, one left and one right of the frame.
        if (frame.x() >= ROOMY) {
            return List.of();
        }
        return List.of(
                new Box(0, 0, frame.x(), screen.height),
                new Box(frame.x() + frame.width(), 0,
                        screen.width - frame.x() - frame.width(), screen.height));
    }

    public static @Nullable Spot hovered(@Nullable Screen screen, double gx, double gy) {
        // Storage screens report a hovered record that is converted into a Spot, and consoles give
        // a Spot directly; any other screen yields null.
        if (screen instanceof StorageScreen storage) {
            StorageScreen.Hovered spot = storage.hoveredAt(gx, gy);
            return spot == null ? null
                    : new Spot(spot.stack(), new Box(spot.x(), spot.y(), spot.width(), spot.height()));
        }
        if (screen instanceof ConsoleScreen console) {
            return console.spotAt(gx, gy);
        }
        return null;
    }

    public static List<Integer> sampleSlots(@Nullable Screen screen) {
        // Only mail-station consoles qualify; the result lists empty slots among 0 to 4, the same
        // range that Samples.place accepts.
        if (!(screen instanceof ConsoleScreen console)
                || console.getMenu().getType() != ModMenus.device(Kind.MAIL_STATION).get()) {
            return List.of();
        }
        List<Integer> free = new ArrayList<>();
        for (int s = 0; s < 5; s++) {
            if (!console.getMenu().getSlot(s).hasItem()) {
                free.add(s);
            }
        }
        return free;
    }

    public static void sample(ConsoleScreen console, int slot, ItemStack stack) {
        // Always sends a count of one; the server checks the slot and its emptiness again.
        Services.NETWORK.sendToServer(new ViewerSamplePayload(
                console.getMenu().containerId, slot, stack.copyWithCount(1)));
    }

    /**
     * Returns the indices of recipe rows that stored items can't cover. Each row lists
     * alternatives, and the first alternative matching a stored entry with enough items of the
     * same kind and components is reserved in left, so later rows can't reuse it. With 5 iron
     * stored and two rows each needing 3 iron, the first row leaves 2 and the result is [1].
     */
    public static List<Integer> parts(StorageMenu menu, List<List<ItemStack>> rows, boolean take) {
        List<ClientStorage.Row> stored = ClientStorage.rows("");
        long[] left = new long[stored.size()];
        int[] draw = new int[stored.size()];
        for (int i = 0; i < stored.size(); i++) {
            left[i] = stored.get(i).count();
        }
        List<Integer> missing = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            boolean ok = false;
            for (ItemStack option : rows.get(r)) {
                for (int i = 0; i < stored.size(); i++) {
                    // The ok guard stops a second stored entry from also being charged once one
                    // entry has matched.
                    if (!ok && left[i] >= option.getCount()
                            && ItemStack.isSameItemSameComponents(stored.get(i).stack(), option)) {
                        left[i] -= option.getCount();
                        draw[i] += option.getCount();
                        ok = true;
                    }
                }
                if (ok) {
                    break;
                }
            }
            if (!ok) {
                missing.add(r);
            }
        }
        // Requests are sent only when take is set and every row was covered: one storage action
        // per stored entry drawn from, carrying the summed count.
        if (take && missing.isEmpty()) {
            for (int i = 0; i < stored.size(); i++) {
                if (draw[i] > 0) {
                    Services.NETWORK.sendToServer(new StorageActionPayload(menu.containerId,
                            1,
                            stored.get(i).stack().copyWithCount(1), draw[i], BlockPos.ZERO));
                }
            }
        }
        return missing;
    }

    public static Component partsMissing() {
        return Component.translatable("viewer.unbound.parts.missing");
    }

    private static Component assembler(String key) {
        return Component.translatable("gui.unbound.assembler." + key);
    }

    public static boolean assembler(@Nullable AbstractContainerMenu menu) {
        return menu instanceof PanelMenu panel
                && panel.getType() == ModMenus.device(Kind.ASSEMBLER).get();
    }

    public static boolean hasCard(PanelMenu menu, Player player) {
        ItemStack slot = menu.getSlot(0).getItem();
        // When slot 0 holds anything, only whether it is a recipe card counts, recipe or not; the
        // inventory is searched only when slot 0 is empty, and there only for blank cards.
        if (!slot.isEmpty()) {
            return slot.is(ModItems.RECIPE_CARD.get());
        }
        Inventory inventory = player.getInventory();
        for (int s = 0; s < inventory.getContainerSize(); s++) {
            ItemStack here = inventory.getItem(s);
            if (here.is(ModItems.RECIPE_CARD.get()) && !here.has(ModComponents.RECIPE.get())) {
                return true;
            }
        }
        return false;
    }

    public static @Nullable Component card(PanelMenu menu, Player player,
            @Nullable Identifier recipe, boolean allowed, boolean jei) {
        // Returns a message to show, or null once the request is accepted; the payload is sent
        // only when jei is set, and null is returned either way.
        if (allowed || recipe == null) {
            return assembler("jei_special");
        }
        if (!hasCard(menu, player)) {
            return assembler("jei_no_card");
        }
        if (jei) {
            Services.NETWORK.sendToServer(new AssemblerCardPayload(menu.containerId, recipe.toString()));
        }
        return null;
    }
}
