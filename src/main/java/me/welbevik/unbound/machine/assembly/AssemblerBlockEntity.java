package me.welbevik.unbound.machine.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.mail.Mail;
import me.welbevik.unbound.machine.mail.MailStationBlockEntity;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.network.AssemblerCardPayload;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The assembler: crafts the recipe named on the card in its card slot from the
 * ingredients in its nine grid slots, using power. Anything the recipe leaves
 * behind goes back into the grid or onto the floor, and missing ingredients are
 * ordered by mail from an adjacent mail station.
 *
 * <p>Each recipe cell is filled from the first grid slot whose contents the
 * cell's ingredient accepts; items are never moved around to make a shape.
 */
public class AssemblerBlockEntity extends DeviceBlockEntity {

    /** Slot of the recipe card. */
    public static final int CARD = 0;

    /** Three by three, row by row. */
    public static final int FIRST_INPUT = 1;
    /**
     * Grid slots run from 1 to 9, so the output sits right after them at 10.
     */
    public static final int INPUTS = 9;
    public static final int OUTPUT = 10;

    /**
     * The card, nine grid slots and the output.
     */
    public static final int OWN_SLOTS = 11;

    /**
     * Status codes reported through VALUE_STATUS.
     */
    public static final int READY = 0;
    public static final int NO_CARD = 1;
    public static final int MISSING = 2;
    public static final int OUTPUT_FULL = 3;
    public static final int NO_ENERGY = 4;
    public static final int BAD_CARD = 5;

    /**
     * Panel value ids 5 to 8, VALUES of them. Lower ids go to the superclass.
     */
    public static final int VALUE_PROGRESS = 5;
    public static final int VALUE_TOTAL = 6;
    public static final int VALUE_STATUS = 7;
    public static final int VALUE_MADE = 8;
    public static final int VALUES = 4;

    /** Energy per tick of work, before power and appetite. */
    private static final int DRAW = 12;
    /** Per assembly, before speed. */
    private static final int TIME = 80;
    /** Ticks between mail orders. */
    private static final int ASK_EVERY = 40;
    /** Ticks of work to keep ingredients in stock for when ordering. */
    private static final int RESERVE = 60;
    /** Ticks the machine still counts as busy after a step of work. */
    private static final int LINGER = 30;

    /** Where the weld sits, in the block's own space. */
    private static final Vec3 WELD = Kind.knob(1.5, 9.5, -1.0);

    /**
     * Goes up by speed() each powered tick. One item is made on reaching TIME.
     */
    private float progress;
    private int status = NO_CARD;
    private int made;
    private int asked;
    /**
     * Game time until which rest() still reports the machine as busy.
     */
    private long busyUntil;

    /** The card last parsed. Recipe lookup is from the server's registry, so it is worth caching. */
    private @Nullable String planned;
    private RecipeCards.@Nullable Plan plan;

    public AssemblerBlockEntity(final BlockPos pos, final BlockState state) {
        super(pos, state, OWN_SLOTS);
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        return 4000;
    }

    @Override
    protected int baseRate() {
        return 24;
    }

    // -------------------------------------------------------------------- cards

    /**
     * The parsed card, cached against the recipe name on it rather than against
     * the item. A new name is looked up again.
     */
    private RecipeCards.@Nullable Plan plan(final ServerLevel level) {
        final @Nullable RecipeCard card = this.items.get(CARD).get(ModComponents.RECIPE.get());
        final @Nullable String name = card == null ? null : card.recipe();
        if (name == null) {
            this.planned = null;
            this.plan = null;
        } else if (!name.equals(this.planned)) {
            this.planned = name;
            this.plan = RecipeCards.byName(level, name);
        }
        return this.plan;
    }

    // ------------------------------------------------------------------- work

