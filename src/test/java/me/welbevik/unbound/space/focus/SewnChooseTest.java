package me.welbevik.unbound.space.focus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SewnChoosePayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModFocus;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class SewnChooseTest {

    /** J36 deep space: the captain's pick at an open focus dock lays the course to that cosmos; a closed dock lays none. */
    @Test
    void j36_pickAtAnOpenDockLaysTheCourse() {
        ServerBench stage = new ServerBench();
        stage.player.getAbilities().instabuild = true;
        stage.player.snapTo(0.5, 64.0, 0.5);
        BlockPos pos = new BlockPos(0, 64, 2);
        stage.level.setBlockAndUpdate(pos, ModFocus.FOCUS_DOCK.get().defaultBlockState());
        stage.send(new SewnChoosePayload(pos, "dark"));
        assertNull(SewnCourses.get(stage.player));
        stage.level.setBlockAndUpdate(pos, ModFocus.FOCUS_DOCK.get().defaultBlockState().setValue(FocusDockBlock.OPEN, true));
        stage.send(new SewnChoosePayload(pos, "dark"));
        assertEquals("dark", SewnCourses.get(stage.player));
        assertEquals(Focus.text("sewn.how").getString(), stage.player.getSystemMessages().getLast().getString());
    }

    /** J36: a crossing of the deep road carries the ship out of the depths into the underdeep with its rider aboard. */
    @Test
    void j36_crossingCarriesTheRider() {
        ServerBench stage = new ServerBench();
        ServerLevel depths = new ServerLevel(stage.server, RealmSpaces.DEPTHS);
        ServerLevel under = new ServerLevel(stage.server, DeepRoad.UNDERDEEP);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), depths);
        ship.setPos(0, -200, 0);
        depths.addFreshEntity(ship);
        stage.player.teleportTo(depths, 0, -200, 0, Set.of(), 0F, 0F, false);
        assertTrue(stage.player.startRiding(ship));
        assertTrue(FarDrive.carry(ship, new FarTarget(FarRoads.DEEP, null, FarPlaces.of(FarRoads.DEEP).getFirst(), FarTarget.Mode.JUMP)));
        assertSame(under, stage.player.level());
        assertSame(under, stage.player.getVehicle().level());
    }
}
