/*
 * Summons a boss through the server bench: places an altar, loads its puzzle tag, uses the named
 * offering on it, then ticks and hits the boss until it dies. Both listeners append to one list,
 * so the asserted lists also check the order in which the creature events fire.
 */
package me.welbevik.unbound.api.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J22 creature API: a boss summoned at its altar and defeated is told, with the summoner and the online fighters. */
class CreatureApiTest {

    @Test
    void j22_bossSummonedAtItsAltarAndDefeatedIsTold() {
        ServerBench bench = new ServerBench();
        ServerPlayer caller = bench.player;
        List<String> told = new ArrayList<>();
        // Registered before the altar is used, so the summon is caught.
        CreatureEvents.BOSS_SUMMONED.register((boss, summoner) -> told.add("summoned by " + summoner.getScoreboardName()));
        CreatureEvents.BOSS_DEFEATED.register((boss, fighters, killer) ->
                told.add("defeated by " + fighters.stream().map(ServerPlayer::getScoreboardName).toList() + " " + killer.getScoreboardName()));
        // an altar as a dungeon places it: its puzzle names the boss and the offering
        BlockPos altar = new BlockPos(0, 64, 0);
        bench.level.setBlock(altar, ModBlocks.BOSS_ALTAR.get().defaultBlockState(), 3);
        CompoundTag puzzle = new CompoundTag();
        puzzle.putString("boss", "gatekeeper");
        puzzle.putString("offering", "minecraft:diamond");
        // Fills the altar's block entity from the tag, just as saved data would, so it knows its
        // boss and its offering.
        bench.level.getBlockEntity(altar).loadWithComponents(puzzle, bench.level.registryAccess());
        ItemStack offering = new ItemStack(Items.DIAMOND);
        caller.setItemInHand(InteractionHand.MAIN_HAND, offering);
        caller.gameMode.useItemOn(caller, bench.level, offering, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        assertEquals(List.of("summoned by Player"), told);
        // The single diamond is the same stack held in the hand, so taking the offering empties
        // it.
        assertTrue(offering.isEmpty());
        // Searches 32 blocks around the altar; getFirst throws if no boss spawned.
        BossCreature boss = bench.level.getEntitiesOfClass(BossCreature.class, new AABB(altar).inflate(32), BossCreature::isAlive).getFirst();
        assertTrue(Bosses.isBoss(boss));
        // the player fights it through its arrival and phase changes until it falls
        for (int tick = 0; tick < 2000 && boss.isAlive(); tick++) {
            bench.level.tick(() -> true);
            boss.hurtServer(bench.level, caller.damageSources().playerAttack(caller), 50);
        }
        // The fighters list holds just the caller, and the caller is also the killer.
        assertEquals(List.of("summoned by Player", "defeated by [Player] Player"), told);
        // a player is no boss
        assertFalse(Bosses.isBoss(caller));
        assertNull(Bosses.rank(caller));
    }
}
