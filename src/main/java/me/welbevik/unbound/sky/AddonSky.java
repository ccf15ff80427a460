/*
 * Validates addon sky content and registers it with SkyMap: constellations, bodies and sights.
 * Each one's sprite, tint, requirements and grants are stored in LOOKS, keyed by its progress id,
 * or by sightKey for sights. The look accessors read that map, and unregistered ids fall back to
 * defaults. When a player completes a constellation or discovers a body, its grants go through a
 * caller-supplied predicate, and then SkyEvents listeners are told, using the namespaced id. A
 * constellation must be registered before any body or sight is anchored to it.
 */
package me.welbevik.unbound.sky;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.api.sky.BodyKind;
import me.welbevik.unbound.api.sky.SkyEvents;
import me.welbevik.unbound.api.sky.Telescope;
import me.welbevik.unbound.progress.Progress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Registry for sky content contributed by addons (constellations, bodies and sights).
 * Addon ids are namespaced ("namespace:path"), built-in ids are not, so an addon
 * cannot replace built-in content.
 */
public final class AddonSky {
    /**
     * Limits the full internal id string, namespace and colon included, as checked in checkId.
     */
    private static final int MAX_ID = 64;

    private AddonSky() {}

    /** Whether the id belongs to an addon (it carries a namespace). */
    public static boolean addon(String id) {
        // Any colon counts, so a prefixed key such as "sight/mod:x" is also treated as an addon
        // id.
        return id.indexOf(':') >= 0;
    }

    public static Identifier external(String id) {
        return addon(id) ? Identifier.parse(id) : ModCommon.id(id);
    }

    public static String internal(Identifier id) {
        // Only the "unbound" namespace is stripped: "unbound:orion" becomes "orion", while
        // "mymod:orion" stays "mymod:orion".
        return id.getNamespace().equals("unbound") ? id.getPath() : id.toString();
    }

    /* --- Addon looks (sprite, tint, requirements, grants). Unregistered ids use the defaults. --- */

    /** Appearance and progression of an addon sky object. */
    public record Look(@Nullable String sprite, int tint, List<String> requires, List<String> grants) {}

    /**
     * Concurrent map shared by the register methods and the readers; nothing in this class removes
     * an entry.
     */
    private static final Map<String, Look> LOOKS = new ConcurrentHashMap<>();

    @Nullable
    public static Look look(String id) {
        return LOOKS.get(id);
    }

    /** Whether all requirements of an addon object are met. Unregistered ids are always open. */
    public static boolean open(String id, Progress progress) {
        var look = LOOKS.get(id);
        if (look == null) return true;
        // An empty requirement list leaves the object open; otherwise every requirement must be
        // present in the progress.
        for (String req : look.requires()) if (!progress.has(req)) return false;
        return true;
    }

    @Nullable
    public static String sprite(String id) {
        var look = LOOKS.get(id);
        return look == null ? null : look.sprite();
    }

    public static int tint(String id, int def) {
        var look = LOOKS.get(id);
        // Callers pass their built-in default, which is returned for any id without a look.
        return look == null ? def : look.tint();
    }

    /* --- registration --- */

    public record Star(String name, float x, float y, int size, SkyStar.Tint tint) {}

    public static Constellation addConstellation(Identifier id, Telescope telescope,
                                                  float originRa, float originDec, float rollDegrees, SkyStar.Tint tint,
                                                  List<Star> stars, int[] links, List<String> requires, List<String> grants) {
        // checkId throws before any state changes, so a rejected call registers nothing.
        var registry = checkId(id, "constellation");
        if (SkyMap.constellation(registry) != null) {
            throw new IllegalArgumentException("Constellation " + id + " is already registered");
        }
        // Links are pairs of star indexes, each pair one segment; {0,1,1,2} draws two segments,
        // and an odd length leaves a dangling index.
        if (stars.size() < 2 || links.length < 2 || links.length % 2 != 0) {
            throw new IllegalArgumentException("Constellation " + id + " needs at least two stars and one link");
        }
        for (int i = 0; i < stars.size(); i++) {
            if (!stars.get(i).name().matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Star name " + stars.get(i).name() + " of " + id + " must be [a-z0-9_]");
            }
            if (stars.get(i).size() < 1 || stars.get(i).size() > 3) {
                throw new IllegalArgumentException("Star size of " + stars.get(i).name() + " must be 1..3");
            }
            // Compares each star with all earlier ones, so a repeated name is caught at its second
            // occurrence.
            for (int j = 0; j < i; j++) {
                if (stars.get(j).name().equals(stars.get(i).name())) {
                    throw new IllegalArgumentException("Star " + stars.get(i).name() + " of " + id + " is listed twice");
                }
            }
        }
        // Every index must address a star in the list; with three stars, a link value of 3 is
        // rejected.
        for (int link : links) {
            if (link < 0 || link >= stars.size()) {
                throw new IllegalArgumentException("Link of " + id + " refers to star " + link + " of " + stars.size());
            }
        }
        var constellation = SkyMap.define(registry, tier(telescope), originRa, originDec, rollDegrees, tint,
                stars.stream().map(star -> new SkyMap.Draft(star.name(), star.x(), star.y(), star.size(), star.tint())).toList(),
                links);
        // The constellation tint's color becomes the look tint; List.copyOf makes later caller
        // changes to the lists invisible here.
        LOOKS.put(constellation.progressId(), new Look(null, tint.color(), List.copyOf(requires), List.copyOf(grants)));
        return constellation;
    }

