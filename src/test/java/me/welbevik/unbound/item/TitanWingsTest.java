package me.welbevik.unbound.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.TitanFlapPayload;
import me.welbevik.unbound.registry.ModIoTitan;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TitanWingsTest {

    /**
     * J41 titan wings: in Titan's dense air, the jump key pressed in the air opens the wings' glide, and the same fresh
     * press flaps them and tells the server, whose player glides too, which takes away the fall the client made;
     * another press before the wings rest sends nothing.
     */
    @Test
    void j41_jumpInTheAirOnTitanGlidesAndFlaps() {
        ServerBench stage = new ServerBench();
        ServerPlayer flyer = stage.join(new ServerLevel(stage.server, Worlds.TITAN.dimension()), "Flyer");
        ClientBench client = new ClientBench(stage, flyer);
        for (var player : List.of(flyer, client.player)) {
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModIoTitan.TITAN_WINGS.get()));
        }

        client.mc.options.keyJump.setDown(true);
        client.mc.tick();
        assertEquals(List.of(new TitanFlapPayload()), client.relay());
        assertEquals(0, flyer.fallDistance);

        client.mc.options.keyJump.setDown(false);
        client.mc.tick();
        client.mc.options.keyJump.setDown(true);
        client.mc.tick();
        assertEquals(List.of(), client.relay());
    }
}
