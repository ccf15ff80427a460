// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: the vanilla entity types the mod names, registered under minecraft ids.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).noSave());
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            EntityType.Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).noSave());
    public static final EntityType<Marker> MARKER = register("marker",
            EntityType.Builder.of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            EntityType.Builder.of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            EntityType.Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Enderman> ENDERMAN = register("enderman",
            EntityType.Builder.of(Enderman::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<Endermite> ENDERMITE = register("endermite",
            EntityType.Builder.of(Endermite::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
    public static final EntityType<Shulker> SHULKER = register("shulker",
            EntityType.Builder.of(Shulker::new, MobCategory.MONSTER).sized(1.0F, 1.0F).fireImmune());
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon",
            EntityType.Builder.of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F).fireImmune());

    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            EntityType.Builder.<ShulkerBullet>of(ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));

    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            EntityType.Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    // Named by id in the mod's code: world event swarms and the hangar's berth labels.
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton",
            EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display",
            EntityType.Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));

    /**
     * Every type here keeps the builder's default tracking range 5 and update interval 3, unlike
     * Minecraft, which sets its own for most of them, such as 32 and 2 for the player.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
