package me.welbevik.unbound.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.api.gate.GateRequirement;
import me.welbevik.unbound.api.gate.Gates;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J15 addon discovery and loading: found through the platform, each register with its own context, refused outside. */
class AddonsTest {

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j15_eachAddonRegistersWithItsOwnContextAndNowhereElse() {
        AddonContext a = TestAddons.CONTEXTS.get(TestAddons.A);
        AddonContext b = TestAddons.CONTEXTS.get(TestAddons.B);
        // found through Fabric's "unbound" entry points, namespaced by the mod that ships each
        assertEquals(TestAddons.A, a.namespace());
        assertEquals(TestAddons.B, b.namespace());
        assertNotSame(a, b);
        assertEquals("testaddon:ring", a.id("ring").toString());
        // inside B's register, A's context is refused
        assertInstanceOf(IllegalStateException.class, TestAddons.FAILURES.get("foreign_context"));
        // after loading, a kept context and a made-up one are refused, and a second load registers nothing again
        GateRequirement never = GateRequirement.of(Component.literal("x"), (player, world) -> false);
        assertThrows(IllegalStateException.class, () -> Gates.addCondition(a, Level.OVERWORLD, "late", never));
        assertThrows(IllegalStateException.class, () -> Gates.addCondition(() -> TestAddons.A, Level.OVERWORLD, "fake", never));
        Addons.load();
        assertEquals(a, TestAddons.CONTEXTS.get(TestAddons.A));
    }
}
