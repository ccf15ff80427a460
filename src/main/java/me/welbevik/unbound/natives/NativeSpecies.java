/*
 * Immutable description of one native species, built by fromJson from its natives.json entry, with
 * outfits added later through withOutfits. Other code asks it for derived values: a job by id or
 * at random, a skin index, a work motion name, trade set keys and translation keys under
 * native.unbound.<id>. Lookups scan the lists or read the maps on each call and keep no state.
 * Every collection is copied immutably at construction, so instances can be shared.
 */
package me.welbevik.unbound.natives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.trading.TradeSet;

import org.jspecify.annotations.Nullable;

/**
 * tint holds ARGB with the alpha forced opaque, and outfits maps a part name to the bones it
 * shows.
 */
public record NativeSpecies(
    String id,
    String world,
    int tint,
    String head,
    boolean nightHome,
    int wander,
    float talkative,
    int names,
    @Nullable Voice voice,
    List<String> skins,
    Map<String, Integer> motions,
    List<Job> jobs,
    Dialog dialog,
    Map<String, Set<String>> outfits,
    Set<String> outfitBones) {

  /** A chore kind and the sound of doing it. */
  public record Job(String id, boolean talkative, Identifier sound, int skin) {
  }

  /** How the species sounds when speaking. */
  public record Voice(Identifier sound, float pitch, int every, float volume) {

    /** The layered speech sound. */
    public SoundEvent event() {
      // A variable-range event for the voice sound, passed through ModSounds.layer.
      return ModSounds.layer(
          SoundEvent.createVariableRangeEvent(sound));
    }

    /** The voice sound for one line. */
    public SoundEvent lead(String id) {
      return ModSounds.voice(sound, id);
    }
  }

  public @Nullable Job job(String id) {
    // A linear scan that returns the first job with a matching id, or null.
    for (Job job : jobs)
      if (job.id().equals(id))
        return job;
    return null;
  }

  /** A random job, preferring the non-talkative ones. */
  public Job randomJob(RandomSource random) {
    // Talkative jobs are picked only when every job is talkative. The jobs list must not be empty,
    // since the pick draws below the pool size.
    List<Job> quiet = jobs.stream().filter(j -> !j.talkative()).toList();
    List<Job> pool = quiet.isEmpty() ? jobs : quiet;
    return pool.get(random.nextInt(pool.size()));
  }

  /** The job's own skin, else a random skin that no job claims. */
  public int skinFor(String job, RandomSource random) {
    Job j = job(job);
    // A job's own skin counts only when it is a valid index into skins. Otherwise, including the
    // -1 from fromJson, a free skin is chosen.
    if (j != null && j.skin() >= 0 && j.skin() < skins.size())
      return j.skin();
    List<Integer> free = new ArrayList<>();
    // Free skins are the indices no job claims. With 3 skins and jobs claiming 0 and 2, only 1 is
    // free. When every skin is claimed, 0 is returned.
    for (int s = 0; s < skins.size(); s++) {
      final int seat = s;
      if (jobs.stream().noneMatch(other -> other.skin() == seat))
        free.add(s);
    }
    return free.isEmpty() ? 0 : free.get(random.nextInt(free.size()));
  }

  public boolean has(String motion) {
    return motions.containsKey(motion);
  }

  /** A job's own motion, or the body's shared work. */
  public @Nullable String workMotion(String job) {
    // For job "fish", "work_fish" wins if present, else the shared "work", else null, and then the
    // Work goal never starts.
    String own = "work_" + job;
    if (motions.containsKey(own))
      return own;
    return motions.containsKey("work") ? "work" : null;
  }

  public int length(String motion) {
    // Unknown motions report 0.
    return motions.getOrDefault(motion, 0);
  }

  /** The trade set for a job at a level. */
  public ResourceKey<TradeSet> trades(String piece, int level) {
    // Species "x", piece "farmer" and level 2 give the key native/x/farmer/level_2 in the mod
    // namespace.
    return ResourceKey.create(Registries.TRADE_SET,
        ModCommon.id("native/" + id + "/" + piece + "/level_" + level));
  }

  public String key(String what) {
    return "native.unbound." + id + "." + what;
  }

  /** A name key picked from the species' name pool. */
  public String nameKey(int pick) {
    // floorMod keeps negative picks in range, and max(1, names) avoids division by zero. With
    // names 4, pick -1 gives "name.3", and with names 0 every pick gives "name.0".
    return key("name." + Math.floorMod(pick, Math.max(1, names)));
  }

  public String jobKey(String job) {
    return key("job." + job);
  }

  /** Whether the species has an outfit for the part. */
  public boolean dressed(String part) {
    return outfits.containsKey(part);
  }

  /** The same species, the wearables of a creatures.json entry bound in. */
  NativeSpecies withOutfits(@Nullable JsonObject json) {
    // An entry without "outfits" returns this same instance.
    if (json == null || !json.has("outfits"))
      return this;
    Map<String, Set<String>> binds = new HashMap<>();
    for (Map.Entry<String, JsonElement> part : json.getAsJsonObject("outfits").entrySet()) {
      Set<String> bones = new HashSet<>();
      // Each part must hold a "show" array of bone names, or parsing throws.
      for (JsonElement bone : part.getValue().getAsJsonObject().getAsJsonArray("show"))
        bones.add(bone.getAsString());
      binds.put(part.getKey(), Set.copyOf(bones));
    }
    Set<String> marks = new HashSet<>();
    if (json.has("outfit_bones")) {
      for (JsonElement bone : json.getAsJsonArray("outfit_bones"))
        marks.add(bone.getAsString());
    }
    // Every other component is carried over unchanged.
    return new NativeSpecies(id, world, tint, head, nightHome, wander, talkative, names,
        voice, skins, motions, jobs, dialog, Map.copyOf(binds), Set.copyOf(marks));
  }

  /** Reads a species from its JSON entry. */
  static NativeSpecies fromJson(JsonObject object) {
    List<String> skins = new ArrayList<>();
    for (JsonElement skin : object.getAsJsonArray("skins"))
      skins.add(skin.getAsString());
    Map<String, Integer> motions = new HashMap<>();
    for (Map.Entry<String, JsonElement> motion : object.getAsJsonObject("motions").entrySet())
      motions.put(motion.getKey(), motion.getValue().getAsInt());
    List<Job> jobs = new ArrayList<>();
    for (JsonElement element : object.getAsJsonArray("jobs")) {
      JsonObject job = element.getAsJsonObject();
      jobs.add(new Job(job.get("id").getAsString(), job.get("talkative").getAsBoolean(),
          Identifier.parse(job.get("sound").getAsString()),
          job.has("skin") ? job.get("skin").getAsInt() : -1));
    }
    Voice voice = null;
    if (object.has("voice") && !object.get("voice").isJsonNull()) {
      JsonObject v = object.getAsJsonObject("voice");
      voice = new Voice(Identifier.parse(v.get("sound").getAsString()), v.get("pitch").getAsFloat(),
          v.get("every").getAsInt(), v.get("volume").getAsFloat());
    }
    return new NativeSpecies(
        object.get("id").getAsString(),
        object.get("world").getAsString(),
        0xFF000000 | Integer.parseInt(object.get("tint").getAsString().substring(1), 16),
        object.get("head").getAsString(),
        object.get("night").getAsString().equals("home"),
        object.get("wander").getAsInt(),
        object.get("talkative").getAsFloat(),
        object.get("names").getAsInt(),
        voice, List.copyOf(skins), Map.copyOf(motions), List.copyOf(jobs),
        Dialog.fromJson(object.getAsJsonObject("dialog")),
        Map.of(), Set.of());
  }
}
