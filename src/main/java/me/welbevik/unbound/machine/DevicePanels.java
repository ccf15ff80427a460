/*
 * Builds and caches the screen layout for each machine kind: of hands out one Panel per Kind,
 * building it on first request through build and keeping it in an EnumMap. build starts every
 * layout with frame, which sets the value count, badge and portrait, adds the energy ring and
 * warnings for powered kinds, and defers a row of upgrade slots. It then chains on the kind's own
 * slots, rings, flows, captions, buttons and status lines. Shared groups of widgets come from
 * helpers that take a half-built panel and add to it. Widgets read numbered panel values, and
 * kind-specific values are offsets from the constants below.
 */
package me.welbevik.unbound.machine;

import java.util.EnumMap;
import java.util.Map;

import me.welbevik.unbound.item.RouteCardItem;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.machine.air.BioreactorBlockEntity;
import me.welbevik.unbound.machine.crushing.Crushing;
import me.welbevik.unbound.machine.fuel.FuelDepotBlockEntity;
import me.welbevik.unbound.machine.fuel.LiquefierBlockEntity;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** One {@link Panel} per kind, shared by every mark. */
public final class DevicePanels {

    /**
     * Value indices shared by widgets: frame puts the badge on OWN − 1 (4) and drives the portrait
     * from WORKING. OXYGEN has the same value as OWN, so field(…, OXYGEN + 1) starts at index 6.
     */
    private static final int OWN = 5, WORKING = 3, OXYGEN = 5, TANK = 6, AIR = 7;
    /**
     * Layout coordinates: CX and CY are the portrait centre, and LEFT and RIGHT are the side slot
     * columns. Flows to side slots start or end 30 units inside them, at 200 and 600.
     */
    private static final int CX = 400, CY = 152, LEFT = 170, RIGHT = 630;
    /**
     * Flows meet the portrait at CX − EDGE = 326 and CX + EDGE = 474. OUTER is the radius of
     * frame's energy ring, and INNER equals the 90 used by the progress and fluid rings.
     */
    private static final int EDGE = 74, OUTER = 108, INNER = 90;

    /**
     * Lazily filled cache: each kind's panel is built once, and the same instance is returned
     * after that.
     */
    private static final Map<Kind, Panel> ALL = new EnumMap<>(Kind.class);

    private DevicePanels() {}

    /**
     * Returns the cached panel for kind, calling build only when the map has no entry for it yet.
     */
    public static Panel of(Kind kind) {
        return ALL.computeIfAbsent(kind, DevicePanels::build);
    }

