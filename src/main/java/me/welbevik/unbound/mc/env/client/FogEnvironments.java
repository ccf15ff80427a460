/*
 * Holds no members; the private constructor blocks instantiation.
 */
package me.welbevik.unbound.mc.env.client;

public final class FogEnvironments {
  private FogEnvironments() {
  }
}
