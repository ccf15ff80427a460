// Stand-in for the host type net.neoforged.neoforge.client.settings.KeyConflictContext (skeleton; members come from the callers).
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
