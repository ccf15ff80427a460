/*
 * A decorative vase block that holds at most one plant, stored in the PLANT state as a pot's plant
 * name or "none". Using a matching item on an empty vase plants it and uses up one item. Using an
 * empty hand on a planted vase gives the item back and empties the vase. The item and plant
 * lookups are built once, on first use, from the item registry, so a pot whose item isn't
 * registered can never be planted. light() maps the stored plant back to its pot's light level.
 */
package me.welbevik.unbound.block.decor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.registry.ModDecor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VaseBlock extends Block
{
    private static final String EMPTY = "none";

    /**
     * The allowed values are fixed when the class loads, from whatever ModDecor.POTS holds then;
     * "none" is always the first value and is also the default state.
     */
    public static final PlantProperty PLANT = PlantProperty.create("plant", names());

    /// built lazily on first use
    private static Map<Item, String> byItem;
    private static Map<String, Item> byPlant;

    private final VoxelShape shape;

    public VaseBlock(BlockBehaviour.Properties properties, List<double[]> boxes)
    {
        super(properties);
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes)
            shape = Shapes.or(shape, Block.box(box[0], box[1], box[2], box[3], box[4], box[5]));
        // An empty box list falls back to a box 8 pixels wide and tall sitting centred on the
        // block floor (4..12 in x and z, 0..8 in y); otherwise the union of the boxes is optimised
        // once here.
        this.shape = shape.isEmpty() ? Block.box(4, 0, 4, 12, 8, 12) : shape.optimize();
        registerDefaultState(stateDefinition.any().setValue(PLANT, EMPTY));
    }

    /// "none" plus one entry per pot
    private static List<String> names()
    {
        List<String> names = new ArrayList<>();
        names.add(EMPTY);
        ModDecor.POTS.forEach(pot -> names.add(pot.plant()));
        return names;
    }

    /**
     * Synchronized so the maps are built only once; byPlant is assigned before byItem because a
     * non-null byItem is what marks both maps as ready.
     */
    private static synchronized void index()
    {
        if (byItem != null)
            return;

        Map<Item, String> byItem = new HashMap<>();
        Map<String, Item> byPlant = new HashMap<>();
        for (ModDecor.Pot pot : ModDecor.POTS) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(pot.item()));
            if (item == Items.AIR)
                continue; // item isn't registered

            // For an item listed by several pots the first pot's plant wins, while for a plant
            // name listed twice the last item wins.
            byItem.putIfAbsent(item, pot.plant());
            byPlant.put(pot.plant(), item);
        }

        VaseBlock.byPlant = byPlant;
        VaseBlock.byItem = byItem;
    }

    /**
     * Returns the light of the first pot whose plant matches; "none" or a name with no pot gives
     * 0.
     */
    public static int light(BlockState state)
    {
        String plant = state.getValue(PLANT);
        for (ModDecor.Pot pot : ModDecor.POTS)
            if (pot.plant().equals(plant))
                return pot.light();

        return 0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(PLANT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return shape;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit)
    {
        index();
        String plant = byItem.get(stack.getItem());
        // This lets the game fall through to useWithoutItem, so clicking a planted vase with an
        // unplantable item still takes the plant out.
        if (plant == null)
            return InteractionResult.TRY_WITH_EMPTY_HAND;

        // An occupied vase takes the click but never swaps plants.
        if (!state.getValue(PLANT).equals(EMPTY))
            return InteractionResult.CONSUME;

        level.setBlock(pos, state.setValue(PLANT, plant), Block.UPDATE_ALL);
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        if (!level.isClientSide())
            level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1, 1);

        player.awardStat(Stats.POT_FLOWER);
        // Consuming through the player leaves the stack untouched for players with infinite
        // materials.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit)
    {
        String plant = state.getValue(PLANT);
        if (plant.equals(EMPTY))
            return InteractionResult.CONSUME;

        index();
        Item item = byPlant.get(plant); // null when the plant's item isn't registered; the vase is cleared anyway
        if (item != null) {
            ItemStack drop = new ItemStack(item);
            // With a full inventory the item is dropped at the player instead of being lost.
            if (!player.addItem(drop))
                player.drop(drop, false, Prediction.PREDICTED);
        }

        level.setBlock(pos, state.setValue(PLANT, EMPTY), Block.UPDATE_ALL);
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type)
    {
        return false;
    }
}
