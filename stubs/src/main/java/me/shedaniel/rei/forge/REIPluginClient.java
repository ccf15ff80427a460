// Stand-in for the host type me.shedaniel.rei.forge.REIPluginClient (skeleton; members come from the callers).
package me.shedaniel.rei.forge;

public @interface REIPluginClient {
}
