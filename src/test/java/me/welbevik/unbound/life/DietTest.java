package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModFlora;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class DietTest {

    /**
     * J44: the tranquility stew, used by a hungry player until its eating time (1.6 s) runs out, gives its diet effect:
     * Coolness shields heat; its bowl is left in the hand. A full player cannot start on it.
     */
    @Test
    void j44_eatingTheStewGivesItsDietEffect() {
        ServerBench bench = new ServerBench();
        ServerPlayer player = bench.player;
        ItemStack stew = new ItemStack(ModFlora.item("tranquility_stew"));
        player.setItemInHand(InteractionHand.MAIN_HAND, stew);
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, bench.level, stew, InteractionHand.MAIN_HAND));
        player.getFoodData().setFoodLevel(10);
        player.gameMode.useItem(player, bench.level, stew, InteractionHand.MAIN_HAND);
        assertEquals(0f, Diet.shield(player, 1f));
        for (int i = 0; i < 32; i++) bench.level.tick(() -> true);
        assertEquals(0.6f, Diet.shield(player, 1f));
        assertEquals(Items.BOWL, player.getMainHandItem().getItem());
    }
}
