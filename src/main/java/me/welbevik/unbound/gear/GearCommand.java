/*
 * Provides the /gear command tree for testing gear weapons. Each subcommand resolves the calling
 * player, or fails when the source is not a player. It then works on the main-hand stack, the
 * player's gear clock, or an ability looked up by kind. Handlers return 1 when they act and 0 when
 * they refuse or the cast finds nothing, reporting the result in chat.
 */
package me.welbevik.unbound.gear;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.welbevik.unbound.gear.ability.Abilities;
import me.welbevik.unbound.gear.ability.Ability;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /gear}: tools for the gear weapon held in the main hand: grant
 * mastery xp, set a level directly, clear the held item's cooldown, show or
 * reset the gear clock, or cast any ability by kind.
 */
public final class GearCommand {

    private GearCommand() {}

    /**
     * Amount must be 0 or more and level 1 to 9; level is clamped again to the weapon's own
     * maximum. Cast without params passes "", which Params.parse turns into empty params because
     * the lone empty token has no '='.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("gear")
                .then(Commands.literal("xp").then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(c -> xp(c.getSource(), IntegerArgumentType.getInteger(c, "amount")))))
                .then(Commands.literal("level").then(Commands.argument("level", IntegerArgumentType.integer(1, 9))
                        .executes(c -> level(c.getSource(), IntegerArgumentType.getInteger(c, "level")))))
                .then(Commands.literal("ready").executes(c -> ready(c.getSource())))
                .then(Commands.literal("clock").executes(c -> clock(c.getSource(), false))
                        .then(Commands.literal("reset").executes(c -> clock(c.getSource(), true))))
                .then(Commands.literal("cast")
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(Abilities.kinds(), b))
                                .executes(c -> cast(c.getSource(), StringArgumentType.getString(c, "kind"), ""))
                                .then(Commands.argument("params", StringArgumentType.greedyString())
                                        .executes(c -> cast(c.getSource(), StringArgumentType.getString(c, "kind"),
                                                StringArgumentType.getString(c, "params"))))));
    }

    /**
     * The mastery is read again after the grant, so the message shows the stored level and xp
     * after any level-up that grant caused.
     */
    private static int xp(CommandSourceStack src, int amount) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof GearWeaponItem weapon)) { src.sendFailure(Component.literal("no gear weapon in hand")); return 0; }
        Weapons.grant(player, stack, weapon.spec(), amount);
        Mastery m = Weapons.mastery(stack);
        src.sendSuccess(() -> Component.literal("mastery " + m.level() + " xp " + m.xp()), false);
        return 1;
    }

    private static int level(CommandSourceStack src, int level) throws CommandSyntaxException {
        ItemStack stack = src.getPlayerOrException().getMainHandItem();
        if (!(stack.getItem() instanceof GearWeaponItem weapon)) { src.sendFailure(Component.literal("no gear weapon in hand")); return 0; }
        // Example: /gear level 9 on a weapon whose spec tops out at 5 stores level 5.
        int clamped = Math.min(level, weapon.spec().maxLevel());
        // Xp is taken from the spec's entry for the clamped level rather than kept, so level and
        // xp stay consistent with each other.
        stack.set(ModComponents.MASTERY.get(), new Mastery(weapon.spec().level(clamped).xp(), clamped));
        src.sendSuccess(() -> Component.literal("mastery " + clamped), false);
        return 1;
    }

    /**
     * No gear check here: any main-hand item has its cooldown group cleared, and no chat message
     * is sent.
     */
    private static int ready(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        ItemStack stack = player.getMainHandItem();
        ItemCooldowns cooldowns = player.getCooldowns();
        cooldowns.removeCooldown(cooldowns.getCooldownGroup(stack));
        return 1;
    }

    private static int clock(CommandSourceStack src, boolean reset) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        GearClock clock = GearClock.of(player);
        // The time is read before a reset, and the clock is described after it, so "clock reset"
        // reports the reset state at the current tick.
        long now = player.level().getGameTime();
        if (reset) clock.reset();
        String text = clock.describe(now);
        src.sendSuccess(() -> Component.literal("gear clock: " + text), false);
        return 1;
    }

    private static int cast(CommandSourceStack src, String kind, String params) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        Ability ability = Abilities.of(kind);
        if (ability == null) {
            src.sendFailure(Component.literal("unknown ability " + kind + "; known: " + Abilities.kinds()));
            return 0;
        }
        // The trailing null is passed as the Cast record's last component.
        boolean applied = ability.cast(new Ability.Cast(src.getLevel(), player, player.getMainHandItem(), Params.parse(params), null));
        // A cast that applies nothing still sends a success message, but the command returns 0.
        src.sendSuccess(() -> Component.literal(kind + (applied ? " cast" : " found nothing to strike")), false);
        return applied ? 1 : 0;
    }
}
