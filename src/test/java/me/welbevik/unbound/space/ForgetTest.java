package me.welbevik.unbound.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.far.weave.WeaveHazards;
import me.welbevik.unbound.space.far.weave.WeaveWork;
import me.welbevik.unbound.space.stellar.Interferometer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What the mod keeps per level and per player goes when the level closes and when the player leaves. */
class ForgetTest {

    /** J38: a blind spot woken in the solar system is dropped, its shades dismissed, when the level closes. */
    @Test
    void j38_closingTheLevelDropsItsBlindSpot() {
        ServerBench bench = new ServerBench();
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        Vec3 centre = BlindSpots.summon(space, BlindSpots.Realm.SOLAR, 0).centre();
        ServerPlayer victor = bench.join(space, "Victor");
        ProgressManager.grant(victor, BlindSpots.VICTORY);
        victor.teleportTo(space, centre.x, centre.y, centre.z, Set.of(), 0F, 0F, false);
        BlindSpots.tick(space);
        assertNotEquals("no spot", BlindSpots.report(space));
        space.close();
        assertEquals("no spot", BlindSpots.report(space));
    }

    /** J36/J37: a player who leaves is forgotten by the weave's scar ears and darn cooldown and by the maser sessions. */
    @Test
    void j36_leavingPlayerIsForgottenByTheWeaveAndTheMaser() throws ReflectiveOperationException {
        ServerBench bench = new ServerBench();
        Map<Class<?>, String> kept = Map.of(WeaveHazards.class, "EARS", WeaveWork.class, "LAST", Interferometer.class, "SESSIONS");
        for (var entry : kept.entrySet()) map(entry.getKey(), entry.getValue()).put(bench.player, new long[1]);
        bench.player.disconnect();
        for (var entry : kept.entrySet()) assertFalse(map(entry.getKey(), entry.getValue()).containsKey(bench.player), entry.getValue());
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> map(Class<?> owner, String name) throws ReflectiveOperationException {
        var field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<Object, Object>) field.get(null);
    }
}
