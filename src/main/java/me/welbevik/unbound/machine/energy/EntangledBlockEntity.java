package me.welbevik.unbound.machine.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

/**
	An entangled crystal: a storage node whose pool is shared with its
	paired partner through {@link Entanglement}. While unpaired it
	neither gives nor takes.
*/
public final class EntangledBlockEntity extends NodeBlockEntity implements GeoBlockEntity {
	/** most energy given or taken per call */
	public static final int RATE = 1024;

	/** where beams meet the crystal, in block-local coordinates */
	public static final Vec3 CRYSTAL = new Vec3(0.5, 0.8125, 0.5);

	/** ticks over which transfer is summed into the shown rate */
	private static final int WINDOW = 10;

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * This flag is not part of the update tag or loadAdditional, so after a reload the crystal
	 * registers again. register ignores a crystal it already knows.
	 */
	private boolean registered;
	private int window;
	private long moved;
	/**
	 * Refreshed once per window, so after pairing it can take up to WINDOW ticks before canGive
	 * and canTake stop returning 0.
	 */
	private boolean paired;
	private int flow;

	public EntangledBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.ENTANGLED.get(), pos, state);
	}

	private GlobalPos place() {
		return GlobalPos.of(level.dimension(), this.worldPosition);
	}

	public void serverTick() {
		if (!(level instanceof ServerLevel serverLevel)) return;
		join(serverLevel);
		// register once so the crystal can be paired
		var entanglement = Entanglement.of(serverLevel.getServer());
		if (!registered) {
			registered = true;
			entanglement.register(place());
		}

		// every WINDOW ticks the window's net transfer becomes the shown rate
		if (++window < WINDOW) return;
		window = 0;
		var partner = entanglement.partner(place()) != null;
		// magnitude steps from the current flow, direction follows the net
		var magnitude = Grids.step(Math.abs(moved) / (double) WINDOW, Math.abs(flow));
		// A net of 0 shows no flow whatever the magnitude.
		int now = moved > 0 ? magnitude : moved < 0 ? -magnitude : 0;
		moved = 0;
		// shown() runs only when the pairing or the rate changes, not every window.
		if (partner != paired || now != flow) {
			paired = partner;
			flow = now;
			shown();
		}
	}

	/**
		Called by the other end's {@link #preRemoveSideEffects}: the
		partner side of this pair is gone.
	*/
	void repaired() {
		if (level instanceof ServerLevel serverLevel) {
			// Reads the pairing back from the registry rather than assuming it is gone.
			paired = Entanglement.of(serverLevel.getServer())
				.partner(place()) != null;
			changed();
		}
	}

	public boolean paired() {return paired;}

	/** signed transfer rate of the last window — positive while energy
		goes into the pool, negative while it comes out */
	public int flow() {return flow;}

	// ─── Flow ───────────────────────────────────────────────────────────

	@Override
	public Role role() {return Role.STORE;}

	@Override
	public int grade() {return Beam.STRONGEST;}

	private long stored() {
		if (!(level instanceof ServerLevel serverLevel) || !paired)
			return 0;
		return Entanglement.of(serverLevel.getServer()).stored(place());
	}

	@Override public int canGive() {
		if (!paired) return 0; // unpaired crystals carry nothing
		var stored = stored();
		// The cast cannot overflow because the value is at most RATE.
		return (int) Math.min(RATE, stored);
	}

	@Override public int canTake() {
		if (!paired) return 0; // unpaired crystals carry nothing
		var stored = stored();
		// move keeps stored within [0, CAPACITY], so this never goes negative. With stored at
		// 255500, it answers 500.
		return (int) Math.min(RATE, Entanglement.CAPACITY - stored);
	}

	@Override public void give(int joules) {
		if (!(level instanceof ServerLevel serverLevel) || !paired)
			return;
		Entanglement.of(serverLevel.getServer()).move(place(), joules);
		// This counts the joules passed in, before the pool clamps them.
		moved += joules;
	}

	@Override public void take(int joules) {
		if (!(level instanceof ServerLevel serverLevel) || !paired)
			return;
		Entanglement.of(serverLevel.getServer()).move(place(), -joules);
		moved -= joules;
	}

	// ─── EnergyNode ─────────────────────────────────────────────────────

	@Override public Vec3 terminal(Vec3 from) {return CRYSTAL;}

	// ─── lifecycle ──────────────────────────────────────────────────────

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		if (!(level instanceof ServerLevel serverLevel)) return;
		// drop this crystal from the registry and let a loaded partner
		// notice that it is unpaired
		var mine = GlobalPos.of(level.dimension(), pos);
		var all = Entanglement.of(serverLevel.getServer());
		// Read the partner before forget, because forget dissolves the pair and partner() would
		// then return null.
		var partner = all.partner(mine);
		all.forget(mine);
		if (partner == null) return;
		// The partner may be in another dimension. An unloaded partner is not told, and instead
		// sees the change on its next window tick.
		if (serverLevel.getServer().getLevel(partner.dimension()) instanceof ServerLevel partnerLevel
			&& partnerLevel.isLoaded(partner.pos())
			&& partnerLevel.getBlockEntity(partner.pos()) instanceof EntangledBlockEntity other)
			other.repaired();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider holders) {
		var tag = super.getUpdateTag(holders);
		// loadAdditional reads these same keys back, defaulting to unpaired with no flow.
		tag.putBoolean("paired", paired);
		tag.putInt("flow", flow);
		return tag;
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		paired = input.getBooleanOr("paired", false);
		flow = input.getIntOr("flow", 0);
	}

	// ─── animation ──────────────────────────────────────────────────────

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("main", 0,
			test -> Motion.start(test, IDLE)));
		controllers.add(new AnimationController<>("spin", 0,
			test -> Motion.start(test, SPIN)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {return cache;}
}
