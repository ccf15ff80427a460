package me.welbevik.unbound.creature.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BossPhaseTest {

    /** J42: the loader hands the mod's attributes to the game, so a boss starts with creatures.json's health (the gatekeeper 400). */
    @Test
    void j42_bossStartsWithItsCatalogueHealth() {
        ServerLevel level = new CommandHost().level;
        assertEquals(400, ModEntities.creature("gatekeeper").create(level, EntitySpawnReason.COMMAND).getHealth());
    }

    /** J42: a hostile creature near the player takes the player as its target and strikes in reach. */
    @Test
    void j42_hostileCreatureTargetsAndStrikesThePlayer() {
        CommandHost host = new CommandHost();
        Creature stalker = ModEntities.creature("selenite_stalker").create(host.level, EntitySpawnReason.COMMAND);
        stalker.setPos(host.player.getX() + 1, host.player.getY(), host.player.getZ());
        host.level.addFreshEntity(stalker);
        stalker.tick();
        assertSame(host.player, stalker.getTarget());
        assertTrue(host.player.getHealth() < host.player.getMaxHealth());
    }

    /** J42: a grounded boss with its target six blocks off on open ground closes in and strikes. */
    @Test
    void j42_bossClosesInOnItsTargetAndStrikes() {
        CommandHost host = new CommandHost();
        for (BlockPos pos : BlockPos.betweenClosed(-8, -1, -8, 8, -1, 8)) host.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        Creature boss = ModEntities.creature("starless").create(host.level, EntitySpawnReason.COMMAND);
        boss.setPos(host.player.getX() + 6, host.player.getY(), host.player.getZ());
        host.level.addFreshEntity(boss);
        for (int tick = 0; tick < 40; tick++) boss.tick();
        assertTrue(boss.distanceTo(host.player) < 3.0);
        assertTrue(host.player.getHealth() < host.player.getMaxHealth());
    }

    /** J42: the belt devourer (creatures.json: phases under 0.66 and 0.33 of health) changes phase on its tick as it is wounded. */
    @Test
    void j42_bossEntersPhaseOnTick() {
        ServerLevel level = new CommandHost().level;
        var entity = ModEntities.creature("belt_devourer").create(level, EntitySpawnReason.COMMAND);
        BossCreature boss = assertInstanceOf(BossCreature.class, entity);
        boss.setPos(0, 80, 0);
        level.addFreshEntity(boss);
        boss.setNoAi(true);
        boss.tick();
        assertEquals(0, boss.phase());
        // 0.5 of max health is under the second phase's 0.66 but not under the third's 0.33
        boss.setHealth(boss.getMaxHealth() * 0.5f);
        boss.tick();
        assertEquals(1, boss.phase());
        // healing does not take a phase back; a deeper wound moves on
        boss.setHealth(boss.getMaxHealth());
        boss.tick();
        assertEquals(1, boss.phase());
        boss.setHealth(boss.getMaxHealth() * 0.2f);
        boss.tick();
        assertEquals(2, boss.phase());
    }
}
