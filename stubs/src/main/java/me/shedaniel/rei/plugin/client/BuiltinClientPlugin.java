// Stand-in for the host type me.shedaniel.rei.plugin.client.BuiltinClientPlugin (skeleton; members come from the callers).
package me.shedaniel.rei.plugin.client;

public class BuiltinClientPlugin {
}
