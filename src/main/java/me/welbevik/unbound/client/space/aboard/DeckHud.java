package me.welbevik.unbound.client.space.aboard;

import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.hud.NoticeHud;
import me.welbevik.unbound.network.DeckStatusPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The deck HUD — flown from the console, or the ground readouts.
 */
public final class DeckHud {

	private static final String KEY = "aboard.unbound.";

	/// What we last asked the notice service to hold — be it the
	/// board/pilot hint or the ship-specific repair/refuel one — so a change
	/// of need or of sight releases the old line.
	private static Notice.@Nullable Kind groundKind;
	private static @Nullable Component groundText;

	private DeckHud() {}

	/** The component's text in upper case, for the cockpit readouts. */
	public static Component caps(Component c) {
		// This flattens to a literal, so styling and translation structure are lost. Locale.ROOT
		// keeps the upper-casing the same in every locale.
		return Component.literal(c.getString().toUpperCase(java.util.Locale.ROOT));
	}

	/**
	 * @return whether the deck readouts or a ground hint were drawn.
	 */
	public static boolean draw(GuiGraphicsExtractor g) {
		var mc = Minecraft.getInstance();
		// Off the deck, or before any deck status has arrived, the ground readouts are drawn
		// instead.
		if (!DeckView.active()) return ground(g, mc);

		var status = DeckView.status();
		if (status == null) return ground(g, mc);

		var view = Ui.begin(g, 0, 0);
		var w = view.width();
		var h = view.height();

		// A hidden HUD skips the readouts, but the sleep fade below is still drawn.
		if (!mc.gui.hud.isHidden()) {
			// Ship form and class, then the live state line.
			Component form = status.form().isEmpty()
					? Component.translatable("entity.unbound.ship")
					: Component.translatable("ship.unbound.form." + status.form());
			HudLayout.lines(
					g, HudLayout.Zone.TOP_LEFT, "deck channel", 3, 26, 20,
					new Component[]{caps(Component.translatable(
							KEY + "hud.header", form, status.klass())), caps(state(status))},
					new int[]{Ui.alpha(Ui.CYAN, 0.9f), Ui.TEXT_DIM});
			// A corner bracket at the top left.
			int bi = Ui.alpha(Ui.CYAN, 0.4f);
			g.fill(12, 12, 42, 13, bi);
			g.fill(12, 12, 13, 42, bi);

			// Focus relay: what you're looking at and what key does it.
			Component h1 = hint(mc);
			if (h1 != null) {
				Component detail = detail(mc, status);
				if (detail != null) {
					HudLayout.lines(
							g, HudLayout.Zone.BELOW, "deck hint", 30, w / 2, h / 2 + 22,
							new Component[]{KeyHint.upper(h1), caps(detail)},
							new int[]{Ui.alpha(Ui.TEXT, 0.85f), Ui.alpha(Ui.GOLD, 0.85f)});
				} else {
					HudLayout.line(
							g, HudLayout.Zone.BELOW, "deck hint", 30, w / 2, h / 2 + 22,
							KeyHint.upper(h1), Ui.alpha(Ui.TEXT, 0.85f));
				}
			}
		}

		// The long sleep: fade to dark, then show the course being held.
		float sleep = DeckView.sleep();
		if (sleep > 0f) {
			g.fill(0, 0, w, h, Ui.alpha(0xFF020308, Math.min(1f, sleep)));
			// The held course is shown only once the screen is almost fully dark.
			if (sleep > 0.9f) {
				me.welbevik.unbound.space.autopilot.Voyage leg = DeckView.voyage();
				Component hold = leg == null || leg.target.isEmpty()
						? Component.translatable(KEY + "hud.course")
						: Component.translatable("space.unbound.body." + leg.target);
				float pulse = 0.55f + 0.35f * Mth.sin(Util.getMillis() / 400f);
				Ui.textCentered(g, caps(Component.translatable(KEY + "hud.sleeping", hold)),
						w / 2, h / 2 - 6, Ui.alpha(Ui.TEXT_DIM, pulse), 1);
			}
		}

		Ui.end(g);
		return true;
	}

