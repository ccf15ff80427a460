/*
 * Server-side logic for an emitter multiblock whose block stage moves from IDLE to READY when the
 * structure is complete, to CHARGING after a launch, and to ACTIVE once the charge settles; a
 * broken structure drops it back to IDLE. The block-entity tick drives these transitions, and
 * players reach the emitter through use, open and act. Act routes action 0 to deposit and action 1
 * to launch, then refreshes the screen through open. State is split between the block's STAGE
 * property, the heart entity (owner, station id, given items, charge start, fired flag) and the
 * OwnStations roster, so each transition updates all three. Notices reach players near the
 * emitter, and cues reach players in the emitter's level and in the body's space level.
 */
package me.welbevik.unbound.space.emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.EmitterActionPayload;
import me.welbevik.unbound.network.EmitterCuePayload;
import me.welbevik.unbound.network.EmitterPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.own.HarbourSurvey;
import me.welbevik.unbound.space.station.own.OwnBuilder;
import me.welbevik.unbound.space.station.own.OwnLayouts;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.yard.ShipyardWork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class EmitterWork {
	private EmitterWork() {
	}

	/** Distance within which a player may act on the emitter. */
	private static final double REACH = 8;
	/** Radius within which players hear the emitter's notices. */
	private static final double NEAR = 48;

	/**
	 * Builds a translatable component under the emitter message prefix, so message("missing", 3)
	 * resolves the key ending in ".missing" with 3 as its argument.
	 */
	public static Component message(String key, Object... args) {
		return Component.translatable("emitter.unbound.msg." + key, args);
	}

	/** Sends a notice to every player near the emitter. */
	private static void tell(ServerLevel level, BlockPos pos, Notice.Kind kind, Component text) {
		// Compares squared distances to avoid a square root, so the 48-block radius becomes 2304.
		// The test is strict, which leaves a player exactly 48 blocks from the block centre out.
		double span = NEAR * NEAR;
		for (ServerPlayer near : level.players()) {
			if (near.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < span) {
				Notice.send(near, kind, text);
			}
		}
	}

	/** Whether {@code player} may run the emitter. An unowned emitter obeys anyone; creative players always may. */
	private static boolean mine(OrbitalHeartBlockEntity heart, ServerPlayer player) {
		// The null check runs before equals, so an unowned emitter never reaches equals with a
		// null owner.
		return heart.owner() == null || heart.owner().equals(player.getUUID()) || player.getAbilities().instabuild;
	}

	/** Sets the block's stage, only when it actually changes. */
	private static void stage(Level level, BlockPos pos, BlockState state, OrbitalHeartBlock.Stage stage) {
		// Skips setBlock when the stage already matches, so no needless UPDATE_ALL update is sent.
		if (state.getValue(OrbitalHeartBlock.STAGE) != stage) {
			level.setBlock(pos, state.setValue(OrbitalHeartBlock.STAGE, stage), Block.UPDATE_ALL);
		}
	}

	/**
	 * Runs only on the server. A CHARGING emitter advances every tick, while the structure check
	 * for other stages runs once every 20 ticks.
	 */
	static void tick(Level level, BlockPos pos, BlockState state, OrbitalHeartBlockEntity heart) {
		if (!(level instanceof ServerLevel server)) {
			return;
		}
		OrbitalHeartBlock.Stage stage = state.getValue(OrbitalHeartBlock.STAGE);
		long now = server.getGameTime();

		if (stage == OrbitalHeartBlock.Stage.CHARGING) {
			launchTick(server, pos, state, heart, now);
			return;
		}
		// Adding the packed position staggers emitters across different ticks. Java's % keeps the
		// sign of a negative sum, but a zero remainder still comes once every 20 ticks.
		if ((now + pos.asLong()) % 20 != 0) {
			return;
		}
		boolean whole = EmitterStructure.missing(server, pos).isEmpty();
		if (stage == OrbitalHeartBlock.Stage.IDLE && whole) {
			assemble(server, pos, state, heart);
		} else if (stage != OrbitalHeartBlock.Stage.IDLE && !whole) {
			dark(server, pos, state, heart, true);
		}
	}

	/**
	 * Lights a completed structure. If the owner already has a built station on this body that lost its
	 * emitter, the station is relinked and the emitter goes straight to ACTIVE; otherwise it becomes READY.
	 */
	private static void assemble(ServerLevel server, BlockPos pos, BlockState state, OrbitalHeartBlockEntity heart) {
		SpaceMap.Body body = SpaceMap.bodyOf(server.dimension());
		OwnStations roster = OwnStations.of(server.getServer());
		// With no owner, or a dimension that is not a known body, there is no station to relink.
		OwnStation part = heart.owner() == null || body == null ? null : roster.find(heart.owner(), body.id());

		// A relink needs the owner's station on this body to be built and to have no emitter
		// recorded.
		boolean relink = part != null && part.built() && part.emitter().isEmpty();

		EmitterStructure.light(server, pos, true, relink);
		double px = pos.getX() + 0.5;
		double py = pos.getY() + 1.05;
		double pz = pos.getZ() + 0.5;
		int colour = EmitterRules.colour(body);
		// Plays one ring at the top face and 40 gleams spread 3.2 blocks horizontally.
		DungeonFx.emit(server, new BossParticle(BossParticle.Kind.RING, colour, 5.0F), px, py, pz, 1, 0, 0, 0, 0);
		DungeonFx.emit(server, new BossParticle(BossParticle.Kind.GLEAM, 0xffffff, 1.0F), px, py, pz, 40, 3.2, 0, 3.2, 0);
		server.playSound(null, pos, ModSounds.of("emitter.start"), SoundSource.BLOCKS, 1, 0.7F);
		server.playSound(null, pos, ModSounds.of("emitter.ring"), SoundSource.BLOCKS, 1, 0.6F);

		if (relink) {
			// Records this position in the roster before linking the heart, so the roster entry
			// and the heart point at each other before the stage becomes ACTIVE.
			roster.put(part.withEmitter(Optional.of(GlobalPos.of(server.dimension(), pos))));
			heart.link(part.id());
			stage(server, pos, state, OrbitalHeartBlock.Stage.ACTIVE);
			Station marker = Stations.byId(part.id());
			tell(server, pos, Notice.Kind.DONE,
					message("relinked", marker == null ? Component.literal(part.id()) : marker.name()));
			return;
		}
		// The emitter becomes READY even on a body it does not serve. The player only gets a DENY
		// notice, and act refuses deposits and launches there.
		stage(server, pos, state, OrbitalHeartBlock.Stage.READY);
		tell(server, pos, EmitterRules.serves(body) ? Notice.Kind.DONE : Notice.Kind.DENY,
				message(EmitterRules.serves(body) ? "assembled" : "no_orbit"));
	}

	/**
	 * With notify false, the links are cleared and any charge is refunded, but the stage, notices
	 * and sound are left alone.
	 */
	private static void dark(ServerLevel server, BlockPos pos, BlockState state, OrbitalHeartBlockEntity heart, boolean notify) {
		// Captures the stage before anything changes, because the refund and cue below depend on
		// whether a charge was running.
		OrbitalHeartBlock.Stage was = state.getValue(OrbitalHeartBlock.STAGE);
		EmitterStructure.light(server, pos, false, false);
		/*
		 * An unbuilt reservation is dropped entirely; a built station survives and only loses its link to
		 * this emitter.
		 */
		if (!heart.station().isEmpty()) {
			OwnStations roster = OwnStations.of(server.getServer());
			OwnStation part = roster.get(heart.station());
			if (part != null) {
				if (!part.built()) {
					roster.remove(part.id());
				} else if (part.emitter().isPresent() && part.emitter().get().pos().equals(pos)) {
					roster.put(part.withEmitter(Optional.empty()));
				}
			}
		}
		// Only an interrupted charge sends cue type 1, with slot 0 and a zero centre.
		if (was == OrbitalHeartBlock.Stage.CHARGING) {
			SpaceMap.Body burning = SpaceMap.bodyOf(server.dimension());
			cue(server, burning, new EmitterCuePayload(1, pos,
					burning == null ? "" : burning.id(), 0, server.getGameTime(), Vec3.ZERO));
			/* A charge cancelled before firing returns the full cost to the emitter. */
			if (!heart.fired() && burning != null) {
				for (EmitterRules.Cost cost : EmitterRules.cost(burning.id())) {
					// Tops each item up to its full cost, clamped at zero. Launch clears the given
					// counts, so with a cost of 32 and 0 given the heart receives 32; with 10
					// given it receives 22.
					heart.give(cost.item(), Math.max(0, cost.count() - heart.given(cost.item())));
				}
			}
		}
		// Clearing the station id also makes any later launchTick call shut the emitter down at
		// once.
		heart.link("");
		if (notify) {
			stage(server, pos, state, OrbitalHeartBlock.Stage.IDLE);
			tell(server, pos, Notice.Kind.WARN, message("broken"));
			server.playSound(null, pos, ModSounds.of("emitter.stop"), SoundSource.BLOCKS, 1, 0.6F);
		}
	}

	/** Called when the heart block is removed; shuts down a lit emitter without notices. */
	static void removed(Level level, BlockPos pos, OrbitalHeartBlockEntity heart) {
		// Only a lit emitter needs shutting down, and the state passed in is the one the block
		// entity holds.
		if (level instanceof ServerLevel server && heart.stage() != OrbitalHeartBlock.Stage.IDLE) {
			dark(server, pos, heart.getBlockState(), heart, false);
		}
	}

	public static void use(ServerPlayer player, BlockPos pos) {
		if (!(player.level() instanceof ServerLevel server)
				|| !(server.getBlockEntity(pos) instanceof OrbitalHeartBlockEntity heart)) {
			return;
		}
		// An IDLE emitter cannot open its screen. Use either assembles it or shows what is
		// missing.
		if (heart.stage() == OrbitalHeartBlock.Stage.IDLE) {
			List<EmitterStructure.Piece> missing = EmitterStructure.missing(server, pos);
			if (missing.isEmpty()) {
				assemble(server, pos, server.getBlockState(pos), heart);
			} else {
				/* Marks each missing piece for the player, coloured by whether it is a pylon. */
				Notice.send(player, Notice.Kind.DENY, message("missing", missing.size()));
				for (EmitterStructure.Piece piece : missing) {
					BlockPos at = piece.pos();
					// Particles go only to this player, with one colour for pylon pieces and
					// another for the rest.
					server.sendParticles(player, new BossParticle(BossParticle.Kind.MOTE,
							piece.pylon() ? 0xf0a850 : 0x46c4d8, 1.4F), true, false,
							at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0);
				}
				// A null player means everyone nearby hears the deny sound.
				server.playSound(null, pos, ModSounds.of("emitter.deny"), SoundSource.BLOCKS, 0.6F, 0.7F);
			}
			return;
		}
		open(player, pos);
	}

	/** How much of {@code item} the inventory holds. */
	private static int have(Inventory inventory, Item item) {
		// Counts every inventory slot whose stack is this item, summed through the shipyard
		// helper.
		return ShipyardWork.count(inventory, slot -> slot.is(item));
	}

	/**
	 * Builds a full snapshot for the screen. Every call resends all of it, so act uses it as a
	 * refresh.
	 */
	public static void open(ServerPlayer player, BlockPos pos) {
		if (!(player.level() instanceof ServerLevel server)
				|| !(server.getBlockEntity(pos) instanceof OrbitalHeartBlockEntity heart)) {
			return;
		}
		MinecraftServer garage = server.getServer();
		SpaceMap.Body body = SpaceMap.bodyOf(server.dimension());
		OwnStations roster = OwnStations.of(garage);

		List<EmitterPayload.Line> lines = new ArrayList<>();
		if (body != null) {
			for (EmitterRules.Cost cost : EmitterRules.cost(body.id())) {
				// Each line carries the item, the required count, the given amount capped at the
				// required count, and how much the player carries. For example, 20 given against a
				// cost of 16 is shown as 16.
				lines.add(new EmitterPayload.Line(new ItemStack(cost.item()), cost.count(),
						Math.min(cost.count(), heart.given(cost.item())), have(player.getInventory(), cost.item())));
			}
		}
		OwnStation part = heart.station().isEmpty() ? null : roster.get(heart.station());
		// On an unowned emitter the viewer counts as the builder, matching the rule launch
		// applies.
		UUID builder = heart.owner() != null ? heart.owner() : player.getUUID();
		OwnStation found = body == null ? null : roster.find(builder, body.id());

		/* The builder already has a station on this body other than the one bound here. */
		boolean occupied = found != null && !found.id().equals(heart.station());

		/* Flags: 1 owner, 2 creative, 4 open sky, 8 station elsewhere, 16 built over. */
		int flags = (mine(heart, player) ? 1 : 0) | (player.getAbilities().instabuild ? 2 : 0)
				| (EmitterStructure.openSky(server, pos) ? 4 : 0)
				| (occupied ? 8 : 0)
				| (body != null && EmitterRules.serves(body) && roster.builtOver(garage, body) ? 16 : 0);

		// Lists built modules in the socket order of the station's level layout and skips empty
		// sockets.
		List<String> modules = new ArrayList<>();
		if (part != null) {
			for (String socket : OwnLayouts.sockets(part.level())) {
				String built = part.modules().get(socket);
				if (built != null) {
					modules.add(built);
				}
			}
		}
		// Without a bound station the tier is looked up for level 0.
		int level = part == null ? 0 : part.level();
		// Free slots are reported only for a body the emitter serves; otherwise 0 is sent.
		Services.NETWORK.sendToPlayer(player, new EmitterPayload(pos,
				body == null ? "" : body.id(), heart.ownerName(), heart.stage().ordinal(), lines,
				body != null && EmitterRules.serves(body) ? roster.free(garage, body) : 0,
				EmitterRules.slots(body), part == null ? "" : part.id(), level, EmitterRules.tier(level).modules(),
				modules, flags));
	}

	public static void act(ServerPlayer player, EmitterActionPayload action) {
		BlockPos pos = action.pos();
		// Rejects silently unless the player is on the server, within 8 blocks of the block centre
		// (64 squared), the chunk is loaded and a heart is present.
		if (!(player.level() instanceof ServerLevel server)
				|| player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH
				|| !server.isLoaded(pos)
				|| !(server.getBlockEntity(pos) instanceof OrbitalHeartBlockEntity heart)) {
			return;
		}
		/* Depositing and launching are only possible while the emitter is READY. */
		if (heart.stage() != OrbitalHeartBlock.Stage.READY) {
			// A request outside READY only refreshes the screen, so a stale client view is
			// corrected.
			open(player, pos);
			return;
		}
		if (!mine(heart, player)) {
			Notice.send(player, Notice.Kind.DENY, message("not_owner", heart.ownerName()));
			open(player, pos);
			return;
		}
		SpaceMap.Body body = SpaceMap.bodyOf(server.dimension());
		// This refusal sends no refresh, unlike the ownership refusal above.
		if (body == null || !EmitterRules.serves(body)) {
			Notice.send(player, Notice.Kind.DENY, message("no_orbit"));
			return;
		}
		/* The first player to act on an unowned emitter becomes its owner. */
		if (heart.owner() == null) {
			// Ownership is claimed before the action runs, so it sticks even if the deposit or
			// launch then fails.
			heart.own(player.getUUID(), player.getName().getString());
		}
		// Any action value other than 0 or 1 falls through to a plain refresh.
		if (action.action() == 0) {
			deposit(player, server, pos, heart, body);
		} else if (action.action() == 1) {
			launch(player, server, pos, heart, body);
			// After a successful launch the emitter is CHARGING and no refresh is sent. The block
			// type is checked first so STAGE is read only from a heart block state.
			if (server.getBlockState(pos).getBlock() instanceof OrbitalHeartBlock
					&& server.getBlockState(pos).getValue(OrbitalHeartBlock.STAGE) == OrbitalHeartBlock.Stage.CHARGING) {
				return;
			}
		}
		open(player, pos);
	}

	/** Moves carried items toward the cost, never more than is still owed. */
	private static void deposit(ServerPlayer player, ServerLevel server, BlockPos pos, OrbitalHeartBlockEntity heart, SpaceMap.Body body) {
		var inventory = player.getInventory();
		int spent = 0;
		for (EmitterRules.Cost cost : EmitterRules.cost(body.id())) {
			// Takes the smaller of what is still owed and what is carried. With a cost of 64, 50
			// given and 30 carried, want is 14. An overpaid item gives a negative value and is
			// skipped.
			int want = Math.min(cost.count() - heart.given(cost.item()), have(inventory, cost.item()));
			if (want <= 0) {
				continue;
			}
			/* Drawn out of every stack that holds the item until the amount is reached. */
			int drawn = 0;
			// Walks the slots in index order and stops once the wanted amount is drawn, so later
			// stacks stay untouched.
			for (int i = 0; i < inventory.getContainerSize() && drawn < want; i++) {
				ItemStack slot = inventory.getItem(i);
				if (slot.is(cost.item())) {
					int take = Math.min(want - drawn, slot.getCount());
					slot.shrink(take);
					drawn += take;
				}
			}
			heart.give(cost.item(), drawn);
			spent += drawn;
		}
		// Spent totals every item moved; zero means nothing was owed or nothing matching was
		// carried.
		if (spent == 0) {
			Notice.send(player, Notice.Kind.DENY, message("nothing"));
			server.playSound(null, pos, ModSounds.of("emitter.deny"), SoundSource.BLOCKS, 0.6F, 0.7F);
			return;
		}
		// Marks the inventory changed only after stacks have actually shrunk.
		inventory.setChanged();
		Notice.send(player, Notice.Kind.DONE, message("deposited", spent));
		server.playSound(null, pos, ModSounds.of("emitter.done"), SoundSource.BLOCKS, 0.8F, 1.3F);
		int colour = EmitterRules.colour(body);
		DungeonFx.emit(server, new BossParticle(BossParticle.Kind.RING, colour, 1.6F), pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, 1, 0, 0, 0, 0);
		DungeonFx.emit(server, new BossParticle(BossParticle.Kind.SPARK, colour, 1.0F), pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.05);
	}

	private static void launch(ServerPlayer player, ServerLevel server, BlockPos pos, OrbitalHeartBlockEntity heart, SpaceMap.Body body) {
		MinecraftServer garage = server.getServer();
		OwnStations roster = OwnStations.of(garage);

		// Checks run in a fixed order: open sky, one station per builder and body, complete
		// structure, paid cost, then reservation. Each refusal leaves the stage at READY.
		if (!EmitterStructure.openSky(server, pos)) {
			Notice.send(player, Notice.Kind.DENY, message("sky"));
			return;
		}
		/* Only one station per builder and body. */
		UUID builder = heart.owner() == null ? player.getUUID() : heart.owner();
		if (roster.find(builder, body.id()) != null) {
			Notice.send(player, Notice.Kind.DENY, message("second"));
			return;
		}
		// A missing piece aborts the launch without a notice.
		if (!EmitterStructure.missing(server, pos).isEmpty()) {
			return;
		}
		// Creative players skip the cost check entirely.
		if (!player.getAbilities().instabuild) {
			for (EmitterRules.Cost cost : EmitterRules.cost(body.id())) {
				if (heart.given(cost.item()) < cost.count()) {
					Notice.send(player, Notice.Kind.DENY,
						message("lacking", cost.count() - heart.given(cost.item()), cost.item().getName(new ItemStack(cost.item()))));
					return;
				}
			}
		}
		long now = server.getGameTime();
		// The reservation uses the heart's owner name, or the player's name when the heart has
		// none.
		OwnStation part = roster.reserve(garage, builder,
				heart.ownerName().isEmpty() ? player.getName().getString() : heart.ownerName(), body, GlobalPos.of(server.dimension(), pos), now);
		if (part == null) {
			// A null reservation is explained by the roster's refusal; any reason other than BUILT
			// or SURVEYING reads as full.
			Notice.send(player, Notice.Kind.DENY, message(switch (roster.refusal()) {
				case BUILT -> "built_over";
				case SURVEYING -> "surveying";
				default -> "full";
			}));
			return;
		}

		// The deposited items are consumed here. An interrupted charge later refunds the full cost
		// from the cost table, not from these counts.
		heart.clearGiven();
		heart.charge(now, part.id());
		// The state is read again because earlier steps may have changed the block.
		stage(server, pos, server.getBlockState(pos), OrbitalHeartBlock.Stage.CHARGING);
		EmitterStructure.light(server, pos, true, true);
		// Cue type 0 carries the reserved slot and centre so clients can place the launch.
		cue(server, body, new EmitterCuePayload(0, pos, body.id(), part.slot(), now, part.center()));
		ProgressManager.grant(player, "emitter/launched");
		tell(server, pos, Notice.Kind.PROGRESS, message("charging"));
	}

	/** Sends a cue to everyone in this level and, if different, in the body's space level. */
	private static void cue(ServerLevel server, SpaceMap.@Nullable Body body, EmitterCuePayload payload) {
		for (ServerPlayer watcher : server.players()) {
			Services.NETWORK.sendToPlayer(watcher, payload);
		}
		ServerLevel world = body == null ? null : server.getServer().getLevel(SpaceMap.spaceOf(body));
		// Skips the second loop when the space level is this level, so no player gets the cue
		// twice.
		if (world == null || world == server) {
			return;
		}
		for (ServerPlayer watcher : world.players()) {
			Services.NETWORK.sendToPlayer(watcher, payload);
		}
	}

	/**
	 * Advances a charge: the structure is checked during the first 200 ticks, the station is built from
	 * tick 240 and the emitter settles to ACTIVE at tick 620.
	 */
	private static void launchTick(ServerLevel server, BlockPos pos, BlockState state, OrbitalHeartBlockEntity heart, long now) {
		// Counts ticks since the charge began. A negative count, or a heart with no station id,
		// cancels the charge.
		long charged = now - heart.chargeStart();
		MinecraftServer garage = server.getServer();
		if (charged < 0 || heart.station().isEmpty()) {
			dark(server, pos, state, heart, true);
			return;
		}

		// Re-checks the structure at charge ticks 0, 10 and so on up to 190, which is 20 checks;
		// later breakage no longer cancels it.
		if (charged % 10 == 0 && charged < 200) {
			if (!EmitterStructure.missing(server, pos).isEmpty()) {
				dark(server, pos, state, heart, true);
				return;
			}
		}

		// The fired flag makes the build step run once, even though this method runs every tick
		// from 240 onward.
		if (charged >= 240 && !heart.fired()) {
			OwnStations roster = OwnStations.of(garage);
			OwnStation part = roster.get(heart.station());
			if (part == null) {
				dark(server, pos, state, heart, true);
				return;
			}
			if (!part.built()) {
				/* Bodies with a realm portal also get a harbour, which needs a survey first. */
				boolean labelled = RealmSpaces.portal(SpaceMap.byId(part.body())) != null;

				if (labelled) {
					HarbourSurvey.Result result = HarbourSurvey.request(garage,
						SpaceMap.byId(part.body()), part.slot(), 60L);
					/* Wait for a pending survey, but not past tick 340. */
					if (result.state() == HarbourSurvey.State.PENDING && charged < 340) {
						return;
					}
					if (result.state() == HarbourSurvey.State.OCCUPIED) {
						tell(server, pos, Notice.Kind.DENY, message("built_over"));
						dark(server, pos, state, heart, true);
						return;
					}
					part = part.withKept(result.kept());
				}

				// The station is marked built with its pending modules, and the jobs are queued in
				// the same order: harbour first, then core.
				roster.put(part.withBuilt().withPending(labelled ? List.of("harbour", "core") : List.of("core")));
				if (labelled) {
					OwnBuilder.enqueue(part.id(), "harbour");
				}
				OwnBuilder.enqueue(part.id(), "core");
			}
			heart.fired(true);

			// Progress is granted only if the owner is online and the station has a marker.
			ServerPlayer owner = garage.getPlayerList().getPlayer(part.owner());
			Station marker = Stations.byId(part.id());
			if (owner != null && marker != null) {
				ProgressManager.grant(owner, Stations.visitKey(marker));
				ProgressManager.grant(owner, "own_station/built");
			}
		}

		// Settling sets the block to ACTIVE, so the next tick no longer routes here and this step
		// runs only once.
		if (charged >= 620) {
			heart.settle();
			stage(server, pos, state, OrbitalHeartBlock.Stage.ACTIVE);
			Station marker = Stations.byId(heart.station());
			tell(server, pos, Notice.Kind.DONE,
				message("launched", marker == null ? Component.literal(heart.station()) : marker.name()));
		}
	}
}
