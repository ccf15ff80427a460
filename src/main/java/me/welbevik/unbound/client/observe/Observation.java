package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.block.telescope.TelescopeStructure;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.event.ClientEvents;
import me.welbevik.unbound.client.event.EventSky;
import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.client.spectral.ClientSpectra;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.Stardust;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.SkyStar;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client-side state of looking through a telescope: the view transition, zoom, drawing constellation links,
 * discovering bodies by holding on them, hints and catching meteors.
 */
public final class Observation {
	/**
	 * Seconds the view takes to turn toward the sky.
	 */
	private static final float TURN = 0.9F;
	/** Delay before the sky starts to be revealed; {@link #REVEAL} is how long the reveal takes. */
	private static final float REVEAL_AFTER = 0.6F;
	private static final float REVEAL = 1.1F;
	/**
	 * Seconds the view takes to close.
	 */
	private static final float LEAVE = 0.7F;
	/** Seconds of holding on a body before it counts as found. */
	private static final float FOCUSING = 1.4F;

	private static final float HINT_AFTER = 6F;
	private static final float STUCK_AFTER = 10F;
	private static final float STUCK_AT_START = 20F;
	private static final int MISSES = 2;
	/** Furthest angle from the aim at which a constellation can still be the hint target. */
	private static final float HINT_REACH = 40F;
	/**
	 * Seconds a meteor takes to cross the view.
	 */
	private static final float METEOR_SECONDS = 2.6F;
	/** Angle within which a click catches a meteor, before zoom. */
	private static final float METEOR_AIM = 4.5F;
	static final float CATCH_SECONDS = 0.7F;
	static final float CELEBRATION = 3.2F;

	/**
	 * Field of view in degrees at 1x zoom.
	 */
	private static final float FIELD = 70F;
	/** Angular pick tolerance at 1x zoom. */
	private static final float AIM = 1.8F;
	/** Width in degrees of the fade at the edge of the revealed sky. */
	static final float SOFT_EDGE = 6F;
	/**
	 * Negative pitch looks upward.
	 */
	private static final float SKY_PITCH = -38F;
	/** Pitch for skies that cover the view: looking down into the bowl. */
	private static final float BOWL_PITCH = 48F;
	/**
	 * Blocks the player may stray from the telescope before the view closes.
	 */
	private static final double REACH = 6;

	/** Star brightness below which the view closes for dawn. */
	private static final float DARK_ENOUGH = 0.2F;

	private static @Nullable Observation current;

	final TelescopeTier tier;

	/** Active for void and magma skies; null under the stars. */
	private final @Nullable Hunt hunt;
	final List<SkyBody> bodies;
	private final BlockPos telescope;
	/** Opened without a placed telescope: nothing is reported to the server. */
	private final boolean detached;
	/** Terrain around the viewer that can hide the sky. */
	private final Horizon horizon;
	/** Whether the current aim is blocked by terrain. */
	private boolean aimBlocked;
	/** Ids of known objects whose labels are not blocked from here. */
	private final Set<String> clearLabels = new HashSet<>();
	/** Fixed reveal angle set by {@link #pinReveal}; negative when unset. */
	private float pinned = -1F;

	private final long startedAt = Util.getMillis();
	/**
	 * Negative while the view is not leaving.
	 */
	private long leavingAt = -1L;
	/** Time of the previous frame, for frame deltas. */
	private long lastFrame = startedAt;
	private final float fromYaw;
	private final float fromPitch;
	private final float toYaw;
	private final float toPitch;
	private final Vector3f center;

	float zoom = 1F;
	/** Where the wheel has asked the eye to go; {@link #zoom} chases it. */
	private float aimZoom = 1F;
	/** Sky clock in seconds, updated each frame. */
	float skyTime;
	private final Vector3f aim = new Vector3f(0F, 0F, 1F);

	/** First star of a link being drawn. */
	@Nullable StarRef selected;
	/** When the current selection was made. */
	private long selectedAt;
	private @Nullable StarRef pressed;
	private boolean holding;
	private boolean sneakReleased;

	/** The body being held on, and how far the hold has progressed ({@link #frame}). */
	@Nullable SkyBody focusBody;
	float focus;

	Progress known = new Progress();
	/** Discoveries made this session, merged into the known progress. */
	private final Set<String> reached = new HashSet<>();
	private @Nullable Set<String> goals;

	/**
	 * Wrong links per constellation id. MISSES of them marks the player as stuck.
	 */
	private final Map<String, Integer> misses = new HashMap<>();
	/**
	 * Seconds spent with each constellation as the hint target.
	 */
	private final Map<String, Float> idle = new HashMap<>();
	/** {@code "<constellation>/<link>"} → when that link was hinted. */
	final Map<String, Long> hintedAt = new HashMap<>();
	private float promptShown;

	@Nullable Meteor meteor;
	/** When the last meteor was caught, or -1. */
	long caughtAt = -1L;
	final Vector3f caughtWhere = new Vector3f();
	/**
	 * Negative while no meteor is scheduled.
	 */
	private long meteorDue = -1L;
	/** The last slot a meteor was launched in, shared by all views. */
	private static long meteorSlot = Long.MIN_VALUE;
	private final RandomSource random = RandomSource.create();

	final List<Stroke> strokes = new ArrayList<>();
	final List<Toast> toasts = new ArrayList<>();
	private final List<Note> notes = new ArrayList<>();

