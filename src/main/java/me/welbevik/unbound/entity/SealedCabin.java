/*
 * Declares an empty marker interface that RocketEntity implements.
 */
package me.welbevik.unbound.entity;

public interface SealedCabin {
}
