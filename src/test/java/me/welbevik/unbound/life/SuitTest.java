/*
 * Covers what SuitLayer.drop does with the pieces in a player's suit list, and how chestplate
 * modules set tank capacity, cell charge and stored oxygen.
 */
package me.welbevik.unbound.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SuitTest {

    /** J44: on death the suit spills as armour does, but a piece with a vanishing enchantment is only cleared. */
    @Test
    void j44_vanishingSuitPieceIsClearedNotDropped() {
        CommandHost host = new CommandHost();
        ItemStack cursed = new ItemStack(ModItems.SUIT_HELMET.get());
        ItemEnchantments.Mutable vanishing = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // A direct enchantment whose only effect is PREVENT_EQUIPMENT_DROP, the effect Curse of
        // Vanishing carries, so no registry lookup is needed.
        vanishing.set(Holder.direct(new Enchantment(DataComponentMap.builder()
                .set(EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP, Unit.INSTANCE).build())), 1);
        cursed.set(DataComponents.ENCHANTMENTS, vanishing.toImmutable());
        // The cast holds only if the server player class implements SuitWearer.
        var suit = ((SuitWearer) host.player).unbound$suit();
        suit.set(0, cursed);
        suit.set(1, new ItemStack(ModItems.SUIT_CHESTPLATE.get()));
        SuitLayer.drop(host.player, host.level);
        var dropped = host.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE);
        // One entity, the chestplate: the helmet gave none.
        assertEquals(1, dropped.size());
        assertEquals(ModItems.SUIT_CHESTPLATE.get(), dropped.getFirst().getItem().getItem());
        // Every slot ends empty, so drop clears the kept pieces as well as spilling them.
        assertTrue(suit.stream().allMatch(ItemStack::isEmpty));
    }

    /** The tank rules oxygen rests on: modules add capacity, writes clamp, and taking a tank off spills the excess. */
    @Test
    void modulesSetTheTankAndStoredOxygenFollows() {
        // Built only for what its construction sets up; the instance itself is unused.
        new CommandHost();
        ItemStack torso = new ItemStack(ModItems.SUIT_CHESTPLATE.get());
        assertTrue(Suit.hasTank(torso));
        assertEquals(Suit.BASE_TANK, Suit.tank(torso));
        Suit.setModules(torso, List.of(new ItemStack(SuitModule.TANK.item()), new ItemStack(SuitModule.TANK_LARGE.item()),
                new ItemStack(SuitModule.CELL.item())));
        // Expected capacity is 6,000 + 12,000 + 24,000 = 42,000, the ceiling the oxygen writes
        // below clamp to.
        assertEquals(6_000 + 12_000 + 24_000, Suit.tank(torso));
        assertEquals(Suit.BASE_CHARGE + 8_000, Suit.cells(torso));
        Suit.setOxygen(torso, 50_000);
        // The 50,000 written is cut to the 42,000 capacity.
        assertEquals(42_000, Suit.oxygen(torso));
        Suit.setOxygen(torso, -5);
        assertEquals(0, Suit.oxygen(torso));
        Suit.setOxygen(torso, 30_000);
        Suit.setModules(torso, List.of(new ItemStack(SuitModule.TANK.item())));
        // Dropping to one TANK shrinks the capacity, and the 30,000 stored is cut to the 18,000 it
        // leaves.
        assertEquals(18_000, Suit.oxygen(torso));
        assertEquals(1, Suit.count(torso, SuitModule.TANK));
        // Items that are not a suit module map to null.
        assertNull(SuitModule.of(new ItemStack(Items.ARROW)));
    }
}