	private Observation(BlockPos telescope, TelescopeTier tier, float toYaw, boolean detached) {
		this.telescope = telescope;
		this.tier = tier;
		this.detached = detached;
		// This box is kept out of the horizon survey. A detached view has no box.
		this.horizon = new Horizon(detached ? null : occupied(telescope, tier));
		this.hunt = switch (tier.sky()) {
			case STARS -> null;
			case VOID -> new RiftHunt(this);
			case MAGMA -> new VentHunt(this);
		};
		var player = Minecraft.getInstance().player;
		this.bodies = SkyMap.bodiesFrom(player == null ? null : SkyMap.world(player.level().dimension()));
		this.fromYaw = player == null ? toYaw : player.getYRot();
		this.fromPitch = player == null ? 0F : player.getXRot();
		if (!tier.sky().covers()) {
			this.toYaw = toYaw;
			this.toPitch = SKY_PITCH;
		} else if (!detached && player != null) {
			Vec3 to = Vec3.atCenterOf(telescope).add(0, 0.2, 0).subtract(player.getEyePosition());
			double across = Math.sqrt(to.x * to.x + to.z * to.z);
			// When the eye is almost straight above the block, atan2 of a near-zero horizontal
			// offset is unstable, so the current yaw is kept. Uses Minecraft's yaw convention,
			// atan2(−x, z).
			this.toYaw = across < 0.05 ? fromYaw : (float) Math.toDegrees(Math.atan2(-to.x, to.z));
			// Minecraft pitch is positive downward. The clamp keeps the view looking 25° to 80°
			// down into the bowl.
			this.toPitch = Mth.clamp((float) Math.toDegrees(Math.atan2(-to.y, across)), 25F, 80F);
		} else {
			this.toYaw = toYaw;
			this.toPitch = BOWL_PITCH;
		}
		// Pitch is negated here because Minecraft counts it downward.
		this.center = SkyFrame.direction(this.toYaw, -this.toPitch);
		if (player != null && Minecraft.getInstance().level != null) horizon.survey(Minecraft.getInstance().level, player.getEyePosition());
		learn();
	}

	/** The space the telescope itself takes up around its block. */
	private static AABB occupied(BlockPos pos, TelescopeTier tier) {
		var structure = TelescopeStructure.of(tier);
		// The fallback box is the block widened to 1.8 and raised to 2.35 tall.
		if (structure == null) return new AABB(pos).inflate(0.4, 0, 0.4).expandTowards(0, 1.35, 0);
		if (tier == TelescopeTier.RIFTSCOPE)
			return new AABB(pos).inflate(2.5, 0, 2.5).expandTowards(0, -3, 0).expandTowards(0, 3.2, 0);
		return new AABB(pos).inflate(1.5, 0, 1.5).expandTowards(0, -2, 0).expandTowards(0, 2.8, 0);
	}

	public static void start(BlockPos telescope, TelescopeTier tier) {
		var level = Minecraft.getInstance().level;
		float facing = 0F;
		// If the block is missing or is not a telescope, the view faces yaw 0.
		if (level != null && level.getBlockState(telescope).getBlock() instanceof TelescopeBlock) {
			facing = level.getBlockState(telescope).getValue(TelescopeBlock.FACING).toYRot();
		}
		begin(new Observation(telescope, tier, facing, false));
	}

	/** Opens a view that is not bound to a placed telescope, facing {@code yaw}. */
	public static void startDetached(TelescopeTier tier, float yaw) {
		begin(new Observation(BlockPos.ZERO, tier, yaw, true));
	}

	private static void begin(Observation scope) {
		// Only a detached start finishes an existing view first. An attached start simply replaces
		// it.
		if (current != null && scope.detached) current.finish();
		current = scope;
		NoticeHud.release(Notice.Kind.DENY);
		Ui.play(ModSounds.of("scope.focus"), 0.8F, 1F);
	}

	public static @Nullable Observation current() {
		return current;
	}

	public static boolean active() {
		return current != null;
	}

	public void leave() {
		if (leavingAt < 0) {
			leavingAt = Util.getMillis();
			Ui.play(ModSounds.of("scope.unfocus"), 0.8F, 1F);
		}
	}

	private void leave(String reason) {
		if (Minecraft.getInstance().player != null && leavingAt < 0) Notice.show(Notice.Kind.HINT, Component.translatable("message.unbound.telescope." + reason));
		leave();
	}

	private void finish() {
		if (current == this) current = null;
		// A detached view has no server-side session to close
		if (!detached) Services.NETWORK.sendToServer(new ObservationPayload(ObservationPayload.Kind.CLOSED, ""));
	}

	public static void reset() {
		current = null;
	}

	private float seconds() {
		return (Util.getMillis() - startedAt) / 1000F;
	}

	private float leaving() {
		return leavingAt < 0 ? 0 : Mth.clamp((Util.getMillis() - leavingAt) / 1000F / LEAVE, 0, 1);
	}

	public float presence() {
		return Ui.easeInOut(seconds() / TURN) * (1 - Ui.easeInOut(leaving()));
	}

	public boolean turning() {
		return seconds() < TURN && leavingAt < 0;
	}

	/** How far out from the center the sky is revealed, 0..186 degrees. */
	public float revealed() {
		if (pinned >= 0) return pinned;
		float t = Mth.clamp((seconds() - REVEAL_AFTER) / REVEAL, 0, 1);
		// Eased with t^1.5 to 186° rather than 180°, so that even the point directly behind the
		// center ends fully revealed. There (186 − 180) / SOFT_EDGE = 1. Leaving shrinks it back
		// to 0.
		return (float) Math.pow(t, 1.5) * 186F * (1 - Ui.easeInOut(leaving()));
	}

	/** Holds the reveal at a fixed angle instead of following the clock. */
	public void pinReveal(float degrees) {
		pinned = degrees;
	}

	public Vector3f center() {
		return center;
	}

