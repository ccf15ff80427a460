package me.welbevik.unbound.client.space;

import java.util.Locale;
import me.welbevik.unbound.client.gui.Ui;

import me.welbevik.unbound.client.space.comet.CometClient;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.network.SpaceCuePayload;
import me.welbevik.unbound.space.devourer.Devourer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Notes posted to the pilot's feed from the server's fauna cues - a name, an
 * action, a figure.
 */
public final class FaunaNotes {
    private static final String KEY = "space.unbound.fauna.";
    /** Colour for cues that harm the player. */
    private static final int HARM = 0xFFFF7A30;

    private FaunaNotes() {
    }

    public static void cue(SpaceCuePayload cue) {
        // A limit of -1 keeps trailing empty fields, so "robbed|kind|" still yields three parts:
        // action, kind, item.
        String[] p = cue.text().split("\\|", -1);
        // A cue without a kind field is dropped.
        if (p.length < 2) return;
        String action = p[0];
        MutableComponent family = Component.literal(
                Component.translatable("entity.unbound." + p[1]).getString().toUpperCase(java.util.Locale.ROOT));
        MutableComponent doing = switch (action) {
            case "robbed" -> Component.translatable(KEY + action,
                    item(p.length > 2 ? p[2] : ""), Math.round(cue.value()));
            case "blink" -> Component.translatable(KEY + action, Math.round(cue.value()));
            default -> Component.translatable(KEY + action);
        };
        int tone;
        switch (action) {
            case "robbed", "chill", "scorch" -> tone = HARM;
            case "blown", "scattered" -> tone = Ui.TEXT_DIM;
            default -> tone = tone(p[1]);
        }
        // Devourer actions override any tone chosen above. The rounded value is handed to
        // Devourer.colour.
        if (action.startsWith("devourer")) {
            // The devourer's own colour.
            tone = 0xFF000000 | Devourer.colour(Math.round(cue.value()));
        }
        // Chill and scorch get the shorter 3000 instead of 4500.
        CometClient.post(family, doing, tone, action.equals("chill") || action.equals("scorch") ? 3000 : 4500);
    }

    /** The creature's trail colour, or a default when it has none. */
    private static int tone(String herd) {
        try {
            CreatureKind.Drift drift = CreatureRoster.of(herd).drift();
            return drift != null && drift.trail() != null
                    ? 0xFF000000 | drift.trail().color() : Ui.CYAN;
        } catch (IllegalArgumentException unknown) { // not a known creature kind
            return Ui.CYAN;
        }
    }

    /** The thing that was stolen, in the language the game has for it. */
    private static Component item(String id) {
        Identifier key = Identifier.tryParse(id);
        // A malformed id parses to null and is treated like air, so the raw id text is shown.
        Item held = key == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(key);
        return held == Items.AIR ? Component.literal(id)
                : new ItemStack(held).getHoverName();
    }
}
