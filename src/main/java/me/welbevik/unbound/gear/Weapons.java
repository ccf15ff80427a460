package me.welbevik.unbound.gear;

import me.welbevik.unbound.gear.ability.Abilities;
import me.welbevik.unbound.gear.ability.Ability;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared weapon progression: mastery reads, cast routing, XP banking and the level-up fanfare.
 *
 * <p>The {@code MASTERY} component holds an {@code xp} counter and the current {@code level};
 * granting XP levels the weapon up automatically once a threshold is crossed. Stacks without the
 * component read as {@link Mastery#FRESH}.
 */
public final class Weapons {
    private Weapons() {}

    /** Stored mastery, or the fresh default for a stack that has none. */
    public static Mastery mastery(ItemStack stack) {
        return stack.getOrDefault(ModComponents.MASTERY.get(), Mastery.FRESH);
    }

    /** The level this weapon casts at right now. */
    public static GearCatalog.Level level(GearCatalog.Weapon weapon, ItemStack stack) {
        return weapon.level(mastery(stack).level());
    }

    /** Shared cast routing: the weapon's ability from {@link Abilities#of}, fed the current level's params. */
    public static boolean cast(ServerLevel level, ServerPlayer player, ItemStack tool,
            GearCatalog.Weapon weapon, @Nullable LivingEntity lock) {
        Ability ability = Abilities.of(weapon.ability().kind());
        if (ability == null) {
            // Kinds with no registered ability report failure without casting.
            return false;
        }
        return ability.cast(new Ability.Cast(level, player, tool, level(weapon, tool).params(), lock));
    }

    /** XP worth of a target — big targets feed bigger; the floor is 1. */
    public static int xpFor(LivingEntity victim) {
        // Max health 20 gives ceil(4.0) = 4 XP, and max health 1 gives ceil(0.2) = 1, so every
        // kill is worth at least 1.
        return Math.max(1, (int) Math.ceil(victim.getMaxHealth() / 5.0F));
    }

    /** Bank XP and level up if earned; a level-up plays the fanfare and sends a notice. */
    public static void grant(ServerPlayer player, ItemStack tool, GearCatalog.Weapon weapon, int xp) {
        Mastery cur = mastery(tool);
        int max = weapon.maxLevel();
        // Negative grants count as 0, so XP never drains. The total is capped at the max level's
        // threshold, for example 90 + 30 with a cap of 100 gives 100.
        int newXp = Math.min(weapon.level(max).xp(), cur.xp() + Math.max(0, xp)); // capped at the max level's xp
        int lvl = cur.level();
        // One grant can climb several levels. The loop stops at the first threshold not met and
        // never goes past maxLevel.
        while (lvl < max && newXp >= weapon.level(lvl + 1).xp()) {
            lvl++;
        }
        // Skipping here avoids rewriting the component when the XP is already capped or the grant
        // is 0.
        if (newXp == cur.xp() && lvl == cur.level()) {
            return; // nothing changed
        }
        tool.set(ModComponents.MASTERY.get(), new Mastery(newXp, lvl));
        // The fanfare plays once, for the final level only, even when several levels were gained.
        if (lvl > cur.level()) {
            grew(player, tool, weapon, lvl);
        }
    }

    /**
     * Level-up fanfare in the new level's own color, plus a notice naming the level.
     */
    private static void grew(ServerPlayer player, ItemStack tool, GearCatalog.Weapon weapon, int lvl) {
        ServerLevel level = player.level();
        Vec3 at = player.position().add(0.0, 1.0, 0.0);
        // 0xFFE08A is used when the level's params carry no color.
        int color = weapon.level(lvl).params().color("color", 0xFFE08A);
        GearFx.burst(level, at, "spark", color, 1.4F, 24, 0.6, 0.15);
        GearFx.burst(level, at.add(0.0, -0.9, 0.0), "ring", color, 1.6F, 1, 0.0, 0.0);
        GearFx.sound(level, at, ModSounds.of("act.gear.mastery"), 0.8F, 1.3F);
        GearFx.sound(level, at, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.2F, 1.2F);
        String title = "gear.unbound." + weapon.id() + ".level." + lvl;
        Notice.send(
                player,
                Notice.Kind.DONE,
                Component.translatable("gear.unbound.level_up", tool.getHoverName(), lvl)
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable(title).withStyle(ChatFormatting.YELLOW)));
    }
}
