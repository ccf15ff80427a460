package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModStarGear;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The zero-g forge: four inputs are matched against a forge recipe and,
/// once the recipe's time has run, turn into its output. One shared host
/// per station keeps the slots and the clock in the station's works.
public final class ZeroGForge
{
    /// How far the player may stand from the forge block to open it.
    private static final double REACH = 8.0;

    /// How far the forge cues carry from the chamber.
    private static final double CUE_REACH = 64;

    /// One host per open station, keyed by its id.
    private static final Map<String, Host> HOSTS = new HashMap<>();

    private ZeroGForge()
    {
        // Utility class
    }

    // region The forge place.

    /// Drops every station's host.
    static void forget()
    {
        // Dropped hosts reload their slots from the works on the next use.
        HOSTS.clear();
    }

    /// Drops one station's host.
    static void forget(String station)
    {
        HOSTS.remove(station);
    }

    /// Opens the forge for `player`, if they own the station or are in creative.
    static void use(ServerPlayer player, ServerLevel level, OwnStations data, OwnStation station, BlockPos at)
    {
        // Only the owner, or a player in creative, may open it. Anyone else gets the
        // foreign-station response.
        if (!station.owner().equals(player.getUUID()) && !player.getAbilities().instabuild)
        {
            OwnWorks.foreign(player, level, at);
            return;
        }

        Host host = host(level, data, station);
        host.place(level, at);
        // Settling before the menu opens means a job that finished while nobody watched shows its
        // output right away.
        host.settle();
        player.openMenu(new SimpleMenuProvider((id, inventory, opener)
            -> new ForgeMenu(ModStarGear.FORGE_MENU.get(), id, inventory, host), host.title()));
        level.playSound(null, at, ModSounds.layer(SoundEvents.SMITHING_TABLE_USE), SoundSource.BLOCKS, 0.6f, 0.8f);
        // A player who opens the forge mid-burn gets the running cue too.
        host.resend(player);
    }

    /// Opens the forge at a block the player touched — the chamber of a
    /// station with a forge.
    public static void useChamber(ServerPlayer player, BlockPos at)
    {
        if (!(player.level() instanceof ServerLevel level)) return;
        // 64 is the square of an 8-block reach.
        if (player.distanceToSqr(Vec3.atCenterOf(at)) > 64) return;

        OwnStation station = OwnStations.at(level.dimension(),
            Vec3.atCenterOf(at), 4);
        OwnStations data = OwnStations.of(level.getServer());
        // The station found by position is looked up again through data, so the host works on the
        // record held by the same data.
        station = station == null ? null : data.get(station.id());

        if (station != null && station.has(OwnWorks.Work.FORGE.id()))
        {
            use(player, level, data, station, at);
        }
    }

    /// This station's host, made on first use.
    private static Host host(ServerLevel level, OwnStations data, OwnStation station)
    {
        Host host = HOSTS.computeIfAbsent(station.id(), id -> new Host(level, data, id));
        // The cached host outlives a single use, so it takes the level of the latest opener.
        host.level = level;
        return host;
    }

    // endregion

    // region The sleeping works.

    /// The works' numbers at `now`: the state, the seconds left, and the
    /// running recipe's index plus one.
    static int[] values(OwnStations data, OwnStation station, long now)
    {
        CompoundTag works = data.works(station.id());
        // Index plus one, so 0 can mean none.
        if (!works.contains("forge_recipe")) return new int[]{0, 0, 0};

        // A missing start counts as now. Seconds round up: 21 ticks left gives (21 + 19) / 20 = 2,
        // 20 gives 1, and 0 gives 0. A run-out clock is held at 0.
        long ends = works.getLongOr("forge_start", now) + works.getIntOr("forge_time", 0);
        return new int[]{
            now >= ends ? 2 : 1,
            (int) Math.max(0, (ends - now + 19) / 20),
            Forging.indexOf(works.getStringOr("forge_recipe", "")) + 1
        };
    }

