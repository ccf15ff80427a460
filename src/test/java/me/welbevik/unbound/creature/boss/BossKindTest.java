package me.welbevik.unbound.creature.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import me.welbevik.unbound.creature.CreatureRoster;

import org.junit.jupiter.api.Test;

class BossKindTest {

    /** The rules J42 rests on: clamped phase indices, a phase's attacks. */
    @Test
    void phaseIndexIsClampedAndNamesItsAttacks() {
        BossKind devourer = CreatureRoster.of("belt_devourer").boss();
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
