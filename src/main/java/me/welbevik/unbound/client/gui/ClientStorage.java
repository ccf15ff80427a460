package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.machine.storage.ItemKey;
import me.welbevik.unbound.network.StoragePayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The client's mirror of the item storage shown by the open screen. The server sends finished
 * lines; a fresh {@code containerId} starts over empty, so contents of different containers
 * do not mix.
 */
public final class ClientStorage {
    /**
     * Holds only static state, so there is never an instance.
     */
    private ClientStorage() {}

    /** Sort modes of the item list. */
    public enum Order { COUNT, NAME, MOD }

    /**
     * Keyed by item; a line absent from the map means none stored. Insertion order is kept, and it
     * survives sorting for rows that compare equal, because List.sort is stable.
     */
    private static final Map<ItemKey, Long> LINES = new LinkedHashMap<>();
    /** The info block from the last delivery (see {@link StoragePayload#info}). */
    private static long[] info = new long[9];
    /** Stations from the last delivery. */
    private static List<StoragePayload.Station> stations = List.of();
    /**
     * Minus one is not the id of any container yet, so the first delivery or open always starts
     * over.
     */
    private static int containerId = -1;
    private static int version;
    private static Order order = Order.COUNT;

    /** A listed line: the stack, its count, its lowercased name, and the item's id path and mod namespace. */
    public record Row(ItemStack stack, long count, String name, String id, String mod) {}

    // The filtered, sorted list is rebuilt only when the contents, query or order change.
    private static List<Row> rows = List.of();
    private static int rowsVersion = -1;
    private static String rowsQuery = "";
    private static Order rowsOrder = Order.COUNT;

    /**
     * Applies one delivery. The lines set counts rather than add to them. A reset or a different
     * container empties the map first, so lines from both never mix.
     */
    public static void receive(final StoragePayload payload) {
        if (payload.reset() || payload.containerId() != containerId) {
            LINES.clear();
            containerId = payload.containerId();
            // a reset without a station list clears the old one
            if (payload.stations() == null) stations = List.of();
        }
        for (final StoragePayload.Line line : payload.lines()) {
            final ItemKey key = ItemKey.of(line.item());
            // A count of zero or below removes the line. Any other count replaces the stored one.
            if (line.count() <= 0) LINES.remove(key); else LINES.put(key, line.count());
        }
        // a block shorter than expected is replaced by zeros
        info = payload.info().length >= 9 ? payload.info() : new long[9];
        if (payload.stations() != null) stations = payload.stations();
        // Bumping the version makes the next rows call rebuild its list.
        version++;
    }

    /** A screen for exactly these contents reopened on the same object: keep them. */
    public static void open(final int containerId) {
        // Reopening on the same container keeps everything. Any other id empties lines, info and
        // stations together.
        if (containerId != ClientStorage.containerId) {
            LINES.clear();
            info = new long[9];
            stations = List.of();
            ClientStorage.containerId = containerId;
            version++;
        }
    }

    /** An entry of the info block (see {@link StoragePayload#info}); zero past its end. */
    public static long info(final int index) {
        // Indexes past the end read as zero; a negative index is not accepted.
        return index < info.length ? info[index] : 0;
    }

    /** The stations in the last delivery; empty if none were sent. */
    public static List<StoragePayload.Station> stations() {
        return stations;
    }

    public static Order order() {
        return order;
    }

    /**
     * Needs no cache reset: rows compares the order it was built with.
     */
    public static void order(final Order order) {
        ClientStorage.order = order;
    }

    /**
     * Counts every stored line, whatever the current query.
     */
    public static int size() {
        return LINES.size();
    }

    /**
     * The contents as rows. The query is split into words, each of which must match: the
     * plain words go against the item's name or id, {@code @word} against the mod, and
     * {@code #word} against the item's tags. The result is cached until the contents,
     * query or order change.
     */
    public static List<Row> rows(final String query) {
        final String normalized = query.trim().toLowerCase(Locale.ROOT);
        // Cached on the normalized query, so " Iron " and "iron" return the same list.
        if (rowsVersion == version && normalized.equals(rowsQuery) && rowsOrder == order) return rows;
        // An empty query gives no terms, so every line is listed. Trimming first keeps split from
        // yielding an empty leading term.
        final String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        final List<Row> list = new ArrayList<>();
        LINES.forEach((key, count) -> {
            final ItemStack stack = key.proto();
            final Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            final Row row = new Row(stack, count, stack.getHoverName().getString().toLowerCase(Locale.ROOT),
                id.getPath(), id.getNamespace());
            for (final String term : terms) {
                // Leaves the lambda for this line only: one failed term drops the row.
                if (!matches(row, term)) return;
            }
            list.add(row);
        });
        final Comparator<Row> byName = Comparator.<Row, String>comparing(Row::name).thenComparing(Row::id);
        final Comparator<Row> ordering = switch (order) {
            // Largest count first. Equal counts fall back to name, then id path.
            case COUNT -> Comparator.<Row>comparingLong(Row::count).reversed().thenComparing(byName);
            case NAME -> byName;
            case MOD -> Comparator.<Row, String>comparing(Row::mod).thenComparing(byName);
        };
        list.sort(ordering);
        // The same list instance is handed out until the next rebuild.
        rows = list;
        rowsVersion = version;
        rowsQuery = normalized;
        rowsOrder = order;
        return rows;
    }

    private static boolean matches(final Row row, final String term) {
        // A bare "@" leaves an empty needle, which every mod contains.
        if (term.startsWith("@")) return row.mod().contains(term.substring(1));
        if (term.startsWith("#")) {
            final String needle = term.substring(1);
            // Only the tag's path is searched, never its namespace.
            return row.stack().tags().anyMatch(tag -> tag.location().getPath().contains(needle));
        }
        return row.name().contains(term) || row.id().contains(term);
    }
}
