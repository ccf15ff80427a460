package me.welbevik.unbound.space.rescue;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Rescue state of the world: the cargo in each carrier's hold, ship friend lists, tows and the
 *  salvage rule, plus the open asks and transfer state that are not saved. */
public final class RescueData extends SavedData {

    /** Who may fly one hull: everyone, or exactly these players, with their names kept alongside. */
    public record Friends(boolean all, List<UUID> players, List<String> names) {

        /**
         * Every field is optional, so an entry missing some of them still loads with the defaults.
         */
        static final Codec<Friends> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("all", false).forGetter(Friends::all),
                UUIDUtil.CODEC.listOf().optionalFieldOf("players", List.of()).forGetter(Friends::players),
                Codec.STRING.listOf().optionalFieldOf("names", List.of()).forGetter(Friends::names))
                .apply(i, Friends::new));

        /**
         * Returned for any ship with no entry: nobody is listed.
         */
        public static final Friends NONE = new Friends(false, List.of(), List.of());

        /**
         * all overrides the list; the players are then kept only for when all is turned off.
         */
        public boolean has(UUID player) {
            return all || players.contains(player);
        }
    }
    /** A hull towing another: `carrier` tows, `towed` is towed. */
    record Tow(UUID carrier, UUID towed) {

        static final Codec<Tow> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("carrier").forGetter(Tow::carrier),
                UUIDUtil.CODEC.fieldOf("towed").forGetter(Tow::towed))
                .apply(i, Tow::new));
    }

    /**
     * Empty holds are left out of the save. Holds and friends are written as lists of pairs, since
     * the maps are keyed by UUID.
     */
    private static final Codec<RescueData> CODEC = RecordCodecBuilder.create(i -> {
        return i.group(
                Holds.CODEC.listOf().optionalFieldOf("holds", List.of()).forGetter(d -> d.holds.entrySet().stream()
                        .filter(e -> !e.getValue().isEmpty())
                        .map(e -> new Holds(e.getKey(), List.copyOf(e.getValue())))
                        .toList()),
                Befriended.CODEC.listOf().optionalFieldOf("friends", List.of()).forGetter(d -> d.friends.entrySet().stream()
                        .map(e -> new Befriended(e.getKey(), e.getValue()))
                        .toList()),
                Tow.CODEC.listOf().optionalFieldOf("tows", List.of()).forGetter(d -> List.copyOf(d.tows.values())),
                Codec.STRING.optionalFieldOf("rule", "").forGetter(d -> d.savedRule))
                .apply(i, RescueData::new);
    });

    /**
     * The no-argument constructor makes the fresh state when the world has none saved yet.
     */
    private static final SavedDataType<RescueData> TYPE = new SavedDataType<>(ModCommon.id("rescue"), RescueData::new,
            CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * Insertion order keeps holds, and so the saved list, in a stable order.
     */
    private final Map<UUID, List<Salvages.Cargo>> holds = new LinkedHashMap<>();

    /** The inverse of the holds: cargo id to the carrier holding it, rebuilt on load. */
    private final Map<UUID, UUID> carriers = new HashMap<>();

    /**
     * Holds only ships with all set or at least one player; setFriends removes the rest.
     */
    private final Map<UUID, Friends> friends = new HashMap<>();
    /**
     * Keyed by carrier, so a carrier tows at most one hull. Nothing here stops one hull from being
     * tied behind two carriers.
     */
    private final Map<UUID, Tow> tows = new LinkedHashMap<>();
    /**
     * The saved form of the rule. rule is its parsed cache, null until RescueRule.mode() fills it.
     */
    String savedRule = "";
    RescueRule.@Nullable Mode rule;

    /** The asks in flight, by id — never saved: a restart ends them all. */
    final Map<Integer, Asks.Ask> asks = new HashMap<>();

    /**
     * Not saved; it starts again at 1 after every load.
     */
    int nextAsk = 1;

    /** Sleeves kept for `Transfer`; not saved. */
    final Map<UUID, Transfer.Sleeve> sleeves = new LinkedHashMap<>();

    /** Recalls kept for `Transfer`; not saved. */
    final Map<UUID, UUID> recalled = new HashMap<>();

    private record Holds(UUID carrier, List<Salvages.Cargo> cargo) {
        static final Codec<Holds> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("carrier").forGetter(Holds::carrier),
                Salvages.Cargo.CODEC.listOf().fieldOf("cargo").forGetter(Holds::cargo))
                .apply(i, Holds::new));
    }

    private record Befriended(UUID ship, Friends friends) {
        static final Codec<Befriended> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("ship").forGetter(Befriended::ship),
                Friends.CODEC.fieldOf("friends").forGetter(Befriended::friends))
                .apply(i, Befriended::new));
    }

    private RescueData() { }

    /**
     * Load path. Each hold is copied into a mutable list so stow and take can change it. If a
     * cargo id appears in two holds, the carrier loaded last wins.
     */
    private RescueData(List<Holds> holds, List<Befriended> friends, List<Tow> tows, String rule) {
        this.savedRule = rule;
        for (Holds h : holds) {
            this.holds.put(h.carrier(), new ArrayList<>(h.cargo()));
            for (Salvages.Cargo cargo : h.cargo()) {
                this.carriers.put(cargo.id(), h.carrier());
            }
        }
        for (Befriended b : friends) {
            this.friends.put(b.ship(), b.friends());
        }
        for (Tow tow : tows) {
            this.tows.put(tow.carrier(), tow);
        }
    }

    public static RescueData of(MinecraftServer server) {
        // Kept on the overworld, so there is one copy server-wide.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * A copy, so callers cannot change the hold without going through stow or take, which also
     * keep carriers in step.
     */
    List<Salvages.Cargo> hold(UUID carrier) {
        List<Salvages.Cargo> list = this.holds.get(carrier);
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * No check for duplicates: stowing the same cargo twice lists it twice.
     */
    void stow(UUID carrier, Salvages.Cargo cargo) {
        this.holds.computeIfAbsent(carrier, k -> new ArrayList<>()).add(cargo);
        this.carriers.put(cargo.id(), carrier);
        setDirty();
    }

    /** Lift one cargo out of {@code carrier}'s hold by index, or null if there is none there. */
    Salvages.@Nullable Cargo take(UUID carrier, int index) {
        List<Salvages.Cargo> list = this.holds.get(carrier);
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        Salvages.Cargo cargo = list.remove(index);
        // An emptied hold is dropped so the map holds no empty lists.
        if (list.isEmpty()) {
            this.holds.remove(carrier);
        }
        this.carriers.remove(cargo.id());
        setDirty();
        return cargo;
    }

    /** The hull that stowed this cargo hull, or null if none holds it. */
    @Nullable UUID carrierOf(UUID cargoId) {
        return this.carriers.get(cargoId);
    }

    /** The index of {@code cargoId} in {@code carrier}'s hold, or -1. */
    int indexIn(UUID carrier, UUID cargoId) {
        // Linear scan of one hold.
        List<Salvages.Cargo> list = this.holds.get(carrier);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id().equals(cargoId)) {

                    return i;
                }
            }
        }
        return -1;
    }

    public Friends friends(UUID ship) {
        return this.friends.getOrDefault(ship, Friends.NONE);
    }

    void setFriends(UUID ship, Friends friends) {
        // The names list plays no part in whether the entry is kept.
        if (friends.all() || !friends.players().isEmpty()) {
            this.friends.put(ship, friends);
        } else {
            this.friends.remove(ship);
        }
        setDirty();
    }

    /** What this hull is towing, if anything. */
    @Nullable Tow towOf(UUID carrier) {
        return this.tows.get(carrier);
    }

    /** The tow pulling this hull, if it is being towed. */
    @Nullable Tow towing(UUID towed) {
        // Linear scan of all tows; the first match in tie order wins.
        for (Tow tow : this.tows.values()) {
            if (tow.towed().equals(towed)) {

                return tow;
            }
        }
        return null;
    }

    /** Tie {@code towed} behind {@code carrier}, replacing any tow the carrier had. */
    void tie(UUID carrier, UUID towed) {
        this.tows.put(carrier, new Tow(carrier, towed));
        setDirty();
    }

    /** Remove the carrier's tow, if any. */
    void untie(UUID carrier) {
        // Only marks the data dirty when a tow was actually removed.
        if (this.tows.remove(carrier) != null) {
            setDirty();
        }
    }

    /** Every tow still tied. */
    List<Tow> tows() {
        return List.copyOf(this.tows.values());
    }

    /** A one-line count of the saved state. */
    String census() {
        // Total cargo across all holds, for example holds of 2 and 3 give stowed=5.
        int stowed = holds.values().stream().mapToInt(List::size).sum();
        return "holds=" + holds.size() + " stowed=" + stowed + " friends=" + friends.size() + " tows=" + tows.size();
    }
}
