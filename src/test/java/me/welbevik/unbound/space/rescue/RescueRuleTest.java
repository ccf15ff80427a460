/*
 * Runs the rescue rule command twice on one host, first bare to read the rule, then with a mode to
 * set it, and checks each reply and the stored mode.
 */
package me.welbevik.unbound.space.rescue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.command.CommandHost;

import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

/** J13 {@code /unbound rescue rule [mode]}: reports the save's salvage rule, and sets it. */
class RescueRuleTest {

    @Test
    void j13_rescueRuleReportsThenSetsTheSavesRule() {
        CommandHost host = new CommandHost();
        CommandHost.Ran shown = host.run("rescue rule");
        assertEquals(1, shown.result());
        assertEquals("rescue.unbound.rule", shown.first());
        // The mode travels as the first argument of the reply's translatable text; a fresh host
        // reports consent.
        assertEquals("consent", ((TranslatableContents) shown.feedback().getFirst().getContents()).getArgs()[0]);

        CommandHost.Ran set = host.run("rescue rule own");
        assertEquals(1, set.result());
        assertEquals("own", ((TranslatableContents) set.feedback().getFirst().getContents()).getArgs()[0]);
        // The set must reach the server's own state, not just the reply.
        assertEquals(RescueRule.Mode.OWN, RescueRule.mode(host.server));
    }
}
