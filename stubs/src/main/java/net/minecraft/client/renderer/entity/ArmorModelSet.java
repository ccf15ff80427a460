// Stand-in for Minecraft's ArmorModelSet: one value for each armour slot.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;
import net.minecraft.world.entity.EquipmentSlot;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> mapper) {
        return new ArmorModelSet<>(mapper.apply(head), mapper.apply(chest), mapper.apply(legs), mapper.apply(feet));
    }

    public T get(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> throw new IllegalArgumentException("No armour model for slot " + slot);
        };
    }
}
