// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a data pack's loot table, of the host's
// format only its pools' rolls (and bonus rolls), item entries with weights (and quality) and a set_count function.
package net.minecraft.world.level.storage.loot;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private static final Codec<Integer> SET_COUNT = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("count").forGetter(count -> count)).apply(i, count -> count));
    /**
     * Fields not listed here, such as an entry's type or conditions, are ignored, so conditions
     * never apply as they would in Minecraft.
     */
    private static final Codec<Entry> ENTRY = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(Entry::item),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry::weight),
            Codec.INT.optionalFieldOf("quality", 0).forGetter(Entry::quality),
            SET_COUNT.listOf().optionalFieldOf("functions", List.of()).forGetter(Entry::counts)).apply(i, Entry::new));
    private static final Codec<Pool> POOL = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("rolls").forGetter(Pool::rolls),
            Codec.FLOAT.optionalFieldOf("bonus_rolls", 0F).forGetter(Pool::bonusRolls),
            ENTRY.listOf().fieldOf("entries").forGetter(Pool::entries)).apply(i, Pool::new));
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            POOL.listOf().optionalFieldOf("pools", List.of()).forGetter(table -> table.pools)).apply(i, LootTable::new));

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** Each pool rolls its rolls (plus its bonus rolls times the luck); a roll picks one entry by weight. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        // Draws straight from the level's random, whereas Minecraft rolls through a LootContext's
        // random.
        RandomSource random = params.getLevel().getRandom();
        for (Pool pool : pools) {
            int rolls = pool.rolls() + Mth.floor(pool.bonusRolls() * params.getLuck());
            WeightedList<Entry> weighted = WeightedList.of(pool.entries().stream()
                    .map(entry -> new Weighted<>(entry, entry.weight(params.getLuck()))).toList());
            for (int roll = 0; roll < rolls; roll++) {
                weighted.getRandom(random).ifPresent(entry -> {
                    // Only the last set_count applies, and the stack is not split at the item's
                    // max stack size as Minecraft does.
                    ItemStack stack = new ItemStack(entry.item(), entry.counts().isEmpty() ? 1 : entry.counts().getLast());
                    if (!stack.isEmpty()) items.add(stack);
                });
            }
        }
        return items;
    }

    private record Pool(int rolls, float bonusRolls, List<Entry> entries) {
    }

    private record Entry(Item item, int weight, int quality, List<Integer> counts) {
        int weight(float luck) {
            return Math.max(Mth.floor(weight + quality * luck), 0);
        }
    }
}
