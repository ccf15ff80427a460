/*
 * Beyond its device base, the mail station block adds only a client-side effect: on each animation
 * tick it puffs three steam particles from the station's valve, but only while its block entity
 * reports status 3.
 */
package me.welbevik.unbound.machine.mail;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class MailStationBlock extends DeviceBlock {
    public MailStationBlock(Kind kind, Mark mark, BlockBehaviour.Properties props) {
        super(kind, mark, props);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Nothing is drawn if the block entity there is missing or of another type, or if it
        // reports any status other than 3.
        if (!(level.getBlockEntity(pos) instanceof MailStationBlockEntity station)
                || station.status() != 3) {
            return;
        }
        var valve = station.valve();
        for (int i = 0; i < 3; i++) {
            // Each puff starts at the valve with slight horizontal jitter and rises at 0.03 to
            // 0.06, drifting a little sideways.
            level.addParticle(
                    new BossParticle(BossParticle.Kind.STEAM, 0xffc4b0, 0.55f),
                    valve.x + random.nextGaussian() * 0.05,
                    valve.y,
                    valve.z + random.nextGaussian() * 0.05,
                    random.nextGaussian() * 0.01,
                    0.03 + random.nextFloat() * 0.03,
                    random.nextGaussian() * 0.01
            );
        }
    }
}