    public static SkyBody addBody(Identifier id, SkyBody.Kind kind, Telescope telescope,
                                   @Nullable Identifier constellation, @Nullable String anchorStar,
                                   float x, float y, float width, float height, @Nullable Identifier sprite,
                                   int tint, List<String> requires, List<String> grants) {
        var registry = checkId(id, "body");
        if (SkyMap.body(registry) != null || registry.equals("earth")) {
            throw new IllegalArgumentException("Sky body " + id + " is already registered");
        }
        // Mutable copy, because an anchored body may add its constellation's progress id below.
        var requirements = new ArrayList<>(requires);
        SkyBody body;
        if (constellation != null) {
            var anchor = constellation(constellation);
            var star = SkyMap.star(anchor, anchorStar);
            // The body sits at the anchor star's position plus the given offset, inside the
            // constellation's frame.
            body = new SkyBody(registry, kind, tier(telescope), anchor.frame(),
                    star.x() + x, star.y() + y, width, height, anchor.id(), null);
            // A body in an addon constellation only opens once that constellation's chart is done.
            if (addon(anchor.id())) requirements.add(anchor.progressId());
        } else {
            // An unanchored body gets its own frame centered at (x, y), so its local offset is
            // zero.
            body = new SkyBody(registry, kind, tier(telescope), new SkyFrame(x, y, SkyFrame.UNIT),
                    0, 0, width, height, null, null);
        }
        // An explicit sprite wins; black holes get none; otherwise the path is derived, so
        // mymod:nebula becomes "mymod:observatory/body/nebula".
        LOOKS.put(body.progressId(), new Look(sprite != null ? sprite.toString()
                        : kind == SkyBody.Kind.BLACK_HOLE ? null
                        : id.getNamespace() + ":observatory/body/" + id.getPath(),
                tint, List.copyOf(requirements), List.copyOf(grants)));
        SkyMap.add(body);
        return body;
    }

    /** Registers a sky sight, anchored to a constellation star or at a fixed direction. */
    public static SkySight addSight(Identifier id, SkySight.Kind kind, Telescope telescope,
                                     @Nullable Identifier constellation, @Nullable String anchorStar,
                                     float x, float y, float range, int color, @Nullable Identifier image) {
        var registry = checkId(id, "sight");
        // Sights have no lookup by id, so duplicates are found by scanning the list.
        if (SkyMap.SIGHTS.stream().anyMatch(existing -> existing.id().equals(registry))) {
            throw new IllegalArgumentException("Sky sight " + id + " is already registered");
        }
        Vector3f direction;
        if (constellation != null) {
            var anchor = constellation(constellation);
            var star = SkyMap.star(anchor, anchorStar);
            // Converts the star-relative offset into a direction through the anchor
            // constellation's frame.
            direction = anchor.frame().at(star.x() + x, star.y() + y);
        } else {
            direction = SkyFrame.direction(x, y);
        }
        var sight = new SkySight(registry, kind, tier(telescope), direction, range, color);
        // Sights get empty requirement and grant lists, so open() is always true for their key.
        LOOKS.put(sightKey(registry), new Look(image == null ? null : image.toString(), color, List.of(), List.of()));
        SkyMap.SIGHTS.add(sight);
        return sight;
    }

    /** Look key of a sky sight. */
    public static String sightKey(String id) {
        return "sight/" + id;
    }

