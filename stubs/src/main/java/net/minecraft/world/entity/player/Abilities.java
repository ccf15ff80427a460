// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: a player's flight, build and invulnerability flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
