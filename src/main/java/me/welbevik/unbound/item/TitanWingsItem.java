/*
 * Wings that act as a chest glider and add a flap. The static helpers serve as hooks: wings sets
 * up the glider, durability and chest equipping on item properties, while worn and grounded tell
 * callers whether the wings are usable and whether gliding is barred for lack of dense air. flap
 * spends hunger, resets the fall and plays effects. Flap times are kept for each player in a weak
 * map so a cooldown applies between flaps.
 */
package me.welbevik.unbound.item;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.small.SmallClimate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.phys.Vec3;

/** Gliding wings that can only be flapped in dense air and cannot glide without it. */
public class TitanWingsItem extends LoreItem {
    public static final int REST = 12;
    public static final double LIFT = 0.36;
    public static final double PUSH = 0.24;
    public static final double TOP_SPEED = 1.5;

    private static final float EFFORT = 1.2f;
    private static final int FILM = 0xF0B060;
    /**
     * Game time of each player's last flap; weak keys let an entry go once its player object is no
     * longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> FLAPPED = new WeakHashMap<>();

    public TitanWingsItem(Properties properties) {
        super(properties, "item.unbound.titan_wings.lore");
    }

    public static Properties wings(Properties properties) {
        // 648 uses before breaking; the GLIDER component allows fall flying, and the piece equips
        // to the chest with the elytra sound.
        return properties.durability(648)
                .rarity(Rarity.UNCOMMON)
                .component(DataComponents.GLIDER, Unit.INSTANCE)
                .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST)
                        .setEquipSound(SoundEvents.ARMOR_EQUIP_ELYTRA)
                        .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, ModCommon.id("titan_wings")))
                        .setDamageOnHurt(false)
                        .build());
    }

    public static boolean worn(LivingEntity entity) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.CHEST);
        // A stack one hit from breaking counts as not worn, so the wings stop working before they
        // break.
        return stack.getItem() instanceof TitanWingsItem && !stack.nextDamageWillBreak();
    }

    public static boolean grounded(LivingEntity entity) {
        // In dense air the wings are never grounded.
        if (SmallClimate.denseAir(entity.level())) return false;
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Any other item that can glide in its slot lifts the ban, so the result is true only
            // in thin air with working titan wings and no other glider, for example titan wings on
            // the chest and nothing else.
            if (stack.getItem() instanceof TitanWingsItem
                    || !LivingEntity.canGlideUsing(stack, slot)) continue;
            return false;
        }
        return worn(entity);
    }

    public static void flap(ServerPlayer player) {
        ServerLevel level = player.level();
        // A flap needs worn wings, an active glide and dense air; otherwise nothing happens and no
        // cooldown starts.
        if (!worn(player) || !player.isFallFlying() || !SmallClimate.denseAir(level)) return;
        long now = level.getGameTime();
        Long last = FLAPPED.get(player);
        // At most one flap every 10 ticks.
        if (last != null && now - last < 10L) return;
        // With a last flap at tick 100, tick 109 is refused, while tick 110 flaps and records 110.
        FLAPPED.put(player, now);

        // Invulnerable players pay no hunger for the flap.
        if (!player.getAbilities().invulnerable) player.causeFoodExhaustion(EFFORT);
        // A flap resets the fall distance.
        player.resetFallDistance();
        // Effects are centred 0.6 above the player's feet.
        Vec3 feathers = player.position().add(0, 0.6, 0);
        GearFx.burst(level, feathers, "gust", FILM, 1.1f, 2, 0.5, 0.02);
        GearFx.burst(level, feathers, "mote", FILM, 0.7f, 5, 0.6, 0.04);
        GearFx.sound(level, feathers, ModSounds.of("act.gear.wings"), 0.55f, 1.5f);
    }

    /**
     * Translated notice text about air too thin for the wings.
     */
    public static Component thin() {
        return Component.translatable("message.unbound.titan_wings.thin");
    }
}