	/** The live readout line: a held course countdown, the piloting state, or the rest. */
	private static Component state(DeckStatusPayload s) {
		var voyage = DeckView.voyage();
		var mc = Minecraft.getInstance();
		// Without a level, time is 0.
		double gt = mc.level == null ? 0 : mc.level.getGameTime();
		ResourceKey<Level> space = DeckView.world();
		// A voyage only counts when it runs in the same space the deck view is in.
		if (voyage != null && space != null && voyage.space.equals(space)) {
			Component target = voyage.target.isEmpty()
					? Component.translatable(KEY + "hud.course")
					: Component.translatable(
							"space.unbound.body." + voyage.target);
			if (voyage.arrived(gt)) return Component.translatable(KEY + "hud.holding", target);
			long eta = Math.round(voyage.remainingTicks(gt) / 20.0);
			return Component.translatable(KEY + "hud.autopilot", target)
					.append(" · ")
					.append(Component.translatable(KEY + "hud.remaining",
							Math.round(voyage.remaining(gt)), eta / 60, String.format("%02d", eta % 60)));
		}
		if (!s.pilot().isEmpty()) return Component.translatable(KEY + "hud.piloted", s.pilot());

		Vec3 pos = DeckView.position(0f);
		// In space the nearest body is named, and on a planet the body the level belongs to. With
		// no known world a dash is shown.
		SpaceMap.Body near = space == null ? null
				: (SpaceMap.isSpace(space)
				? SpaceMap.nearest(space, pos)
				: SpaceMap.bodyOf(space));
		Component place = near == null ? Component.literal("—")
				: Component.translatable("space.unbound.body." + near.id());
		return Component.translatable(KEY
				+ (space != null && SpaceMap.isSpace(space) ? "hud.drifting" : "hud.parked"), place);
	}

	/**
	 * The ground readouts, via the shared {@link Notice notice service}: the
	 * hint for a ship in sight, or the warning that somebody else is flying it.
	 *
	 * @param g the GUI graphics to draw into.
	 * @param mc the current Minecraft instance.
	 * @return whether a ground hint was shown this frame.
	 */
	private static boolean ground(GuiGraphicsExtractor g, Minecraft mc) {
		// Sight, recomputed every frame.
		Notice.Kind kind = null;
		Component text = null;
		// Ship hints are shown only on foot, with the HUD visible and no screen open.
		if (mc.player != null && !mc.player.isPassenger() && !mc.gui.hud.isHidden() && mc.gui.screen() == null) {
			if (mc.hitResult instanceof EntityHitResult eh && eh.getEntity() instanceof ShipEntity ship
					&& (ship.landed() || SpaceMap.isSpace(ship.level()))) {
				text = groundHint(mc, ship, eh.getLocation().subtract(ship.position()));
				// The "somebody else is flying it" line is picked out by its translation key and
				// raised as a warning.
				kind = text.getContents() instanceof TranslatableContents t
						&& t.getKey().equals(KEY + "ground.guest_helm")
						? Notice.Kind.WARN
						: Notice.Kind.HINT;
			}
		}

		// Release by identity, not by ==: a fresh Component is built for the
		// same key every frame.
		if (groundKind != null && groundText != null
				&& (kind == null || !Notice.identity(kind, text)
				.equals(Notice.identity(groundKind, groundText)))) {
			NoticeHud.release(groundKind, groundText);
		}
		// This is stored even when nothing is in sight, so the next frame has nothing left to
		// release.
		groundKind = kind;
		groundText = text;
		if (kind == null) return false;

		// Re-asserted every frame the ship stays in sight; the release above drops it.
		Notice.showHeld(kind, text);
		return true;
	}

