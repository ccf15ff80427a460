package me.welbevik.unbound.client.space.stellar.tabby;

import me.welbevik.unbound.client.observe.TabbyView;
import me.welbevik.unbound.network.TabbyPayload;

import net.minecraft.client.Minecraft;

/**
 * Client-side routing for Tabby results. This is the receiving half: it hands each
 * result to the view or screen that shows it.
 */
public final class ClientTabby {

    private ClientTabby() {
    }

    public static void receive(TabbyPayload payload) {
        switch (payload.kind()) {
            case 0 -> TabbyView.reply(payload.a(), payload.b());
            // Kind 5 replaces the current screen; only a equal to 1 sets the flag.
            case 5 -> Minecraft.getInstance().gui.setScreen(
                    new ShadowScreen(payload.a() == 1, payload.c()));
            // Every kind other than 0 or 5, including unknown ones, goes to MaserScreen.
            default -> MaserScreen.receive(payload);
        }
    }
}
