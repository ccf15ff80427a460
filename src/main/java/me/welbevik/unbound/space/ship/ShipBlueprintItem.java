package me.welbevik.unbound.space.ship;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.TooltipParagraph;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipForm;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A blueprint of one ship form. Using it learns the design; the blueprint is
 * consumed outside creative mode.
 */
public class ShipBlueprintItem extends Item {

    public ShipBlueprintItem(Properties properties) {
        super(properties);
    }

    /** A blueprint stack carrying the given form. */
    public static ItemStack of(Item item, ShipForm form) {
        // The form is stored by id, and form() reads it back through the catalog.
        ItemStack stack = new ItemStack(item);
        stack.set(ModComponents.SHIP_FORM.get(), form.id());
        return stack;
    }

    /** A blueprint stack for every form that is not a trophy. */
    public static List<ItemStack> all(Item item) {
        // Trophy forms are left out, which matches known(), where they never count.
        List<ItemStack> stacks = new ArrayList<>();
        for (ShipForm form : ShipCatalog.FORMS)
            if (ShipCatalog.trophy(form.id()) == null)
                stacks.add(of(item, form));
        return stacks;
    }

    /** The form a blueprint stack carries, or null when the stack is blank. */
    public static @Nullable ShipForm form(ItemStack stack) {
        String id = stack.get(ModComponents.SHIP_FORM.get());
        return id == null ? null : ShipCatalog.form(id);
    }

    /**
     * True when the blueprint is learned, the player is in creative mode, or
     * the progress that unlocks the form has been reached. Trophy forms never
     * count.
     */
    public static boolean known(ServerPlayer player, ShipForm form) {
        // This check comes before the creative test, so creative mode never makes a trophy form
        // known.
        if (ShipCatalog.trophy(form.id()) != null) return false;          // trophy: never
        if (player.getAbilities().instabuild
                || ProgressManager.of(player).has("blueprint/" + form.id()))
            return true;                                                  // learned, or creative
        // Forms on every road open with the last ringwright progress, not with a road.
        if (form.has("all_roads"))
            return ProgressManager.of(player).has("ringwright/last");
        // The road's first boss opens its scout; its master opens the hauler.
        ShipCatalog.Road road = ShipCatalog.road(form.road());
        // A form whose road is not in the catalog can never be opened by progress.
        if (road == null) return false;
        if (form.role().equals("scout"))
            return ProgressManager.of(player).has("boss/" + road.first());
        if (form.role().equals("hauler"))
            return ProgressManager.of(player).has("boss/" + road.master());
        // Roles other than scout and hauler open only by learning the blueprint or in creative
        // mode.
        return false;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ShipForm form = form(stack);
        // A blank blueprint passes, so the use falls through to other handling.
        if (form == null) return InteractionResult.PASS;

        if (player instanceof ServerPlayer serverPlayer) {
            // An already learned blueprint is refused with FAIL and the stack is kept.
            if (ProgressManager.of(serverPlayer).has("blueprint/" + form.id())) {
                Notice.send(serverPlayer, Notice.Kind.DENY,
                        ShipUpkeep.message("blueprint_known", name(form)));
                return InteractionResult.FAIL;
            }
            ProgressManager.grant(serverPlayer, "blueprint/" + form.id());
            Notice.send(serverPlayer, Notice.Kind.DONE,
                    ShipUpkeep.message("blueprint_learned", name(form)));

            ServerLevel server = serverPlayer.level();
            server.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                    ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), SoundSource.PLAYERS, 1.0F, 0.8F);
            // A ring in the form's accent colour and a gleam around the player.
            server.playSound(null, serverPlayer.getX(), serverPlayer.getY(),
                    serverPlayer.getZ(), ModSounds.of("act.ship.blueprint"),
                    SoundSource.PLAYERS, 0.5F, 1.4F);
            // The mask keeps only the low 24 colour bits of the accent and drops the top byte.
            server.sendParticles(
                    new BossParticle(BossParticle.Kind.RING, form.extras().accent() & 0xFFFFFF, 1.4F),
                    serverPlayer.getX(), serverPlayer.getY() + 0.1, serverPlayer.getZ(),
                    1, 0, 0, 0, 0);
            // Fourteen gleams spread 0.6 on each axis around chest height, at speed 0.02.
            server.sendParticles(
                    new BossParticle(BossParticle.Kind.GLEAM, 0x9CF0FF, 1.0F),
                    serverPlayer.getX(), serverPlayer.getY() + 1.2, serverPlayer.getZ(),
                    14, 0.6, 0.6, 0.6, 0.02);

            // Creative players keep the blueprint; everyone else spends one.
            if (!serverPlayer.getAbilities().instabuild) stack.shrink(1);
        }
        // The client side reaches this without any check, because learning, notices and
        // consumption happen only on the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        ShipForm form = form(stack);
        // A blank stack keeps the plain item name; otherwise the form's item name fills the ".of"
        // key.
        return form == null ? super.getName(stack)
                : Component.translatable(getDescriptionId() + ".of", name(form));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        ShipForm form = form(stack);
        if (form != null) {
            String key = "ship.unbound";
            out.accept(Component.translatable(key + ".role." + form.role())
                    .append(" · ").append(Component.translatable(key + ".road." + form.road()))
                    .withStyle(ChatFormatting.GOLD));
        }
        // The hint is added for every stack, blank or not.
        TooltipParagraph.add(Component.translatable(getDescriptionId() + ".hint")
                .getString(), out, ChatFormatting.GRAY);
    }

    static Component name(ShipForm form) {
        return Component.translatable("item.unbound." + form.item());
    }
}
