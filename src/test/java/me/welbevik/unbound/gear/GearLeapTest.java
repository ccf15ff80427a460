package me.welbevik.unbound.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import eu.pb4.trinkets.api.SlotReference;
import eu.pb4.trinkets.api.TrinketsApi;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gear.GearHold;
import me.welbevik.unbound.client.gui.GearScreen;
import me.welbevik.unbound.gear.perk.GlidePerk;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.GearLeapPayload;
import me.welbevik.unbound.network.PlumeCuePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.StarGearActionPayload;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModOrbital;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * J33 gear perks from the keys: the leap key's GearLeap and the sail's StarGearAction act on the worn gear's perks;
 * and on the damage the wearer takes.
 */
class GearLeapTest {

    /** The selenite pendant (perks leap and glide) in the wearer's Trinkets necklace slot, as Trinkets' screen puts it. */
    private static void wearPendant(LivingEntity wearer) {
        assertTrue(TrinketsApi.getAttachment(wearer).setStack(new SlotReference("chest", "necklace", 0, false),
                gear("selenite_pendant")));
    }

    /** A bench player in the air wearing the pendant. */
    private static ServerBench wearing() {
        ServerBench bench = new ServerBench();
        wearPendant(bench.player);
        bench.level.tick(() -> true); // the player's tick runs Gear.tick (GearServerPlayerMixin)
        return bench;
    }

    /**
     * J33 on Fabric with Trinkets: the jump key pressed in the air leaps on the client and the leap reaches the
     * server, which takes away the fall the client made; the jump held while falling opens the glide there.
     */
    @Test
    void j33_pendantInATrinketsSlotLeapsAndGlidesFromTheJumpKey() {
        ServerBench bench = wearing();
        ClientBench client = new ClientBench(bench);
        wearPendant(client.player);
        for (int tick = 0; tick < 3; tick++) client.mc.tick();
        client.mc.options.keyJump.setDown(true);
        client.mc.tick();
        assertEquals(List.of(new GearLeapPayload()), client.relay());
        assertEquals(0.6, client.player.getDeltaMovement().y, 1e-9);
        assertEquals(0, bench.player.fallDistance);

        client.player.fallDistance = 3;
        client.mc.tick();
        assertEquals(List.of(new StarGearActionPayload(1, 1)), client.relay());
        assertTrue(GlidePerk.gliding(bench.player));
    }

