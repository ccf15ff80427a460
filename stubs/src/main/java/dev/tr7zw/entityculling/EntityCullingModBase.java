// Stand-in for the host type dev.tr7zw.entityculling.EntityCullingModBase (skeleton; members come from the callers).
package dev.tr7zw.entityculling;

public class EntityCullingModBase {
}
