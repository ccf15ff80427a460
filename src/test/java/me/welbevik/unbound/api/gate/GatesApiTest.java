/*
 * Checks that the test addon's tribute condition is appended to the ringworld gate and judged
 * separately for each player, and that GateHooks.awakened reaches AWAKENED listeners.
 * TestAddons.load runs once before the test so the registration is in place.
 */
package me.welbevik.unbound.api.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.addon.GateHooks;
import me.welbevik.unbound.addon.TestAddons;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J17 gates API: an addon's condition joins its world's gate, judged per player; gate events reach listeners. */
class GatesApiTest {

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j17_addonConditionJudgesEachPlayerAndGateEventsFire() {
        // Throws if the gate step failed; the returned value is not needed.
        TestAddons.result("gate");
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        ServerPlayer worthy = new ServerPlayer(server, level, "Worthy");
        ServerPlayer other = new ServerPlayer(server, level, "Other");
        // Each player gets their own status list for the same world, so met reflects that player
        // alone.
        List<GateRequirement.Status> forWorthy = Gates.conditions(worthy, TestAddons.RINGWORLD);
        List<GateRequirement.Status> forOther = Gates.conditions(other, TestAddons.RINGWORLD);
        // the addon's condition comes after the world's own (its gate's boss)
        assertEquals("Bring the tribute", forWorthy.getLast().text().getString());
        assertTrue(forWorthy.getLast().met());
        assertFalse(forOther.getLast().met());
        // Other fails the tribute, so the gate as a whole is not worthy for them.
        assertFalse(Gates.worthy(other, TestAddons.RINGWORLD));
        // a world the mod does not know has no gate conditions
        assertEquals(List.of(), Gates.conditions(worthy, TestAddons.GLOW_WORLD));

        List<BlockPos> awakened = new ArrayList<>();
        // The filter on worthy keeps only this call in the list, whichever other players a
        // listener sees.
        GateEvents.AWAKENED.register((world, pos, player) -> { if (player == worthy) awakened.add(pos); });
        GateHooks.awakened(level, new BlockPos(1, 2, 3), worthy);
        assertEquals(List.of(new BlockPos(1, 2, 3)), awakened);
    }
}