    private static Constellation constellation(Identifier id) {
        var constellation = SkyMap.constellation(internal(id));
        // Anchored bodies and sights need their constellation to exist already, so registration
        // order matters.
        if (constellation == null) throw new IllegalArgumentException("Unknown constellation " + id
                + " (register it first)");
        return constellation;
    }

    private static String checkId(Identifier id, String kind) {
        var registry = internal(id);
        // An id in the "unbound" namespace turns into a bare path without a colon here and is
        // rejected.
        if (!addon(registry)) throw new IllegalArgumentException("Sky " + kind + " " + id
                + " must be in the namespace of the addon");
        if (registry.length() > MAX_ID) throw new IllegalArgumentException("Sky " + kind + " id " + id
                + " is longer than " + MAX_ID + " characters");
        return registry;
    }

    /* --- completion and events --- */

    private static TelescopeTier tier(Telescope telescope) {
        // Relies on the API and internal enums sharing constant names; valueOf throws for a name
        // missing from TelescopeTier.
        return TelescopeTier.valueOf(telescope.name());
    }

    /** Constellation completed: grants of the look + event. */
    public static void completed(ServerPlayer player, Constellation constellation,
                                 Predicate<String> grant) {
        var look = LOOKS.get(constellation.progressId());
        // Grants are applied before the listeners run; the predicate's boolean result is ignored.
        if (look != null) look.grants.forEach(grant::test);
        // Returns early so that no external id is built when nobody listens.
        if (SkyEvents.CONSTELLATION_COMPLETED.isEmpty()) return;
        var id = external(constellation.id());
        // Reverse name mapping of tier(), so every TelescopeTier name must also exist in
        // Telescope.
        var telescope = Telescope.valueOf(constellation.tier().name());
        for (var listener : SkyEvents.CONSTELLATION_COMPLETED.listeners()) {
            listener.onCompleted(player, id, telescope);
        }
    }

    /** Body discovered: grants of the look + event. */
    public static void discovered(ServerPlayer player, SkyBody body,
                                  Predicate<String> grant) {
        var look = LOOKS.get(body.progressId());
        if (look != null) look.grants.forEach(grant::test);
        if (SkyEvents.BODY_DISCOVERED.isEmpty()) return;
        var id = external(body.id());
        // Maps the body kind by constant name onto the API enum.
        var kind = BodyKind.valueOf(body.kind().name());
        for (var listener : SkyEvents.BODY_DISCOVERED.listeners()) {
            listener.onDiscovered(player, id, kind);
        }
    }

    /* --- texts (lang keys of addon objects) --- */

    @Nullable
    public static MutableComponent title(String id) {
        var base = textKey(id);
        // The fallback name comes from the part after the colon: "body/mymod:red_giant" gives "Red
        // giant".
        return base == null ? null : Component.translatableWithFallback(base,
                pretty(id.substring(id.indexOf(':') + 1)));
    }

    @Nullable
    public static MutableComponent text(String id, String field, String fallback) {
        var base = textKey(id);
        // Field keys extend the base key, for example base + ".desc" when the field is "desc".
        return base == null ? null : Component.translatableWithFallback(base + "." + field, fallback);
    }

    @Nullable
    public static MutableComponent clue(String id) {
        var name = title(id);
        // A missing clue translation falls back to the resolved title text.
        return name == null ? null : Component.translatableWithFallback(
                textKey(id) + ".clue", name.getString());
    }

    /** Lang base of an addon object — only for the known prefixes. */
    @Nullable
    private static String textKey(String id) {
        int slash = id.indexOf('/');
        // Only prefixed addon keys (such as those from sightKey) have a lang base; built-in ids
        // return null.
        if (slash < 0 || !addon(id)) return null;
        var group = switch (id.substring(0, slash)) {
            case "constellation" -> "constellation";
            case "body" -> "sky_body";
            case "sight" -> "sky_sight";
            default -> null;
        };
        // "body/mymod:red_giant" becomes "sky_body.mymod.red_giant"; an unknown prefix yields
        // null.
        return group == null ? null : group + "." + id.substring(slash + 1).replace(':', '.');
    }

    /** Humanized fallback name (snake_case → words). */
    public static String pretty(String raw) {
        var name = raw.replace('_', ' ');
        // Only the first character is upper-cased, so "red_giant" becomes "Red giant"; an empty
        // string is returned unchanged.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }
}
