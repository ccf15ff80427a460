package me.welbevik.unbound.space.focus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.client.space.SewnScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SewnPayload;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModFocus;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.far.deep.DeepRoad;
import me.welbevik.unbound.space.far.weave.Sheer;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SewnChooseTest {

    /**
     * J36 deep space: a first right click opens the focus dock, the next opens its sewn console on the client; the
     * captain's pick there lays the course to that cosmos, and picking the laid course again sends nothing.
     */
    @Test
    void j36_pickAtAnOpenDockLaysTheCourse() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        client.player.snapTo(0.5, 64.0, 0.5);
        BlockHitResult hit = dockWithKeys(stage);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        assertTrue(stage.level.getBlockState(hit.getBlockPos()).getValue(FocusDockBlock.OPEN));
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        client.receive(SewnPayload.class);
        SewnScreen screen = assertInstanceOf(SewnScreen.class, client.mc.gui.screen());
        client.click(0, 0); // the first frame lays the cards out
        float[] dark = screen.pointOf("dark");
        client.click(dark[0], dark[1]);
        client.relay();
        assertEquals("dark", SewnCourses.get(stage.player));
        assertEquals(Focus.text("sewn.how").getString(), stage.player.getSystemMessages().getLast().getString());

        client.receive(SewnPayload.class);
        client.click(dark[0], dark[1]);
        assertEquals(List.of(), client.relay());
    }

    /** J36: a wayfarer one short of the 2000 fuel a crossing takes sees every road out of reach at the console. */
    @Test
    void j36_oneShortOfTheFuelIsOutOfReach() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        BlockHitResult hit = dockWithKeys(stage);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), stage.level);
        ship.setForm(ShipCatalog.form("wayfarer"));
        ship.kit().setFuel(1999F);
        ship.setPos(0.5, 64.0, 6.5);
        stage.level.addFreshEntity(ship);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        client.receive(SewnPayload.class);
        SewnScreen screen = assertInstanceOf(SewnScreen.class, client.mc.gui.screen());
        assertTrue(screen.describe().endsWith("| star=light! dark=light! fire=light!"), screen.describe());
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

    /** J36: a ship diving fast through the Sheer's height far beside its cloth disk tears nothing and stays. */
    @Test
    void j36_divingBesideTheSheerTearsNothing() {
        ServerBench stage = new ServerBench();
        ServerLevel weave = new ServerLevel(stage.server, FarRoads.WEAVE.dimension());
        for (String id : new String[] {"facet", "hive", "breath", "eye", "end"}) new ServerLevel(stage.server, Worlds.byId(id).dimension());
        Vec3 at = WeavePlaces.SHEER.center().add(Sheer.RADIUS + 200, 5, 0);
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), weave);
        ship.setPos(at);
        weave.addFreshEntity(ship);
        stage.player.teleportTo(weave, at.x, at.y, at.z, Set.of(), 0F, 0F, false);
        assertTrue(stage.player.startRiding(ship));
        FarRoads.WEAVE.places(weave);
        weave.tickTime();
        ship.setPos(at.add(0, -15, 0));
        FarRoads.WEAVE.places(weave);
        stage.server.tickServer();
        assertSame(weave, ship.level());
    }

    /** A focus dock with the wing's key and the sewn roads granted, as the dungeons grant them; the hit on the dock. */
    private static BlockHitResult dockWithKeys(ServerBench stage) {
        BlockPos pos = new BlockPos(0, 64, 2);
        stage.level.setBlockAndUpdate(pos, ModFocus.FOCUS_DOCK.get().defaultBlockState());
        ProgressManager.grant(stage.player, Focus.dockKey(stage.level.getBlockState(pos).getValue(FocusDockBlock.ROAD).id()));
        ProgressManager.grant(stage.player, SewnRoads.KEY);
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }
}
