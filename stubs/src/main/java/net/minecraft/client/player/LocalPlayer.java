// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, with its movement input.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    /// The keys this client holds for it: the host's join gives it a KeyboardInput on the client's options.
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /// The player this client controls moves on this client.
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }

    /// Its client's level ticks it (as its vehicle's rider too), and with each tick it takes its own step: the keys held
    /// this tick, the jump key held making it `jumping`; then, unless it rides, a jump newly pressed in the air starts a
    /// glide where it can glide (not while it flies), on the ground the held jump key jumps, and the keys make a walk at
    /// the player's speed, with gravity, through the blocks and the entities solid to it. The host also tells the server
    /// of a glide it started; the stand-in has no connection, so what plays the server reads it from `isFallFlying`.
    @Override
    public void tick() {
        super.tick();
        boolean wasJumping = input.keyPresses.jump();
        input.tick();
        jumping = input.keyPresses.jump();
        if (isPassenger()) return;
        if (jumping && !wasJumping && !onGround() && !getAbilities().flying) tryToStartFallFlying();
        if (jumping && onGround()) jumpFromGround();
        float speed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
        travel(new Vec3(input.moveVector.x * speed, 0.0, input.moveVector.y * speed));
    }
}