    /**
     * This switch and the one in theme are switch expressions over Kind with no default, so a new
     * Kind constant will not compile until both have a case for it. Each kind passes a checks
     * count to frame, and the highest value index it reads stays below OWN + checks. For example,
     * the coal generator passes 4, which gives 9 values, and it reads rate at 7. Raise checks when
     * adding a readout past that bound.
     */
    private static Panel build(Kind kind) {
        return switch (kind) {
            // The fuel slot takes only stacks for which burns is true. The fuel ring hugs the slot
            // at radius 44, and the flow runs from just past the ring (222) to the portrait edge
            // (326).
            case COAL_GENERATOR -> frame(kind, 1, 4)
                    .slot(LEFT, CY, Panel.Look.PLAIN, DevicePanels::burns)
                    .ring(LEFT, CY, 44, -140, 140, OWN, TANK, "fuel", Panel.Theme.FUEL)
                    .flow(222, CY, 326, CY, WORKING)
                    .caption(32, 66, "output")
                    .readoutLeft(32, 78, "rate", 7);

            // The sun ring spans −180 to 180, a full circle, where other rings use the 280-degree
            // arc from −140 to 140. The ring reads TANK and AIR, and rate reads OWN.
            case SOLAR_PANEL -> frame(kind, 0, 3)
                    .ring(LEFT, CY, 40, -180, 180, TANK, AIR, "sun", Panel.Theme.FUEL)
                    .flow(222, CY, 326, CY, WORKING)
                    .readout(LEFT, CY - 8, "sun_short", TANK)
                    .caption(32, 66, "output")
                    .readoutLeft(32, 78, "rate", OWN);

            // Each side has an input slot above an output slot that accepts nothing: the left
            // input takes only BATTERY items, the right only CHARGED_BATTERY. Each side has one
            // flow into the centre from its upper slot and one back out to its lower slot, e.g.
            // 200,96 to 338,112, then 338,192 to 200,208.
            case BATTERY -> frame(kind, 4, 2)
                    .slot(LEFT, 96, Panel.Look.PLAIN, stack -> stack.is(ModItems.BATTERY.get()), 16, -1, 0)
                    .slot(LEFT, 208, Panel.Look.OUTPUT, stack -> false)
                    .slot(RIGHT, 96, Panel.Look.PLAIN, stack -> stack.is(ModItems.CHARGED_BATTERY.get()), 16, -1, 0)
                    .slot(RIGHT, 208, Panel.Look.OUTPUT, stack -> false)
                    .flow(200, 96, 338, 112, WORKING)
                    .flow(338, 192, 200, 208, WORKING)
                    .flow(600, 96, 462, 112, WORKING)
                    .flow(462, 192, 600, 208, WORKING)
                    .caption(32, 66, "charge")
                    .caption(670, 66, "drain");

            // Any stack may enter the input slot, while the output slot accepts none. The progress
            // ring sits on the portrait at radius 90, between the two flows.
            case ELECTRIC_FURNACE -> frame(kind, 2, 2)
                    .slot(LEFT, CY, Panel.Look.PLAIN, stack -> true)
                    .slot(RIGHT, CY, Panel.Look.OUTPUT, stack -> false)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "progress", Panel.Theme.FUEL)
                    .flow(200, CY, 326, CY, WORKING)
                    .flow(474, CY, 600, CY, WORKING);

            // Only stacks with a positive oxygenIn value fit the feed slot. The feed ring reads
            // AIR and AIR + 1, and the central oxygen ring reads OWN and TANK.
            case BIOREACTOR -> frame(kind, 1, 5)
                    .slot(LEFT, CY, Panel.Look.PLAIN, stack -> BioreactorBlockEntity.oxygenIn(stack) > 0)
                    .ring(LEFT, CY, 44, -140, 140, AIR, AIR + 1, "feed", Panel.Theme.OXYGEN)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "oxygen", Panel.Theme.OXYGEN)
                    .flow(222, CY, 326, CY, WORKING)
                    .caption(32, 66, "output")
                    .readoutLeft(32, 78, "rate", 9);

            // The suit slot holds one stack for which Suit.hasTank is true. Its flow runs from the
            // centre (326) out to the slot (200), the reverse of the feed flows. The worn caption
            // shows only while AIR equals 1.
            case OXYGEN_TANK -> frame(kind, 1, 4)
                    .slot(LEFT, CY, Panel.Look.PLAIN, Suit::hasTank, 1, -1, 0)
                    .ring(400, CY, 108, -140, 140, OWN, TANK, "oxygen", Panel.Theme.OXYGEN)
                    .flow(326, CY, 200, CY, WORKING)
                    .caption(140, 100, "suit")
                    .centeredWhen(AIR, 1, LEFT, 196, "worn", AIR + 1)
                    .readout(400, 258, "stored", OWN, TANK);

            // field is based at AIR + 1 = 8, so its radius widgets use indices 8 to 13. Nine
            // checks give 14 values, indices 0 to 13, and need reads AIR.
            case OXYGEN_DOME -> field(frame(kind, 0, 9), AIR + 1)
                    .ring(400, CY, INNER, -140, 140, OWN, TANK, "oxygen", Panel.Theme.OXYGEN)
                    .caption(32, 196, "need_caption")
                    .readoutLeft(32, 208, "need", AIR);

            // AIR holds a room state from 0 to 4. State 1 replaces the volume readout with
            // unsealed, state 0 adds the filling note, and states 1 to 4 each put their own alert
            // on the same line.
            case OXYGEN_VENT -> frame(kind, 0, 5)
                    .ring(400, CY, INNER, -140, 140, OWN, TANK, "oxygen", Panel.Theme.OXYGEN)
                    .caption(32, 66, "room")
                    .readoutLeftWhen(AIR, 0, 32, 78, "volume", AIR + 1, AIR + 2)
                    .readoutLeftWhen(AIR, 2, 32, 78, "volume", AIR + 1, AIR + 2)
                    .readoutLeftWhen(AIR, 3, 32, 78, "volume", AIR + 1, AIR + 2)
                    .readoutLeftWhen(AIR, 4, 32, 78, "volume", AIR + 1, AIR + 2)
                    .readoutLeftWhen(AIR, 1, 32, 78, "unsealed")
                    .noteWhen(AIR, 0, 32, 104, "filling")
                    .alertLeftWhen(AIR, 1, 32, 104, "leak")
                    .alertLeftWhen(AIR, 2, 32, 104, "too_big")
                    .alertLeftWhen(AIR, 3, 32, 104, "no_oxygen")
                    .alertLeftWhen(AIR, 4, 32, 104, "no_energy");

