/*
 * Holds the value indices and state codes that machines return from value(int), and builds the
 * panel layout for each machine. The index constants choose which value is read. The state codes
 * are returned for STATE, and alertWhen and centeredWhen compare against them to choose a message.
 */
package me.welbevik.unbound.block.machine;

import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.ItemStack;

public final class MachinePanels {

    /**
     * Indices passed to value(int); the refinery panel declares 6 values and the charging station
     * 3, so the station uses only PROGRESS, TIME and STATE.
     */
    public static final int PROGRESS = 0;
    public static final int TIME = 1;
    public static final int STATE = 2;
    public static final int BUFFER = 3;
    public static final int NEEDED = 4;
    public static final int MAKING = 5;

    /**
     * Codes returned for STATE; both machines share one numbering, so each code means the same on
     * either panel.
     */
    public static final int WORKING = 0;
    public static final int NEED_CANISTERS = 1;
    public static final int NEED_FEED = 2;
    public static final int BLOCKED = 3;
    public static final int NEED_BATTERY = 4;
    public static final int NO_SUN = 5;
    public static final int DONE = 6;

    /**
     * Centre point shared by the portrait, the progress ring and the message positions.
     */
    private static final int CX = 400;
    private static final int CY = 152;

    public static final Panel REFINERY = Panel.of("refinery", Panel.Theme.FUEL)
            .values(6)
            .portrait(CX, CY, PROGRESS, i -> new ItemStack(ModBlocks.REFINERY.get()), 0)
            .slot(170, 96, Panel.Look.PLAIN, stack -> Feedstock.of(stack) != null)
            .slot(170, 208, Panel.Look.PLAIN, stack -> stack.is(ModItems.EMPTY_CANISTER.get()),
                    RefineryBlockEntity.CANISTERS, -1, PROGRESS)
            .slot(630, CY, Panel.Look.OUTPUT, stack -> false)
            .ring(170, 96, 44, -140, 140, BUFFER, NEEDED, "buffer")
            .ring(CX, CY, 108, -140, 140, PROGRESS, TIME, "progress")
            .flow(222, 96, 338, 112, PROGRESS)
            .flow(200, 208, 338, 192, PROGRESS)
            .flow(474, CY, 600, CY, PROGRESS)
            .centeredWhen(MAKING, 0, CX, 258, "fuel")
            .centeredWhen(MAKING, 1, CX, 258, "helium")
            .alertWhen(STATE, NEED_CANISTERS, CX, 280, "need_canisters")
            .alertWhen(STATE, NEED_FEED, CX, 280, "need_feed")
            .alertWhen(STATE, BLOCKED, CX, 280, "blocked")
            .centeredWhen(STATE, WORKING, CX, 280, "working");

    /**
     * Built in a method because its battery slots come from a loop.
     */
    public static final Panel CHARGING_STATION = station();

    private MachinePanels() {
    }

    private static Panel station() {
        Panel panel = Panel.of("charging_station", Panel.Theme.ENERGY)
                .values(3)
                .portrait(CX, CY, 0, i -> new ItemStack(ModBlocks.CHARGING_STATION.get()), 0)
                .ring(CX, CY, 108, -140, 140, PROGRESS, TIME, "charge");

        for (int i = 0; i < ChargingStationBlockEntity.SLOTS; i++) {
            // The four slots sit 130 apart starting at 205, so x is 205, 335, 465 and 595.
            panel.slot(205 + i * 130, 248, Panel.Look.PLAIN,
                    stack -> stack.is(ModItems.BATTERY.get()), 1, -1, PROGRESS);
        }

        return panel
                .alertWhen(STATE, NEED_BATTERY, CX, 280, "need_battery")
                .alertWhen(STATE, NO_SUN, CX, 280, "no_sun")
                .centeredWhen(STATE, WORKING, CX, 280, "working")
                .centeredWhen(STATE, DONE, CX, 280, "done");
    }
}
