package me.welbevik.unbound.space.anomaly;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.belt.DriftRock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Visitor: the pass's own rock — spawning, keeping it on its flight line,
 * codex progress and the rewards for mining it.
 * <p>
 * The rock only exists while a player is near it; it is discarded when everyone is far away or
 * the pass ends, and the mined cells are remembered for the rest of the pass.
 */
public final class VisitorWork {
    /** Mined cells per alien dust. */
    private static final int CELLS_PER_DUST = 10;
    
    /**
     * Weak keys let entries go with their level or player; forget() drops a player earlier.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, int[]> NEAR = new WeakHashMap<>();
    
    private VisitorWork() {}

    private static final class State {
        @Nullable UUID rock;
        long pass = -1;
        byte @Nullable [] grid;
        int core = -1;
        /** Whether the core's cache was already given out this pass. */
        boolean cacheTaken;
    }
    
    static void tick(ServerLevel level, long time) {
        // Runs every 10 ticks; watch() and codex() are thinned further below.
        if(time % 10 != 0) return;
        
        State state = STATES.computeIfAbsent(level, k -> new State());
        Passes.Pass pass = Visitor.open(level);
        DriftRock rock = body(level, state);
        
        // The rock was removed or unloaded elsewhere; dropping the id lets a new one spawn.
        if(state.rock != null && rock == null) {
            ModCommon.LOGGER.debug("The Visitor's rock is gone");
            state.rock = null;
        }
        
        // A new pass or no pass clears the mined grid and the cache flag, so the next body starts
        // whole.
        if(pass == null || state.pass != pass.index()) {
            if(rock != null) { rock.discard(); rock = null; }
            
            //reset the state dependent on the pass
            state.rock = null;
            state.grid = null;
            state.core = -1;
            state.cacheTaken = false;
            state.pass = pass == null ? -1 : pass.index();
            
            if(pass == null) return;
        }
        
        Vec3 where = Visitor.position(pass, Passes.time(level));
        
        double near = Double.MAX_VALUE;
        
        // Nearest living player, and codex checks for those in finding range
        for(ServerPlayer player : level.players()) {
            if(player.isSpectator() || !player.isAlive()) continue;
            
            double distance = player.position().distanceTo(where);
            near = Math.min(near, distance);
            
            // Alternates by player id parity, so each player is checked every 20 ticks.
            if(distance < Visitor.FIND && (time / 10 + player.getId()) % 2 == 0) codex(player, pass, distance, rock != null);
        }
        
        // Despawns at 300 but spawns at 150, so the rock does not flicker at one edge. With no
        // players, near stays at MAX_VALUE. watch() runs first so cells mined before discard are
        // still paid.
        if(rock != null && near > 300) {
            watch(level, pass, state, rock);
            rock.discard();
            rock = null;
            state.rock = null; 
        }
        
        if(rock == null && near < Visitor.SPAWN) {
            spawn(level, pass, where, state);
        } 
        else if (rock != null) {
            // Put the rock back on its flight line when it strays
            if(rock.middle(time).distanceToSqr(where) > 36) {
                rock.launch(where.subtract(0, rock.boxHeight() * 0.5, 0), Visitor.velocity(pass), new Vec3(0, 1, 0), Visitor.probe(pass) ? 0.006 : 0.014);
            }
            
            // Check for mined cells every 20 ticks
            if(time % 20 == 0) watch(level, pass, state, rock);
        }
    }
    
    /** The live rock of this state, or null. */
    private static @Nullable DriftRock body(ServerLevel level, State state) {
        return state.rock != null && level.getEntity(state.rock) instanceof DriftRock rock && !rock.isRemoved()
            ? rock : null;
    }

    private static void spawn(ServerLevel level, Passes.Pass pass, Vec3 where, State state) {
        Visitor.Shape shape = Visitor.shape(pass);
        // The grid is cloned once per pass; later spawns in the same pass reuse it, so mined cells
        // stay gone.
        if(state.grid == null) {
            state.grid = shape.grid().clone();
            state.core = shape.core();
        }
        
        byte[] grid = state.grid;
        // Nothing to spawn once every cell has been mined
        boolean left = false;
        // A fully mined grid never spawns again this pass.
        for(byte piece : grid) if(piece != 0) { left = true; break; }
        DriftRock rock = left ? ModEntities.DRIFT_ROCK.get().create(level, EntitySpawnReason.EVENT) : null;
        if(rock == null) return;
        
        rock.setShape(shape.x(), shape.y(), shape.z(), shape.palette(), grid);
        rock.launch(where.subtract(0, shape.y() * 0.5, 0), Visitor.velocity(pass), new Vec3(0, 1, 0), Visitor.probe(pass) ? 0.006 : 0.014);
        rock.keep();
        
        boolean added = level.addFreshEntity(rock);
        ModCommon.LOGGER.debug("The Visitor's rock of pass {} stands at {} {} {}: added {}",
            pass.index(), Math.round(where.x), Math.round(where.y), Math.round(where.z), added);
        
        // Only remember the rock if the level took it
        state.rock = added ? rock.getUUID() : null;
    }
    
    private static void codex(ServerPlayer player, Passes.Pass pass, double distance, boolean laid) {
        SkySigns.found(player, Anomaly.VISITOR, pass);
        
        // Per player: [0] consecutive frame-matched checks, [1] mined cells not yet paid out
        int[] at = NEAR.computeIfAbsent(player, k -> new int[2]);
        
        // Close by in a ship that moves with the body
        boolean catching = distance < 130 && player.getVehicle() instanceof ShipEntity ship
            && ship.getDeltaMovement().subtract(Visitor.velocity(pass)).lengthSqr() < 2.25;
        
        // Three checks in a row = catch
        at[0] = catching ? at[0] + 1 : 0;
        // Fires on every check from the third in a row on, while catching holds.
        if(at[0] >= 3) {
            Anomalies.visit(player, Anomaly.VISITOR);
            Anomalies.record(player, Anomaly.VISITOR, 1);
            Anomalies.deedCue(player, Anomaly.VISITOR, "catch", 6);
        }
        
        // Standing on the rock itself
        if(distance < 16 && player.getVehicle() == null && laid && player.onGround()) {
            Anomalies.visit(player, Anomaly.VISITOR);
            Anomalies.record(player, Anomaly.VISITOR, 3);
        }
    }

    /** Pays the nearest player for cells mined off the rock since the last look. */
    private static void watch(ServerLevel level, Passes.Pass pass, State state, DriftRock rock) {
        // Null until the first spawn of this pass.
        byte[] grid = state.grid;
        if(grid == null) return;
        
        int stripped = 0, ice = 0;
        boolean cache = false;
        boolean sail = Visitor.probe(pass);
        
        int sx = rock.sizeX(), sz = rock.sizeZ();
        for(int cell = 0; cell < grid.length; cell++) {
            if(grid[cell] != 0) {
                // Decodes the (y * sz + z) * sx + x layout; cell 433 of the sail is x 8, y 1, z 8.
                // The rock's sizes must match the shape.
                if(rock.cell(cell % sx, cell / (sx * sz), (cell / sx) % sz).isAir()) {
                    // Ice only counts on the rock, not the sail
                    ice += !sail && grid[cell] == Visitor.ICE ? 1 : 0;
                    grid[cell] = 0;
                    stripped++;
                    // On the rock the core is -1 and never matches.
                    cache |= cell == state.core;
                }
            }
        }
        
        if(stripped == 0) return;
        
        // The nearest player within 90 blocks gets the credit
        ServerPlayer near = null;
        // Only within 90 blocks; spectators are skipped.
        double best = 90. * 90.;
        for(ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(rock);
            if(dist < best && !player.isSpectator()) { best = dist; near = player; }
        }
        
        if(near == null) return;
        
        int[] at = NEAR.computeIfAbsent(near, k -> new int[2]);
        
        boolean bite = Anomalies.deedCue(near, Anomaly.VISITOR, "sample", 4);
        // Leftover cells carry over: 7 held plus 15 stripped gives 2 dust and keeps 2.
        at[1] += stripped;
        int dust = at[1] / CELLS_PER_DUST + (bite ? 1 : 0);
        at[1] %= CELLS_PER_DUST;
        if(dust > 0) Anomalies.give(near, ModItems.ALIEN_DUST.get(), dust);
        if(ice > 0) Anomalies.give(near, ModAnomalies.RELICT_ICE.get(), ice);
        
        Anomalies.record(near, Anomaly.VISITOR, 2);
        
        // The core's reward is given once per pass.
        if(cache && !state.cacheTaken) {
            state.cacheTaken = true;
            Anomalies.give(near, ModItems.ALIEN_DUST.get(), 6);
            Anomalies.give(near, ModItems.STARDUST.get(), 10);
            Anomalies.give(near, ModAnomalies.EXOTIC_MATTER.get(), 1);
            Anomalies.deedCue(near, Anomaly.VISITOR, "sail", 8);
        }
    }
    
    /** The pass's rock while it is in flight, or null. */
    public static @Nullable DriftRock rock(ServerLevel level) {
        State state = STATES.get(level);
        return state == null ? null : body(level, state);
    }
    
    static void forget(ServerPlayer player) {
        NEAR.remove(player);
    }
}