    @Override
    protected boolean work(final ServerLevel level) {
        final RecipeCards.@Nullable Plan plan = plan(level);
        if (plan == null) {
            // A name that is set but has no plan means the card names nothing craftable.
            return rest(this.planned == null ? NO_CARD : BAD_CARD);
        }

        // Order, occasionally, before checking what we have.
        if (++this.asked >= ASK_EVERY) {
            this.asked = 0;
            ask(level, plan);
        }

        // One entry per recipe cell. An empty cell is -1.
        final int @Nullable [] slots = gather(plan);
        if (slots == null) {
            return rest(MISSING);
        }

        // Ask with one of each, as a crafting grid would hold them.
        final List<ItemStack> probe = new ArrayList<>(slots.length);
        for (final int slot : slots) {
            // One-count copies, so the recipe checks the grid without touching the real stacks.
            probe.add(slot < 0 ? ItemStack.EMPTY : this.items.get(slot).copyWithCount(1));
        }
        final CraftingInput input = plan.input(probe);
        // The recipe's own check has the final word. A failure is reported as MISSING.
        if (!plan.recipe().matches(input, level)) {
            return rest(MISSING);
        }
        final ItemStack result = plan.recipe().assemble(input);

        final ItemStack out = this.items.get(OUTPUT);
        // The whole result must fit. With 60 of the same item in the output, a result of 8 and a
        // stack limit of 64, 68 is over the limit, so the status is OUTPUT_FULL.
        if (result.isEmpty() || (!out.isEmpty()
                && !(ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= out.getMaxStackSize()))) {
            return rest(OUTPUT_FULL);
        }

        // Energy is drawn on every tick of the cycle.
        if (!spend(Math.max(1, Math.round(DRAW * this.mark.power() * this.appetite())))) {
            // Unlike rest(), this keeps progress where it is, so a power gap loses no work.
            status(NO_ENERGY);
            return false;
        }
        status(READY);
        // rest() keeps returning busy for LINGER ticks after the last step of work.
        this.busyUntil = level.getGameTime() + LINGER;

        this.progress += speed();
        if (this.progress < TIME) {
            setChanged();
            return true;
        }
        // Any overshoot is dropped. At speed 3 the count reaches 81 after 27 ticks and restarts
        // from 0.
        this.progress = 0.0f;

        // Leftovers such as empty containers, taken before the grid shrinks.
        final NonNullList<ItemStack> rest = plan.recipe().getRemainingItems(input);

        // One item per filled cell. A slot that feeds two cells shrinks twice, and gather() made
        // sure it holds enough for that.
        for (final int slot : slots) {
            if (slot >= 0) {
                this.items.get(slot).shrink(1);
            }
        }
        if (out.isEmpty()) {
            this.items.set(OUTPUT, result);
        } else {
            out.grow(result.getCount());
        }
        // Runs after the grid has shrunk, so a slot emptied this cycle can take its own leftover
        // back.
        for (final ItemStack r : rest) {
            keep(level, r);
        }
        this.made++;
        level.playSound(null, this.worldPosition, ModSounds.of("act.assembler.made"),
                SoundSource.BLOCKS, 0.5f, 1.4f);
        setChanged();
        return true;
    }

    /**
     * Whatever a recipe hands back has to land somewhere: into the first empty
     * grid slot, or out on the floor above the machine if the grid is full.
     * It is never deleted.
     */
    private void keep(final ServerLevel level, final ItemStack leftover) {
        if (leftover.isEmpty()) {
            return;
        }
        // Writes into the slot directly, past canPlaceItem, so a leftover may sit in the grid even
        // if it is not an ingredient.
        for (int slot = FIRST_INPUT; slot < FIRST_INPUT + INPUTS; slot++) {
            if (this.items.get(slot).isEmpty()) {
                this.items.set(slot, leftover);
                return;
            }
        }
        Containers.dropItemStack(level, this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + 1.0, this.worldPosition.getZ() + 0.5, leftover);
    }

    /** Parks the work and lets progress ease off; still busy while the linger lasts. */
    private boolean rest(final int why) {
        status(why);
        // Progress drains by 2 per idle tick, so 40 points are gone in 20 ticks.
        if (this.progress > 0.0f) {
            this.progress = Math.max(0.0f, this.progress - 2.0f);
            setChanged();
        }
        // False when there is no level.
        return this.level != null && this.level.getGameTime() < this.busyUntil;
    }

    private void status(final int s) {
        // Marks the block changed only on a real change, not on every tick.
        if (this.status != s) {
            this.status = s;
            setChanged();
        }
    }

