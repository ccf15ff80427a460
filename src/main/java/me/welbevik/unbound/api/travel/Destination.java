/*
 * Read-only view of a place travel can reach: where it lives, which road and craft get there, its
 * physical settings and display text. Travel returns these for every registered world.
 */
package me.welbevik.unbound.api.travel;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A place travel can reach.
 */
public interface Destination {
    Identifier id();

    ResourceKey<Level> dimension();

    Road road();

    Craft craft();

    int fuel();

    float orbit();

    float gravity();

    boolean clouds();

    boolean hub();

    boolean shipOnly();

    @Nullable String discovery();

    String landingKey();

    Component name();

    boolean addon();
}