	/** True once the view has settled and input is accepted. */
	public boolean open() {
		// 1.7 s is REVEAL_AFTER + REVEAL, so input opens once the reveal has finished.
		return leavingAt < 0 && seconds() > 1.7F;
	}

	public float revealed(Vector3f direction) {
		float d = SkyFrame.between(direction, center);
		return Mth.clamp((revealed() - d) / SOFT_EDGE, 0, 1);
	}

	/** 0 outside the revealed sky or behind the horizon, 1 fully clear. */
	public float visibility(Vector3f direction) {
		float lens = revealed(direction);
		if (lens <= 0 || covering()) return lens;
		return lens * horizon.visibility(direction);
	}

	/** Skies that cover the whole view ignore the local horizon. */
	public boolean covering() {
		return tier.sky().covers();
	}

	public boolean sightBlocked() {
		return aimBlocked;
	}

	/** Whether something in this direction can be picked. */
	public boolean reachable(Vector3f direction) {
		// Covering skies ignore terrain. Without a live sky canvas the horizon estimate decides.
		// Otherwise the terrain test at the aim does.
		if (covering()) return revealed(direction) > 0.5F;
		if (!SkyCanvas.alive()) return visibility(direction) > 0.5F;
		if (aimBlocked) return false;
		return revealed(direction) * Horizon.aboveGround(direction) > 0.5F;
	}

	/** How visible the label of {@code id} is, using {@link #clearLabels} when the sky canvas is alive. */
	public float labelVisibility(String id, Vector3f direction) {
		if (covering()) return revealed(direction);
		if (!SkyCanvas.alive()) return visibility(direction);
		return clearLabels.contains(id) ? revealed(direction) * Horizon.aboveGround(direction) : 0;
	}

	public float fieldOfView(float current) {
		// Divides the tangent of the half-angle by the zoom. At 2x: tan 35° = 0.700, halved to
		// 0.350, atan gives 19.3°, for a 38.6° field. Blended with the normal field of view by
		// presence while turning in or out.
		double radians = Math.atan(Math.tan(Math.toRadians(FIELD / 2)) / zoom) * 2;
		return Mth.lerp(presence(), current, (float) Math.toDegrees(radians));
	}

	public float sensitivity() {
		if (turning()) return 0F;
		// Zero while the view turns, so the player cannot fight the scripted rotation. Afterwards
		// it scales by 1/zoom so that aiming stays steady when zoomed.
		return Mth.lerp(presence(), 1F, 1F / zoom);
	}

	float tolerance() {
		return AIM / zoom;
	}

	public Vector3f aim() {
		return aim;
	}

	public void scroll(double up) {
		if (!open()) return;
		float next = aimZoom;
		// Each wheel notch multiplies the target by 1.18, clamped to 1..maxZoom. Four notches up
		// from 1x give about 1.94x.
		aimZoom = Mth.clamp(aimZoom * (float) Math.pow(1.18, up), 1F, tier.maxZoom());
		// The sound's pitch follows how far the zoom moved
		if (aimZoom != next) Ui.play(ModSounds.of("scope.focus"), 1.4F + (aimZoom - next) * 0.2F, 0.35F);
	}

	public void setZoom(float value) {
		zoom = aimZoom = Mth.clamp(value, 1F, tier.maxZoom());
	}

	private void learn() {
		known = ClientProgress.get().copy();
		// Session discoveries are laid over a fresh copy of the client progress, so they count as
		// known here even if that progress does not yet hold them.
		reached.forEach(known::add);
	}

	/** How this sky shows one thing. */
	public enum Stage {
		/** Out of reach or not yet available: shown as a plain dot. */
		PLAIN,
		/** Available and waiting to be found. */
		OPEN,
		/** Already known. */
		DONE
	}

	private Stage stage(String id, TelescopeTier needs) {
		if (!tier.reaches(needs)) return Stage.PLAIN;
		if (known.has(id)) return Stage.DONE;
		var node = Guide.node(id);
		return node != null && node.state(known) == GuideNode.State.AVAILABLE ? Stage.OPEN : Stage.PLAIN;
	}

	public Stage stage(Constellation constellation) {
		return stage(constellation.progressId(), constellation.tier());
	}

	public Stage stage(SkyBody body) {
		// Earth always counts as known
		if (body.id().equals("earth")) return Stage.DONE;
		return stage(body.progressId(), body.tier());
	}

	public Stage stage(Rift rift) {
		return stage(rift.progressId(), TelescopeTier.RIFTSCOPE);
	}

	public Stage stage(Vent vent) {
		return stage(vent.progressId(), TelescopeTier.MAGMASCOPE);
	}

	public List<SkyBody> bodies() {
		return bodies;
	}

	/** The rift hunt, or null outside the void sky. */
	public @Nullable RiftHunt hunt() {
		return hunt instanceof RiftHunt riftHunt ? riftHunt : null;
	}

	public @Nullable VentHunt sounding() {
		return hunt instanceof VentHunt ventHunt ? ventHunt : null;
	}

	/** The zoom needed before a body can be discovered. */
	public float zoomFor(SkyBody body) {
		// Moons need no magnification
		if (body.kind() == SkyBody.Kind.MOON) return 1F;
		// Needs 75% of the body's own tier maximum, capped at what this telescope reaches. A body
		// whose tier maximum is 8 needs 6x.
		return Math.min(tier.maxZoom(), body.tier().maxZoom() * 0.75F);
	}

	public boolean closeEnough(SkyBody body) {
		// The 0.02 slack is needed because the smoothed zoom approaches its target without ever
		// exactly reaching it.
		return zoom >= zoomFor(body) - 0.02F;
	}