    /// A one-line status of the works, built from [#values].
    static Component line(int[] values)
    {
        String at = "station.unbound.own.work.forge.";
        // Missing entries in a short array count as 0, which means idle.
        int state = values.length > 0 ? values[0] : 0;

        if (state == 1)
        {
            // Converts the stored index plus one back to the index.
            Forging.Entry entry = Forging.get((values.length > 2 ? values[2] : 0) - 1);
            return Component.translatable(at + "forging",
                entry == null ? Component.literal("?") : entry.recipe().output().getHoverName(),
                values.length > 1 ? values[1] : 0);
        }

        return Component.translatable(at + (state == 2 ? "blocked" : "idle"));
    }

    // endregion

    // region The one panel.

    /// The slots: four inputs, then the output.
    public static final int INPUTS = 4;

    /**
     * The output sits right after the four inputs, at index 4. The panel's slot order below must
     * match: four inputs, then the output.
     */
    public static final int OUTPUT = 4;

    public static final int SLOTS = 5;

    public static final int VALUE_STATE = 0;

    public static final int VALUE_ELAPSED = 1;

    public static final int VALUE_TOTAL = 2;

    public static final int VALUE_MATCH = 3;

    public static final int VALUE_CAN = 4;

    public static final int VALUE_GILDED = 5;

    public static final int VALUE_LEFT = 6;

    public static final int VALUE_PORTRAIT = 7;

    public static final int VALUE_WORKING = 8;

    /// The forge place's values: 0 STATE, 1 ELAPSED ticks, 2 TOTAL
    /// ticks, 3 MATCH, 4 CAN, 5 GILDED, 6 LEFT seconds, 7 PORTRAIT, 8 WORKING.
    public static final int VALUES = 9;

    /// Idle — nothing is forging.
    public static final int IDLE = 0;

    /// Forging — the clock is counting.
    public static final int FORGING = 1;

    /// Blocked — the time has run, but the output slot is still taken.
    public static final int BLOCKED = 2;

    /// The panel's buttons: forge, and filling the inputs for a recipe
    /// from `PRESS_RECIPE` on.
    public static final int PRESS_FORGE = 1;

    /**
     * Any button from 100 up carries a recipe index, so 103 fills recipe 3. Buttons 2 to 99 do
     * nothing.
     */
    public static final int PRESS_RECIPE = 100;

    /// The discount the gilded crew gives.
    public static final float GILDED = 0.2f;

    /// The forge's panel layout.
    public static final Panel PANEL = Panel.of("zero_g_forge", Panel.Theme.STATION)
        .values(VALUES)
        .badge(7)
        .portrait(400, 152, 104, ZeroGForge::portrait, 8)
        .slot(282, 70, Panel.Look.PLAIN, stack -> true)
        .slot(258, 124, Panel.Look.PLAIN, stack -> true)
        .slot(258, 180, Panel.Look.PLAIN, stack -> true)
        .slot(282, 234, Panel.Look.PLAIN, stack -> true)
        .slot(548, 152, Panel.Look.OUTPUT, stack -> false)
        .flow(312, 74, 346, 112, 8)
        .flow(288, 124, 330, 138, 8)
        .flow(288, 180, 330, 166, 8)
        .flow(312, 230, 346, 192, 8)
        .flow(474, 152, 518, 152, 8)
        .ring(400, 152, 104, -140, 140, VALUE_ELAPSED, VALUE_TOTAL, "progress")
        .button(PRESS_FORGE, 600, 230, 170, "forge", 4)
        .centeredWhen(VALUE_STATE, IDLE, 685, 96, "idle")
        .readoutLeftWhen(VALUE_STATE, FORGING, 600, 96, "forging", VALUE_LEFT)
        .alertLeftWhen(VALUE_STATE, BLOCKED, 600, 96, "blocked")
        .captionWhen(VALUE_GILDED, 1, 600, 124, "gilded")
        .captionWhen(VALUE_MATCH, 0, 600, 196, "no_match");

