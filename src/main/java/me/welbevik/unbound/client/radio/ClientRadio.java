/*
 * Routes radio payloads to the radio screen. A state update goes to an open screen for the same
 * position, and otherwise opens a new screen only when the payload asks to. Verdicts are ignored
 * when no radio screen is open.
 */
package me.welbevik.unbound.client.radio;

import me.welbevik.unbound.network.RadioStatePayload;
import me.welbevik.unbound.network.RadioVerdictPayload;

import net.minecraft.client.Minecraft;

public final class ClientRadio {
    private ClientRadio() {
    }

    public static void state(RadioStatePayload payload) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof RadioScreen radio
            && radio.pos().equals(payload.pos())
        ) radio.apply(payload);
        else if (payload.open()) minecraft.gui.setScreen(new RadioScreen(payload));
    }

    public static void verdict(RadioVerdictPayload payload) {
        var minecraft = Minecraft.getInstance();
        if (!(minecraft.gui.screen() instanceof RadioScreen radio)) return;

        // Verdict kind 6 closes the radio screen.
        if (payload.kind() == 6) minecraft.gui.setScreen(null);
        else radio.verdict(payload);
    }
}
