package me.welbevik.unbound.block.dressing;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The dressing table's block entity. It spins idly and plays its work animation
 * while a player has the table's wardrobe open; the in-use state is kept on the
 * block so every client sees it.
 */
public final class DressingTableBlockEntity extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");
    private static final RawAnimation WORK_ON = RawAnimation.begin().thenLoop("work_on");
    private static final RawAnimation WORK_OFF = RawAnimation.begin().thenLoop("work_off");

    /** Ticks between checks for players still using the table. */
    private static final int CHECK = 10;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DressingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRESSING_TABLE.get(), pos, state);
    }

    /** A wardrobe opened on the table. */
    void opened() {
        // Raised at once on opening, and only when not already set, so the open sound is not
        // repeated for a second viewer.
        if (level instanceof ServerLevel server && !getBlockState().getValue(DressingTableBlock.IN_USE)) {
            show(server, true);
        }
    }

    /** And closed again. */
    void closed() {
        // Cleared by the server tick.
    }

    /** Keeps the in-use state in step with whether any player still has the table's wardrobe open. */
    public void serverTick(ServerLevel server) {
        // Checked every 10 ticks, so after the last viewer leaves the table can stay in use for up
        // to 10 ticks.
        if (server.getGameTime() % CHECK != 0) return;
        boolean using = false;
        // Another player may still have this table's wardrobe open. The flag clears only once no
        // player's menu points here.
        for (ServerPlayer player : server.players()) {
            if (player.containerMenu instanceof PanelMenu panel
                    && panel.host() instanceof Wardrobe wardrobe && wardrobe.table() == this) {
                using = true;
                break;
            }
        }
        // State and sound change only on a transition, not on every check.
        if (using != getBlockState().getValue(DressingTableBlock.IN_USE)) show(server, using);
    }

    private void show(ServerLevel server, boolean using) {
        // Flag 3 updates neighbours and sends the change to clients. Clients read IN_USE to pick
        // the work animation.
        server.setBlock(worldPosition, getBlockState().setValue(DressingTableBlock.IN_USE, using), Block.UPDATE_ALL);
        server.playSound(null, worldPosition,
                using ? ModSounds.of("act.dressing.open") : ModSounds.of("act.dressing.close"),
                SoundSource.BLOCKS, 0.5f, using ? 1.5f : 1.3f);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("spin", 0,
                state -> Motion.start(state, SPIN)));
        // Reads IN_USE from the block state, which clients receive, and blends over 12 ticks
        // between on and off.
        controllers.add(new AnimationController<>("work", 12,
                state -> Motion.play(state, ((DressingTableBlockEntity) state.animatable())
                                .getBlockState().getValue(DressingTableBlock.IN_USE) ? WORK_ON : WORK_OFF,
                        12)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
