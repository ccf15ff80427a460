/*
 * Turns a ship item into a live ship entity. useOn builds a ShipEntity for the item's form, gives
 * it an owner and a full tank, then lets room probe spots around the clicked face until the ship's
 * box fits, and only then adds the entity and takes one item. The tooltip reads speeds, turn rate,
 * hull and hold from the same ShipForm. The GeckoLib hooks give the held item a lazily built
 * renderer and a fixed parked animation. The form is kept as a name and resolved through
 * ShipCatalog on every call.
 */
package me.welbevik.unbound.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.client.render.ShipModel;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipForm;
import me.welbevik.unbound.space.aboard.Aboard;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ship in item form: used against a block, it spawns the ship of its form nearby,
 * fueled and owned by the player, if there is room for it.
 */
public final class ShipItem extends Item implements GeoItem {
    /**
     * Names of animations the ship model's animation set must contain; both loop so the pose holds
     * while the item is shown.
     */
    private static final RawAnimation GEAR_DOWN = RawAnimation.begin().thenLoop("gear_down");
    private static final RawAnimation ENGINE_OFF = RawAnimation.begin().thenLoop("engine_off");

    /**
     * Per-item GeckoLib animation state, created once with the item and handed back by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Catalog name of the form; the tooltip, the spawned ship and the renderer's model all derive
     * from it.
     */
    private final String form;

    public ShipItem(String form, Properties properties) {
        super(properties);
        this.form = form;
    }

    /**
     * Looks the name up in ShipCatalog on every call rather than caching the result, so callers
     * get whatever the catalog holds at that moment.
     */
    public ShipForm form() {
        return ShipCatalog.formOr(form);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // The ship is placed from the block beside the clicked face, not the clicked block;
        // clicking the top face of a block at y 64 starts the search at y 65.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());

        // Only the server spawns anything; the client skips all of it and just answers SUCCESS at
        // the end.
        if (level instanceof ServerLevel server) {
            if (Aboard.is(server)) {
                if (player != null) Notice.send(player, Notice.Kind.DENY,
                        Component.translatable("aboard.unbound.no_ship_inside"));
                return InteractionResult.FAIL;
            }
            // A null result from create is treated as a failed use, and no item is consumed.
            ShipEntity ship = ModEntities.SHIP.get().create(server, EntitySpawnReason.SPAWN_ITEM_USE);
            if (ship == null) return InteractionResult.FAIL;

            ship.setForm(form());
            if (player != null) ship.kit().setOwner(player.getUUID(), player.getName().getString());
            // A new ship starts with a full tank.
            ship.kit().setFuel(ship.form().tank() * 1000f);
            // Runs after owner and fuel are set, so the sync carries both; fuel is tank() times
            // 1000, so a form with tank 4 starts with 4000.
            ship.syncKit(true);

            // With no player the ship faces yaw 0; the same yaw is used while probing and for the
            // final placement.
            float yaw = player == null ? 0f : player.getYRot();
            Vec3 spot = room(server, ship, at, yaw);
            // On failure the entity was never added to the level; the message gives the needed
            // size rounded up, with width twice, so a 2.3 by 1.6 form reads 3, 2, 3.
            if (spot == null) {
                if (player != null) {
                    ShipForm f = ship.form();
                    int w = Mth.ceil(f.width());
                    Notice.send(player, Notice.Kind.DENY, Component.translatable(
                            "ship.unbound.tooltip.cramped", w,
                            Mth.ceil(f.height()), w));
                }
                return InteractionResult.FAIL;
            }
            // Sets the final position and facing before the entity is added to the level.
            ship.snapTo(spot, yaw, 0f);
            server.addFreshEntity(ship);
            // Creative players (instabuild) keep the item; a use with no player always consumes
            // one.
            if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Searches square rings of growing size around the clicked spot, up to two blocks
     * higher, for a place where the ship fits; null if there is none.
     */
    private static @Nullable Vec3 room(ServerLevel level, ShipEntity ship, BlockPos at, float yaw) {
        // Heights are the outer loop, so every ring at the click height is tried before any raised
        // spot: a free cell four blocks away at ground level wins over a free cell directly above.
        for (int up = 0; up <= 2; up++) {
            for (int ring = 0; ring <= 4; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Keeps only cells on the edge of the current square, so each cell is
                        // tested once: ring 0 is the centre, ring r has 8r cells, giving 81 per
                        // height and at most 243 in all.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        Vec3 spot = new Vec3(at.getX() + dx + 0.5, at.getY() + up,
                                at.getZ() + dz + 0.5);
                        // The ship itself is moved to each candidate so that its bounding box can
                        // be tested there.
                        ship.snapTo(spot, yaw, 0f);
                        if (!level.noCollision(ship, ship.getBoundingBox())) continue;
                        // A raised spot only counts when there is ground just below it.
                        if (up > 0)
                            if (level.noCollision(ship, ship.getBoundingBox().move(0, -0.75, 0))) continue;
                        return spot;
                    }
                }
            }
        }
        // Reached only when all 243 candidates failed; the ship is left at the last probe, but the
        // caller does not add it in that case.
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        ShipForm form = form();
        String pfx = "ship.unbound";

        tooltip.accept(Component.translatable(pfx + ".tooltip.role",
                Component.translatable(pfx + ".role." + form.role()), "C")
                .withStyle(ChatFormatting.GOLD));
        // Speeds are rounded to whole numbers for display; atmosphere and space each give a cruise
        // and a boost figure, so a cruise of 12.6 shows as 13.
        tooltip.accept(Component.translatable(pfx + ".tooltip.speed",
                Math.round(form.atmosphere().cruise()), Math.round(form.atmosphere().boost()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(pfx + ".tooltip.space",
                Math.round(form.space().cruise()), Math.round(form.space().boost()))
                .withStyle(ChatFormatting.GRAY));
        // The turn rate comes from the atmosphere profile only, followed by the hull and hold
        // values.
        tooltip.accept(Component.translatable(pfx + ".tooltip.turn",
                Math.round(form.atmosphere().turn()), form.hull(), form.hold())
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(pfx + ".ux.ship.dismantle")
                .withStyle(ChatFormatting.DARK_GRAY));

        // Lore comes last and is keyed by the form's item name, so each form can carry its own
        // text.
        LoreItem.appendLore("item.unbound." + form.item() + ".lore", tooltip);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private @Nullable GeoItemRenderer<ShipItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Created on the first request and kept in the provider, so the model and both
                // layers are set up only once.
                if (renderer == null) {
                    renderer = new GeoItemRenderer<>(new ShipModel<>(form));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
                    renderer.withRenderLayer(new HiddenBonesLayer(renderer));
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The item always shows the parked pose: gear down, engine off.
        controllers.add(new AnimationController<>("gear", 0,
                test -> test.setAndContinue(GEAR_DOWN)));
        controllers.add(new AnimationController<>("engine", 0,
                test -> test.setAndContinue(ENGINE_OFF)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
