// Stand-in for Minecraft's ArmorModelSet: one value for each armour slot.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> mapper) {
        return new ArmorModelSet<>(mapper.apply(head), mapper.apply(chest), mapper.apply(legs), mapper.apply(feet));
    }
}
