/*
 * Handheld ore scanner. On the server, use lists the ores that the player has unlocked in Progress
 * and that Uses allows to be scanned, then finds the ore saved in the stack's SCAN_REF component.
 * It then either retunes, when sneaking or when nothing valid is tuned, or spends a charge and
 * calls OreScan.pulse. Charge is kept as item damage: charge() refills an empty scanner from one
 * redstone dust and then adds one damage. The tooltip shows the tuned ore, the charges left and an
 * off-hand hint.
 */
package me.welbevik.unbound.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.spectral.OreScan;
import me.welbevik.unbound.spectral.Spectra;
import me.welbevik.unbound.spectral.Uses;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Tunes to one known ore at a time and pulses a scan for it.
 * Each pulse spends one charge; redstone dust refills an empty scanner.
 */
public class OreScannerItem extends DescribedItem {

    public OreScannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client just returns SUCCESS. All tuning, charging and scanning run on the server,
        // where a ServerPlayer is available.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;

        Progress progress = ProgressManager.of(sp);
        List<Spectra.Ref> scannable = new ArrayList<>();
        // Entries follow the order of Spectra.refs(), and tuning steps through that order,
        // wrapping at the end.
        for (Spectra.Ref ref : Spectra.refs()) {
            if (progress.has(ref.key()) && Uses.scannable(ref.id())) scannable.add(ref);
        }
        if (scannable.isEmpty()) {
            refuse(sp, message("scan.none"));
            return InteractionResult.FAIL;
        }

        String saved = stack.get(ModComponents.SCAN_REF.get());
        int index = -1;
        // index stays -1 when nothing is saved or the saved ore is no longer scannable. If several
        // entries match, the last one wins.
        for (int i = 0; i < scannable.size(); i++) {
            if (scannable.get(i).id().equals(saved)) index = i;
        }

        // Sneaking, or no tuned ore yet, moves the tuning on to the next ore.
        if (player.isSecondaryUseActive() || index < 0) {
            // Plain step to the next entry: from -1 this gives entry 0, and from the last entry it
            // wraps to 0.
            Spectra.Ref next = scannable.get((index + 1) % scannable.size());
            // Samples the item in the other hand. A non-null result lists, in refs(), the ores it
            // contains.
            Spectra.Source held = Spectra.sample(player.getItemInHand(hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND));
            // When sneaking with a sample, tuning jumps forward (wrapping) to the next scannable
            // ore that the sample contains. For example, with 4 ores, index 1 and a sample holding
            // only entry 0, the steps check 2, 3 and 0 and stop at 0. If nothing matches, next
            // stays the plain next entry.
            if (held != null && player.isSecondaryUseActive()) {
                for (int step = 1; step <= scannable.size(); step++) {
                    Spectra.Ref candidate = scannable.get((Math.max(index, 0) + step) % scannable.size());
                    if (held.refs().contains(candidate.id())) { next = candidate; break; }
                }
            }
            // One less than the position of next, so that (snapped + 1) % size below lands back on
            // next. For example, next at 2 gives snapped 1 and index 2.
            int snapped = scannable.indexOf(next) - 1;
            stack.set(ModComponents.SCAN_REF.get(), next.id());
            level.playSound(null, player.blockPosition(), ModSounds.of("act.scanner.ref"),
                    SoundSource.PLAYERS, 0.8F, 1.7F);
            Notice.send(player, Notice.Kind.DONE, Component.translatable("message.unbound.spectral.scan.tuned", name(next)));
            // A sneaking use only retunes and spends no charge.
            if (player.isSecondaryUseActive()) return InteractionResult.SUCCESS;
            // Without sneaking, the pulse goes to the ore just tuned.
            index = (snapped + 1) % scannable.size();
        }
        Spectra.Ref ref = scannable.get(index);

        // Creative players scan for free. Otherwise, a refused charge ends the use before any
        // pulse is sent.
        if (!player.isCreative() && !charge(sp, stack)) {
            refuse(sp, message("scan.no_charge"));
            return InteractionResult.FAIL;
        }
        OreScan.pulse(sp, ref);

        // The cooldown length comes from the scanner settings in Uses.
        player.getCooldowns().addCooldown(stack, Uses.scanner("cooldown"));
        level.playSound(null, player.blockPosition(), ModSounds.of("act.scanner.pulse"), SoundSource.PLAYERS, 0.9F, 1.8F);
        level.playSound(null, player.blockPosition(), ModSounds.layer(SoundEvents.BEACON_POWER_SELECT),
                SoundSource.PLAYERS, 0.25F, 2.0F);
        return InteractionResult.SUCCESS;
    }

    /** Damage is spent charge; when empty, one redstone dust refills it. False = no dust to refill with. */
    private static boolean charge(ServerPlayer player, ItemStack stack) {
        // Damage counts spent charges, so an empty scanner has damage equal to max damage.
        if (stack.getDamageValue() >= stack.getMaxDamage()) {
            // Removes at most one redstone dust. A result below one means none was found, so the
            // scanner stays empty.
            if (ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
                    item -> item.is(Items.REDSTONE), 1, false) < 1) return false;
            // Refills to per_dust charges, clamped at damage 0. For example, max 64 and per_dust
            // 16 give damage 48, and the increment below then leaves 15 charges.
            stack.setDamageValue(Math.max(0, stack.getMaxDamage() - Uses.scanner("per_dust")));
            player.level().playSound(null, player.blockPosition(), ModSounds.of("act.scanner.dust"),
                    SoundSource.PLAYERS, 0.4F, 1.8F);
        }
        // Also runs right after a refill, so the pulse that triggered the refill is paid from the
        // new charge.
        stack.setDamageValue(stack.getDamageValue() + 1);
        return true;
    }

    private static void refuse(ServerPlayer player, Component message) {
        Notice.send(player, Notice.Kind.DENY, message);
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.scanner.deny"),
                SoundSource.PLAYERS, 0.7F, 0.6F);
    }

    private static Component name(Spectra.Ref ref) {
        return Component.translatable("spectrum.unbound.ref." + ref.id());
    }

    private static Component message(String path) {
        return Component.translatable("message.unbound.spectral." + path);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, builder, flag);
        String tuned = stack.get(ModComponents.SCAN_REF.get());
        // A saved id that Spectra no longer resolves shows no tuned line.
        Spectra.Ref ref = tuned == null ? null : Spectra.ref(tuned);
        if (ref != null) {
            builder.accept(Component.translatable("spectrum.unbound.ui.scan.tuned", name(ref))
                    .withStyle(ChatFormatting.AQUA));
        }
        // Charges left are max damage minus damage, matching the counting in charge().
        int charges = stack.getMaxDamage() - stack.getDamageValue();
        builder.accept(Component.translatable("spectrum.unbound.ui.scan.charge", charges)
                .withStyle(ChatFormatting.DARK_GRAY));
        Component hold = Component.translatable("spectrum.unbound.ui.scan.offhand");
        // The off-hand hint is resolved to a string so TooltipParagraph can lay it out like the
        // other paragraphs.
        TooltipParagraph.add(hold.getString(), builder, ChatFormatting.DARK_GRAY);
    }
}
