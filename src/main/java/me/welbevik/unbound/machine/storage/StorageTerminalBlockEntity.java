package me.welbevik.unbound.machine.storage;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.StorageMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * the storage terminal's entity: powers the storage screen and sets how many
 * cells its network may hold
 */
public class StorageTerminalBlockEntity extends DeviceBlockEntity implements StorageNode {

    /** energy drawn per work cycle, before appetite scales it */
    private static final int DRAW = 2;

    // the charge needed to come back online after running dry
    private static final int WAKE = DRAW * 20;

    /** the cells in this terminal's network, including those past the cap */
    public static final int VALUE_CELLS = 5;
    /** the terminal's cell reach */
    public static final int VALUE_REACH = 6;
    /** number of terminal-specific values */
    public static final int VALUES = 2;

    /** the press that opens the screen */
    public static final int PRESS_STORAGE = 0;

    // joined to the depots, and powered
    private boolean listed;
    /**
     * powered as of the last work cycle
     */
    private boolean online;
    // the reach the depots were last rebuilt for
    private int reached;

    public StorageTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        return 2000;
    }

    @Override
    protected int baseRate() {
        return DRAW * 4;
    }

    // twelve cells, doubled per mark up to the fourth, scaled by reach
    @Override
    public int cellReach() {
        // 12 at ordinal 0, 24, 48, then 96 from ordinal 3 on, times reach(); a reach of 1.5 at
        // ordinal 3 gives 144
        return Math.round((12 << Math.min(3, mark.ordinal())) * reach());
    }

    /** whether it had the energy to stay on at its last cycle */
    public boolean online() {
        return online;
    }

    /** the depot this terminal belongs to, null off the server */
    public @Nullable Depot depot() {
        // may rebuild the books first if they are stale
        return level instanceof ServerLevel server ? Depots.of(server).at(worldPosition) : null;
    }

    @Override
    protected boolean work(ServerLevel level) {
        // joins the depots on its first tick
        if (!listed) {
            listed = true;
            Depots.of(level).join(this);
        }

        // a changed reach means the networks need rebuilding
        int current = cellReach();
        // reached starts at 0, so the first tick with any reach rewires too
        if (current != reached) {
            reached = current;
            Depots.of(level).rewire();
        }

        // stays on while it can pay its draw, comes back once charged to WAKE
        if (online) online = spend(Math.max(1, Math.round(DRAW * appetite())));
        else if (energy() >= WAKE) online = true;
        return online;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) Depots.of(server).leave(this);
        listed = false;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        listed = false;
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        return switch (index - VALUE_CELLS) {
            case VALUE_CELLS - VALUE_CELLS -> {
                Depot depot = depot();
                // includes the cells past the cap that the depot leaves out
                yield depot == null ? 0 : depot.cells() + depot.beyond();
            }
            case VALUE_REACH - VALUE_CELLS -> cellReach();
            default -> super.value(index);
        };
    }

    @Override
    public void pressed(ServerPlayer player, int button) {
        // other buttons are ignored
        if (button == PRESS_STORAGE) StorageMenu.open(player, this);
    }
}
