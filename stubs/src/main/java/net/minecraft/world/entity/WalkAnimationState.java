// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: the walk cycle a renderer reads (still in the stand-in).
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float target, float factor, float positionScale) {
        this.speedOld = speed;
        this.speed += (Math.min(target, 1.0F) - speed) * factor;
        this.position += speed * positionScale;
    }
}