    /**
     * Which grid slot feeds which recipe cell, or {@code null} if anything is missing.
     *
     * <p>A cell is filled by the first slot whose contents the cell's ingredient
     * accepts. Each item lends itself to at most one cell, so two cells asking for
     * the same thing need two items.
     */
    private int @Nullable [] gather(final RecipeCards.Plan plan) {
        // Sized to OUTPUT so slot numbers 1 to 9 index it directly. Index 0 is unused.
        final int[] left = new int[OUTPUT];
        for (int slot = FIRST_INPUT; slot < FIRST_INPUT + INPUTS; slot++) {
            left[slot] = this.items.get(slot).getCount();
        }
        final List<Optional<Ingredient>> cells = plan.cells();
        final int[] cell = new int[cells.size()];
        for (int i = 0; i < cell.length; i++) {
            cell[i] = -1;
            if (cells.get(i).isEmpty()) {
                continue;
            }
            final Ingredient wanted = cells.get(i).get();
            for (int slot = FIRST_INPUT; slot < FIRST_INPUT + INPUTS; slot++) {
                // Takes from the first slot that still has count left. Two cells wanting sticks
                // and one slot holding a single stick fill only one cell, so gather() returns
                // null.
                if (left[slot] > 0 && wanted.test(this.items.get(slot))) {
                    left[slot]--;
                    cell[i] = slot;
                    break;
                }
            }
            if (cell[i] < 0) {
                return null;
            }
        }
        return cell;
    }

    /**
     * Orders what the card wants and the grid lacks, one request per ingredient,
     * through the first adjacent mail station that takes orders.
     */
    private void ask(final ServerLevel level, final RecipeCards.Plan plan) {
        MailStationBlockEntity sink = null;
        // Sides are tried in Direction.values() order.
        for (final Direction side : Direction.values()) {
            if (level.getBlockEntity(this.worldPosition.relative(side)) instanceof MailStationBlockEntity station
                    && station.takesOrders()) {
                sink = station;
                break;
            }
        }
        if (sink == null) {
            return;
        }
        final Mail mail = Mail.of(level);
        final List<Ingredient> seen = new ArrayList<>();
        for (final Optional<Ingredient> cell : plan.cells()) {
            // Ingredients are compared with equals, so each distinct one is ordered only once per
            // round.
            if (cell.isEmpty() || seen.contains(cell.get())) {
                continue;
            }
            final Ingredient one = cell.get();
            seen.add(one);
            // How many grid cells ask for this.
            int cells = 0;
            for (final Optional<Ingredient> other : plan.cells()) {
                if (other.isPresent() && other.get().equals(one)) {
                    cells++;
                }
            }
            // What is on its way and what is already in the grid.
            int want = sink.arriving(one);
            for (int slot = FIRST_INPUT; slot < FIRST_INPUT + INPUTS; slot++) {
                if (one.test(this.items.get(slot))) {
                    want += this.items.get(slot).getCount();
                }
            }
            // Plus what other stations have queued for this one.
            for (final MailStationBlockEntity peer : mail.peers(level, sink.getBlockPos())) {
                want += peer.queued(sink.getBlockPos(), one);
            }
            // Order when below the reserve, up to one stack.
            final int horizon = cells * (1 + Mth.ceil(RESERVE * speed() / (float) TIME));
            // Never below one item per cell, even for items that stack small.
            final int room = Math.max(cells, RecipeCards.sample(one).getMaxStackSize());
            final int order = room - want;
            // For sticks with a stack of 64, 2 cells and 3 in hand or on the way, 3 < 4, so 61 are
            // ordered to top up to one stack.
            if (want < Math.min(horizon, room) && order > 0) {
                mail.request(level, sink, one, order);
            }
        }
    }

    /**
     * Where the weld sits, in world space.
     */
    public Vec3 weld() {
        return Vec3.atLowerCornerOf(this.worldPosition).add(turned(WELD));
    }

    // ------------------------------------------------------------ server packet

