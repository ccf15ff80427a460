package me.welbevik.unbound.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.rocket.Worlds;

import org.junit.jupiter.api.Test;

/** The roster, quest and gate loading that everything else reads, from the bundled files. */
class CreatureRosterTest {

    private static JsonObject bundled(String file) throws Exception {
        try (var in = CreatureRosterTest.class.getClassLoader().getResourceAsStream("assets/unbound/" + file)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void rosterQuestsAndGateRulesLoadEveryEntryOfTheirFiles() throws Exception {
        // every creature of creatures.json is a kind; none was lost to a parse error
        assertEquals(bundled("creatures.json").getAsJsonArray("creatures").size(), CreatureRoster.ALL.size());
        CreatureKind gatekeeper = CreatureRoster.of("gatekeeper");
        assertTrue(gatekeeper.isBoss() && gatekeeper.hostile());
        assertEquals("pluto", gatekeeper.world());
        assertThrows(IllegalArgumentException.class, () -> CreatureRoster.of("no_such_creature"));

        // natives.json: every species is in the roster, and quests load beside them
        var species = bundled("natives.json").getAsJsonArray("species");
        assertEquals(species.size(), NativeRoster.all().size());
        assertTrue(QuestBook.of("no_such_species").isEmpty());

        // gate_rules.json: Pluto's gate has its own rule, colour forced opaque, its boss condition read
        GateRules.Rule pluto = GateRules.rule(Worlds.PLUTO);
        assertTrue(GateRules.hasOwnRule(Worlds.PLUTO));
        assertEquals(0xff5ce0e8, pluto.colour());
        assertEquals(64, pluto.supply());
        assertEquals(1, pluto.conditions().size());
        // the gate waits on the roster's boss of that world
        assertEquals("gatekeeper", GateRules.boss(Worlds.PLUTO));
    }
}