    /// The output of recipe `value - 1`, for the portrait.
    private static ItemStack portrait(int value)
    {
        // Value 0 means no recipe and asks for index -1. The portrait is empty whenever no entry
        // comes back.
        Forging.Entry entry = Forging.get(value - 1);
        return entry == null ? ItemStack.EMPTY : entry.recipe().output();
    }

    // endregion

    // region The host — one console, one clock.

    /// One station's forge, shared by whoever opens it: the slots, the
    /// clock in the station's works, and the cues.
    static final class Host extends SimpleContainer implements PanelHost
    {
        private final OwnStations data;
        private final String station;
        private ServerLevel level;
        /**
         * Stays true while the constructor reloads the slots, because each setItem calls
         * setChanged, which would otherwise save a half-filled list over the stored one.
         */
        private boolean loading = true;

        // The recipe match, answered once per game time.
        private long matchAt = Long.MIN_VALUE;
        /**
         * -1 means no recipe matched. MIN_VALUE in matchAt forces the first read to match.
         */
        private int matched = -1;
        private int viewers;
        private net.minecraft.world.phys.Vec3 opened = net.minecraft.world.phys.Vec3.ZERO;

        private Host(ServerLevel level, OwnStations data, String station)
        {
            super(SLOTS);
            this.level = level;
            this.data = data;
            this.station = station;

            // Reload the stored slots.
            RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            ListTag items = works().getListOrEmpty("forge_items");
            for (int i = 0; i < items.size(); i++)
            {
                CompoundTag entry = items.getCompoundOrEmpty(i);
                int slot = entry.getIntOr("slot", -1);
                // Entries with a slot outside 0 to 4 are skipped, and so are items that fail to
                // parse.
                if (slot < 0 || slot >= SLOTS) continue;
                ItemStack.CODEC.parse(ops, entry.getCompoundOrEmpty("item"))
                    .result().ifPresent(stack -> setItem(slot, stack));
            }

            loading = false;
        }

        /// This station's works.
        private CompoundTag works()
        {
            return data.works(station);
        }

        // region Bookkeeping.

        @Override
        public void setChanged()
        {
            super.setChanged();
            // Any change to the slots means the inputs must be matched again.
            matchAt = Long.MIN_VALUE;
            if (loading) return;

            // Save every non-empty slot into the works.
            RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            ListTag items = new ListTag();

            for (int i = 0; i < getContainerSize(); i++)
            {
                ItemStack stack = getItem(i);
                // Empty slots are not saved, so they stay empty on reload. A stack that fails to
                // encode is left out of the saved list.
                if (stack.isEmpty()) continue;

                final int slot = i;
                ItemStack.CODEC.encodeStart(ops, stack).result().ifPresent(tag ->
                {
                    CompoundTag entry = new CompoundTag();
                    entry.putInt("slot", slot);
                    entry.put("item", tag);
                    items.add(entry);
                });
            }

            works().put("forge_items", items);
            data.touched();
        }

        /// Remembers where the forge was opened and, if not yet known,
        /// looks for the crucible around it.
        private void place(ServerLevel level, BlockPos spot)
        {
            opened = net.minecraft.world.phys.Vec3.atCenterOf(spot);
            // The crucible is searched for only until one is stored. The box spans 19 by 10 by 19
            // blocks, and the first crucible in x, y, z order wins. If none is found, the next
            // open searches again.
            if (works().contains("forge_chamber")) return;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dx = -9; dx <= 9; dx++)
            {
                for (int dy = -3; dy <= 6; dy++)
                {
                    for (int dz = -9; dz <= 9; dz++)
                    {
                        pos.set(spot.getX() + dx, spot.getY() + dy, spot.getZ() + dz);
                        if (level.getBlockState(pos).is(ModStarGear.CRUCIBLE.get()))
                        {
                            works().putLong("forge_chamber", pos.asLong());
                            data.touched();
                            return;
                        }
                    }
                }
            }
        }

        /// The crucible's block center, or `Vec3.ZERO` if none was found.
        private Vec3 chamber()
        {
            CompoundTag works = works();
            return works.contains("forge_chamber")
                ? Vec3.atCenterOf(BlockPos.of(works.getLongOr("forge_chamber", 0)))
                : Vec3.ZERO;
        }

