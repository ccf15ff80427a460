// Stand-in for the host type me.shedaniel.rei.api.client.REIRuntime (skeleton; members come from the callers).
package me.shedaniel.rei.api.client;

public class REIRuntime {
}
