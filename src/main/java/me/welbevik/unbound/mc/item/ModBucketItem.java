/*
 * Bucket item base that widens the player-typed emptying and sound hooks to accept any living
 * entity and routes tooltips through a consumer overload. The vanilla Player overrides cast up to
 * LivingEntity and call the wider overloads, whose defaults narrow back, passing a Player through
 * and any other entity as null. The constructor also hands the properties to Parts.claim, whose
 * result is not stored.
 */
package me.welbevik.unbound.mc.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class ModBucketItem extends BucketItem {
    /**
     * The fluid given at construction, kept here so subclasses can read it.
     */
    protected final Fluid content;

    public ModBucketItem(Fluid content, Item.Properties properties) {
        super(content, properties);
        this.content = content;
        Parts.claim(this, properties);
    }

    @Override
    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        // A null player stays null through the cast, so the wider overload receives null.
        return this.emptyContents((LivingEntity) player, level, pos, hit);
    }

    public boolean emptyContents(@Nullable LivingEntity entity, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        // A non-player entity is passed as null, because the vanilla method takes only a Player;
        // it then behaves as if no player acted.
        return super.emptyContents(entity instanceof Player player ? player : null, level, pos, hit);
    }

    @Override
    protected void playEmptySound(@Nullable Player player, LevelAccessor accessor, BlockPos pos) {
        // Casting up lets subclasses override a single sound method that covers both players and
        // other entities.
        this.playEmptySound((LivingEntity) player, accessor, pos);
    }

    protected void playEmptySound(@Nullable LivingEntity entity, LevelAccessor accessor, BlockPos pos) {
        // Same narrowing as emptyContents: only a Player reaches the vanilla sound code, and any
        // other entity becomes null.
        super.playEmptySound(entity instanceof Player player ? player : null, accessor, pos);
    }

    /**
     * Passes the tooltip on to the overload taking a consumer.
     */
    @Override
    public final void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // lines::add adapts the vanilla list to a consumer, so anything the overload emits lands
        // in that list.
        this.appendHoverText(stack, context, TooltipDisplay.DEFAULT, lines::add, flag);
    }

    /**
     * Adds hover text; none by default.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
    }
}
