// Stand-in for the host type net.minecraft.server.packs.resources.PreparableReloadListener (skeleton; members come from the callers).
package net.minecraft.server.packs.resources;

public class PreparableReloadListener {
}