	/**
	 * The hint for a ship seen from outside: what the held item does to it,
	 * or how to board and fly it.
	 */
	private static Component groundHint(Minecraft mc, ShipEntity ship, Vec3 hit) {
		// The player is non-null here, because ground() checks it before calling.
		ItemStack tool = mc.player.getMainHandItem();
		// Holding something other than the hatch hand gives a hint for that item: beacon, refuel
		// when it holds fuel, raise for a wrecked ship, otherwise repair.
		if (!Boarding.hatchHand(ship, tool)) {
			return Component.translatable(KEY + (tool.getItem() instanceof me.welbevik.unbound.space.ship.ShipBeaconItem
							? "ground.beacon"
							: me.welbevik.unbound.space.ship.ShipUpkeep.fuelIn(ship, tool) > 0
							? "ground.refuel"
							: ship.kit().wrecked() ? "ground.raise" : "ground.repair"),
					use(mc));
		}
		boolean hatch = Boarding.hatch(ship, hit);
		if (!me.welbevik.unbound.space.ship.ShipUpkeep.mayPilot(ship, mc.player)) {
			// The seat hint appears only while someone flies the ship and a seat is still free.
			boolean bell = ship.pilot() != null && ship.getPassengers().size() < ship.form().seats();
			return hatch ? Component.translatable(KEY + "ground.guest_hatch", use(mc))
					: bell ? Component.translatable(KEY + "ground.guest_seat", use(mc))
					: Component.translatable(KEY + "ground.guest_helm", ship.kit().ownerName());
		}
		return Component.translatable(KEY + (hatch ? "ground.hatch" : "ground.cockpit"), use(mc))
				.append(" · ")
				.append(Component.translatable(
						KEY + "ground.console", ModKeys.name(mc.options.keyShift), use(mc)));
	}

	/** The key the world itself answers under. */
	private static Component use(Minecraft mc) {
		return ModKeys.name(mc.options.keyUse);
	}

	/** The quiet second line: what a fixture you're aiming at can answer. */
	private static @Nullable Component detail(Minecraft mc, DeckStatusPayload status) {
		if (mc.hitResult instanceof BlockHitResult bh && mc.level != null
				&& mc.level.getBlockState(bh.getBlockPos()).getBlock()
				instanceof me.welbevik.unbound.block.aboard.DeckFixtureBlock fixture) {
			return switch (fixture.fixture()) {
				case CHART -> state(status);
				case MODULES -> {
					var line = Component.translatable(
							KEY + "hud.modules", status.modules().size(), Math.max(status.slots(), status.modules().size()));
					// Only the first four modules are named. Bare ids take the mod namespace, and
					// ids that fail to parse are left out.
					for (int i = 0; i < status.modules().size() && i < 4; i++) {
						var id = net.minecraft.resources.Identifier.tryParse(
								status.modules().get(i).contains(":")
										? status.modules().get(i)
										: me.welbevik.unbound.ModCommon.id(status.modules().get(i)).toString());
						if (id != null) {
							line.append(i == 0 ? " · " : ", ")
									.append(new net.minecraft.world.item.ItemStack(
											net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id)).getHoverName());
						}
					}
					yield line.append(" · ").append(Component.translatable(KEY + "hud.modules_where"));
				}
				default -> null;
			};
		}
		return null;
	}

	private static boolean docked(Minecraft mc) {
		ResourceKey<Level> space = DeckView.space();
		if (space == null || mc.level == null) return false;
		var voyage = DeckView.voyage();
		// Docked means no voyage is underway and a station lies within 2.0 of the deck position.
		return (voyage == null || voyage.arrived(mc.level.getGameTime()))
				&& Stations.near(space, DeckView.position(1f), 2.0) != null;
	}

	/**
	 * The use hint for the deck fixture in sight, or null when none is.
	 */
	private static @Nullable Component hint(Minecraft mc) {
		if (mc.hitResult instanceof BlockHitResult bh
				&& mc.hitResult.getType() == HitResult.Type.BLOCK && mc.level != null) {
			var state = mc.level.getBlockState(bh.getBlockPos());
			if (state.getBlock() instanceof me.welbevik.unbound.block.aboard.DeckFixtureBlock fixture) {
				// A hatch opened in space away from a station gets its own hint, with no key
				// shown.
				return fixture.fixture() == Boarding.Fixture.HATCH && DeckView.space() != null
						&& !docked(mc)
						? Component.translatable(KEY + "use.hatch_space")
						: Component.translatable(KEY + "use." + fixture.fixture().name()
						.toLowerCase(java.util.Locale.ROOT), use(mc));
			}
		}
		return null;
	}
}
