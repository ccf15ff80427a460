package me.welbevik.unbound.registry;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * Sound events: per-creature sounds, the events listed in
 * {@code sound_events.json}, and the voice and layer copies of vanilla sounds.
 */
public final class ModSounds {
  public static final Registrar<SoundEvent> SOUNDS = new Registrar<>(Registries.SOUND_EVENT);

  /** Per-creature sounds, keyed by sound name. */
  private static final Map<String, Supplier<SoundEvent>> CREATURES = new HashMap<>();

  /** Events read from {@code sound_events.json}, plus any made on demand by {@link #of}. */
  private static final Map<String, SoundEvent> EVENTS = new ConcurrentHashMap<>();

  static {
    // Each creature gets ambient, hurt and death sounds. The map key is the same
    // kind.sound(suffix) string that creature() looks up later.
    for (var kind : CreatureRoster.ALL) {
      for (var suffix : new String[]{"ambient", "hurt", "death"}) {
        var name = kind.sound(suffix);
        CREATURES.put(name, SOUNDS.register(name,
                (k) -> SoundEvent.createVariableRangeEvent(ModCommon.id(name))));
      }
      // Only creatures that drift get an action sound.
      if (kind.drift() != null) {
        // For example, kind.sound("act") is registered only for drifting kinds. Asking creature()
        // for "act" on any other kind finds nothing.
        var act = kind.sound("act");
        CREATURES.put(act, SOUNDS.register(act,
                (k) -> SoundEvent.createVariableRangeEvent(ModCommon.id(act))));
      }
    }

    // Every other event comes from the generated list on the classpath.
    var file = "assets/unbound/sound_events.json";
    // A missing resource leaves only the creature sounds registered. A parse failure is logged
    // instead of thrown, so the class still loads and of() falls back to creating events on
    // demand.
    try (var in = ModSounds.class.getClassLoader().getResourceAsStream(file)) {
      if (in != null) {
        var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (var el : json.getAsJsonObject().getAsJsonArray("events")) {
          var name = el.getAsString();
          final var event = SoundEvent.createVariableRangeEvent(ModCommon.id(name));
          EVENTS.put(name, event);
          // The instance stored in EVENTS is the one handed to the registrar, so of() and find()
          // return the registered object.
          SOUNDS.register(name, (k) -> event);
        }
      }
    } catch (Exception e) {
      ModCommon.LOGGER.error("Cannot read the sound event list {}", file, e);
    }
  }

  private ModSounds() {}

  public static SoundEvent creature(final CreatureKind kind, final String type) {
    // The type must be one registered for this kind. Otherwise CREATURES.get yields null and the
    // call throws a NullPointerException.
    return CREATURES.get(kind.sound(type)).get();
  }

  /**
   * An event by name. One missing from the list is created on the spot and
   * logged as a warning.
   */
  public static SoundEvent of(final String name) {
    // Known names skip computeIfAbsent. On a miss, ConcurrentHashMap.computeIfAbsent creates one
    // event per name even under concurrent calls, so the warning is logged once per name.
    var event = EVENTS.get(name);
    return event != null
            ? event
            : EVENTS.computeIfAbsent(name, n -> {
              ModCommon.LOGGER.warn("Sound event {} is not in sound_events.json (run tools/sounds/generate.py)", n);
              // Events created here are cached in EVENTS but are not registered with SOUNDS.
              return SoundEvent.createVariableRangeEvent(ModCommon.id(n));
            });
  }

  /**
   * A vanilla sound re-keyed under ours as {@code voice.<owner>.<path>}.
   * Sounds outside the {@code minecraft} namespace are used as they are.
   */
  private static final Map<String, SoundEvent> VOICES = new ConcurrentHashMap<>();

  public static final String VOICE = "voice.";

  public static SoundEvent voice(final Identifier original, final String owner) {
    // Non-vanilla sounds are not cached, so each call builds a fresh event.
    if (!"minecraft".equals(original.getNamespace())) return SoundEvent.createVariableRangeEvent(original);
    // Example: owner "bat" with minecraft:entity.bat.hurt gives the key "bat.entity.bat.hurt" and
    // the id ModCommon.id("voice.bat.entity.bat.hurt").
    return VOICES.computeIfAbsent(
            owner + "." + original.getPath(),
            n -> SoundEvent.createVariableRangeEvent(ModCommon.id(VOICE + n)));
  }

  /**
   * A copy of a vanilla sound under {@code layer.<path>} in our namespace,
   * keeping its fixed range if it has one. Any other sound passes through.
   */
  private static final Map<SoundEvent, SoundEvent> LAYERS = new ConcurrentHashMap<>();

  public static final String LAYER = "layer.";

  public static SoundEvent layer(final SoundEvent source) {
    // Plain lookup first; computeIfAbsent only on a miss.
    var hit = LAYERS.get(source);
    if (hit != null) return hit;
    return LAYERS.computeIfAbsent(source, s -> {
      // A non-vanilla source maps to itself, and that mapping is cached like any other.
      if (!"minecraft".equals(s.location().getNamespace())) return s;
      var id = ModCommon.id(LAYER + s.location().getPath());
      // Example: a vanilla sound at entity.x.step becomes ModCommon.id("layer.entity.x.step"). It
      // keeps the source's fixed range when present.
      return s.fixedRange()
              .map(range -> SoundEvent.createFixedRangeEvent(id, range))
              .orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
    });
  }

  public static SoundEvent layer(final Holder<SoundEvent> holder) {
    return layer(holder.value());
  }

  public static Holder<SoundEvent> holder(final String name) {
    return Holder.direct(of(name));
  }

  /** Looks a name up without creating it; null if it is not known. */
  public static @Nullable SoundEvent find(final String name) {
    // Only EVENTS is consulted, so creature sounds and voice or layer copies are never found here.
    return EVENTS.get(name);
  }
}
