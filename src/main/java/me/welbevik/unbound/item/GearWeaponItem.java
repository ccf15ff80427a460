/*
 * GeckoLib-animated weapon whose behaviour comes from its catalog ability. A use-triggered ability
 * either casts at once through Weapons.cast on the server, or, when it is a Charged ability,
 * starts bow-style use and casts from releaseUsing with the draw fraction. Other abilities roll
 * their chance in hurtEnemy against the target. Cooldowns are per stack, and their length comes
 * from Weapons.level for that stack. The tooltip shows the role, the trigger with the ability
 * name, and the mastery level against maxLevel.
 */
package me.welbevik.unbound.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Mastery;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.gear.ability.Abilities;
import me.welbevik.unbound.gear.ability.Ability;
import me.welbevik.unbound.gear.ability.Charged;
import me.welbevik.unbound.model.Motion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A weapon defined by catalog data: its ability fires on use, is charged by holding use, or procs
 * on hit by chance. */
public final class GearWeaponItem extends Item implements GeoItem {

    /**
     * Per-item GeckoLib cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Catalog record supplying the ability, id, max level and idle animation.
     */
    private final GearCatalog.Weapon spec;

    public GearWeaponItem(GearCatalog.Weapon spec, Item.Properties properties) {
        super(properties);
        this.spec = spec;
    }

    public GearCatalog.Weapon spec() {
        return this.spec;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Hit-triggered weapons return PASS so use falls through to other handling.
        if (!this.spec.ability().onUse()) {
            return InteractionResult.PASS;
        }
        // The cooldown is checked on both sides before either the charge or the cast path.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        if (charged() != null) {
            // If the charged ability reports not ready, nothing starts. Otherwise use begins,
            // CONSUME is returned, and the cast waits for releaseUsing.
            if (!charged().ready(player, stack)) {
                return InteractionResult.FAIL;
            }
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // The instant cast runs only on the server; the client side skips it and returns SUCCESS.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer caster) {
            // A failed cast returns FAIL and sets no cooldown.
            if (!Weapons.cast(server, caster, stack, this.spec, null)) {
                return InteractionResult.FAIL;
            }
            player.getCooldowns().addCooldown(stack, Weapons.level(this.spec, stack).cooldown());
        }
        return InteractionResult.SUCCESS;
    }

    /** The weapon's ability when it is a charged one, otherwise null. */
    public @Nullable Charged charged() {
        // Looked up through Abilities on every call; an unknown kind or a non-Charged ability
        // yields null.
        return Abilities.of(this.spec.ability().kind()) instanceof Charged charged ? charged : null;
    }

    public int drawTicks(ItemStack stack) {
        Charged charged = charged();
        // Charged abilities derive the draw from the stack's level params; non-charged weapons
        // report 0.
        return charged == null ? 0 : charged.draw(Weapons.level(this.spec, stack).params());
    }

    /** Charged weapons can be held like a bow; everything else keeps the default. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // With 72000 ticks the hold effectively never runs out, so the held time is 72000 minus
        // remaining.
        return charged() != null ? 72000 : super.getUseDuration(stack, entity);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return charged() != null ? ItemUseAnimation.BOW : super.getUseAnimation(stack);
    }

    /** Casts the charged ability with the reached draw fraction passed as "drawn". */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // On the client or for non-player users, this reports true for charged weapons and false
        // otherwise, without casting.
        if (charged() == null || !(level instanceof ServerLevel server)
                || !(entity instanceof ServerPlayer caster)) {
            return charged() != null;
        }
        // For example, remaining 71980 gives 20 ticks held.
        int held = getUseDuration(stack, entity) - remaining;
        // With 20 ticks held and a draw of 40, power is 0.5; 60 ticks gives 1.0. A draw of 0
        // divides by 1, so any hold of a tick or more gives 1.0.
        float power = Math.min(1.0f, held / (float) Math.max(1, drawTicks(stack)));
        Ability ability = Abilities.of(this.spec.ability().kind());
        Params trigger =
                Weapons.level(this.spec, stack).params().with(Params.numbers(Map.of("drawn", (double) power)));
        // Cast with no target. A missing ability or a failed cast returns false and sets no
        // cooldown.
        if (ability == null || !ability.cast(new Ability.Cast(server, caster, stack, trigger, null))) {
            return false;
        }
        caster.getCooldowns().addCooldown(stack, Weapons.level(this.spec, stack).cooldown());
        return true;
    }

    /** Abilities not triggered by use proc on hit, by chance, against the struck target. */
    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Vanilla hit handling runs before the proc check.
        super.hurtEnemy(stack, target, attacker);
        // Use-triggered weapons, non-player attackers and client-side hits never proc.
        if (this.spec.ability().onUse() || !(attacker instanceof ServerPlayer caster)
                || !(attacker.level() instanceof ServerLevel level)) {
            return;
        }
        // nextFloat is in [0, 1), so a chance of 0.25 procs on rolls below 0.25 and a chance of
        // 1.0 always passes. The roll is skipped while the stack is on cooldown.
        if (caster.getCooldowns().isOnCooldown(stack)
                || level.getRandom().nextFloat() >= this.spec.ability().chance()) {
            return;
        }
        // The cooldown starts only after a successful cast against the struck target.
        if (Weapons.cast(level, caster, stack, this.spec, target)) {
            caster.getCooldowns().addCooldown(stack, Weapons.level(this.spec, stack).cooldown());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        GearTooltip.text(GearTooltip.key(this.spec.id() + ".role"), Params.EMPTY, tooltip, ChatFormatting.BLUE);
        Mastery mastery = Weapons.mastery(stack);
        // Use triggers show the use keybind. A chance below 1 shows a percentage, such as 0.25
        // shown as 25 with the lang decimal separator. Otherwise the plain hit label is used.
        MutableComponent trigger = this.spec.ability().onUse()
                ? GearTooltip.label("trigger.use", Component.keybind("key.use"))
                : this.spec.ability().chance() < 1.0f
                        ? GearTooltip.label(
                                "trigger.hit_chance", GearTooltip.number(this.spec.ability().chance() * 100.0f))
                        : GearTooltip.label("trigger.hit");
        tooltip.accept(Component.empty()
                .append(trigger)
                .append(" — ")
                .append(Component.translatable(GearTooltip.key(this.spec.id() + ".ability")))
                .withStyle(ChatFormatting.GOLD));
        // Switches to the max label once the stack's mastery level reaches or passes maxLevel.
        tooltip.accept(GearTooltip.label(
                        mastery.level() >= this.spec.maxLevel() ? "mastery.short_max" : "mastery.short",
                        mastery.level(),
                        this.spec.maxLevel())
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private me.welbevik.unbound.client.render.@Nullable GearWeaponRenderer renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Created on first request from the spec, then reused.
                if (this.renderer == null) {
                    this.renderer =
                            new me.welbevik.unbound.client.render.GearWeaponRenderer(GearWeaponItem.this.spec);
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Without an idle animation no controller is registered.
        if (this.spec.idle() == null) {
            return;
        }
        RawAnimation body = RawAnimation.begin().thenLoop(this.spec.idle());
        // Same setup as armor: an "idle" controller with a 0-tick transition, looping via
        // Motion.start.
        controllers.add(new AnimationController("idle", 0, test -> Motion.start(test, body)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
