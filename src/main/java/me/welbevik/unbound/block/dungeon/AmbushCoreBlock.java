/*
 * Holds a three-phase state that drives both sides: on the server a ticker forwards each tick to
 * AmbushBlockEntity.serverTick, and on the client animateTick scatters mote particles above the
 * block. The count, spread and colour of those motes follow the phase. The PHASE property links
 * the two halves; this class only reads it and starts every block at IDLE.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * Ядро засады: на сервере тикает AmbushBlockEntity, на клиенте
 * пускает пылинки над блоком в зависимости от фазы.
 */
public final class AmbushCoreBlock extends Block implements EntityBlock {

    /**
     * The serialized names are the values the phase property uses in block states, so renaming one
     * changes how saved and defined states refer to it.
     */
    public enum Phase implements StringRepresentable {
        IDLE("idle"),
        ALARM("alarm"),
        DONE("done");

        private final String name;

        Phase(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Phase> PHASE = EnumProperty.create("phase", Phase.class);

    public AmbushCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PHASE, Phase.IDLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PHASE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AmbushBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Client levels get no ticker. The type check keeps the lambda off any other block entity
        // type, and returning null means nothing ticks.
        if (!level.isClientSide() && type == ModBlockEntities.AMBUSH.get()) {
            return (lvl, pos, st, be) -> {
                // The pattern checks guard both casts, so a mismatched entity or a non-server
                // level is skipped silently.
                if (be instanceof AmbushBlockEntity ambush && lvl instanceof ServerLevel server) {
                    ambush.serverTick(server);
                }
            };
        }
        return null;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        Phase phase = state.getValue(PHASE);
        // DONE shows nothing, and the global AmbienceBlock.enabled switch turns off these effects
        // entirely.
        if (phase == Phase.DONE || !AmbienceBlock.enabled) {
            return;
        }
        // тон ловушки берём у зала; во время тревоги — алый
        int tone = phase == Phase.ALARM ? 0xFF4A3A : DungeonFx.accent(level);
        // ALARM spawns 3 motes on every call. Otherwise nextInt(3) == 0 gives one mote about one
        // call in three and none the rest of the time.
        int n = phase == Phase.ALARM ? 3 : random.nextInt(3) == 0 ? 1 : 0;
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // ALARM rings lie 0.4 to 1.6 blocks from the column centre and idle ones 0.3 to 0.6.
            // For example, radius 1.0 at angle 0 puts the mote at x+1.5, z+0.5.
            double radius = phase == Phase.ALARM ? 0.4 + random.nextDouble() * 1.2 : 0.3 + random.nextDouble() * 0.3;
            // Motes start just above the top face at y+1.05 and get only an upward speed, between
            // 0.02 and 0.05.
            level.addParticle(
                    new BossParticle(BossParticle.Kind.MOTE, tone, 0.9f),
                    false,
                    false,
                    pos.getX() + 0.5 + Math.cos(angle) * radius,
                    pos.getY() + 1.05,
                    pos.getZ() + 0.5 + Math.sin(angle) * radius,
                    0.0,
                    0.02 + random.nextDouble() * 0.03,
                    0.0
            );
        }
    }
}
