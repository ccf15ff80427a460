/*
 * Mutable builder that collects an addon destination's settings. Travel.addDestination reads its
 * package-private fields directly. Each setter stores one value, rejecting nulls or clamping
 * numbers, and returns this for chaining. Fields left unset keep the defaults below or stay null,
 * and Travel substitutes values derived from the path for the null ones.
 */
package me.welbevik.unbound.api.travel;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What {@link Travel#addDestination} takes.
 */
public final class DestinationSpec {
    /**
     * Required and final. Travel checks it against [a-z0-9_]+ and builds the id from it, along
     * with the default dimension, name, chart and sprite.
     */
    final String path;
    /**
     * Left null, Travel creates a dimension key from the owner's id for the path.
     */
    @Nullable ResourceKey<Level> dimension;
    Craft craft = Craft.LUNAR_ROCKET;
    int fuel = 6;
    float orbit = 1f;
    float gravity = 1f;
    boolean clouds;
    boolean shipOnly;
    @Nullable String discovery;
    @Nullable String module;
    @Nullable String name;
    @Nullable String facts;
    @Nullable Identifier chart;
    @Nullable Identifier sprite;
    @Nullable Float mapAngle;
    @Nullable Identifier moonOf;
    double bodyRadius;
    /**
     * Boxed so that null means no body; body() sets it. Travel rejects a ship-only spec without a
     * body, and rejects a body on any road but space.
     */
    @Nullable Float bodyAngle;
    float bodyTilt = 15f;
    float bodyDay = 1200f;
    int haze;
    int glint = 0xFFFFFF;

    public DestinationSpec(String path) {
        this.path = Objects.requireNonNull(path, "path");
    }

    public DestinationSpec dimension(ResourceKey<Level> dimension) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        return this;
    }

    public DestinationSpec craft(Craft craft) {
        this.craft = Objects.requireNonNull(craft, "craft");
        return this;
    }

    public DestinationSpec fuel(int fuel) {
        // Negative values become 0, so fuel(-3) stores 0.
        this.fuel = Math.max(0, fuel);
        return this;
    }

    public DestinationSpec orbit(float seconds) {
        // Floored at 0.05, so orbit(0) stores 0.05. Travel only passes the orbit on for space road
        // crafts and sends 0 for the others.
        this.orbit = Math.max(0.05f, seconds);
        return this;
    }

    public DestinationSpec gravity(float factor) {
        this.gravity = Math.max(0f, factor);
        return this;
    }

    public DestinationSpec clouds() {
        this.clouds = true;
        return this;
    }

    public DestinationSpec shipOnly() {
        this.shipOnly = true;
        return this;
    }

    public DestinationSpec discovery(String progressKey) {
        this.discovery = Objects.requireNonNull(progressKey, "progressKey");
        return this;
    }

    public DestinationSpec module(String moduleId) {
        this.module = Objects.requireNonNull(moduleId, "moduleId");
        return this;
    }

    /** Falls back to {@code destination.<namespace>.<path>}. */
    public DestinationSpec name(String translationKey) {
        this.name = Objects.requireNonNull(translationKey, "translationKey");
        return this;
    }

    /** Falls back to {@code <namespace>:textures/space/<path>.png}. */
    public DestinationSpec chart(Identifier texture) {
        this.chart = Objects.requireNonNull(texture, "texture");
        return this;
    }

    /** Falls back to {@code <namespace>:passage/<path>}. */
    public DestinationSpec sprite(Identifier guiSprite) {
        this.sprite = Objects.requireNonNull(guiSprite, "guiSprite");
        return this;
    }

    public DestinationSpec mapAngle(float degrees) {
        this.mapAngle = degrees;
        return this;
    }

    public DestinationSpec moonOf(Identifier destinationId) {
        this.moonOf = Objects.requireNonNull(destinationId, "destinationId");
        return this;
    }

    /** Gives the destination a body in space; the radius is at least 0.01. */
    public DestinationSpec body(double radius, float angle) {
        this.bodyRadius = Math.max(0.01, radius);
        this.bodyAngle = angle;
        return this;
    }

    /** How the body looks: tilt, day length, haze and glint. */
    public DestinationSpec look(float tilt, float day, int color, int glint) {
        // The color lands in the haze field. Unlike body's radius, none of these four values is
        // clamped.
        this.bodyTilt = tilt;
        this.bodyDay = day;
        this.haze = color;
        this.glint = glint;
        return this;
    }
}
