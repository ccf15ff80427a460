package me.welbevik.unbound.creature.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import me.welbevik.unbound.creature.CreatureRoster;

import org.junit.jupiter.api.Test;

class BossKindTest {

    /** The rules J42 rests on: the phase by share of health (strictly under), clamped indices, a phase's attacks. */
    @Test
    void phaseFollowsHealthShareAndNamesItsAttacks() {
        BossKind devourer = CreatureRoster.of("belt_devourer").boss();
        // phases start under 0.66 and 0.33 of max health, strictly
        assertEquals(0, devourer.phaseAt(1.0f));
        assertEquals(0, devourer.phaseAt(0.66f));
        assertEquals(1, devourer.phaseAt(0.5f));
        assertEquals(2, devourer.phaseAt(0.2f));
        // a synced index out of range is clamped to the phases the file gives
        assertEquals(devourer.phases().get(2), devourer.phase(7));
        assertEquals(devourer.phases().get(0), devourer.phase(-1));

        BossKind gatekeeper = CreatureRoster.of("gatekeeper").boss();
        assertEquals("sweep", gatekeeper.attacksOf(0).getFirst().name());
        assertTrue(gatekeeper.triggered().contains(gatekeeper.attacksOf(0).getFirst().anim()));
    }

    /** A boss block must name only attacks it defines and give at least one phase, so a slip fails at load. */
    @Test
    void bossBlockRefusesUnknownAttackAndNoPhases() {
        assertThrows(IllegalArgumentException.class, () -> BossKind.fromJson(JsonParser.parseString(
                "{\"phases\":[{\"health\":1.0,\"color\":\"#ffffff\",\"particle\":\"boss_spark\",\"attacks\":[\"bite\"]}]}")
                .getAsJsonObject()));
        assertThrows(IllegalArgumentException.class, () -> BossKind.fromJson(JsonParser.parseString(
                "{\"phases\":[]}").getAsJsonObject()));
    }
}