	/** Lenses to draw: black holes that are not plain here, plus those of anomalies. */
	List<SkyBackdrop.Lens> lenses() {
		var lenses = new ArrayList<SkyBackdrop.Lens>();
		for (var body : bodies) {
			if (body.kind() == SkyBody.Kind.BLACK_HOLE && stage(body) != Stage.PLAIN) lenses.add(SkyBackdrop.Lens.of(body, skyTime));
		}
		AnomalySights.lenses(this, lenses);
		return lenses;
	}

	/** True once a selection has been left unfinished for a while. */
	boolean hinting() {
		return selected != null && (Util.getMillis() - selectedAt) / 1000F > HINT_AFTER;
	}

	public int dust() {
		var player = Minecraft.getInstance().player;
		return player == null ? 0 : player.getInventory().countItem(ModItems.STARDUST.get());
	}

	/** The item this sky trades in. */
	public Item currencyItem() {
		return switch (tier.sky()) {
			case VOID -> ModItems.VOID_SHARD.get();
			case MAGMA -> ModItems.DEEP_EMBER.get();
			case STARS -> ModItems.STARDUST.get();
		};
	}

	public int currency() {
		var player = Minecraft.getInstance().player;
		return player == null ? 0 : player.getInventory().countItem(currencyItem());
	}

	/** Players with infinite materials pay nothing. */
	public boolean free() {
		var player = Minecraft.getInstance().player;
		return player != null && player.hasInfiniteMaterials();
	}

	private static boolean hasSecrets(Constellation constellation) {
		// Cloned so that OR-ing in the hints does not alter the stored set of drawn links.
		var found = (BitSet) SkyNotes.links(constellation).clone();
		found.or(SkyNotes.hints(constellation));
		return found.cardinality() < constellation.links().size();
	}

	/** The constellation a hint would go to: the selected one if it still has unseen links, else the nearest open one. */
	public @Nullable Constellation hintTarget() {
		if (!open()) return null;
		if (selected != null && stage(selected.constellation) == Stage.OPEN && hasSecrets(selected.constellation))
			return selected.constellation;
		Constellation best = null;
		float nearest = HINT_REACH;
		for (var constellation : SkyMap.CONSTELLATIONS) {
			var d = SkyFrame.between(constellation.center(), aim);
			if (d < nearest && stage(constellation) == Stage.OPEN && hasSecrets(constellation)) {
				nearest = d;
				best = constellation;
			}
		}
		return best;
	}

	/** The hint target if the player has missed too often or idled on it too long. */
	public @Nullable Constellation stuckOn() {
		var constellation = hintTarget();
		if (constellation == null) return null;
		// The player gets 20 s before drawing any link here and 10 s once at least one is drawn.
		float patience = SkyNotes.links(constellation).isEmpty() ? STUCK_AT_START : STUCK_AFTER;
		boolean stuck = misses.getOrDefault(constellation.id(), 0) >= MISSES
			|| idle.getOrDefault(constellation.id(), 0F) > patience;
		return stuck ? constellation : null;
	}

	public float promptShown() {
		return hunt != null ? hunt.promptShown() : promptShown;
	}

	/** Hints are free while the supernova event runs. */
	public int hintCost(Constellation constellation) {
		return ClientEvents.active("supernova") ? 0 : Stardust.hintCost(constellation);
	}

	/** Hint key: reveals one missing link here, or defers to the active hunt. */
	public void hint() {
		if (hunt != null) {
			hunt.hint();
			return;
		}
		var constellation = hintTarget();
		if (constellation == null) return;
		long now = Util.getMillis();
		int cost = hintCost(constellation);
		if (!free() && dust() < cost) {
			// Only one error toast is shown at a time.
			toasts.removeIf(toast -> toast.color == Ui.RED);
			toasts.add(new Toast(Texts.sky("ask.short", cost), Ui.RED, now, 2.4F));
			Ui.play(ModSounds.holder("scope.deny"), 0.6F, 0.8F);
			return;
		}
		int link = secretLink(constellation);
		if (link < 0) return;
		SkyNotes.hints(constellation).set(link);
		hintedAt.put(constellation.id() + "/" + link, now);
		// A served hint resets the stuck counters
		idle.remove(constellation.id());
		misses.remove(constellation.id());
		report(ObservationPayload.Kind.HINT, constellation.id());
		toasts.add(new Toast(Texts.sky("ask.found"), Ui.CYAN, now, 2.4F));
		Ui.play(ModSounds.of("scope.resonate"), 1.4F, 0.9F);
	}

	private int secretLink(Constellation constellation) {
		var linked = SkyNotes.links(constellation);
		var known = SkyNotes.hints(constellation);
		var links = constellation.links();
		int best = -1;
		float angle = Float.MAX_VALUE;
		for (int i = 0; i < links.size(); i++) {
			if (linked.get(i) || known.get(i)) continue;
			Constellation.Link link = links.get(i);
			// A link's position is the normalized midpoint of its two star directions, compared
			// against the aim.
			float a = SkyFrame.between(new Vector3f(constellation.stars().get(link.from()).direction())
				.add(constellation.stars().get(link.to()).direction()).normalize(), aim);
			// Prefer links touching the selected star
			if (selected != null && selected.constellation == constellation
				&& (link.from() == selected.index || link.to() == selected.index)) a -= 360F;
			if (a < angle) {
				angle = a;
				best = i;
			}
		}
		return best;
	}

	private void ponder(float delta) {
		var constellation = hintTarget();
		if (constellation != null) idle.merge(constellation.id(), delta, Float::sum);
		// The prompt fades in while stuck and out otherwise
		promptShown = Mth.clamp(promptShown + (stuckOn() != null ? delta : -delta) / 0.35F, 0, 1);
	}

