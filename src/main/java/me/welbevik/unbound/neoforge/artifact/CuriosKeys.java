package me.welbevik.unbound.neoforge.artifact;

import com.mojang.blaze3d.platform.InputConstants;

import me.welbevik.unbound.client.gear.GearHold;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.api.client.ICuriosScreen;

/** Cancels key presses on Curios screens when a gear hold claims the key. */
public final class CuriosKeys {

    private CuriosKeys() {}

    /**
     * Call once; each call adds another listener to the NeoForge event bus.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(CuriosKeys::pressed);
    }

    /**
     * Only Curios screens are filtered, so on any other screen a claimed key still reaches the
     * screen.
     */
    private static void pressed(ScreenEvent.KeyPressed.Pre pre) {
        if (pre.getScreen() instanceof ICuriosScreen
                && GearHold.claims(InputConstants.getKey(pre.getKeyEvent()))) {
            // Pre fires before the screen handles the key, so the screen never sees it.
            pre.setCanceled(true);
        }
    }
}
