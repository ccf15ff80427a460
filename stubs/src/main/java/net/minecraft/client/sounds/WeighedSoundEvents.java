// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: the weighted sound variants of one sound id, with its subtitle.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class WeighedSoundEvents {
    private final Identifier location;
    private final @Nullable String subtitle;
    private final List<WeighedSoundEvents> list = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public void addSound(WeighedSoundEvents sounds) {
        list.add(sounds);
    }

    /** The summed weight of every variant added. */
    public int getWeight() {
        int weight = 0;
        for (WeighedSoundEvents sounds : list) weight += sounds.getWeight();
        return weight;
    }
}
