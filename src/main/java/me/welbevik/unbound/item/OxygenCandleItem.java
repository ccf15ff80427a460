/*
 * Consumable that refills the oxygen tank of the suit returned by Suit.torso. use first checks for
 * a tank, then for free room, refusing with a notice in either case. On the server it then adds up
 * to OXYGEN, consumes one candle, plays two sounds and reports the amount poured.
 */
package me.welbevik.unbound.item;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One-use oxygen refill: tops up the worn suit's tank by up to {@code OXYGEN}.
 */
public class OxygenCandleItem extends DescribedItem {

    public static final int OXYGEN = 1500;

    public OxygenCandleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack candle = player.getItemInHand(hand);
        ItemStack suit = Suit.torso(player);
        // Both refusals return FAIL on client and server alike. Only the server sends the notice,
        // so it appears once.
        if (!Suit.hasTank(suit)) {
            if (!level.isClientSide()) Notice.send(player, Notice.Kind.DENY, message("no_suit"));
            return InteractionResult.FAIL;
        }
        // room is capacity minus current oxygen; zero or less means the tank is full.
        int room = Suit.tank(suit) - Suit.oxygen(suit);
        if (room <= 0) {
            if (!level.isClientSide()) Notice.send(player, Notice.Kind.DENY, message("full"));
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel) {
            // Only the free room is filled. For example, a tank of 2000 holding 1200 has room 800,
            // so 800 is poured, not 1500.
            int poured = Math.min(room, OXYGEN);
            Suit.setOxygen(suit, Suit.oxygen(suit) + poured);
            candle.consume(1, player);
            level.playSound(null, player.blockPosition(), ModSounds.of("act.suit.candle"),
                    SoundSource.PLAYERS, 0.6F, 1.6F);
            level.playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.BREWING_STAND_BREW),
                    SoundSource.PLAYERS, 0.7F, 1.3F);
            Notice.send(player, Notice.Kind.DONE,
                    Component.translatable("message.unbound.spectral.candle.used", poured));
        }
        // On the client this returns SUCCESS without changing anything; the refill happens only on
        // the server.
        return InteractionResult.SUCCESS;
    }

    private static Component message(String path) {
        return Component.translatable("message.unbound.spectral.candle." + path);
    }
}
