/*
 * Client-side entry points for the spectrum feature. `open` remembers the payload and shows a
 * `SpectrumScreen` for it, and `verdict` reaches that screen only while it is still the current
 * one. `sampleHint` adds one tooltip line for sample items. `hasSpectrograph` looks for the item
 * in the local player's inventory, and `light` sends a submission built from just a reference id.
 */
package me.welbevik.unbound.client.spectral;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.SpectrumScreen;
import me.welbevik.unbound.network.SpectrumPayload;
import me.welbevik.unbound.network.SpectrumSubmitPayload;
import me.welbevik.unbound.network.SpectrumVerdictPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Surface for the client UI. Opens the panel and forwards verdicts. */
public final class ClientSpectra {
    /**
     * Set by `open` to the latest payload shown.
     */
    private static @Nullable SpectrumPayload opened;

    private ClientSpectra() {}

    public static void open(SpectrumPayload payload) {
        opened = payload;
        Minecraft.getInstance().gui.setScreen(new SpectrumScreen(payload));
    }

    public static void verdict(SpectrumVerdictPayload verdict) {
        // The verdict is dropped when the player has closed the panel or another screen has
        // replaced it.
        if (Minecraft.getInstance().gui.screen() instanceof SpectrumScreen open) open.verdict(verdict);
    }

    /** Tooltip hint for a sample item, worded by whether its source is already known. */
    public static void sampleHint(ItemStack stack, Consumer<Component> line) {
        var source = Spectra.sample(stack);
        if (source != null) {
            // Stacks that are not samples get no line, because `sample` returned null. A known
            // source uses "tip.sample" and a new one uses "tip.sample.new".
            String key = ClientProgress.get().has(source.key()) ? "tip.sample" : "tip.sample.new";
            line.accept(Component.translatable("spectrum.unbound.ui." + key).withStyle(ChatFormatting.GRAY));
        }
    }

    public static boolean hasSpectrograph() {
        Minecraft minecraft = Minecraft.getInstance();
        // False whenever no local player exists, for example before a world is joined.
        return minecraft.player != null
                && minecraft.player.getInventory().contains(stack -> stack.is(ModItems.SPECTROGRAPH.get()));
    }

    public static void light(String refId) {
        // Only `refId` varies. The position is the zero block and the rest is fixed: the literal
        // 2, empty lists and zeros.
        Services.NETWORK.sendToServer(new SpectrumSubmitPayload(
                BlockPos.ZERO, refId, 2, List.of(), 0, 0, List.of()));
    }
}