            // Four module slots form a 2×2 grid (x 590 and 654, y 122 and 186), and each takes one
            // stack for which SuitModule.of is non-null. AIR + 4 shows the two short readouts when
            // it is 1 and the no_suit alert when it is 0. AIR + 5 gates the worn caption.
            case SUIT_STATION -> frame(kind, 5, 8)
                    .slot(LEFT, CY, Panel.Look.PLAIN, Suit::hasTank, 1, -1, 0)
                    .slot(590, 122, Panel.Look.PLAIN, stack -> SuitModule.of(stack) != null, 1, 11, 1)
                    .slot(654, 122, Panel.Look.PLAIN, stack -> SuitModule.of(stack) != null, 1, 11, 1)
                    .slot(590, 186, Panel.Look.PLAIN, stack -> SuitModule.of(stack) != null, 1, 11, 1)
                    .slot(654, 186, Panel.Look.PLAIN, stack -> SuitModule.of(stack) != null, 1, 11, 1)
                    .ring(LEFT, CY, 44, -140, 140, AIR, AIR + 1, "suit_oxygen", Panel.Theme.OXYGEN)
                    .ring(LEFT, CY, 60, -140, 140, AIR + 2, AIR + 3, "suit_charge", Panel.Theme.ENERGY)
                    .flow(236, CY, 326, CY, WORKING)
                    .caption(560, 74, "modules")
                    .centeredWhen(AIR + 4, 1, LEFT, 226, "oxygen_short", AIR, AIR + 1)
                    .centeredWhen(AIR + 4, 1, LEFT, 240, "energy_short", AIR + 2, AIR + 3)
                    .alertWhen(AIR + 4, 0, LEFT, 226, "no_suit")
                    .centeredWhen(AIR + 5, 1, LEFT, 66, "worn");

            // The left input takes stacks that fuelOf maps to a non-null fuel, and the right input
            // takes empty canisters. AIR picks which of the four fuel names shows. Button 0 is
            // tied to AIR + 1, and its hint appears only while that value is 0.
            case FUEL_DEPOT -> frame(kind, 4, 4)
                    .slot(LEFT, 96, Panel.Look.PLAIN, stack -> FuelDepotBlockEntity.fuelOf(stack) != null, 16, -1, 0)
                    .slot(LEFT, 208, Panel.Look.OUTPUT, stack -> false)
                    .slot(RIGHT, 96, Panel.Look.PLAIN, stack -> stack.is(ModItems.EMPTY_CANISTER.get()), 16, -1, 0)
                    .slot(RIGHT, 208, Panel.Look.OUTPUT, stack -> false)
                    .ring(400, CY, OUTER, -140, 140, OWN, TANK, "fuel", Panel.Theme.FUEL)
                    .readout(400, 258, "fuel_short", OWN, TANK)
                    .flow(200, 96, 338, 112, WORKING)
                    .flow(338, 192, 200, 208, WORKING)
                    .flow(600, 96, 462, 112, WORKING)
                    .flow(462, 192, 600, 208, WORKING)
                    .caption(32, 66, "kind_caption")
                    .noteWhen(AIR, 0, 32, 78, "chemical")
                    .noteWhen(AIR, 1, 32, 78, "helium")
                    .noteWhen(AIR, 2, 32, 78, "pearl")
                    .noteWhen(AIR, 3, 32, 78, "coolant")
                    .button(0, 32, 139, 176, "switch_fuel", AIR + 1)
                    .noteWhen(AIR + 1, 0, 32, 171, "switch_hint");

            // craft wraps the frame together with its fuel ring and readout. The fuel kind notes
            // then read index 12, which fits inside the 14 values that 9 checks give.
            case LAUNCH_GANTRY -> craft(frame(kind, 0, 9)
                    .ring(400, CY, OUTER, -140, 140, OWN, TANK, "fuel", Panel.Theme.FUEL)
                    .readout(400, 258, "fuel_short", OWN, TANK))
                    .caption(32, 150, "kind_caption")
                    .noteWhen(12, 0, 32, 162, "chemical")
                    .noteWhen(12, 1, 32, 162, "helium")
                    .noteWhen(12, 2, 32, 162, "pearl")
                    .noteWhen(12, 3, 32, 162, "coolant");

