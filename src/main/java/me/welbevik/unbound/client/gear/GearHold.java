package me.welbevik.unbound.client.gear;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.GearScreen;
import me.welbevik.unbound.gear.Gear;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/**
 * Holding the gear key while a piece of gear is hovered in an open screen opens the gear screen.
 * The item hint is the only proof the cursor is on a piece of gear.
 */
public final class GearHold {
    /** How long the key must be held before the gear screen opens. */
    public static final long HOLD = 900;
    /**
     * How long after the item hint was last drawn the hover still counts; the hint is redrawn every
     * frame, so this only has to cover a frame or two.
     */
    private static final long FRESH = 250;
    /**
     * Width of the progress bar in characters. Progress is rounded to a whole count, so 0.5 fills
     * 15 of the 30.
     */
    private static final int BAR = 30;

    private static ItemStack hovered = ItemStack.EMPTY;
    private static long seenAt;
    /**
     * Time the current hold started, or -1 when no hold is running.
     */
    private static long heldSince = -1;
    /**
     * Cleared once the gear screen opens and set again when the key comes up, so opening it again
     * costs a fresh press.
     */
    private static boolean released = true;

    private GearHold() {}

    /**
     * Told what is under the cursor by the tooltip path, and adds the hold hint and the progress bar
     * to the tooltip.
     */
    public static void hint(ItemStack stack, Consumer<Component> out) {
        hovered = stack;
        seenAt = Util.getMillis();
        // An unbound key can never be held, so no hint or bar is shown. The hover is still
        // recorded above.
        if (ModKeys.GEAR.isUnbound()) {
            return; // the hold cannot start, so say nothing to press
        }
        MutableComponent key = Component.literal("[")
            .append(ModKeys.GEAR.getTranslatedKeyMessage())
            .append("]")
            .withStyle(ChatFormatting.AQUA);
        out.accept(Component.translatable("gui.unbound.gear.hold", key).withStyle(ChatFormatting.DARK_GRAY));
        float p = progress();
        if (p > 0) {
            // The clamp is a guard only: progress() is already in 0–1, so the rounded count lands
            // in 0–30.
            int filled = Mth.clamp(Math.round(p * BAR), 0, BAR);
            out.accept(Component.literal("|".repeat(filled)).withStyle(ChatFormatting.AQUA)
                .append(Component.literal("|".repeat(BAR - filled)).withStyle(ChatFormatting.DARK_GRAY)));
        }
    }

    /** How far along the hold is, 0–1; 0 when no hold is in progress. */
    public static float progress() {
        return heldSince < 0 ? 0 : Mth.clamp((Util.getMillis() - heldSince) / (float) HOLD, 0, 1);
    }

    /**
     * Rides the client tick: spends any queued presses of the binding, and opens the gear screen once
     * a hold over hovered gear has run its length.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Queued presses are thrown away every tick. The hold reads the live key state through
        // down(), not these presses.
        while (ModKeys.GEAR.consumeClick()) {}
        if (!down()) {
            released = true;
            heldSince = -1;
            return;
        }
        Screen open = mc.gui.screen();
        long now = Util.getMillis();
        // A hold only counts while it is unbroken over fresh, hovered gear in an open screen that
        // is not the gear screen. Any break sends it back to the start.
        if (!released || open == null || open instanceof GearScreen || hovered.isEmpty()
            || now - seenAt > FRESH || !Gear.is(hovered)) {
            heldSince = -1;
            return;
        }
        // The first valid tick only records the start time. The screen opens on a later tick once
        // HOLD ms have passed.
        if (heldSince < 0) {
            heldSince = now;
        } else if (now - heldSince >= HOLD) {
            // The hold is cleared before opening. Keeping the key down then does nothing until it
            // has been let go.
            heldSince = -1;
            released = false;
            mc.gui.setScreen(new GearScreen(open, hovered));
        }
    }

    /**
     * Whether a press of this key belongs to the gear hold: it is the gear key and a piece of gear is
     * hovered right now.
     */
    public static boolean claims(InputConstants.Key key) {
        // The key is checked against what the binding is currently set to. A rebinding is picked
        // up without a restart.
        if (ModKeys.GEAR.isUnbound() || !key.equals(InputConstants.getKey(ModKeys.GEAR.saveString()))
            || hovered.isEmpty() || Util.getMillis() - seenAt > FRESH) {
            return false;
        }
        return Gear.is(hovered);
    }

    /**
     * Reads the key itself rather than the binding's press counter, which is spent elsewhere.
     */
    private static boolean down() {
        if (ModKeys.GEAR.isUnbound()) {
            return false;
        }
        InputConstants.Key key = InputConstants.getKey(ModKeys.GEAR.saveString());
        // Only keyboard keys with a positive code are polled, so a mouse binding never counts as
        // held.
        return key.getType() == InputConstants.Type.KEYBOARD
            && key.getValue() > 0
            && InputConstants.isKeyDown(key.getValue());
    }
}
