/*
 * a block that refills the worn suit when clicked on the server: it reads the torso piece through
 * Suit, refuses with a deny notice when there is no tank or when both oxygen and charge are within
 * 20 of full, and otherwise sets both to their maxima; the refill path then reports the amounts,
 * flings motes toward the player, adds a ring and mist, and plays two sounds
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// refills the oxygen and charge of the worn suit when used with an empty hand
public class RefillBlock extends Block {

    // particle colour
    private static final int AIR = 0x8CF0F4;

    public RefillBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // every click with an item in hand is handed on to useWithoutItem, so held items make no
        // difference
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // the refill only runs on the server side, but SUCCESS is returned on both sides
        if (level instanceof ServerLevel server) refill(server, pos, player);
        return InteractionResult.SUCCESS;
    }

    // top up both reservoirs of the suit the player wears
    private static void refill(ServerLevel level, BlockPos pos, Player player) {
        ItemStack torso = Suit.torso(player);
        if (!Suit.hasTank(torso)) {
            Notice.send(player, Notice.Kind.DENY,
                    Component.translatable("block.unbound.dungeon_refill.no_suit"));
            level.playSound(null, pos, ModSounds.of("act.dungeon.refill.deny"), SoundSource.BLOCKS, 0.6f, 1.3f);
            return;
        }
        // owed and left are what each reservoir lacks, e.g. tank 300 with oxygen 250 gives owed
        // 50; either can go negative if the value is above its maximum
        int owed = Suit.tank(torso) - Suit.oxygen(torso);
        int left = Suit.cells(torso) - Suit.charge(torso);
        // the deny needs both gaps under 20, so owed 10 with left 30 still refills
        if (owed < 20 && left < 20) {
            Notice.send(player, Notice.Kind.DENY,
                    Component.translatable("block.unbound.dungeon_refill.full"));
            return;
        }
        Suit.setOxygen(torso, Suit.tank(torso));
        Suit.setCharge(torso, Suit.cells(torso));
        // oxygen is shown divided by 20 with integer division, so owed 50 reads as 2; charge is
        // shown raw, and negatives are clamped to 0
        Notice.send(player, Notice.Kind.DONE, Component.translatable("block.unbound.dungeon_refill.done",
                Math.max(0, owed) / 20, Math.max(0, left)));
        // motes fly from the block toward the player
        double x = pos.getX() + 0.5, y = pos.getY() + 0.70, z = pos.getZ() + 0.5;
        // the motes aim at 60% of the player's height above their feet
        Vec3 mouth = player.position().add(0.0, player.getBbHeight() * 0.6, 0.0);
        RandomSource random = level.getRandom();
        BossParticle drop = new BossParticle(BossParticle.Kind.MOTE, AIR, 1.1f);
        for (int mote = 0; mote < 14; mote++) {
            // each mote moves 6 to 11 percent of the way to the target per step, plus a small lift
            double power = 0.06 + random.nextDouble() * 0.05;
            DungeonFx.fling(level, drop,
                    x + (random.nextDouble() - 0.5) * 0.3,
                    y + (random.nextDouble() - 0.5) * 0.3,
                    z + (random.nextDouble() - 0.5) * 0.3,
                    (mouth.x - x) * power, (mouth.y - y) * power + 0.02, (mouth.z - z) * power);
        }
        // one ring sits just above the block's top face
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, AIR, 1.0f),
                x, pos.getY() + 1.02, z, 1, 0.0, 0.0, 0.0, 0.0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MIST, AIR, 0.6f), x, y, z, 3, 0.2, 0.2, 0.2, 0.01);
        level.playSound(null, pos, ModSounds.of("act.dungeon.refill"), SoundSource.BLOCKS, 0.5f, 1.6f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.BREWING_STAND_BREW), SoundSource.BLOCKS, 0.7f, 1.4f);
    }
}