            // field is based at AIR + 2 = 9 and uses button ids 0 to 2, so the strength buttons
            // take ids 3 and 4, tied to AIR and AIR + 1. Ten checks give the 15 values needed for
            // field's top index, 14.
            case GRAVITY_GENERATOR -> field(frame(kind, 0, 10), AIR + 2)
                    .caption(32, 150, "strength_caption")
                    .button(3, 32, 164, 26, "smaller", AIR)
                    .readout(120, 169, "strength", TANK)
                    .button(4, 182, 164, 26, "larger", AIR + 1)
                    .caption(32, 206, "draw_caption")
                    .readoutLeft(32, 218, "draw", OWN);

            // In craft's list, bays 2 and 3 are shuttle and bell; for those two bays a by_hand
            // alert is added below the fuel and cells notes at 78 and 92.
            case CHARGING_GANTRY -> craft(frame(kind, 0, 9))
                    .alertLeftWhen(13, 2, 32, 106, "by_hand")
                    .alertLeftWhen(13, 3, 32, 106, "by_hand");

            // OXYGEN + 1 is index 6, so the radius widgets use 6 to 11, which is exactly the range
            // 7 checks allow.
            case ACID_SCRUBBER -> field(frame(kind, 0, 7), OXYGEN + 1)
                    .caption(32, 150, "draw_caption")
                    .readoutLeft(32, 162, "draw", OWN);