        /// The gilded discount, if the station's crew has it.
        private float discount()
        {
            OwnStation station = data.get(this.station);
            return station != null && OwnCrew.has(data, station, "gilded") ? GILDED : 0;
        }

        /// The input slots in order, for the forge's matching.
        private List<ItemStack> inputs()
        {
            List<ItemStack> inputs = new ArrayList<>(INPUTS);
            for (int i = 0; i < INPUTS; i++) inputs.add(getItem(i));
            return inputs;
        }

        /// Whether the clock is counting.
        private boolean forging()
        {
            return works().contains("forge_recipe");
        }

        // endregion

        // region The clock.

        /// Puts a finished recipe's output into place, if the output slot
        /// is free.
        private void settle()
        {
            CompoundTag works = works();
            if (!forging()) return;

            long now = level.getGameTime();
            if (now < works.getLongOr("forge_start", now) + works.getIntOr("forge_time", 0)) return;

            Forging.Entry entry = Forging.get(Forging.indexOf(works.getStringOr("forge_recipe", "")));
            if (entry == null)
            {
                // The recipe no longer exists: drop the job.
                clear(works);
                return;
            }

            // The job stays in the works while the output is taken, and the state reads BLOCKED
            // until the slot is emptied.
            if (!getItem(OUTPUT).isEmpty()) return; // the output is still waiting

            // The loading flag keeps setItem from saving on its own. The single save comes after
            // the job is cleared, so the stored slots and the cleared clock go out together.
            loading = true;
            setItem(OUTPUT, entry.recipe().output());
            loading = false;
            clear(works);
            this.setChanged();
        }

        private void clear(CompoundTag works)
        {
            works.remove("forge_recipe");
            works.remove("forge_start");
            works.remove("forge_time");
            works.remove("forge_by");
            data.touched();
        }

        // endregion

        // region The panel's read.

        @Override
        public Panel panel()
        {
            return PANEL;
        }

