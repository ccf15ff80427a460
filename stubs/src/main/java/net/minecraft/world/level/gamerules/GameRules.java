// Stand-in for the host type net.minecraft.world.level.gamerules.GameRules (skeleton; members come from the callers).
package net.minecraft.world.level.gamerules;

public class GameRules {
}
