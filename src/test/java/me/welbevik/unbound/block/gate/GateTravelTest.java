/*
 * Drives a full gate journey on a server bench with a client bench attached: a gate core with
 * frames is built in the bench level and on the Moon, each is woken by using stardust on its core,
 * and then the gate screen opened at the Earth gate is clicked to travel. All helpers act on the
 * bench's one player. stardust refills the main hand only when it is empty, so the same stack is
 * checked across uses. The Moon gate must be active before the Earth gate is used, since its
 * screen is expected to list it.
 */
package me.welbevik.unbound.block.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import me.welbevik.unbound.client.gui.GateScreen;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.GateTravelPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GateTravelTest {

    /**
     * J27: a survival player builds a gate on Earth and one on the Moon and wakes each with the stardust of
     * gate_rules.json (the last frame missing, the stardust is refused and kept); at the Earth gate the gate screen
     * lists the Moon gate, and clicking it carries the player out of the Moon gate's front.
     */
    @Test
    void j27_wakeTwoGatesAndTravel(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        BlockPos here = new BlockPos(4, 70, 4);
        BlockPos there = new BlockPos(-20, 80, 30);

        // The frame positions come from the same core and facing that build uses, so getLast here
        // is exactly the one frame that build leaves out when given size - 1.
        var frames = GateStructure.frames(here, Direction.NORTH);
        build(bench.level, here, frames.size() - 1);
        use(bench, bench.level, here, stardust(bench));
        assertFalse(((GateBlockEntity) bench.level.getBlockEntity(here)).active(), "a frame is missing");
        // stardust returns the hand stack that is already there, so 64 shows the refused wake took
        // nothing.
        assertEquals(64, stardust(bench).getCount());
        bench.level.setBlock(frames.getLast(), ModBlocks.GATE_FRAME.get().defaultBlockState(), 3);
        use(bench, bench.level, here, stardust(bench));
        assertTrue(((GateBlockEntity) bench.level.getBlockEntity(here)).active());

        build(moon, there, frames.size());
        // The player is put at the core's column centre, 2.5 blocks toward negative z (north),
        // before the Moon gate is used.
        bench.player.teleportTo(moon, there.getX() + 0.5, there.getY(), there.getZ() - 2.5, Set.of(), 0F, 0F, false);
        use(bench, moon, there, stardust(bench));
        assertTrue(((GateBlockEntity) moon.getBlockEntity(there)).active());
        assertTrue(ProgressManager.of(bench.player).has("gate/moon"));

        bench.player.teleportTo(bench.level, here.getX() + 0.5, here.getY(), here.getZ() - 2.5, Set.of(), 0F, 0F, false);
        // The hand holds exactly the toll while the click passes an empty held stack, so this use
        // opens the screen rather than waking the gate again.
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STARDUST.get(), GateRules.TOLL));
        use(bench, bench.level, here, ItemStack.EMPTY);
        // receive applies the server's queued payloads on the client, which is what opens the
        // GateScreen checked next.
        client.receive();
        GateScreen screen = assertInstanceOf(GateScreen.class, client.mc.gui.screen());
        float[] spot = screen.locate("moon");
        // locate gives gui coordinates, and multiplying by Ui.scale turns them into window pixels
        // for the click event.
        screen.mouseClicked(new MouseButtonEvent(spot[0] * Ui.scale(), spot[1] * Ui.scale(), 1, 0), false);
        // handOn carries the client's queued payloads to the server, where the travel is carried
        // out.
        client.handOn();
        assertSame(moon, bench.player.level());
        assertEquals(there.getY(), bench.player.getY(), 1e-9);
        assertTrue(ProgressManager.of(bench.player).has(GateTravel.VISIT + "moon"));

        // The target here is a spot five blocks east of the Earth core, which is not a remembered
        // gate, so the player must stay on the Moon.
        bench.send(new GateTravelPayload(there, bench.level.dimension().identifier().toString(), here.east(5)));
        assertSame(moon, bench.player.level(), "a target the network does not remember carries nobody");
    }

    /**
     * The core is set first, then only the first frames positions in GateStructure order; with
     * flag 3 each placement updates neighbours and clients.
     */
    private static void build(ServerLevel level, BlockPos core, int frames) {
        level.setBlock(core, ModBlocks.GATE_CORE.get().defaultBlockState(), 3);
        GateStructure.frames(core, Direction.NORTH).stream().limit(frames)
                .forEach(pos -> level.setBlock(pos, ModBlocks.GATE_FRAME.get().defaultBlockState(), 3));
    }

    /** A stack of stardust in hand, what the gate is woken with. */
    private static ItemStack stardust(ServerBench bench) {
        if (bench.player.getMainHandItem().isEmpty()) bench.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STARDUST.get(), 64));
        return bench.player.getMainHandItem();
    }

    /**
     * Every use is a hit on the block's centre from its top face, routed through the player's game
     * mode as a real click would be.
     */
    private static void use(ServerBench bench, ServerLevel level, BlockPos pos, ItemStack held) {
        bench.player.gameMode.useItemOn(bench.player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