    /**
     * Writes a recipe onto the card in the block, or onto a blank card taken
     * from the player's inventory if the card slot is empty.
     *
     * <p>The recipe comes by name and is looked up on the server rather than
     * trusted from the client.
     */
    public static void card(final ServerPlayer player,
                            final AssemblerCardPayload payload) {
        // The request is dropped unless the player still has this assembler's panel open under the
        // same container id.
        if (!(player.containerMenu instanceof PanelMenu menu)
                || menu.containerId != payload.containerId()
                || !(menu.host() instanceof AssemblerBlockEntity assembler)
                || !menu.stillValid(player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        final RecipeCards.@Nullable Plan plan = RecipeCards.byName(level, payload.recipe());
        final @Nullable RecipeCard card = plan == null ? null : RecipeCards.card(level, plan);
        // An unknown or uncraftable name changes nothing and uses no blank card.
        if (card == null) {
            return;
        }

        ItemStack slot = assembler.items.get(CARD);
        if (slot.isEmpty()) {
            final Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                final ItemStack held = inv.getItem(i);
                // A blank, not a card someone already wrote.
                if (held.is(ModItems.RECIPE_CARD.get()) && !held.has(ModComponents.RECIPE.get())) {
                    // Takes one blank out of the player's stack. The blank is only taken when the
                    // card slot is empty.
                    slot = held.split(1);
                    assembler.items.set(CARD, slot);
                    break;
                }
            }
        }
        // An empty card slot with no blank in the inventory stops here.
        if (!slot.is(ModItems.RECIPE_CARD.get())) {
            return;
        }
        // Overwrites whatever recipe the card held before.
        slot.set(ModComponents.RECIPE.get(), card);
        assembler.setChanged();
        level.playSound(null, assembler.getBlockPos(), ModSounds.of("act.card.recipe"),
                SoundSource.BLOCKS, 0.7f, 1.3f);
    }

    // ------------------------------------------------------------------- panel

    @Override
    public Panel panel() {
        return DevicePanels.of(this.kind);
    }

    @Override
    public int value(final int id) {
        final int raw = id - VALUE_PROGRESS;
        if (raw == 0) return Mth.floor(this.progress);
        if (raw == 1) return TIME;
        if (raw == 2) return this.status;
        if (raw == 3) return this.made;
        return super.value(id);
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        if (slot == CARD) {
            // Only written cards are accepted. Blanks are written through card() instead.
            return stack.has(ModComponents.RECIPE.get());
        }
        if (slot >= FIRST_INPUT && slot < FIRST_INPUT + INPUTS) {
            // Only ingredients of the card's recipe.
            if (this.plan == null) {
                return false;
            }
            boolean wanted = false;
            for (final Optional<Ingredient> cell : this.plan.cells()) {
                if (cell.isPresent() && cell.get().test(stack)) {
                    wanted = true;
                    break;
                }
            }
            if (!wanted) {
                return false;
            }

            // At most one stack's worth of each item across the grid.
            int held = 0;
            for (int other = FIRST_INPUT; other < FIRST_INPUT + INPUTS; other++) {
                if (ItemStack.isSameItemSameComponents(this.items.get(other), stack)) {
                    held += this.items.get(other).getCount();
                }
            }
            return held < stack.getMaxStackSize();
        }
        // Nothing is ever placed into the output.
        return slot != OUTPUT && super.canPlaceItem(slot, stack);
    }

    @Override
    protected int[] inputs() {
        final int[] all = new int[INPUTS];
        for (int i = 0; i < INPUTS; i++) {
            all[i] = FIRST_INPUT + i;
        }
        return all;
    }

    @Override
    protected int[] outputs() {
        return new int[] {OUTPUT};
    }

    // ---------------------------------------------------------------- sync, nbt

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // The inventory is left out of the client sync tag.
        final CompoundTag tag = super.getUpdateTag(registries);
        // Only the inventory is dropped from the client sync tag. The rest of the superclass tag
        // still goes out.
        tag.remove("Items");
        return tag;
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Only progress and made are saved. Status, the order timer and the linger start over
        // after a load.
        output.putFloat("progress", this.progress);
        output.putInt("made", this.made);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.progress = input.getFloatOr("progress", 0.0f);
        this.made = input.getIntOr("made", 0);
        // Cleared so the loaded card is parsed again on the next tick.
        this.planned = null;
        this.plan = null;
    }
}