            // slotAt places a second slot at index 1, on the same spot as the feed slot; it
            // accepts no stack and has limits 64, 0 and Integer.MAX_VALUE. canisters then adds the
            // canister input and output on the right.
            case PEARL_LIQUEFIER -> canisters(frame(kind, 4, 5)
                    .slot(LEFT, CY, Panel.Look.PLAIN, stack -> LiquefierBlockEntity.feedIn(kind, stack) > 0)
                    .slotAt(1, LEFT, CY, Panel.Look.PLAIN, stack -> false, 64, 0, Integer.MAX_VALUE))
                    .ring(LEFT, CY, 44, -140, 140, AIR, AIR + 1, "feed", Panel.Theme.GRAVITY)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "fluid", Panel.Theme.GRAVITY)
                    .flow(222, CY, 326, CY, WORKING)
                    .caption(32, 66, "output")
                    .readoutLeft(32, 78, "rate", 9);

            // Two feeds sit on the left: one is checked by feedIn and one by binderIn, and each
            // has its own ring of radius 34. Both flows end on the centre, at 338,112 and 338,192.
            case CRYO_STILL -> canisters(frame(kind, 4, 7)
                    .slot(LEFT, 96, Panel.Look.PLAIN, stack -> LiquefierBlockEntity.feedIn(kind, stack) > 0)
                    .slot(LEFT, 208, Panel.Look.PLAIN, stack -> LiquefierBlockEntity.binderIn(kind, stack) > 0))
                    .ring(LEFT, 96, 34, -140, 140, AIR, AIR + 1, "feed", Panel.Theme.OXYGEN)
                    .ring(LEFT, 208, 34, -140, 140, AIR + 3, AIR + 4, "binder", Panel.Theme.FUEL)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "fluid", Panel.Theme.OXYGEN)
                    .flow(210, 96, 338, 112, WORKING)
                    .flow(210, 208, 338, 192, WORKING)
                    .caption(32, 150, "output")
                    .readoutLeft(32, 162, "rate", 9);

            // Same layout as the electric furnace, except that the input takes only stacks that
            // Crushing.accepts.
            case CRUSHER -> frame(kind, 2, 2)
                    .slot(LEFT, CY, Panel.Look.PLAIN, Crushing::accepts)
                    .slot(RIGHT, CY, Panel.Look.OUTPUT, stack -> false)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "progress", Panel.Theme.FUEL)
                    .flow(200, CY, 326, CY, WORKING)
                    .flow(474, CY, 600, CY, WORKING);

            // There is no input slot: AIR state 0 shows no_melt and state 1 shows pumping, both in
            // the left column where other kinds draw a slot.
            case MELT_PUMP -> frame(kind, 1, 3)
                    .slot(RIGHT, CY, Panel.Look.OUTPUT, stack -> false)
                    .ring(400, CY, 90, -140, 140, OWN, TANK, "progress", Panel.Theme.FUEL)
                    .flow(474, CY, 600, CY, WORKING)
                    .alertWhen(AIR, 0, LEFT, CY, "no_melt")
                    .centeredWhen(AIR, 1, LEFT, CY, "pumping");

            // Same radius group as the acid scrubber, based at index 6, with the fed readout on
            // OWN.
            case INDUCTOR -> field(frame(kind, 0, 7), OXYGEN + 1)
                    .caption(32, 150, "fed_caption")
                    .readoutLeft(32, 162, "fed", OWN);

            // AIR holds the sample state: 0 is empty (shown as an alert), 1 is exposing and 2 is
            // ready. The slot takes up to 64 of a stack for which Spectra.sample is non-null.
            case SPECTRAL_LAB -> frame(kind, 1, 3)
                    .slot(LEFT, CY, Panel.Look.PLAIN, stack -> Spectra.sample(stack) != null, 64, -1, 0)
                    .ring(LEFT, CY, 44, -140, 140, OWN, TANK, "exposure", Panel.Theme.STATION)
                    .flow(222, CY, 326, CY, WORKING)
                    .caption(32, 66, "sample")
                    .alertLeftWhen(AIR, 0, 32, 78, "empty")
                    .noteWhen(AIR, 1, 32, 78, "exposing")
                    .noteWhen(AIR, 2, 32, 78, "ready");

            // Eleven checks give 16 values, enough for mail's status at index 14 and its sent
            // count at AIR + 8 = 15.
            case MAIL_STATION -> mail(frame(kind, 14, 11));

            // The input takes any stack. AIR + 2 picks the bare or the linked caption, and the
            // types line reads AIR and AIR + 1.
            case STORAGE_CELL -> frame(kind, 1, 5)
                    .slot(LEFT, CY, Panel.Look.PLAIN, stack -> true)
                    .ring(400, CY, OUTER, -140, 140, OWN, TANK, "fill", Panel.Theme.STATION)
                    .flow(200, CY, 326, CY, WORKING)
                    .readout(400, 258, "stored", OWN, TANK)
                    .centered(CX, 280, "types", AIR, AIR + 1)
                    .caption(32, 66, "input")
                    .captionWhen(AIR + 2, 0, 32, 214, "bare")
                    .captionWhen(AIR + 2, 1, 32, 214, "linked");

            // Two checks give 7 values, indices 0 to 6, just enough for the cells readout on OWN
            // and TANK. Button 0 is given -1 as its value index.
            case STORAGE_TERMINAL -> frame(kind, 0, 2)
                    .caption(32, 66, "cells_caption")
                    .readoutLeft(32, 78, "cells", OWN, TANK)
                    .caption(32, 110, "upgrades_hint")
                    .button(0, 32, 150, 176, "to_storage", -1);

            // The frame's 4 checks give 9 values, which cover the assembler's state at AIR and its
            // made count at AIR + 1.
            case ASSEMBLER -> assembler(frame(kind, 11, 4));

            // AIR + 2 shows moving when it is 1 and descent when it is 4. A separate index, OWN +
            // 6, raises no_energy at the same spot, CX, 280.
            case LIFT -> frame(kind, 0, 7)
                    .caption(32, 66, "shaft")
                    .readoutLeft(32, 78, "rails", AIR, AIR + 1)
                    .caption(32, 106, "floors_caption")
                    .readoutLeft(32, 118, "floors", OWN)
                    .caption(32, 146, "speed_caption")
                    .readoutLeft(32, 158, "speed", OWN + 5)
                    .button(1, 32, 196, 176, "floors_button", -1)
                    .centeredWhen(AIR + 2, 1, CX, 280, "moving")
                    .centeredWhen(AIR + 2, 4, CX, 280, "descent")
                    .alertWhen(OWN + 6, 1, CX, 280, "no_energy");

            // The guests toggle is tied to OWN + 1 and OWN, and the charge ring uses AIR and AIR +
            // 1. AIR + 3 = 10 is the top index that 6 checks allow.
            case JUMP_PAD -> frame(kind, 0, 6)
                    .ring(400, CY, 90, -140, 140, AIR, AIR + 1, "charge", Panel.Theme.OXYGEN)
                    .caption(32, 66, "guests")
                    .toggle(1, 32, 80, 176, "shut", "open", OWN + 1, OWN)
                    .caption(32, 122, "range_caption")
                    .readoutLeft(32, 134, "range", OWN + 4)
                    .button(2, 32, 172, 176, "roster", -1)
                    .centeredWhen(AIR + 3, 1, CX, 280, "charging");

            case DRONE_NEST -> nest(frame(kind, 4, 6));

            // Toggle id 0 switches between taking and giving on OWN + 1 and OWN. The alone alert
            // appears when AIR + 1 is 0.
            case CONVERTER -> frame(kind, 0, 4)
                    .caption(32, 66, "mode")
                    .toggle(0, 32, 80, 150, "taking", "giving", OWN + 1, OWN)
                    .caption(32, 150, "passed_caption")
                    .readoutLeft(32, 162, "passed", AIR)
                    .alertLeftWhen(AIR + 1, 0, 32, 196, "alone");
        };
    }

    private static Panel mail(Panel panel) {
        // Five outgoing slots, then a 3×3 incoming tray that can only be taken from.
        for (int i = 0; i < 5; i++)
            panel.slot(54 + i * 46, CY, Panel.Look.CARGO, stack -> true, 1, -1, 0);
        // Each tray slot's column is i % 3 and its row is i / 3, spaced 46 apart; e.g. i = 5 gives
        // column 2 at x 682 and row 1 at y 152. Both loops discard what slot returns and keep
        // adding to the same panel object.
        for (int i = 0; i < 9; i++)
            panel.slot(590 + i % 3 * 46, 106 + i / 3 * 46, Panel.Look.CARGO,
                    Panel.TAKE_ONLY, 64, -1, 0);

        // modes (14) holds the station status, mode (5) starts the three mode buttons, and filter
        // (8) starts the three filter buttons.
        int modes = 14, mode = OWN, filter = AIR + 1;
        // Button ids 0 and 1 each appear three times through buttonWhen, once per value index. The
        // priority buttons, ids 2 and 3, sit on either side of the readout on AIR + 4, the same
        // shape as field's radius row.
        return panel
                .caption(32, 66, "mode")
                .buttonWhen(0, 32, 80, 228, "receive", mode)
                .buttonWhen(0, 32, 80, 228, "send", mode + 1)
                .buttonWhen(0, 32, 80, 228, "serve", mode + 2)
                .caption(32, 116, "filter")
                .buttonWhen(1, 32, 180, 228, "by_item", filter)
                .buttonWhen(1, 32, 180, 228, "by_tag", filter + 1)
                .buttonWhen(1, 32, 180, 228, "by_mod", filter + 2)
                .caption(32, 216, "priority")
                .button(2, 32, 230, 26, "smaller", AIR + 5)
                .readout(120, 235, "priority_value", AIR + 4)
                .button(3, 182, 230, 26, "larger", AIR + 6)
                .caption(568, 66, "tray")
                .caption(568, 232, "sent", AIR + 8)
                .centeredWhen(modes, 0, CX, 280, "ready")
                .alertWhen(modes, 1, CX, 280, "no_tube")
                .alertWhen(modes, 2, CX, 280, "no_target")
                .alertWhen(modes, 3, CX, 280, "jam")
                .alertWhen(modes, 4, CX, 280, "no_energy");
    }

    private static Panel assembler(Panel panel) {
        // The card slot holds one stack and requires the RECIPE data component.
        panel.slot(54, 92, Panel.Look.CARGO, stack -> stack.has(ModComponents.RECIPE.get()), 1, -1, 0);
        // The parts grid has columns at 140, 186 and 232 and rows at 106, 152 and 198. The flow
        // from 254 starts just right of the last column.
        for (int i = 0; i < 9; i++)
            panel.slot(140 + i % 3 * 46, 106 + i / 3 * 46, Panel.Look.CARGO,
                    stack -> true, 64, -1, 0);
        // state is AIR (7): 0 shows ready, and each of 1 to 5 raises its own alert.
        int state = AIR;
        return panel
                .slot(RIGHT, CY, Panel.Look.OUTPUT, stack -> false)
                .ring(400, CY, 90, -140, 140, OWN, TANK, "progress", Panel.Theme.FUEL)
                .flow(254, CY, 326, CY, WORKING)
                .flow(474, CY, 600, CY, WORKING)
                .caption(32, 58, "card")
                .caption(118, 66, "parts")
                .caption(602, 196, "made", AIR + 1)
                .centeredWhen(state, 0, CX, 280, "ready")
                .alertWhen(state, 1, CX, 280, "no_card")
                .alertWhen(state, 2, CX, 280, "missing")
                .alertWhen(state, 3, CX, 280, "output_full")
                .alertWhen(state, 4, CX, 280, "no_energy")
                .alertWhen(state, 5, CX, 280, "bad_card");
    }

    private static Panel nest(Panel panel) {
        // Route card slots sit at x 54, 100, 146 and 192; each takes one RouteCardItem, and the
        // last argument, i + 1, numbers them 1 to 4.
        for (int i = 0; i < 4; i++)
            panel.slot(54 + i * 46, 104, Panel.Look.CARGO,
                    stack -> stack.getItem() instanceof RouteCardItem, 1, 4, i + 1);
        // checks here is value index 5, the same as OWN, not the count passed to frame. Statuses
        // 0, 2, 5 and 6 show as plain text, and 1, 3 and 4 as alerts.
        int checks = 5;
        return panel
                .ring(400, CY, 90, -140, 140, OWN + 1, AIR, "battery", Panel.Theme.OXYGEN)
                .caption(32, 66, "routes")
                .caption(32, 140, "range_caption")
                .readoutLeft(32, 152, "range", AIR + 1)
                .caption(32, 178, "cargo_caption")
                .readoutLeft(32, 190, "cargo", AIR + 2)
                .caption(32, 216, "trips", AIR + 3)
                .centeredWhen(checks, 0, CX, 280, "ready")
                .alertWhen(checks, 1, CX, 280, "no_card")
                .centeredWhen(checks, 2, CX, 280, "no_work")
                .alertWhen(checks, 3, CX, 280, "far")
                .alertWhen(checks, 4, CX, 280, "no_path")
                .centeredWhen(checks, 5, CX, 280, "charging")
                .centeredWhen(checks, 6, CX, 280, "flying");
    }

    /**
     * Radius group at base: blocks reads base and base + 1, the toggle base + 3 and base + 2, and
     * the buttons base + 4 and base + 5. A caller therefore needs six free indices from base; with
     * base 8 the top one is 13. Button ids 0 to 2 are used here.
     */
    private static Panel field(Panel panel, int base) {
        return panel
                .caption(32, 66, "radius")
                .button(0, 32, 80, 26, "smaller", base + 4)
                .readout(120, 85, "blocks", base, base + 1)
                .button(1, 182, 80, 26, "larger", base + 5)
                .toggle(2, 32, 120, 176, "show", "hide", base + 3, base + 2);
    }

    /**
     * Right-hand canister column laid out like the fuel depot's: empty canisters go in at the top
     * (up to 16) with the output below, and flows run in at 112 and out at 192.
     */
    private static Panel canisters(Panel panel) {
        return panel
                .slot(RIGHT, 96, Panel.Look.PLAIN, stack -> stack.is(ModItems.EMPTY_CANISTER.get()), 16, -1, 0)
                .slot(RIGHT, 208, Panel.Look.OUTPUT, stack -> false)
                .flow(600, 96, 462, 112, WORKING)
                .flow(462, 192, 600, 208, WORKING);
    }

    /** Every kind draws its own portrait and shows an upgrade row. */
    private static Panel frame(Kind kind, int page, int checks) {
        // values gets OWN + checks, so checks counts the kind's values above the shared ones. The
        // portrait builds an ItemStack of the device block for whatever mark number it is given.
        Panel panel = Panel.of(kind.id(), theme(kind))
                .values(OWN + checks)
                .badge(OWN - 1)
                .portrait(400, CY, 0, mark -> new ItemStack(
                        ModBlocks.device(kind, Mark.byNumber(mark)).get()), WORKING);

        // Powered kinds get the energy ring at radius OUTER and an energy readout, both on values
        // 1 and 2.
        if (kind.powered()) panel
                .ring(400, CY, OUTER, -140, 140, 1, 2, "energy", Panel.Theme.ENERGY)
                .readout(400, 258, "energy_short", 1, 2);

        // The oxygen_short line at CX, 280 appears only for kinds that are both piped and powered.
        if (kind.piped() && kind.powered())
            panel.centered(CX, 280, "oxygen_short", OWN, TANK);
        if (kind.powered() && kind != Kind.COAL_GENERATOR && kind != Kind.SOLAR_PANEL && kind != Kind.BATTERY && kind != Kind.CONVERTER)
            // Generators, batteries and converters never show the starved warning.
            panel.starved(1, 3, CX, 280);

        // The upgrade slots are passed to later with page instead of being added now. The lambda
        // captures panel and kind, so it adds them to this same panel when it runs.
        panel.later(page, () -> {
            // Four slots are stacked 48 apart from y 76 (76, 124, 172, 220); each holds one
            // upgrade and is numbered 1 to 4 by slot + 1.
            for (int slot = 0; slot < 4; slot++)
                panel.slot(752, 76 + slot * 48, Panel.Look.UPGRADE,
                        stack -> {
                            Upgrade upgrade = Upgrade.of(stack);
                            // A stack fits only if Upgrade.of recognises it and that upgrade fits
                            // this kind.
                            return upgrade != null && upgrade.fits(kind);
                        }, 1, 0, slot + 1);
        });
        return panel;
    }

    /**
     * Frame colour scheme for each kind. Rings pass their own Theme, which need not match this
     * one.
     */
    private static Panel.Theme theme(Kind kind) {
        return switch (kind) {
            case COAL_GENERATOR, SOLAR_PANEL, BATTERY, ELECTRIC_FURNACE -> Panel.Theme.ENERGY;
            case BIOREACTOR, OXYGEN_TANK, OXYGEN_DOME, OXYGEN_VENT, SUIT_STATION -> Panel.Theme.OXYGEN;
            case FUEL_DEPOT, LAUNCH_GANTRY -> Panel.Theme.FUEL;
            case GRAVITY_GENERATOR -> Panel.Theme.GRAVITY;
            case ACID_SCRUBBER -> Panel.Theme.ACID;
            case CRUSHER -> Panel.Theme.STATION;
            case PEARL_LIQUEFIER -> Panel.Theme.GRAVITY;
            case CRYO_STILL -> Panel.Theme.OXYGEN;
            case INDUCTOR -> Panel.Theme.ENERGY;
            case SPECTRAL_LAB -> Panel.Theme.GRAVITY;
            case MAIL_STATION -> Panel.Theme.OXYGEN;
            case STORAGE_CELL, STORAGE_TERMINAL -> Panel.Theme.STATION;
            case ASSEMBLER -> Panel.Theme.FUEL;
            case LIFT -> Panel.Theme.ENERGY;
            case JUMP_PAD -> Panel.Theme.OXYGEN;
            case DRONE_NEST -> Panel.Theme.ACID;
            case CONVERTER -> Panel.Theme.STATION;
            case CHARGING_GANTRY -> Panel.Theme.ENERGY;
            case MELT_PUMP -> Panel.Theme.FUEL;
        };
    }

    /** Shared by the rocket gantries: what sits in the bay, with its fuel and cells. */
    private static Panel craft(Panel panel) {
        // Bay names indexed by value 13: 0 is none, 1 rocket, 2 shuttle and 3 bell. Each name also
        // prefixes a message key, e.g. rocket_caption is not used but rocket_fuel is.
        String[] bays = {"none", "rocket", "shuttle", "bell"};
        for (int bay = 0; bay < bays.length; bay++)
            panel.captionWhen(13, bay, 32, 66, bays[bay]);
        panel.alertLeftWhen(13, 0, 32, 78, "no_rocket");
        // The loop starts at 1, so an empty bay gets only the no_rocket alert. For bay 2,
        // shuttle_fuel reads OWN + 3 and OWN + 4 (8 and 9), and shuttle_cells reads 10 and 11.
        for (int bay = 1; bay < bays.length; bay++) {
            panel.noteWhen(13, bay, 32, 78, bays[bay] + "_fuel", OWN + 3, OWN + 4);
            panel.noteWhen(13, bay, 32, 92, bays[bay] + "_cells", OWN + 5, OWN + 6);
        }
        return panel;
    }

    /**
     * Coal generator slot filter: a stack fits only when it carries the COOKING_FUEL data
     * component.
     */
    private static boolean burns(ItemStack stack) {
        return stack.has(DataComponents.COOKING_FUEL);
    }
}