	private void watchMeteors(ClientLevel level, long now) {
		if (meteor != null && meteor.progress(now) > 1) meteor = null;
		// Clears the catch burst after CATCH_SECONDS.
		if (caughtAt >= 0 && now - caughtAt > CATCH_SECONDS * 1000F) caughtAt = -1L;
		long slot = Stardust.slot(level.getGameTime());
		// The slot is shared by every view. If the game time has gone back by more than one slot,
		// the stored slot is forgotten, otherwise no meteor could launch until time caught up
		// again.
		if (meteorSlot != Long.MIN_VALUE && slot < meteorSlot - 1) meteorSlot = Long.MIN_VALUE;
		// Allows at most one meteor per slot and only one on screen at a time. A pending schedule
		// is dropped whenever this check fails.
		if (!open() || meteor != null || slot <= meteorSlot) {
			meteorDue = -1L;
			return;
		}
		// Milliseconds until the game time next reaches a multiple of 300 ticks, at 50 ms per
		// tick. For example, at game time 1,000 the remainder is 100, so 200 ticks or 10,000 ms
		// are left.
		long untilSlot = (Stardust.METEOR_PERIOD - Math.floorMod(level.getGameTime(), Stardust.METEOR_PERIOD)) * 50L;
		long flight = (long) (METEOR_SECONDS * 1000F);
		// A meteor is scheduled only if its 2.6 s flight plus a 1.5 s margin fits before that
		// boundary. With 10,000 ms left the spare is 5,900 ms, capped at 5,000, so the meteor is
		// due 1 to 6 s from now.
		if (meteorDue < 0 && untilSlot > flight + 1_500L)
			meteorDue = now + 1_000L + (long) (random.nextFloat() * Math.min(5_000L, untilSlot - flight - 1_500L));
		if (meteorDue < 0 || now < meteorDue) return;
		meteorDue = -1L;
		launchMeteor(slot, now);
	}

	public boolean launchMeteor(long slot, long now) {
		// The streak crosses the view on a random chord around the aim
		Vector3f side = new Vector3f(aim).cross(0, 1, 0);
		// Looking straight up or down, the cross product with up is near zero, so there is no
		// sideways axis.
		if (side.lengthSquared() < 0.001F) return false; // no sideways axis when looking straight up or down
		side.normalize();
		Vector3f right = new Vector3f(side).cross(aim).normalize();
		float sign = random.nextBoolean() ? 1F : -1F;
		// Offsets are in degrees and divided by zoom so that the streak keeps a similar size on
		// screen. It starts 14° to 26° to one side and ends 4° to 16° to the other.
		float start = sign * (14F + random.nextFloat() * 12F) / zoom;
		float height = (8F + random.nextFloat() * 10F) / zoom;
		float end = -sign * (4F + random.nextFloat() * 12F) / zoom;
		// End height is the start height minus 12° to 20°, so every streak falls.
		float sink = height - (12F + random.nextFloat() * 8F) / zoom;
		Vector3f from = offset(side, right, start, height);
		Vector3f to = offset(side, right, end, sink);
		// 0.08 is the vertical component of a unit direction, about 4.6° above the horizon.
		if (from.y < 0.08F || to.y < 0.08F) return false; // keep streaks above the horizon
		meteor = new Meteor(slot, now, from, to, 7F / zoom);
		meteorSlot = slot;
		// Clear the previous catch so its burst doesn't linger
		caughtAt = -1L;
		Ui.play(ModSounds.of("scope.chime"), 1.9F, 0.25F);
		return true;
	}

	private Vector3f offset(Vector3f side, Vector3f up, float degX, float degY) {
		// Tangents turn angular offsets into a flat offset from the aim, which is then normalized
		// back onto the sphere.
		float x = (float) Math.tan(Math.toRadians(degX));
		float y = (float) Math.tan(Math.toRadians(degY));
		return new Vector3f(aim).add(side.x * x + up.x * y, side.y * x + up.y * y, side.z * x + up.z * y).normalize();
	}

	/** Where the meteor's head will be {@code ahead} ms from now. */
	public @Nullable Vector3f meteorHead(int ahead) {
		return meteor == null ? null : meteor.at(meteor.progress(Util.getMillis() + ahead));
	}

