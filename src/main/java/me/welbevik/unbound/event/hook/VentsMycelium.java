/*
 * Runs four mycelium event effects for a server level, each called with the level, a strength and
 * the players nearby. Fruiting keeps a list of bodies for each level: each call may sprout new
 * bodies near players, then steps every body by its age. At each new stage a body's blocks are
 * passed to VentsFormations, and the body is then either picked at its heart or burst. Hunger
 * counts how long entities stand still on fungal ground and binds them past a threshold, and it
 * eats dropped copper into queued meals that tick later pays back as raw verdigris. Exhale and
 * flare only emit particles, and tick also clears bodies and stillness counts once their events
 * are no longer found. All state is static, weakly keyed by level or player, and forget drops a
 * player's sprout timer.
 */
package me.welbevik.unbound.event.hook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The mycelium events: <b>fruiting</b> (bodies sprout near players, ripen, and are either picked
 * or burst), <b>hunger</b> (entities standing still on the net get bound, dropped copper is eaten
 * and later given back as verdigris, and the net coughs up items), <b>exhale</b> (bubbles rise
 * from the net) and <b>thread flare</b> (glow threads shed motes and stranglers glow).
 */
final class VentsMycelium {

	/**
	 * Event ids. FRUITING and HUNGER are looked up with Events.find, and FRUITING also names the
	 * formations the bodies build.
	 */
	static final String FRUITING = "fruiting";
	static final String HUNGER = "hunger";
	static final String EXHALE = "exhale";
	static final String FLARE = "thread_flare";

	/**
	 * Particle colours as packed RGB ints, passed to VentsHooks.particle.
	 */
	private static final int GLOW = 0xFFC860;
	private static final int TEAL = 0x5CE8D8;
	private static final int CRIMSON = 0xE85070;
	private static final int VERDIGRIS = 0x5CCC9C;

	// --- fruiting ------------------------------------------------------------------------------

	// A body's age in ticks from its sprout time: young below YOUNG, standing below RIPE, ripe
	// below OVERRIPE, swelling below BURST, then it bursts. For PULSE ticks before sprouting, a
	// ring of motes draws in on the spot. Each player gets a new sprout attempt after
	// SPROUT_EVERY plus up to half that again.
	private static final int YOUNG = 200, RIPE = 600, OVERRIPE = 1000, BURST = 1160, PULSE = 60,
		SPROUT_EVERY = 400;

	/**
	 * One fruiting body. The random id keys its formation and sets its pulse angle and wart
	 * pattern, ground is the fungal block it stands on, and sprout is the game time at which its
	 * pulse ends and growth begins.
	 */
	private static final class Body {
		final int id;
		final BlockPos ground;
		final long sprout;
		/**
		 * Starts at -1 so that the first stage 0 counts as new and triggers grow.
		 */
		int stage = -1;
		/**
		 * True only when grow found the gem block actually standing at the heart position, four
		 * blocks above ground.
		 */
		boolean heart;
		Body(int id, BlockPos ground, long sprout) { this.id = id; this.ground = ground; this.sprout = sprout; }
		BlockPos heart() { return ground.above(4); }
	}

	/**
	 * Weak keys let unloaded levels and departed players be collected. NEXT_SPROUT holds the game
	 * time before which a player gets no new sprout.
	 */
	private static final Map<ServerLevel, List<Body>> BODIES = new WeakHashMap<>();
	private static final Map<ServerPlayer, Long> NEXT_SPROUT = new WeakHashMap<>();

	static void forget(ServerPlayer player) {
		NEXT_SPROUT.remove(player);
	}

	private VentsMycelium() {}

	/**
	 * True when the state is any of five mod blocks. The blocks are looked up by name again on
	 * each call.
	 */
	private static boolean fungal(BlockState state) {
		for (String block : new String[] {
			"mycel_crimson", "mycel_warped", "mycel_felt", "mycel_flesh", "glow_thread"
		}) {
			if (state.is(VentsHooks.block(block))) return true;
		}
		return false;
	}