    /** J33: the crater hammer, used in the air once its wielder's client has fallen, slams and rests. */
    @Test
    void j33_theHammerSlamsFromTheClientsFall() {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench);
        ItemStack hammer = gear("crater_hammer");
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        for (int tick = 0; tick < 10; tick++) client.mc.tick();
        client.relay();
        assertEquals(InteractionResult.SUCCESS, bench.player.gameMode.useItem(bench.player, bench.level, hammer, InteractionHand.MAIN_HAND));
        assertTrue(bench.player.getCooldowns().isOnCooldown(hammer));
    }

    /** J33: the gear key held over a piece of gear in an open screen (its tooltip drawn) opens the gear screen. */
    @Test
    void j33_heldGearKeyOverGearOpensTheGearScreen() throws InterruptedException {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench);
        BlockPos pos = new BlockPos(1, 0, 1);
        bench.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.STORAGE_TERMINAL, Mark.MK1).get().defaultBlockState());
        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        client.openMenu();
        client.player.getInventory().setItem(0, gear("selenite_pendant"));
        int[] origin = ClientBench.origin(800, 450);
        client.frame(origin[0] + 256, origin[1] + 430); // over the first hotbar socket
        client.mc.getWindow().key(InputConstants.getKey(ModKeys.GEAR.saveString()).getValue(), true);
        client.mc.tick();
        Thread.sleep(GearHold.HOLD);
        client.frame(origin[0] + 256, origin[1] + 430);
        client.mc.tick();
        assertInstanceOf(GearScreen.class, client.mc.gui.screen());
    }

    @Test
    void j33_leapAndGlideActOnTheWornPerks() {
        ServerBench bench = wearing();
        bench.player.fallDistance = 12;
        bench.send(new GearLeapPayload());
        assertEquals(0, bench.player.fallDistance);
        // one charge (count 1): a second leap before landing does nothing
        bench.player.fallDistance = 12;
        bench.send(new GearLeapPayload());
        assertEquals(12, bench.player.fallDistance);

        bench.send(new StarGearActionPayload(1, 1));
        assertTrue(GlidePerk.gliding(bench.player));
        bench.send(new StarGearActionPayload(1, 0));
        assertFalse(GlidePerk.gliding(bench.player));
        assertEquals(List.of(StarGearCuePayload.sail(bench.player.getId(), true),
                StarGearCuePayload.sail(bench.player.getId(), false)), bench.sent(StarGearCuePayload.class));
    }

    @Test
    void leapChargesRefillOnLandingAndNothingActsWithoutTheGear() {
        ServerBench bench = wearing();
        bench.send(new GearLeapPayload());
        bench.player.setOnGround(true);
        bench.level.tick(() -> true);
        bench.player.setOnGround(false);
        bench.player.fallDistance = 12;
        bench.send(new GearLeapPayload());
        assertEquals(0, bench.player.fallDistance);

        ServerBench bare = new ServerBench();
        bare.level.tick(() -> true);
        bare.player.fallDistance = 12;
        bare.send(new GearLeapPayload());
        bare.send(new StarGearActionPayload(1, 1));
        assertEquals(12, bare.player.fallDistance);
        assertFalse(GlidePerk.gliding(bare.player));
        assertEquals(List.of(), bare.sent(StarGearCuePayload.class));
    }

    /** J33: no leap from the station ladder (it climbs by the climbable tag). */
    @Test
    void j33_noLeapFromTheLadder() {
        ServerBench bench = wearing();
        bench.level.setBlockAndUpdate(bench.player.blockPosition(), ModOrbital.LADDER.get().defaultBlockState());
        bench.player.fallDistance = 12;
        bench.send(new GearLeapPayload());
        assertEquals(12, bench.player.fallDistance);
    }

    /**
     * J33 weapon abilities: the plume rod used with a right click erupts a line of plumes along the ground ahead
     * (the client is shown them) and rests; used again while resting it does nothing.
     */
    @Test
    void j33_plumeRodUsedEruptsThenRests() {
        ServerBench bench = new ServerBench();
        for (int z = 0; z <= 12; z++) bench.level.setBlockAndUpdate(new BlockPos(0, 63, z), Blocks.STONE.defaultBlockState());
        bench.player.snapTo(0.5, 64, 0.5, 0F, 0F);
        ItemStack rod = gear("plume_rod");
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        assertEquals(InteractionResult.SUCCESS, bench.player.gameMode.useItem(bench.player, bench.level, rod, InteractionHand.MAIN_HAND));
        new ClientBench(bench).receive(PlumeCuePayload.class);
        assertTrue(bench.player.getCooldowns().isOnCooldown(rod));
        assertEquals(InteractionResult.FAIL, bench.player.gameMode.useItem(bench.player, bench.level, rod, InteractionHand.MAIN_HAND));
        assertEquals(1, bench.sent(PlumeCuePayload.class).size());
    }

    /** J33: the widmanstatten blade used again while its field runs keeps its wielder slowed until the newer field ends. */
    @Test
    void j33_magnetRecastKeepsTheNewerFieldsSlow() {
        // the first field (80 ticks) ends 60 ticks after the recast; the second runs on
        recastKeepsTheNewerSlow(new ServerBench(), gear("widmanstatten_blade"), 40, 60, 30);
    }

    /** J33: the millstone used again while its stones roll keeps its wielder rooted until the newer stones are home. */
    @Test
    void j33_millstoneRecastKeepsTheNewerRoot() {
        ServerBench bench = new ServerBench();
        bench.level.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        bench.player.snapTo(0.5, 64, 0.5, 0F, 0F);
        // the first cast's root (32 ticks) runs out 24 ticks after the recast; the second's holds
        recastKeepsTheNewerSlow(bench, gear("millstone"), 16, 24, 12);
    }

    /**
     * Uses the gear, again {@code beforeRecast} ticks later with its cooldown cleared; its wielder is still slowed
     * {@code pastFirst} ticks after the recast, when only the newer cast runs, and free {@code pastSecond} ticks after that.
     */
    private static void recastKeepsTheNewerSlow(ServerBench bench, ItemStack gear, int beforeRecast, int pastFirst, int pastSecond) {
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, gear);
        double free = bench.player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        assertEquals(InteractionResult.SUCCESS, bench.player.gameMode.useItem(bench.player, bench.level, gear, InteractionHand.MAIN_HAND));
        for (int tick = 0; tick < beforeRecast; tick++) bench.level.tick(() -> true);
        bench.player.getCooldowns().removeCooldown(bench.player.getCooldowns().getCooldownGroup(gear));
        assertEquals(InteractionResult.SUCCESS, bench.player.gameMode.useItem(bench.player, bench.level, gear, InteractionHand.MAIN_HAND));
        for (int tick = 0; tick < pastFirst; tick++) bench.level.tick(() -> true);
        assertTrue(bench.player.getAttributeValue(Attributes.MOVEMENT_SPEED) < free);
        for (int tick = 0; tick < pastSecond; tick++) bench.level.tick(() -> true);
        assertEquals(free, bench.player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    /** The mod's item of this id (gear.json), as a stack. */
    private static ItemStack gear(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(ModCommon.id(id)));
    }

    /** J33: standing in lava burns a player through the level's tick; the crucible plate's lava perk keeps its wearer from the burning. */
    @Test
    void j33_lavaPerkStopsTheLavaDamage() {
        ServerBench bench = new ServerBench();
        ServerPlayer bare = bench.join(bench.level, "Bare");
        bench.player.setItemSlot(EquipmentSlot.CHEST, gear("crucible_plate_chestplate"));
        bench.level.setBlockAndUpdate(bench.player.blockPosition(), Blocks.LAVA.defaultBlockState());
        for (int tick = 0; tick < 20; tick++) bench.level.tick(() -> true);
        assertEquals(20F, bench.player.getHealth());
        assertTrue(bare.getHealth() < 20F);
    }

    /** J33: a crouching player in the crater carapace (its shell takes 0.4 off) takes 6 of a 10-point fire hit. */
    @Test
    void j33_shellTakesItsShareOnce() {
        ServerBench bench = new ServerBench();
        bench.player.setItemSlot(EquipmentSlot.CHEST, gear("crater_carapace_chestplate"));
        bench.player.setShiftKeyDown(true);
        bench.level.tick(() -> true);
        bench.player.hurtServer(bench.level, bench.level.damageSources().inFire(), 10F);
        assertEquals(14F, bench.player.getHealth(), 1.0E-4F);
    }
}