	private boolean catchMeteor(long now, float aimAt) {
		// Only one catch can show at once. watchMeteors clears caughtAt after CATCH_SECONDS.
		if (meteor == null || caughtAt >= 0 || aimBlocked) return false;
		float progress = meteor.progress(now);
		// A progress outside 0..1 means the meteor has not started yet or has already finished.
		if (progress < 0 || progress > 1) return false;
		var head = meteor.at(progress);
		if (SkyFrame.between(head, aim) > aimAt) return false;
		caughtAt = now;
		caughtWhere.set(head);
		report(ObservationPayload.Kind.METEOR, String.valueOf(meteor.slot()));
		meteor = null;
		toasts.add(new Toast(Texts.sky("dust.gained", 1), Ui.GOLD, now, 2.4F));
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.5F, 1F);
		Ui.play(ModSounds.of("scope.reward"), 1.3F, 0.5F);
		return true;
	}

	private boolean catchNova(long now) {
		var sight = novaSight();
		// Uses the same pick radius as sightAtAim: the larger of the tolerance and 60% of the
		// nova's size.
		if (sight == null || aimBlocked || SkyFrame.between(sight.direction(), aim) > Math.max(tolerance(), sight.degrees() * 0.6F))
			return false;
		// A failed claim returns false so the click falls through to the other targets.
		if (!ClientEvents.claim("supernova")) return false;
		celebrated.put("supernova", now);
		report(ObservationPayload.Kind.EVENT, "supernova");
		toasts.add(new Toast(Component.empty()
			.append(Texts.sky("found")).append(": ")
			.append(Texts.sky("sight.supernova.name")), Ui.VIOLET, now, 3.5F));
		// The reward toast follows the found toast by 600 ms.
		toasts.add(new Toast(Texts.sky("nova.gained", 16), Ui.GOLD, now + 600L, 3.5F));
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7F, 1F);
		Ui.play(ModSounds.of("scope.reward"), 1.1F, 0.6F);
		return true;
	}

	private static boolean unfinishedAfter(StarRef ref, int skip) {
		var linked = SkyNotes.links(ref.constellation);
		var links = ref.constellation.links();
		for (int i = 0; i < links.size(); i++) {
			if (i != skip && !linked.get(i)
				&& (links.get(i).from() == ref.index || links.get(i).to() == ref.index)) return true;
		}
		return false;
	}

	public @Nullable StarRef starAtAim() {
		StarRef best = null;
		float angle = tolerance();
		for (var constellation : SkyMap.CONSTELLATIONS) {
			if (stage(constellation) == Stage.PLAIN) continue;
			var stars = constellation.stars();
			for (int i = 0; i < stars.size(); i++) {
				var direction = stars.get(i).direction();
				var a = SkyFrame.between(direction, aim);
				if (a < angle && reachable(direction)) {
					angle = a;
					best = new StarRef(constellation, i);
				}
			}
		}
		return best;
	}

	public @Nullable SkyBody bodyAtAim() {
		// Returns the first body in range, not the nearest one.
		for (var body : bodies) {
			if (stage(body) == Stage.PLAIN) continue;
			var direction = body.directionAt(skyTime);
			// Planets can be picked out to 1.6 times their drawn size. Nothing is ever picked
			// tighter than the zoom's aim tolerance.
			var reach = Math.max(tolerance(), body.degrees() * (body.kind() == SkyBody.Kind.PLANET ? 1.6F : 1F));
			if (SkyFrame.between(direction, aim) < reach && reachable(direction)) return body;
		}
		return null;
	}

	/** Extra sight shown during the supernova event. */
	private static final SkySight NOVA = new SkySight("supernova", SkySight.Kind.CLUSTER, TelescopeTier.REFRACTOR,
		EventSky.NOVA_DIRECTION, 0.56F, 0xFFE0C8FF);

	/** The supernova, only in star skies while its event runs. */
	public @Nullable SkySight novaSight() {
		return tier.sky() == TelescopeTier.Sky.STARS && ClientEvents.active("supernova") ? NOVA : null;
	}

	public @Nullable SkySight sightAtAim() {
		var nova = novaSight();
		if (nova != null && SkyFrame.between(nova.direction(), aim) < Math.max(tolerance(), nova.degrees() * 0.6F)
			&& reachable(nova.direction())) return nova;
		for (var sight : SkyMap.SIGHTS) {
			if (!tier.reaches(sight.tier())) continue;
			if (SkyFrame.between(sight.direction(), aim) < Math.max(tolerance(), sight.degrees() * 0.6F) && reachable(sight.direction()))
				return sight;
		}
		return null;
	}

	public void frame(float partial) {
		long now = Util.getMillis();
		// The delta is capped at 0.1 s so that a stall or pause cannot jump focus, idle time or
		// the zoom forward in one step.
		float delta = Math.min(0.1F, (now - lastFrame) / 1000F);
		lastFrame = now;
		// Finishes only once the leave animation has fully run.
		if (leavingAt >= 0 && leaving() >= 1) {
			finish();
			return;
		}
		var client = Minecraft.getInstance();
		var player = client.player;
		// Without a player or level the view is dropped silently, with no close sent.
		if (player == null || client.level == null) {
			reset();
			return;
		}

		if (turning()) {
			float t = Ui.easeInOut(seconds() / TURN);
			// wrapDegrees makes the turn take the short way. From 170° to −170° the difference
			// wraps to 20°, not −340°.
			float yaw = fromYaw + Mth.wrapDegrees(toYaw - fromYaw) * t;
			float pitch = Mth.lerp(t, fromPitch, toPitch);
			player.setYRot(yaw);
			player.setXRot(pitch);
			// Setting the previous rotation too stops the renderer from interpolating back toward
			// the old angle.
			player.yRotO = yaw;
			player.xRotO = pitch;
		}

		var look = player.getViewVector(partial);
		aim.set((float) look.x, (float) look.y, (float) look.z);
		aimBlocked = !covering() && Sight.blocked(
			client.level, player, player.getEyePosition(partial), aim, true);

		// Game time is wrapped to keep float precision in seconds. 2,400,000 ticks is 120,000 s,
		// where a float still resolves about 0.008 s.
		skyTime = (client.level.getGameTime() % 2_400_000L + partial) / 20F;
		// The zoom chases its target at a rate that does not depend on frame rate. At a 0.05 s
		// frame it closes 1 − 0.0001^0.05 ≈ 37% of the gap, and after one second it has closed all
		// but 0.01%. While leaving, the target falls back to 1x.
		zoom = Mth.lerp(1F - (float) Math.pow(0.0001, delta), zoom, leavingAt < 0 ? aimZoom : 1F);

		learn();
		if (hunt != null) hunt.frame(client.level, delta, now);
		else {
			ponder(delta);
			watchMeteors(client.level, now);
		}

		// Holding on an open body close enough fills the focus until it is discovered
		var dwell = open() ? bodyAtAim() : null;
		// Only a held button over an open body, at sufficient zoom, counts as dwelling.
		boolean dwelling = holding && dwell != null && stage(dwell) == Stage.OPEN && closeEnough(dwell);
		if (dwelling && dwell != focusBody) {
			focusBody = dwell;
			focus = 0F; // switching bodies restarts the focus
		}
		// Fills in 1.4 s and drains at 0.7 per second. Releasing at half focus empties it in about
		// 0.71 s.
		focus = Mth.clamp(focus + (dwelling ? delta / FOCUSING : -delta * 0.7F), 0, 1);
		if (focus >= 1 && focusBody != null) discover(focusBody, now);
		// Remembers the body until the focus has fully drained, so briefly slipping off it keeps
		// the progress.
		if (focus <= 0 && !dwelling) focusBody = null;

		notes.removeIf(note -> {
			if (note.at > now) return false;
			Ui.play(note.sound, note.pitch, note.volume);
			return true;
		});
		// Strokes, right or wrong, are shown for 0.9 s.
		strokes.removeIf(stroke -> now - stroke.start > 900L);
		toasts.removeIf(toast -> now - toast.start > toast.seconds * 1000F);
		celebrated.values().removeIf(start -> now - start > CELEBRATION * 1000F);
	}

	public void tick() {
		var client = Minecraft.getInstance();
		var player = client.player;
		var level = client.level;
		// A missing or dead player drops the view at once, without the leave animation.
		if (player == null || level == null || !player.isAlive()) {
			reset();
			return;
		}
		horizon.tick(level, player.getEyePosition());
		surveyLabels(level, player);
		while (ModKeys.HINT.consumeClick()) hint();
		announceGoals(Util.getMillis());
		// Detached views and views already leaving skip the telescope, weather and daylight
		// checks.
		if (detached || leavingAt >= 0) return;
		// Walking away from the telescope or losing it closes the view
		if (!(level.getBlockState(telescope).getBlock() instanceof TelescopeBlock)
			|| !player.position().closerThan(Vec3.atCenterOf(telescope), REACH)) {
			leave();
			return;
		}
		// Void and magma skies don't care about weather or daylight
		if (hunt != null) return;
		// Neither does a telescope inside an observatory
		if (OwnWorks.observatory(level, telescope)) return;
		if (level.isRaining()) {
			leave("clouds");
		} else if (level.environmentAttributes().getValue(EnvironmentAttributes.STAR_BRIGHTNESS, telescope) < DARK_ENOUGH * 1F) {
			leave("dawn");
		}
	}

	/** Collects the ids of known objects whose labels are not blocked by terrain from here. */
	private void surveyLabels(ClientLevel level, LocalPlayer player) {
		var eye = player.getEyePosition();
		clearLabels.clear();
		if (covering()) return;
		for (var constellation : SkyMap.CONSTELLATIONS) {
			if (stage(constellation) == Stage.DONE && !Sight.blocked(level, player, eye, constellation.below(), false))
				clearLabels.add(constellation.id());
		}
		for (var body : bodies) {
			if (stage(body) == Stage.DONE && !Sight.blocked(level, player, eye, body.directionAt(skyTime), false))
				clearLabels.add(body.id());
		}
		for (var rift : SkyMap.RIFTS) {
			if (stage(rift) == Stage.DONE && !Sight.blocked(level, player, eye, rift.below(), false))
				clearLabels.add(rift.id());
		}
	}

	/** Announces bodies that newly became open targets; the first pass only records them. */
	private void announceGoals(long now) {
		// A fresh set each tick also lets a target that closes and reopens be announced again.
		var open = new java.util.HashSet<String>();
		for (var body : bodies) if (stage(body) == Stage.OPEN) open.add(body.id());
		// goals is null on the first pass, so targets already open when the view starts are not
		// announced.
		if (goals != null) for (var id : open)
			if (!goals.contains(id)) toasts.add(new Toast(
				Texts.sky("clue." + id), Ui.TEXT, now + 2_600L, 7F));
		goals = open;
	}

	public void primary() {
		if (!open()) return;
		long now = Util.getMillis();
		if (hunt != null) {
			hunt.primary(now);
			return;
		}
		var star = starAtAim();
		boolean onStar = star != null && stage(star.constellation) == Stage.OPEN;
		float meteorTolerance = METEOR_AIM / zoom;
		if (onStar) {
			// A clickable star takes priority: no meteor is caught while a star is selected or right under the aim,
			// otherwise the meteor must be closer than half the distance to the star.
			float to = SkyFrame.between(star.star().direction(), aim);
			// A negative tolerance disables catching, since an angle is never below zero.
			// Otherwise the meteor must be nearer than half the star's distance.
			if (selected != null || to < tolerance() * 0.5F) meteorTolerance = -1F;
			else meteorTolerance = Math.min(meteorTolerance, to * 0.5F);
		}
		if (catchMeteor(now, meteorTolerance)) return;
		if (catchNova(now)) return;
		if (AnomalySights.primary(this, now)) return;
		if (StarSights.primary(this, now)) return;
		if (onStar) {
			if (selected == null) {
				selected = star;
				selectedAt = now;
				pressed = star;
				Ui.play(ModSounds.of("scope.chime"), 1.6F, 0.4F);
			} else if (selected.equals(star)) {
				// Clicking the selected star again deselects it
				selected = null;
			} else {
				join(selected, star, now);
			}
		}
	}

	public void secondary() {
		if (hunt instanceof RiftHunt riftHunt && open() && riftHunt.flip(Util.getMillis())) return;
		// On a known body with a spectrum, show its light
		if (selected == null && hunt == null && open()) {
			var body = bodyAtAim();
			if (body != null && stage(body) == Stage.DONE
				&& Spectra.source(body.id()) != null && ClientSpectra.hasSpectrograph()) {
				ClientSpectra.light(body.id());
				return;
			}
		}
		// Otherwise drop the current selection
		selected = null;
	}

	public void holding(boolean down) {
		if (hunt != null) {
			hunt.holding(down);
			// A press only counts as holding once the view is open.
			holding = down && open();
			return;
		}
		// Releasing over another star after pressing the selected one draws the link
		if (holding && !down && pressed != null && pressed.equals(selected)) {
			var star = starAtAim();
			if (star != null && !star.equals(pressed) && stage(star.constellation) == Stage.OPEN) join(pressed, star, Util.getMillis());
		}
		if (!down) pressed = null;
		holding = down && open();
	}

	public void sneak(boolean down) {
		// Sneak must be released once before pressing it again leaves the view
		if (!down) sneakReleased = true;
		else if (sneakReleased && seconds() > TURN) leave();
	}

	private void join(StarRef first, StarRef second, long now) {
		var a = first.star();
		var b = second.star();
		// Stars from different constellations never form a link.
		int link = first.constellation == second.constellation ? first.constellation.linkBetween(first.index, second.index) : -1;
		if (link < 0 || stage(first.constellation) != Stage.OPEN) {
			strokes.add(new Stroke(a.direction(), b.direction(), true, now));
			toasts.removeIf(toast -> toast.color == Ui.RED); // only one error toast at a time
			toasts.add(new Toast(Texts.sky("wrong"), Ui.RED, now, 1.6F));
			Ui.play(ModSounds.holder("scope.deny"), 0.6F, 0.8F);
			misses.merge(first.constellation.id(), 1, Integer::sum);
			return;
		}
		var constellation = first.constellation;
		var linked = SkyNotes.links(constellation);
		// Continue from the second star if the link was already drawn or it still has links to draw
		boolean move = linked.get(link) || unfinishedAfter(second, link);
		selected = move ? second : null;
		selectedAt = now;
		// Redrawing a known link only moves the selection. It costs nothing and resets no
		// counters.
		if (linked.get(link)) return;
		linked.set(link);
		idle.remove(constellation.id());
		misses.remove(constellation.id());
		strokes.add(new Stroke(a.direction(), b.direction(), false, now));
		int done = linked.cardinality();
		int total = constellation.links().size();
		Ui.play(done == total ? ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME) : ModSounds.of("scope.star"),
			0.7F + 0.8F * done / total, 0.9F);
		if (done == total) complete(constellation, now);
	}

	private void complete(Constellation constellation, long now) {
		selected = null;
		reached.add(constellation.progressId());
		// Offset by 350 ms so the celebration starts with the first melody note, which are then
		// spaced 130 ms apart.
		celebrated.put(constellation.id(), now + 350L);
		report(ObservationPayload.Kind.CONSTELLATION, constellation.id());
		float[] melody = {0.75F, 0.94F, 1.12F, 1.5F};
		for (int i = 0; i < melody.length; i++)
			notes.add(new Note(now + 350L + i * 130L, ModSounds.holder("scope.note"), melody[i], 0.9F));
		toasts.add(new Toast(Texts.sky("added"), Ui.GOLD, now + 1_200L, 3F));
		toasts.add(new Toast(Texts.sky("dust.gained", Stardust.reward(constellation)), Ui.GOLD, now + 1_700L, 3F));
	}

	final Map<String, Long> celebrated = new HashMap<>();

	private void discover(SkyBody body, long now) {
		focus = 0F;
		focusBody = null;
		holding = false; // the button must be pressed again for the next body
		// add returns false for a body already found this session, so it is neither reported nor
		// rewarded again.
		if (!reached.add(body.progressId())) return;
		celebrated.put(body.id(), now);
		report(ObservationPayload.Kind.BODY, body.id());
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8F, 1F);
		float[] chord = {1F, 1.26F, 1.5F, 2F};
		for (int i = 0; i < chord.length; i++)
			notes.add(new Note(now + 150L + i * 140L, ModSounds.holder("act.scope.body"), chord[i], 0.9F));
		toasts.add(new Toast(Component.empty().append(Texts.sky("found")).append(": ")
			.append(Texts.name(body)), Ui.GOLD, now + 300L, 3.5F));
		toasts.add(new Toast(Texts.sky("dust.gained",
			Stardust.reward(body, ClientEvents.active("planet_parade"))), Ui.GOLD, now + 800L, 3.5F));
	}

	/** Sends a finding to the server unless the view is detached. */
	void report(ObservationPayload.Kind kind, String id) {
		if (!detached) Services.NETWORK.sendToServer(new ObservationPayload(kind, id));
	}

	void reach(String progressId) {
		reached.add(progressId);
	}

	void toast(Component text, int color, long start, float seconds) {
		toasts.add(new Toast(text, color, start, seconds));
	}

	void note(long at, Holder<SoundEvent> sound, float pitch, float volume) {
		notes.add(new Note(at, sound, pitch, volume));
	}

	public record StarRef(Constellation constellation, int index) {
		public SkyStar star() {
			return constellation.stars().get(index);
		}
	}

	record Stroke(Vector3f from, Vector3f to, boolean wrong, long start) {
	}

	record Toast(Component text, int color, long start, float seconds) {
	}

	record Meteor(long slot, long start, Vector3f from, Vector3f to, float tail) {
		float progress(long now) {
			return (now - start) / 1000F / METEOR_SECONDS;
		}

		Vector3f at(float progress) {
			// Interpolates the chord between the two unit directions and then renormalizes, so the
			// head stays on the sky sphere.
			return new Vector3f(from).lerp(to, Mth.clamp(progress, 0F, 1F)).normalize();
		}

		float length() {
			return SkyFrame.between(from, to);
		}
	}

	private record Note(long at, Holder<SoundEvent> sound, float pitch, float volume) {
	}
}