        @Override
        public int value(int index)
        {
            // Settling on every read drops a finished job into the output while the panel is open,
            // with no tick needed.
            settle();
            CompoundTag works = works();
            long now = level.getGameTime();
            boolean forging = forging();
            long start = works.getLongOr("forge_start", now);
            int time = works.getIntOr("forge_time", 0);

            // All nine values are read each sync, so the recipe match is worked out at most once
            // per game tick. setChanged resets matchAt so that changed inputs are matched again
            // within the same tick.
            if (matchAt != now)
            {
                matchAt = now;
                matched = forging ? -1 : Forging.match(inputs(), discount());
            }

            int draft = forging ? -1 : matched;
            return switch (index)
            {
                case VALUE_STATE -> !forging ? IDLE : now >= start + time ? BLOCKED : FORGING;
                case VALUE_ELAPSED -> forging ? (int) Math.min(time, now - start) : 0;
                // TOTAL is never below 1, even when idle.
                case VALUE_TOTAL -> forging ? Math.max(1, time) : 1;
                // The matching recipe's index plus one; 0 for none.
                case VALUE_MATCH -> forging ? IDLE + 1 : draft + 1;
                // The button lights only where it will do something.
                case VALUE_CAN -> !forging && draft >= 0 && getItem(OUTPUT).isEmpty() ? 1 : 0;
                case VALUE_GILDED -> discount() > 0 ? 1 : 0;
                // Rounded up to whole seconds as in values: 1 to 20 ticks left shows 1.
                case VALUE_LEFT -> forging ? (int) Math.max(0, (start + time - now + 19) / 20) : 0;
                // While forging, the running recipe; otherwise, the one
                // the inputs match.
                case VALUE_PORTRAIT -> forging ? Forging.indexOf(works.getStringOr("forge_recipe", "")) + 1 : draft + 1;
                // Unlike the state, this is 0 once the time has run, even while the job is still
                // blocked.
                case VALUE_WORKING -> forging && now < start + time ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void pressed(ServerPlayer player, int button)
        {
            if (button == PRESS_FORGE) start(player);
            else if (button >= PRESS_RECIPE) fill(player, button - PRESS_RECIPE);
        }

        // endregion

        // region The ignitor.

        /// Consumes the matched inputs and starts forging, if the player
        /// has unlocked the recipe.
        private void start(ServerPlayer player)
        {
            settle();
            // Settling first clears a finished job. A new job never starts while the output holds
            // an item, so each finished output has a free slot waiting.
            if (forging() || !getItem(OUTPUT).isEmpty()) return;

            float discount = discount();
            Forging.Entry entry = Forging.get(Forging.match(inputs(), discount));
            if (entry == null) return;

            // Some recipes must be unlocked first.
            String plan = entry.recipe().key();
            if (!plan.isEmpty() && !ProgressManager.of(player).has(plan))
            {
                Notice.send(player, Notice.Kind.DENY, Component.translatable(
                    "gui.unbound.zero_g_forge.locked", Component.translatable(
                        "gui.unbound.zero_g_forge.key." + plan.replace('/', '.')))
                        .withStyle(ChatFormatting.GOLD));
                return;
            }

            // fits reports per slot how much to take. Nothing is shrunk unless the whole recipe
            // fits, so a failed check uses up no items.
            int[] consumed = new int[INPUTS];
            if (!Forging.fits(entry.recipe(), inputs(), discount, consumed)) return;
            for (int i = 0; i < INPUTS; i++)
            {
                if (consumed[i] > 0) getItem(i).shrink(consumed[i]);
            }
            this.setChanged();

            CompoundTag works = works();
            long now = level.getGameTime();
            // The presence of forge_recipe is what marks the forge as forging everywhere else.
            works.putString("forge_recipe", entry.id());
            works.putLong("forge_start", now);
            works.putInt("forge_time", entry.recipe().time());
            works.putString("forge_by", player.getUUID().toString());
            data.touched();

            ProgressManager.grant(player, "own_station/forged");

            Vec3 center = chamber();
            level.playSound(null, center.x, center.y, center.z,
                ModSounds.of("act.station.forge"), SoundSource.BLOCKS, 1, 0.6f);
            level.playSound(null, center.x, center.y, center.z,
                ModSounds.layer(SoundEvents.BLASTFURNACE_FIRE_CRACKLE), SoundSource.BLOCKS, 1, 0.7f);
            level.playSound(null, center.x, center.y, center.z,
                ModSounds.layer(SoundEvents.ANVIL_USE), SoundSource.BLOCKS, 0.6f, 0.5f);
            cue(look(entry), player.getId(), now, entry.recipe().time());
        }

        /// The cue's description of a recipe — its colors and the item it
        /// makes.
        private static String look(Forging.Entry entry)
        {
            // The format is the colors joined by commas, then '|', then the output's item id.
            return String.join(",", entry.recipe().colors()) + "|" + BuiltInRegistries.ITEM.getKey(entry.recipe().output().getItem());
        }

        /// Sends the forge cue to everyone near the chamber.
        private void cue(String look, int entity, long since, int time)
        {
            Vec3 center = chamber();
            // chamber returns the Vec3.ZERO constant when no crucible is known, so the identity
            // check means no crucible and no cue.
            if (center == Vec3.ZERO) return;

            StarGearCuePayload payload = StarGearCuePayload.forge(center, entity, since, time, look);
            for (ServerPlayer player : level.players())
            {
                // Squared distances, so the cue reaches 64 blocks.
                if (player.distanceToSqr(center) < CUE_REACH * CUE_REACH)
                {
                    Services.NETWORK.sendToPlayer(player, payload);
                }
            }
        }

        /// Sends the running forge's cue to a player who opens it while it
        /// burns, with no entity attached (-1).
        private void resend(ServerPlayer player)
        {
            CompoundTag works = works();
            if (!forging()) return;

            Forging.Entry entry = Forging.get(Forging.indexOf(works.getStringOr("forge_recipe", "")));
            Vec3 center = chamber();
            if (entry == null || center == Vec3.ZERO) return;

            // Sent with entity -1 and the stored start, so the cue lines up with the running
            // clock.
            Services.NETWORK.sendToPlayer(player, StarGearCuePayload.forge(center, -1,
                works.getLongOr("forge_start", 0), works.getIntOr("forge_time", 0), look(entry)));
        }

        /// Gives the inputs back to the player, then fills each input slot
        /// for recipe `index` from their inventory; tells them when parts
        /// are missing.
        private void fill(ServerPlayer player, int index)
        {
            Forging.Entry entry = Forging.get(index);
            if (entry == null || forging()) return;

            // Give back whatever sits in the inputs.
            for (int slot = 0; slot < INPUTS; slot++)
            {
                // removeItemNoUpdate skips setChanged, so the slots are saved once after filling.
                // The old inputs go back to the inventory first, so they can be picked up again
                // below.
                ItemStack old = removeItemNoUpdate(slot);
                if (!old.isEmpty()) OwnWorks.give(player, old);
            }

            float discount = discount();
            List<ForgeRecipe.Input> recipe = entry.recipe().ingredients();
            boolean short_ = false;

            // Only the first four ingredients get a slot. Slots past the recipe's ingredient count
            // are left empty.
            for (int slot = 0; slot < INPUTS && slot < recipe.size(); slot++)
            {
                ForgeRecipe.Input input = recipe.get(slot);
                int need = ForgeRecipe.need(input.count(), discount);
                ItemStack taken = ItemStack.EMPTY;

                for (int i = 0; i < player.getInventory().getContainerSize() && need > 0; i++)
                {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (stack.isEmpty() || !input.ingredient().test(stack)) continue;
                    // A slot holds one kind of item. The first matching stack fixes the item and
                    // components, and later stacks join only if they are the same.
                    if (!taken.isEmpty() && !ItemStack.isSameItemSameComponents(taken, stack)) continue;

                    int move = Math.min(need, stack.getCount());
                    if (taken.isEmpty()) taken = stack.split(move);
                    else
                    {
                        stack.shrink(move);
                        taken.grow(move);
                    }
                    need -= move;
                }

                // A partial fill is still placed in the slot, and the player is told that parts
                // are short.
                if (need > 0) short_ = true;
                setItem(slot, taken);
            }

            this.setChanged();
            // Pushes the inventory changes from split and shrink to the player's open menu.
            player.containerMenu.broadcastChanges();
            if (short_)
            {
                Notice.send(player, Notice.Kind.DENY,
                    Component.translatable("gui.unbound.zero_g_forge.short").withStyle(ChatFormatting.GOLD));
            }
        }

        // endregion

        // region Life.

        @Override
        public void startOpen(ContainerUser user)
        {
            super.startOpen(user);
            viewers++;
        }

        @Override
        public void stopOpen(ContainerUser user)
        {
            super.stopOpen(user);
            // The last viewer to close drops the host, and the next open rebuilds it from the
            // works. remove(key, value) leaves a newer host under the same id alone.
            if (--viewers <= 0) HOSTS.remove(station, this);
        }

        @Override
        public boolean stillValid(Player player)
        {
            Vec3 center = chamber();
            // Before a crucible is known, the spot the forge was opened from stands in. The player
            // must be in the same level and within 12 blocks (144 squared).
            if (center == Vec3.ZERO) center = opened;
            return player.level() == level && center != Vec3.ZERO
                && player.distanceToSqr(center) <= 144.0;
        }

        @Override
        public Component title()
        {
            return Component.translatable("gui.unbound.zero_g_forge.title");
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack)
        {
            // Only the inputs take items; the output is take-only.
            return slot < INPUTS;
        }

        // endregion
    }

    // endregion

    // region Queries.

    /// The forging recipe's id, if the station is burning one.
    public static @Nullable String forging(ServerLevel level, OwnStation station)
    {
        CompoundTag works = OwnStations.of(level.getServer()).works(station.id());
        return works.contains("forge_recipe") ? works.getStringOr("forge_recipe", "") : null;
    }

    // endregion
}
