// Stand-in for the host type me.shedaniel.rei.api.client.plugins.REIClientPlugin (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.plugins;

public interface REIClientPlugin {
}
