package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SuitTest {

    /** The tank rules oxygen rests on: modules add capacity, writes clamp, and taking a tank off spills the excess. */
    @Test
    void modulesSetTheTankAndStoredOxygenFollows() {
        new CommandHost();
        ItemStack torso = new ItemStack(ModItems.SUIT_CHESTPLATE.get());
        assertTrue(Suit.hasTank(torso));
        assertEquals(Suit.BASE_TANK, Suit.tank(torso));
        Suit.setModules(torso, List.of(new ItemStack(SuitModule.TANK.item()), new ItemStack(SuitModule.TANK_LARGE.item()),
                new ItemStack(SuitModule.CELL.item())));
        assertEquals(6_000 + 12_000 + 24_000, Suit.tank(torso));
        assertEquals(Suit.BASE_CHARGE + 8_000, Suit.cells(torso));
        Suit.setOxygen(torso, 50_000);
        assertEquals(42_000, Suit.oxygen(torso));
        Suit.setOxygen(torso, -5);
        assertEquals(0, Suit.oxygen(torso));
        Suit.setOxygen(torso, 30_000);
        Suit.setModules(torso, List.of(new ItemStack(SuitModule.TANK.item())));
        assertEquals(18_000, Suit.oxygen(torso));
        assertEquals(1, Suit.count(torso, SuitModule.TANK));
        assertNull(SuitModule.of(new ItemStack(Items.ARROW)));
    }
}
