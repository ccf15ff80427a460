package me.welbevik.unbound.sky;

import org.joml.Vector3f;

/**
 * A nebula, galaxy, cluster or void fixed to the sky.
 *
 * @param id the sight's identity
 * @param kind what to paint it as
 * @param tier the glass that resolves it at all
 * @param direction where it sits
 * @param degrees how wide it reads
 * @param tint its color
 */
public record SkySight(String id, Kind kind, TelescopeTier tier, Vector3f direction, float degrees, int tint) {
                   /**
                    * The kind only chooses the painting; which glass resolves a sight comes from
                    * its tier.
                    */
                   public enum Kind { NEBULA, CLUSTER, GALAXY, /** A hole in the sky. */ VOID }
}
