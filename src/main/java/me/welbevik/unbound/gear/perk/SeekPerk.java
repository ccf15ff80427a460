package me.welbevik.unbound.gear.perk;

/**
 * Marker perk with no behaviour of its own.
 */
public final class SeekPerk implements Perk {
}
