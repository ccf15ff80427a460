package me.welbevik.unbound.example.addon;

import me.welbevik.unbound.api.AddonContext;
import me.welbevik.unbound.api.UnboundAddon;
import me.welbevik.unbound.api.worldevent.WorldEventSpec;
import me.welbevik.unbound.api.worldevent.WorldEvents;

import net.minecraft.world.level.Level;

/// An addon as a mod ships it: StartTest packs it in a jar of its own with its fabric.mod.json (an "unbound" entry
/// point), its neoforge.mods.toml and its services file, and puts the jar on the start's class path. It adds a world
/// event to the overworld, which `unbound event list` then lists.
public final class StartAddon implements UnboundAddon {
    @Override
    public void register(AddonContext context) {
        WorldEvents.register(context, WorldEventSpec.of(context.id("glow"), Level.OVERWORLD));
    }
}
