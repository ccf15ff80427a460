/*
 * A block that, when a player uses it on the server, sends a run of numbered inscription lines as
 * system messages, grants the plaque's own progress key and any extra keys, then puts out
 * particles and a sound. The message keys and the progress key are both built from id, so one id
 * ties a plaque's text to its progress entry.
 */
package me.welbevik.unbound.block.depths;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A stone plaque with an inscription on the Threshold. Using it shows its lines
 * and grants the matching progress entries.
 */
public class PlaqueBlock extends Block {

    private final String id;
    /**
     * Number of inscription messages to send; zero or a negative count sends none.
     */
    private final int lines;
    /**
     * Passed as the second argument of every particle the plaque puts out.
     */
    private final int tint;
    /** Further progress keys granted alongside the plaque's own. */
    private final String[] also;

    public PlaqueBlock(String id, int lines, int tint, BlockBehaviour.Properties properties, String... also) {
        super(properties);
        this.id = id;
        this.lines = lines;
        this.tint = tint;
        this.also = also;
    }

    /**
     * For example, id "gate" gives "threshold/gate".
     */
    public static String key(String id) {
        return "threshold/" + id;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client, or for a player that isn't a server player, nothing is sent or granted,
        // but SUCCESS is still returned.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            // Counts from 1 up to lines inclusive, so id "gate" with 3 lines sends
            // plaque.unbound.gate.1, .2 and .3 in that order.
            for (int i = 1; i <= lines; i++) {
                sp.sendSystemMessage(Component.translatable("plaque.unbound." + id + "." + i));
            }
            ProgressManager.grant(sp, key(id));
            // Extra keys are granted after the plaque's own key, in constructor order; with no
            // varargs the array is empty and nothing more is granted.
            for (String entry : also) ProgressManager.grant(sp, entry);
            // Eight particles, centred over the block and a little above its top face.
            DungeonFx.emit(server, new BossParticle(BossParticle.Kind.MOTE, tint, 1f),
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
            // A null player means the sound is not left out for the user, so they hear it too.
            level.playSound(null, pos, ModSounds.of("act.depths.plaque"), SoundSource.BLOCKS, 0.7f, 0.6f);
        }
        return InteractionResult.SUCCESS;
    }
}
