package me.welbevik.unbound.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.item.GearWeaponItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J10 {@code /unbound gear}: the mastery of the gear weapon in the operator's hand is set and fed. */
class GearCommandTest {

    @Test
    void j10_gearLevelAndXpChangeTheWeaponInHand() {
        CommandHost host = new CommandHost();
        CommandHost.Ran empty = host.run("gear level 2");
        assertEquals(0, empty.result());
        assertEquals("no gear weapon in hand", empty.first());

        GearWeaponItem weapon = BuiltInRegistries.ITEM.stream()
                .filter(GearWeaponItem.class::isInstance).map(GearWeaponItem.class::cast)
                .filter(item -> item.spec().maxLevel() >= 3).findFirst().orElseThrow();
        ItemStack stack = new ItemStack(weapon);
        host.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        var spec = weapon.spec();

        CommandHost.Ran level = host.run("gear level 2");
        assertEquals("mastery 2", level.first());
        assertEquals(new Mastery(spec.level(2).xp(), 2), Weapons.mastery(stack));

        // more XP than the top level needs: the weapon climbs to its top level and the XP is capped there
        CommandHost.Ran xp = host.run("gear xp 100000");
        int max = spec.maxLevel();
        assertEquals("mastery " + max + " xp " + spec.level(max).xp(), xp.first());
        assertEquals(new Mastery(spec.level(max).xp(), max), Weapons.mastery(stack));
    }
}