	/**
	 * Sprouts bodies near players while strength is above 0.4, then ages every body in this level.
	 * Bodies are only created here, and are removed here on burst or pick, or in tick.
	 */
	static void fruiting(ServerLevel level, float strength, List<ServerPlayer> players) {
		Events.Active active = Events.find(level, FRUITING);
		if (active == null) return;
		long now = level.getGameTime();
		RandomSource rng = level.getRandom();
		List<Body> bodies = BODIES.computeIfAbsent(level, l -> new ArrayList<>());

		// Sprouting stops for the last 580 ticks of the event. Bodies already placed keep ageing.
		final boolean freeze = now >= active.end() - 580L;
		if (strength > 0.4f && !freeze) for (ServerPlayer player : players) {
			long due = NEXT_SPROUT.getOrDefault(player, 0L);
			// A due time in the future holds the player back only when it is at most 800 ticks
			// away, so a larger gap counts as stale. With now 1000, due 1500 skips the player, but
			// due 5000 (4000 ahead) lets them try.
			if (now < due && due - now <= SPROUT_EVERY * 2L) continue;
			// At most two bodies may stand within 32 blocks of a player (squared distance under
			// 1024).
			if (bodies.stream().filter(b -> b.ground.distSqr(player.blockPosition()) < 32 * 32).count() >= 2) {
				continue;
			}
			BlockPos site = place(level, player, bodies, rng);
			if (site != null) {
				// Sprout lies PULSE ticks ahead, so age stays negative for 60 ticks and the pulse
				// plays first.
				bodies.add(new Body(rng.nextInt(), site, now + PULSE));
				// Only a successful placement sets the timer, to 400 to 599 ticks ahead, so a
				// failed search retries on the next call.
				NEXT_SPROUT.put(player, now + SPROUT_EVERY + rng.nextInt(SPROUT_EVERY / 2));
			}
		}
		VentsFormations shapes = VentsFormations.of(level);
		Iterator<Body> walk = bodies.iterator();
		while (walk.hasNext()) {
			Body body = walk.next();
			long age = now - body.sprout;
			if (age < 0L) {
				pulse(level, body, rng, age);
				continue;
			}
			// For example, age 650 is past RIPE (600) and below OVERRIPE (1000), so the stage is
			// 2.
			int stage = age < YOUNG ? 0 : age < RIPE ? 1 : age < OVERRIPE ? 2 : age < BURST ? 3 : 4;
			if (stage == 4) {
				burst(level, body, shapes);
				walk.remove();
				continue;
			}
			// grow builds the whole shape for a stage, so a call that skips a stage still leaves
			// the latest shape in place.
			if (stage > body.stage) {
				grow(level, body, stage, shapes, active);
				body.stage = stage;
			}
			// Picked: the heart block is no longer there.
			if (stage >= 2 && body.heart && !level.getBlockState(body.heart())
					.is(VentsHooks.block("spore_gem_ore"))) {
				harvested(level, body, shapes);
				walk.remove();
				continue;
			}
			// A ripe body gives off a spark on about one call in four.
			if (stage == 2 && rng.nextInt(4) == 0) {
				Vec3 at = Vec3.atCenterOf(body.heart());
				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, TEAL), at.x, at.y + 0.4, at.z, 1, 0.4, 0.2, 0.4, 0.01);
			}
			if (stage == 3) {
				Vec3 at = Vec3.atCenterOf(body.heart());
				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, rng.nextBoolean() ? TEAL : CRIMSON, 0.7f), at.x, at.y + 0.3, at.z, 1, 0.6, 0.2, 0.6, 0.02);
				// Sounds on ages whose remainder mod 20 is below 5. Pitch climbs from 0.5 at age
				// 1000 toward 1.0 at 1160, so age 1080 gives 0.75.
				if ((age % 20L) < 5L) VentsHooks.sound(level, at.x, at.y, at.z,
					ModSounds.of("act.vents.fruiting.swell"), 0.9f, 0.5f + (age - OVERRIPE) / 320.0f);
			}
		}
	}

	/**
	 * Tries up to ten random points 7 to 18 blocks from the player and returns null when none
	 * fits. A site must have ground within 10 blocks of the player's height, be fungal, pass
	 * VentsHooks.untouched, lie at least 8 blocks from every other body and be flat.
	 */
	private static @Nullable BlockPos place(ServerLevel level, ServerPlayer player, List<Body> bodies,
			RandomSource rng) {
		for (int attempt = 0; attempt < 10; attempt++) {
			Vec3 at = VentsHooks.around(rng, player.position(), 7.0f, 18.0f);
			BlockPos site = VentsHooks.ground(level, Mth.floor(at.x), Mth.floor(at.z));
			if (site == null || Math.abs(site.getY() - player.getY()) > 10.0) continue;
			if (!fungal(level.getBlockState(site))) continue;
			if (!VentsHooks.untouched(level, site, 2, 0, 5)) continue;
			if (bodies.stream().anyMatch(b -> b.ground.distSqr(site) < 8 * 8)) continue;
			// A flat 5x5 spot: every column's ground is level with the site or at most one block
			// below it.
			boolean flat = true;
			// Both loops stop as soon as one column fails.
			for (int dx = -2; dx <= 2 && flat; dx++) for (int dz = -2; dz <= 2 && flat; dz++) {
				BlockPos column = VentsHooks.ground(level, site.getX() + dx, site.getZ() + dz);
				flat = column != null && column.getY() <= site.getY() && column.getY() >= site.getY() - 1;
			}
			if (flat) return site;
		}
		return null;
	}

	private static void pulse(ServerLevel level, Body body, RandomSource rng, long age) {
		// Centred on top of the ground block, where the stalk will stand.
		Vec3 at = Vec3.atBottomCenterOf(body.ground.above());
		// The body's id sets the ring's starting angle.
		float phase = (body.id & 0xFF) / 255.0f * Mth.TWO_PI;
		// Eight motes start 7 to 8 blocks out and are flung inward at 0.095 of their offset, so
		// they draw toward the spot.
		for (int i = 0; i < 8; i++) {
			float angle = phase + i * Mth.TWO_PI / 8 + (rng.nextFloat() - 0.5f) * 0.2f;
			double dist = 7.0 + rng.nextDouble();
			double x = at.x + Mth.cos(angle) * dist, z = at.z + Mth.sin(angle) * dist;
			VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, GLOW, 1.7f),
				x, at.y + 0.12, z, (at.x - x) * 0.095, 0.0, (at.z - z) * 0.095);
		}
		// Age is negative here, and Java's remainder of -60, -40 and -20 is 0, so a ring appears
		// at those three ages.
		if (age % 20L == 0L)
			VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, GLOW, 0.5f),
				at.x, at.y + 0.05, at.z, 1, 0.0, 0.0, 0.0, 0.0);
		// Two pulse sounds, at ages -55 and -30.
		if (age == -PULSE + 5 || age == -PULSE + 30)
			VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.fruiting.pulse"), 1.0f, 0.6f);
	}

	/**
	 * Builds the full block map for the stage and hands it to shapes.reshape under this body's id,
	 * together with the time until which the blocks are to stay.
	 */
	private static void grow(ServerLevel level, Body body, int stage, VentsFormations shapes, Events.Active active) {
		// The cap colour is chosen against the ground: pale caps on crimson mycelium, crimson caps
		// elsewhere.
		BlockState gill = VentsHooks.block(level.getBlockState(body.ground)
			.is(VentsHooks.block("mycel_crimson")) ? "pale_cap" : "crimson_cap").defaultBlockState();
		BlockState pale = VentsHooks.block("pale_cap").defaultBlockState();
		BlockState wart = VentsHooks.block("cap_wart").defaultBlockState();
		BlockState ripe = VentsHooks.block("cap_gills").defaultBlockState();
		BlockState stalk = VentsHooks.block("fungal_stalk").defaultBlockState();
		BlockState head = VentsHooks.block("spore_gem_ore").defaultBlockState();
		// The earlier of 200 ticks after the event ends and 40 ticks after the burst age. With
		// sprout 5000 and end 9000 it is min(9200, 6200) = 6200.
		long until = Math.min(active.end() + 200L, body.sprout + (long) BURST + 40L);
		BlockPos g = body.ground;
		Map<BlockPos, BlockState> blocks = new HashMap<>();
		switch (stage) {
			// Stage 0 is a single pale cap. Stage 1 adds a stalk under a 3x3 cap with a pale
			// centre.
			case 0 -> blocks.put(g.above(), pale);
			case 1 -> {
				blocks.put(g.above(), stalk);
				for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
					blocks.put(g.offset(x, 2, z), x == 0 && z == 0 ? pale : gill);
			}
			// Ripe and swelling share one shape: a two-block stalk, a ring of gills, a 5x5 cap
			// without corners, and a 3x3 top with the gem at its centre.
			case 2, 3 -> {
				blocks.put(g.above(), stalk);
				blocks.put(g.above(2), stalk);
				for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0)
					blocks.put(g.offset(x, 2, z), ripe);	// the opening umbrella
				for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
					if (Math.abs(x) != 2 || Math.abs(z) != 2) blocks.put(g.offset(x, 3, z), gill);
				for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
					blocks.put(g.offset(x, 4, z), x == 0 && z == 0 ? head :
						(x + 2 * z + body.id) % 3 == 0 ? wart : gill);
			}
			default -> { }
		}
		shapes.reshape(level, FRUITING, body.id, blocks, until);
		// Checks the block actually placed, so a heart spot that reshape could not fill leaves the
		// body unpickable.
		body.heart = stage >= 2 && level.getBlockState(body.heart()).is(head.getBlock());
		Vec3 at = Vec3.atBottomCenterOf(g.above());
		// Mote count and spread grow with the stage, from 4 motes at stage 0 to 16 at stage 3.
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, GLOW), at.x, at.y + stage * 0.8, at.z,
			4 + stage * 4, 0.4 + stage * 0.5, 0.3, 0.4 + stage * 0.5, 0.02);
		// Stage 2 has its own sound. The other stages use the fungus place sound at pitch 0.6,
		// 0.75 or 1.05.
		VentsHooks.sound(level, at.x, at.y, at.z, stage == 2
			? ModSounds.of("act.vents.fruiting.grow") : ModSounds.layer(SoundEvents.FUNGUS_PLACE),
			1.0f, stage == 2 ? 0.8f : 0.6f + stage * 0.15f);
	}

	/**
	 * Reached after the heart block has gone. Drops one or two deep_ember and, half the time, a
	 * pulpcap cluster, then passes a time ten ticks ahead to shapes.reschedule for this body's
	 * formation.
	 */
	private static void harvested(ServerLevel level, Body body, VentsFormations shapes) {
		Vec3 at = Vec3.atCenterOf(body.heart());
		VentsHooks.drop(level, at.x, at.y, at.z, "deep_ember", level.getRandom().nextBoolean() ? 2 : 1);
		if (level.getRandom().nextFloat() < 0.5f)
			VentsHooks.drop(level, at.x, at.y, at.z, "pulpcap_cluster", 1);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, GLOW), at.x, at.y, at.z, 12, 0.6, 0.4, 0.6, 0.08);
		VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.fruiting.harvest"), 1.0f, 1.2f);
		shapes.reschedule(FRUITING, body.id, level.getGameTime() + 10L);
	}

	/**
	 * Passes the current time to shapes.reschedule, then poisons and sickens the entities nearby
	 * and drops spores.
	 */
	private static void burst(ServerLevel level, Body body, VentsFormations shapes) {
		Vec3 at = Vec3.atCenterOf(body.ground.above(2));
		RandomSource rng = level.getRandom();
		shapes.reschedule(FRUITING, body.id, level.getGameTime());
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, TEAL, 1.6f), at.x, at.y, at.z, 18, 2.0, 1.0, 2.0, 0.04);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, CRIMSON, 1.4f), at.x, at.y, at.z, 12, 2.0, 1.0, 2.0, 0.04);
		VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.RING, TEAL, 1.0f), at.x, body.ground.getY() + 1.1, at.z, 1, 0.0, 0.0, 0.0, 0.0);
		VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.fruiting.burst"), 2.0f, 0.5f);
		// The box is a point grown by 5 on each side, so it spans 10 blocks in each axis around
		// the upper stalk.
		for (LivingEntity caught : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(at, at).inflate(5.0), LivingEntity::isAlive)) {
			// Creatures whose kind belongs to the mycelium world are spared.
			if (caught instanceof Creature c && c.kind().world().equals("mycelium")) continue;
			ItemStack chest = Suit.torso(caught);
			// A player wearing a suit with a tank loses 400 oxygen, floored at 0, in place of
			// poison. Every entity caught also gets 120 ticks of nausea.
			if (caught instanceof Player && Suit.worn(caught) && Suit.hasTank(chest)) {
				Suit.setOxygen(chest, Math.max(0, Suit.oxygen(chest) - 400));
			} else caught.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, false, false, true));
			caught.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, false, true));
		}
		// One or two spore puffs spawn, and three to five spore dust drop.
		int seeds = 1 + rng.nextInt(2);
		for (int i = 0; i < seeds; i++) VentsHooks.spawn(level, "spore_puff",
			at.x + rng.nextGaussian(), at.y + 1.0, at.z + rng.nextGaussian());
		VentsHooks.drop(level, at.x, at.y, at.z, "spore_dust", 3 + rng.nextInt(3));
		if (rng.nextFloat() < 0.5f) VentsHooks.drop(level, at.x, at.y, at.z, "deep_ember", 1);
	}

	/** Now and then lets a wisp of fume off a withered formation block. */
	static void withered(ServerLevel level, BlockPos pos, VentsFormations.Entry entry) {
		// Fume on about one call in three.
		if (level.getRandom().nextInt(3) == 0)
			VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, 0xE8E0D0, 0.6f),
				pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.01);
	}

	// --- hunger --------------------------------------------------------------------------------

	private static final int CREEP = 40, BIND = 80, DRINK = 30;
	/**
	 * Ticks between eating copper and paying it back. CREEP and BIND are stillness counts for the
	 * warning motes and for binding, and DRINK is the oxygen taken per bound call at full
	 * strength.
	 */
	private static final int DIGEST = 160;

	/**
	 * A pending payback: the block where the copper was eaten, how much raw verdigris is owed, and
	 * the game time it is due.
	 */
	private record Meal(BlockPos pos, int count, long ready) {}

	/**
	 * Stillness per level, keyed by entity UUID.
	 */
	private static final Map<ServerLevel, Map<UUID, Still>> STILL = new WeakHashMap<>();
	private static final Map<ServerLevel, List<Meal>> MEALS = new WeakHashMap<>();

	/**
	 * The anchor position an entity is measured from, and its accumulated still ticks.
	 */
	private record Still(Vec3 pos, int ticks) {}

	/**
	 * Runs bind once for each living entity within 24 blocks across and 8 up or down of any
	 * player, then drops stale stillness entries and runs eat.
	 */
	static void hunger(ServerLevel level, float strength, List<ServerPlayer> players) {
		RandomSource rng = level.getRandom();
		Set<LivingEntity> bound = new HashSet<>();
		for (ServerPlayer player : players) {
			for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
					player.getBoundingBox().inflate(24.0, 8.0, 24.0),
					e -> e.isAlive() && !e.isSpectator())) {
				// Deduplicates across overlapping player boxes. The set holds every entity seen,
				// including the mycelium creatures skipped next.
				if (!bound.add(near)) continue;
				if (near instanceof Creature c && c.kind().world().equals("mycelium")) continue;
				bind(level, near, rng, strength);
			}
			// Now and then the net coughs up an item near the player.
			if (strength > 0.4f && rng.nextInt(30) == 0) cough(level, player, rng);
		}
		Map<UUID, Still> still = STILL.computeIfAbsent(level, l -> new HashMap<>());
		// Entities not seen this call, because they left range or died, lose their count.
		still.keySet().removeIf(id -> bound.stream().noneMatch(e -> e.getUUID().equals(id)));
		eat(level, players);
	}

	/**
	 * Each call while still adds 10 to the count. A target left still gives 0, 10, 20, 30, 40, so
	 * motes start on the fifth call and binding at 80 on the ninth.
	 */
	private static void bind(ServerLevel level, LivingEntity target, RandomSource rng, float strength) {
		BlockState underfoot = level.getBlockState(target.getBlockPosBelowThatAffectsMyMovement());
		Map<UUID, Still> still = STILL.computeIfAbsent(level, l -> new HashMap<>());
		boolean eligible = target.onGround() && fungal(underfoot)
			&& !(target instanceof Player player && (player.isCreative() || player.getAbilities().flying));
		if (!eligible) {
			still.remove(target.getUUID());
			return;
		}
		Still mine = still.get(target.getUUID());
		Vec3 at = target.position();
		// Moving 0.2 blocks or more from the anchor, or having no entry yet, resets the count to
		// 0.
		int ticks = mine == null || mine.pos.distanceToSqr(at) >= 0.2 * 0.2 ? 0 : mine.ticks + 10;
		// The old anchor is kept while the count runs, so slow drift still adds up to a reset.
		still.put(target.getUUID(), new Still(mine != null && ticks > 0 ? mine.pos : at, ticks));
		if (ticks < CREEP) return;

		// Before BIND the motes lie low in a wider ring. Once bound, twice as many rise around the
		// body.
		boolean hard = ticks >= BIND;
		for (int i = 0; i < (hard ? 12 : 6); i++) {
			float angle = rng.nextFloat() * Mth.TWO_PI;
			double radius = hard ? 0.35 + rng.nextDouble() * 0.2 : 0.5 + rng.nextDouble() * 0.2;
			double y = hard ? rng.nextDouble() * 0.9 : 0.05;
			VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, GLOW, hard ? 1.2f : 1.0f),
				at.x + Mth.cos(angle) * radius, at.y + y, at.z + Mth.sin(angle) * radius,
				-Mth.cos(angle) * 0.02, 0.05 + rng.nextDouble() * 0.05, -Mth.sin(angle) * 0.02);
		}
		// The creep sound plays once, on the call that reaches exactly 40.
		if (ticks == CREEP)
			VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.hunger.creep"), 1.0f, 0.6f);
		if (ticks < BIND) return;

		// Bound: heavy slowness while the target keeps standing still.
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 3, true, false, true));
		// Sounds at 80 and at each multiple of 40 after it, such as 120 and 160.
		if (ticks == BIND || ticks % 40 == 0)
			VentsHooks.sound(level, at.x, at.y, at.z, ModSounds.of("act.vents.hunger.bind"), 1.0f, 0.5f);

		// A bound player with a tank loses oxygen to the net.
		ItemStack chest = Suit.torso(target);
		// The drain is DRINK scaled by strength and rounded, so strength 0.5 takes 15 and the
		// oxygen is floored at 0.
		if (target instanceof Player && Suit.hasTank(chest)) {
			Suit.setOxygen(chest, Math.max(0, Suit.oxygen(chest)
				- Math.round(DRINK * strength)));
			VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.BUBBLE, 0xD8FFF8, 0.7f),
				at.x, at.y + 1.2, at.z, 0.0, -0.08, 0.0);
		}
	}

	/**
	 * Eats copper items that are at least 60 ticks old, resting on fungal ground and in range of a
	 * player. Each one is queued as a meal owing half its copper value, rounded up.
	 */
	private static void eat(ServerLevel level, List<ServerPlayer> players) {
		long now = level.getGameTime();
		Set<ItemEntity> seen = new HashSet<>();
		for (ServerPlayer player : players) {
			for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
					player.getBoundingBox().inflate(24.0, 8.0, 24.0), Entity::isAlive)) {
				if (!seen.add(item) || !item.onGround() || item.getAge() < 60) continue;
				ItemStack stack = item.getItem();
				int over;
				// Ingots and raw copper count 1 each and raw copper blocks 9 each. So 5 ingots owe
				// 3, and 2 blocks (18) owe 9.
				if (stack.is(Items.COPPER_INGOT) || stack.is(Items.RAW_COPPER))
					over = stack.getCount(); else if (stack.is(Items.RAW_COPPER_BLOCK))
					over = stack.getCount() * 9; else continue;
				if (!fungal(level.getBlockState(item.getBlockPosBelowThatAffectsMyMovement()))) continue;
				BlockPos pos = item.blockPosition();
				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.MOTE, VERDIGRIS),
					item.getX(), item.getY() + 0.2, item.getZ(), 8, 0.25, 0.1, 0.25, 0.01);
				VentsHooks.sound(level, item.getX(), item.getY(), item.getZ(),
					ModSounds.of("act.vents.hunger.eat"), 1.0f, 0.6f);
				item.discard();
				MEALS.computeIfAbsent(level, l -> new ArrayList<>()).add(new Meal(pos, (over + 1) / 2, now + DIGEST));
			}
		}
	}

	/**
	 * Tries up to six spots 4 to 10 blocks out. The first fungal top within 6 blocks of the
	 * player's height drops one item: deep_ember on rolls below 0.7, bone below 0.9, otherwise raw
	 * verdigris.
	 */
	private static void cough(ServerLevel level, ServerPlayer player, RandomSource rng) {
		for (int i = 0; i < 6; i++) {
			Vec3 at = VentsHooks.around(rng, player.position(), 4.0f, 10.0f);
			BlockPos spot = VentsHooks.top(level, Mth.floor(at.x), Mth.floor(at.z));
			if (spot == null || !fungal(level.getBlockState(spot))
					|| Math.abs(spot.getY() - player.getY()) > 6.0) continue;
			double x = spot.getX() + 0.5, y = spot.getY() + 1.05, z = spot.getZ() + 0.5;
			float roll = rng.nextFloat();
			VentsHooks.drop(level, x, y, z, roll < 0.7f ? "deep_ember" : roll < 0.9f
				? "minecraft:bone" : "raw_verdigris", 1);
			VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.FUME, CRIMSON, 0.7f),
				x, y + 0.2, z, 4, 0.2, 0.1, 0.2, 0.02);
			VentsHooks.sound(level, x, y, z, ModSounds.of("act.vents.hunger.cough"), 0.9f, 0.6f);
			// One item per cough, so the remaining tries are skipped.
			return;
		}
	}

	// --- exhale --------------------------------------------------------------------------------

	static void exhale(ServerLevel level, float strength, List<ServerPlayer> players) {
		RandomSource rng = level.getRandom();
		for (ServerPlayer player : players) {
			// Three random tops per player, 2 to 14 blocks out. Each fungal top bubbles with a
			// chance equal to strength.
			for (int i = 0; i < 3; i++) {
				Vec3 at = VentsHooks.around(rng, player.position(), 2.0f, 14.0f);
				BlockPos spot = VentsHooks.top(level, Mth.floor(at.x), Mth.floor(at.z));
				if (spot == null || !fungal(level.getBlockState(spot)) || rng.nextFloat() > strength) continue;
				VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.BUBBLE, 0xD8FFF8, 1.1f),
					spot.getX() + rng.nextDouble(), spot.getY() + 1.05, spot.getZ() + rng.nextDouble(),
					0.0, 0.06, 0.0);
			}
		}
	}

	// --- flare ---------------------------------------------------------------------------------

	static void flare(ServerLevel level, float strength, List<ServerPlayer> players) {
		RandomSource rng = level.getRandom();
		Block thread = VentsHooks.block("glow_thread");
		for (ServerPlayer player : players) {
			// Stranglers around the player glow while the flare lasts.
			for (LivingEntity stranger : level.getEntitiesOfClass(LivingEntity.class,
					player.getBoundingBox().inflate(48.0, 16.0, 48.0),
					e -> e instanceof Creature c && c.kind().id().equals("hypha_strangler")))
				stranger.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, true, false, false));
			// Forty samples per player, 1 to 20 blocks out. Only glow thread tops shed motes, each
			// with a chance equal to strength.
			for (int i = 0; i < 40; i++) {
				Vec3 at = VentsHooks.around(rng, player.position(), 1.0f, 20.0f);
				BlockPos spot = VentsHooks.top(level, Mth.floor(at.x), Mth.floor(at.z));
				if (spot == null || !level.getBlockState(spot).is(thread)
						|| rng.nextFloat() > strength) continue;
				VentsHooks.fling(level, VentsHooks.particle(BossParticle.Kind.MOTE, GLOW, 1.2f),
					spot.getX() + rng.nextDouble(), spot.getY() + 1.05, spot.getZ() + rng.nextDouble(),
					0.0, 0.16, 0.0);
			}
		}
	}

	// --- the interactions ----------------------------------------------------------------------

	/** Breaks the heart block of the nearest body that has one, dropping it. */
	public static boolean harvestNearest(ServerLevel level, Vec3 from) {
		Body nearest = null;
		// Only bodies with a heart count, and distance is measured to each body's ground, not to
		// its heart.
		for (Body body : BODIES.getOrDefault(level, List.of())) if (body.heart) {
			if (nearest == null || body.ground.distSqr(BlockPos.containing(from))
					< nearest.ground.distSqr(BlockPos.containing(from))) nearest = body;
		}
		if (nearest == null) return false;
		// Breaks the heart with drops. On the next fruiting call the missing heart is seen and
		// harvested runs.
		level.destroyBlock(nearest.heart(), true);
		return true;
	}

	/** The base of the body nearest to the given point, or null when there is none. */
	static @Nullable Vec3 focus(ServerLevel level, Vec3 from) {
		// Includes bodies still in their pulse, whose blocks are not built yet.
		Vec3 best = null;
		for (Body body : BODIES.getOrDefault(level, List.of())) {
			Vec3 at = Vec3.atBottomCenterOf(body.ground.above());
			if (best == null || at.distanceToSqr(from) < best.distanceToSqr(from)) best = at;
		}
		return best;
	}

	/**
	 * Pays back due meals on each call, and every 40 ticks clears state whose event is no longer
	 * found.
	 */
	static void tick(ServerLevel level) {
		long now = level.getGameTime();
		List<Meal> meals = MEALS.get(level);
		if (meals != null && !meals.isEmpty()) {
			for (Iterator<Meal> walk = meals.iterator(); walk.hasNext(); ) {
				Meal owed = walk.next();
				if (now < owed.ready) continue;
				// Removed before the load check, so a meal whose spot is not loaded when due is
				// dropped without payment.
				walk.remove();
				if (!level.isLoaded(owed.pos)) continue;
				double x = owed.pos.getX() + 0.5, y = owed.pos.getY() + 0.2, z = owed.pos.getZ() + 0.5;
				int left = owed.count;
				// Pays out in piles of at most 64, so 70 owed drops 64 and then 6.
				while (left > 0) {
					int pile = Math.min(64, left);
					VentsHooks.drop(level, x, y, z, "raw_verdigris", pile);
					left -= pile;
				}
				VentsHooks.emit(level, VentsHooks.particle(BossParticle.Kind.SPARK, VERDIGRIS),
					x, y + 0.3, z, 8, 0.25, 0.2, 0.25, 0.06);
				VentsHooks.sound(level, x, y, z, ModSounds.of("act.vents.hunger.verdigris"), 1.0f, 0.7f);
			}
		}
		// Every two seconds: drop the bodies once fruiting has ended, and the stillness counts
		// once hunger has ended.
		if (now % 40L == 0L) {
			// Clearing the list removes the bodies without bursting them. Their blocks are left to
			// VentsFormations.
			if (Events.find(level, FRUITING) == null) {
				List<Body> bodies = BODIES.get(level);
				if (bodies != null) bodies.clear();
			}
			Map<UUID, Still> still = STILL.get(level);
			if (still != null && !still.isEmpty() && Events.find(level, HUNGER) == null)
				still.clear();
		}
	}

}
