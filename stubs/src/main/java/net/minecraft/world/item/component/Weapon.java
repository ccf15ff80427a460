// Stand-in for Minecraft's net.minecraft.world.item.component.Weapon: damage taken per hit and shield-disable time.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
}
