package me.welbevik.unbound.space.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Loot left behind by a fight.
 *
 * <p>Each pile sits at a point in the world and holds one share of item stacks per
 * player. A player takes only their own share. Piles expire after a set game time.
 *
 * <p>Piles are kept as a list in saved level data, so they survive a restart.
 */
public final class Spoils extends SavedData {
    /** One pile of loot: where it lies, how far it reaches, when it expires, who owns what. */
    static final class Pile {
        final Vec3 at;
        final double reach;
        /** Game time after which the pile is gone. */
        final long until;
        final Map<UUID, List<ItemStack>> shares;

        Pile(Vec3 at, double reach, long until, Map<UUID, List<ItemStack>> shares) {
            this.at = at;
            this.reach = reach;
            this.until = until;
            // Mutable in memory (taking removes), rebuilt by decode
            this.shares = new HashMap<>(shares);
        }

        private static final Codec<Pile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("at").forGetter(p -> p.at),
                Codec.DOUBLE.fieldOf("reach").forGetter(p -> p.reach),
                Codec.LONG.fieldOf("until").forGetter(p -> p.until),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, ItemStack.CODEC.listOf())
                        .fieldOf("shares").forGetter(p -> p.shares)
        ).apply(i, Pile::new));
    }

    /**
     * Saved as one list under "piles". Encoding takes a snapshot copy, and decoding goes through
     * the list constructor below.
     */
    private static final Codec<Spoils> CODEC =
            Pile.CODEC.listOf().fieldOf("piles").codec().xmap(Spoils::new, s -> List.copyOf(s.piles));

    /**
     * The no-argument constructor builds the empty store that computeIfAbsent creates on the first
     * add.
     */
    private static final SavedDataType<Spoils> TYPE = new SavedDataType<>(
            ModCommon.id("spoils"), Spoils::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<Pile> piles = new ArrayList<>();

    private Spoils() {}

    private Spoils(List<Pile> piles) {
        // The decoded list may be immutable, so it is copied into this class's own ArrayList;
        // removeIf in live depends on that.
        this.piles.addAll(piles);
    }

    /** The stored piles, or null if none were ever saved (a read never creates the store). */
    static @Nullable Spoils peek(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /** Lay a pile at a point; empty stacks and empty shares are left out. */
    static void add(ServerLevel level, Vec3 at, double reach, long lifespan, Map<UUID, List<ItemStack>> shares) {
        Map<UUID, List<ItemStack>> kept = new HashMap<>();
        shares.forEach((who, stacks) -> {
            // Stream.toList gives an unmodifiable list, so a share is only ever removed whole,
            // never edited in place.
            List<ItemStack> real = stacks.stream().filter(s -> !s.isEmpty()).toList();
            if (!real.isEmpty()) {
                kept.put(who, real);
            }
        });
        // With nothing worth keeping, no pile is laid and the store is not created.
        if (kept.isEmpty()) {
            return;
        }
        Spoils spoils = level.getDataStorage().computeIfAbsent(TYPE);
        // Expiry is absolute game time. Laid at tick 1000 with lifespan 600, until is 1600 and the
        // pile is swept from tick 1601.
        spoils.piles.add(new Pile(at, reach, level.getGameTime() + lifespan, kept));
        spoils.setDirty();
    }

    /** The piles still on the ground — stale ones are swept here, by gametime. */
    List<Pile> live(long now) {
        // This also drops piles whose every share has been taken. The data is marked dirty only
        // when something was removed.
        if (piles.removeIf(p -> now > p.until || p.shares.isEmpty())) {
            setDirty();
        }
        // This is the backing list itself, not a copy, so removing through it changes the saved
        // data.
        return piles;
    }

    /** Removes and returns this player's share of the pile, or null if there is none. */
    @Nullable List<ItemStack> take(Pile pile, UUID who) {
        // A second take by the same player finds nothing and returns null.
        List<ItemStack> stacks = pile.shares.remove(who);
        if (stacks != null) {
            setDirty();
        }
        return stacks;
    }

    /** Number of live shares and the total item count in them. */
    public static String state(ServerLevel level) {
        // This uses peek, so a status read never creates the store.
        Spoils spoils = peek(level);
        int shares = 0;
        int items = 0;
        if (spoils != null) {
            // Going through live sweeps stale piles, so reading the state can mark the data dirty.
            for (Pile pile : spoils.live(level.getGameTime())) {
                shares += pile.shares.size();
                for (List<ItemStack> stacks : pile.shares.values()) {
                    for (ItemStack stack : stacks) {
                        items += stack.getCount();
                    }
                }
            }
        }
        return "spoils=" + shares + " items=" + items;
    }
}
