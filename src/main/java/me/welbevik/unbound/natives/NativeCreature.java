/*
 * Runs a persistent native mob that both talks and trades, with synced job, level, skin, name,
 * activity and hiding flags read by the client animation controller. On the server, tick fills in
 * any missing identity, renames once if a nearby native shares its name, and derives the shown
 * activity from a gesture countdown, the talking partner and the working flag. It also drops
 * partners who have left, pushes changed offers to an open trade screen, restocks once per game
 * day, and lets grudges and hiding expire. mobInteract picks refusal, recruitment, dialog, quest
 * talk or trading, and trades feed xp that raises the merchant level and adds offer tiers.
 */
package me.welbevik.unbound.natives;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.natives.quest.QuestTrades;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.order.StationOrders;
import me.welbevik.unbound.space.station.own.CrewContractItem;
import me.welbevik.unbound.space.station.own.OwnCrew;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One named person of a native species: job, skin and personal name, a merchant offer list with
 * levelling XP, and the shared dialog when {@link #talkative()}. Talking and trading share one
 * title ({@link #title()}).
 */
public final class NativeCreature extends Creature implements Merchant {

    /** What the native is visibly doing; drives the movement animation. */
    public enum Activity {
        NONE,
        TALK,
        WORK,
        GREET,
        TRADE
    }

    /**
     * Empty string means no job yet; settle replaces any job the species does not know.
     */
    private static final EntityDataAccessor<String> JOB =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.INT);
    /**
     * SKIN and NAME default to -1, which marks them as unassigned until settle picks values.
     */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> NAME =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> TALKATIVE =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stores the ordinal of an Activity; activity() clamps it back into range when read.
     */
    private static final EntityDataAccessor<Byte> ACTIVITY =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> HIDING =
            SynchedEntityData.defineId(NativeCreature.class, EntityDataSerializers.BOOLEAN);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation MOVE = RawAnimation.begin().thenLoop("move");
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("talk");
    /**
     * Caches one looping animation per work motion name, so each name builds its RawAnimation only
     * once.
     */
    private static final Map<String, RawAnimation> WORKS = new ConcurrentHashMap<>();
    private static final RawAnimation GREET = RawAnimation.begin().thenPlay("greet");
    private static final RawAnimation TRADE = RawAnimation.begin().thenPlay("trade");
    private static final RawAnimation HIDE = RawAnimation.begin().thenLoop("hide");
    private static final RawAnimation HIDE_MOVE = RawAnimation.begin().thenLoop("hide_move");
    /** Ticks a frightened native keeps hiding. */
    private static final int HIDE_AFTER = 40;
    /** Ticks a struck native shuns its attacker. */
    private static final int GRUDGE = 1200;
    /** Ticks before a native greets the same player again. */
    private static final int GREET_AGAIN = 2400;

    /**
     * Cached species lookup; stays null until species() is first called.
     */
    private @Nullable NativeSpecies species;
    private @Nullable Player tradingPlayer;
    /**
     * Null until getOffers builds the list on the server or a saved list is read back.
     */
    private @Nullable MerchantOffers offers;
    private int xp;
    /**
     * Set by levelUp so the next server tick resends the offers to an open trade screen.
     */
    private boolean offersChanged;
    /** The game day the stock last refreshed; -1 until it has observed "now" once. */
    private long restockDay = -1L;
    private @Nullable BlockPos home;
    /**
     * Remaining ticks of the current greet or trade gesture; 0 means none is playing.
     */
    private int gesture;
    /** Checked once, soon after spawn: is the name still unique around here? */
    private boolean nameChecked;
    private Activity gestureKind = Activity.NONE;
    private boolean working;
    /**
     * UUID of the last player who struck this native; cleared in tick once the game time passes
     * grudgeUntil.
     */
    private @Nullable UUID grudge;
    private long grudgeUntil;
    private long hideUntil;
    /**
     * Game time of the last greeting per player UUID, used to space out repeat greetings.
     */
    private final Map<UUID, Long> greeted = new HashMap<>();
    private @Nullable ServerPlayer talkingPlayer;
    /** The dialog node currently shown to the talking player. */
    private String dialogNode = "";

    /**
     * Row indices of the dialog options last shown; emptied when the conversation ends.
     */
    private List<Integer> shownOptions = List.of();

    public NativeCreature(EntityType<? extends Creature> type, Level level) {
        super(type, level);
        // Steady species get full knockback resistance at construction.
        if (NativeRoster.steady(kind().id())) {
            AttributeInstance knockback = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (knockback != null) knockback.setBaseValue(1.0);
        }
    }

    /** Resolved lazily on first use. */
    public NativeSpecies species() {
        // Looked up by the entity kind's id and kept for later calls.
        if (species == null) species = NativeRoster.of(kind().id());
        return species;
    }

    @Override
    protected void registerGoals() {
        NativeGoals.register(this, goalSelector);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(JOB, "");
        builder.define(LEVEL, 1);
        builder.define(SKIN, -1);
        builder.define(NAME, -1);
        builder.define(TALKATIVE, false);
        builder.define(ACTIVITY, (byte) 0);
        builder.define(HIDING, false);
    }

    public String job() {
        return entityData.get(JOB);
    }

    public void setJob(String job) {
        entityData.set(JOB, job);
    }

    public int merchantLevel() {
        return entityData.get(LEVEL);
    }

    public int skin() {
        return entityData.get(SKIN);
    }

    public int nameIndex() {
        return entityData.get(NAME);
    }

    public boolean talkative() {
        NativeSpecies.Job job = species().job(job());
        // && binds tighter than ||: the synced flag alone is enough, otherwise the job must exist
        // and be talkative.
        return entityData.get(TALKATIVE) || job != null && job.talkative();
    }

    public void setTalkative(boolean talkative) {
        entityData.set(TALKATIVE, talkative);
    }

    public Activity activity() {
        byte raw = entityData.get(ACTIVITY);
        // The byte is signed, so a negative value clamps to NONE and anything above 4 clamps to
        // TRADE, for example a raw 7 gives TRADE.
        return Activity.values()[Mth.clamp(raw, 0, Activity.values().length - 1)];
    }

    public boolean hiding() {
        return entityData.get(HIDING);
    }

    /** Species with a {@code hide} animation hide for a short while. */
    public void frighten() {
        // Only the server sets hiding, so the synced flag reaches the client; species without the
        // animation never hide.
        if (!level().isClientSide() && species().has("hide")) {
            // Each fright pushes the end time out again, so repeated hits keep the native hiding.
            hideUntil = level().getGameTime() + HIDE_AFTER;
            if (!hiding()) {
                entityData.set(HIDING, true);
                // A hiding native stops working, so the animation does not switch back to work
                // mid-hide.
                working = false;
            }
        }
    }

    /** The issued personal name; the species noun when none was applied. */
    public Component personalName() {
        return nameIndex() < 0
                ? getType().getDescription()
                : Component.translatable(species().nameKey(nameIndex()));
    }

    public Component jobName() {
        // With no job assigned, the entity type's name stands in for the job title.
        return job().isEmpty()
                ? getType().getDescription()
                : Component.translatable(species().jobKey(job()));
    }

    /** The dialog title, combining personal name and job. */
    public Component title() {
        return Component.translatable("gui.unbound.dialog.title", personalName(), jobName());
    }

    /** A named native shows its personal name. */
    @Override
    protected Component getTypeName() {
        return nameIndex() < 0 ? super.getTypeName() : personalName();
    }

    /** The position the native is tied to; set when it first settles. */
    public @Nullable BlockPos home() {
        return home;
    }

    /** Whether the dimension has timelines and it is dark outside. */
    public boolean night() {
        return level().dimensionType().timelines().size() > 0 && !level().isBrightOutside();
    }

    /** Fills in whatever job, skin, name or home is still missing. */
    private void settle(RandomSource random) {
        NativeSpecies species = species();
        // A new job, and with it the talkative roll, is picked only when the current job is
        // unknown to the species; a job's own talkative flag overrides the roll.
        if (species.job(job()) == null) {
            NativeSpecies.Job job = species.randomJob(random);
            setJob(job.id());
            setTalkative(job.talkative() || random.nextFloat() < species.talkative());
        }
        if (skin() < 0) entityData.set(SKIN, species.skinFor(job(), random));
        // Math.max keeps the bound at least 1, so a species with no names still gets index 0
        // instead of a nextInt failure.
        if (nameIndex() < 0) entityData.set(NAME, random.nextInt(Math.max(1, species.names())));
        if (home == null) home = blockPosition();
        // Applied on every call, so the home area and wander range are set again even when home
        // was already known.
        setHomeTo(home, species.wander());
    }

    /**
     * If a nearby native of the same species with a smaller id already holds this name, picks a
     * random name nobody nearby uses.
     */
    private void distinctName(ServerLevel level) {
        int names = species().names();
        int mine = nameIndex();
        // Nothing to choose between with at most one name, and an unnamed native is left to
        // settle.
        if (names <= 1 || mine < 0) return;
        List<NativeCreature> near = level.getEntitiesOfClass(
                NativeCreature.class,
                getBoundingBox().inflate(96.0, 64.0, 96.0),
                other -> other != this && other.species() == species());
        // Only the native with the larger entity id renames, so of two clashing natives exactly
        // one moves.
        if (near.stream().noneMatch(other -> other.nameIndex() == mine && other.getId() < getId())) return;
        BitSet taken = new BitSet(names);
        for (NativeCreature other : near) {
            if (other.nameIndex() >= 0 && other.nameIndex() < names) taken.set(other.nameIndex());
        }
        // Example: names 5, neighbours using 0, 2 and 2 give taken {0,2} and free 3.
        int free = names - taken.cardinality();
        // When every name is in use nearby the duplicate is kept.
        if (free <= 0) return;
        int pick = random.nextInt(free);
        // Walks the clear bits in order and takes the pick-th one; with free indices 1, 3, 4 and
        // pick 1 the new name is 3.
        for (int i = taken.nextClearBit(0); i < names; i = taken.nextClearBit(i + 1)) {
            if (pick-- == 0) {
                entityData.set(NAME, i);
                return;
            }
        }
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason reason,
            @Nullable SpawnGroupData groupData) {
        // Identity and home are filled in before the inherited spawn logic runs.
        settle(level.getRandom());
        return super.finalizeSpawn(level, difficulty, reason, groupData);
    }

    @Override
    public boolean isPersistenceRequired() {
        // Together with removeWhenFarAway, natives never despawn, so their names, offers and homes
        // persist.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is server-only; the client reads the synced data instead.
        if (!(level() instanceof ServerLevel server)) return;
        if (kind().move().airborne()) AirStroll.keepAloft(this);

        // Re-settle anything left bare, e.g. a loaded native whose saved job no longer exists.
        if (home == null || skin() < 0 || nameIndex() < 0 || species().job(job()) == null) {
            settle(random);
        }
        // Waits past the first second so neighbouring natives have loaded before names are
        // compared; runs once per entity lifetime.
        if (!nameChecked && tickCount > 20) {
            nameChecked = true;
            distinctName(server);
        }

        // The decrement only happens while a gesture is running, and the kind is cleared on the
        // tick it reaches zero.
        if (gesture > 0 && --gesture == 0) gestureKind = Activity.NONE;
        // Priority: an active gesture beats talking, talking beats working, and otherwise the
        // native is idle.
        Activity now = gesture > 0 ? gestureKind
                : talkingPlayer != null ? Activity.TALK
                : working ? Activity.WORK
                : Activity.NONE;
        // Written only on change, so the synced value is not touched every tick.
        if (activity() != now) entityData.set(ACTIVITY, (byte) now.ordinal());

        if (talkingPlayer != null && !NativeTalk.stillTalking(talkingPlayer, this)) {
            NativeTalk.close(this, true);
        }
        // A trader who died or closed the merchant screen is released, which also ends quest
        // trading through setTradingPlayer.
        if (tradingPlayer != null && (!tradingPlayer.isAlive() || !(tradingPlayer.containerMenu instanceof MerchantMenu))) {
            setTradingPlayer(null);
        }
        if (offersChanged) {
            offersChanged = false;
            if (tradingPlayer instanceof ServerPlayer sp && sp.containerMenu instanceof MerchantMenu menu) {
                // Resends the offers with the current level and xp so the open screen shows newly
                // added tiers.
                sp.sendMerchantOffers(menu.containerId, getOffers(), merchantLevel(), xp, showProgressBar(), canRestock());
            }
        }
        // The day check runs every 100 ticks, so a restock can lag the day change by up to five
        // seconds.
        if (tickCount % 100 == 0) restockIfNewDay(server);
        if (grudge != null && server.getGameTime() > grudgeUntil) grudge = null;
        if (hiding() && server.getGameTime() > hideUntil) entityData.set(HIDING, false);
    }

    /** Starts a gesture unless one is already playing or the species has no animation for it. */
    public void gesture(Activity what) {
        // Any activity other than GREET uses the trade animation length.
        String key = what == Activity.GREET ? "greet" : "trade";
        int ticks = species().length(key);
        // A gesture never interrupts another, and a species whose animation length is zero gets no
        // gesture.
        if (ticks > 0 && gesture == 0) {
            gestureKind = what;
            gesture = ticks;
        }
    }

    public boolean gesturing() {
        return gesture > 0;
    }

    public void setWorking(boolean working) {
        this.working = working;
        // Stopping navigation keeps the native in place while the work animation plays.
        if (working) getNavigation().stop();
    }

    public boolean working() {
        return working;
    }

    long greetedAt(Player player) {
        // Returns -1 when this player has never been greeted.
        return greeted.getOrDefault(player.getUUID(), -1L);
    }

    boolean wantsToGreet(Player player) {
        long at = greetedAt(player);
        // Example: greeted at time 1000, it wants to greet again from time 3401, when the gap
        // exceeds 2400.
        return at < 0 || level().getGameTime() - at > GREET_AGAIN;
    }

    void greet(Player player) {
        // The time is recorded even when no greet gesture can start because another is playing.
        greeted.put(player.getUUID(), level().getGameTime());
        gesture(Activity.GREET);
    }

    /** A struck native remembers its attacker for a while. */
    public boolean holdsGrudge(LivingEntity entity) {
        return grudge != null && grudge.equals(entity.getUUID());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Any successful hit frightens, whoever caused it.
        if (hurt) frighten();
        // Grudges and station penalties apply only to non-creative player attackers, and only when
        // damage landed.
        if (!hurt || !(source.getEntity() instanceof Player player) || player.isCreative()) return hurt;
        if (player instanceof ServerPlayer sp) {
            StationOrders.struck(sp, species().id());
        }
        grudge = player.getUUID();
        // A new hit replaces any older grudge and restarts its one-minute timer.
        grudgeUntil = level.getGameTime() + GRUDGE;
        // Event 13 makes clients spawn the bolt particles in handleEntityEvent.
        level.broadcastEntityEvent(this, (byte) 13);
        // Ends a conversation or trade with the attacker right away.
        if (talkingPlayer == player) NativeTalk.close(this, true);
        if (tradingPlayer == player && player instanceof ServerPlayer vs) vs.closeContainer();
        return hurt;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only main-hand use is handled here, so the off hand does not trigger a second
        // interaction.
        if (isAlive() && hand == InteractionHand.MAIN_HAND) {
            if (player instanceof ServerPlayer sp) {
                // The checks run in order: a grudge blocks even recruiting, and a crew contract
                // works even while hiding or busy.
                if (holdsGrudge(player)) {
                    Notice.send(
                            player,
                            Notice.Kind.DENY,
                            Component.translatable("gui.unbound.dialog.afraid", personalName()));
                    playSound(no(), 1.0F, voicePitch() * 0.7F);
                    return InteractionResult.SUCCESS_SERVER;
                }
                if (player.getItemInHand(hand).getItem() instanceof CrewContractItem) {
                    OwnCrew.recruit(sp, this, player.getItemInHand(hand));
                    return InteractionResult.SUCCESS_SERVER;
                }
                if (hiding()) {
                    Notice.send(
                            player,
                            Notice.Kind.DENY,
                            Component.translatable("gui.unbound.dialog.hiding", personalName()));
                    return InteractionResult.SUCCESS_SERVER;
                }
                // Busy means held by a different player; the same player may click again.
                if (talkingPlayer != null && talkingPlayer != player || tradingPlayer != null && tradingPlayer != player) {
                    Notice.send(
                            player,
                            Notice.Kind.DENY,
                            Component.translatable("gui.unbound.dialog.busy", personalName()));
                    return InteractionResult.SUCCESS_SERVER;
                }
                // Talkative natives open dialog, others open quest talk if a quest involves them,
                // else go straight to trading.
                if (talkative()) {
                    NativeTalk.open(sp, this);
                } else if (QuestTalk.busy(sp, this)) {
                    QuestTalk.openDirect(sp, this);
                } else {
                    startTrading(sp);
                }
                return InteractionResult.SUCCESS_SERVER;
            }
            // The client reports success without acting and leaves the outcome to the server.
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    public void startTrading(ServerPlayer sp) {
        // Building offers here may create them lazily for the first time.
        if (getOffers().isEmpty()) {
            Notice.send(
                    sp,
                    Notice.Kind.DENY,
                    Component.translatable("gui.unbound.dialog.nothing", personalName()));
            playSound(no(), 1.0F, voicePitch());
            return;
        }
        // Any conversation is closed first, because a native holds either a talker or a trader.
        NativeTalk.close(this, false);
        getNavigation().stop();
        setTradingPlayer(sp);
        // Quest trades are started before the screen opens so the first sent offer list includes
        // them.
        QuestTrades.start(this, sp);
        openTradingScreen(sp, jobName(), merchantLevel());
    }

    public @Nullable ServerPlayer talkingPlayer() {
        return talkingPlayer;
    }

    void setTalking(@Nullable ServerPlayer player) {
        this.talkingPlayer = player;
        // Ending the conversation also clears the shown node and options, so stale replies cannot
        // match.
        if (player == null) {
            dialogNode = "";
            shownOptions = List.of();
        } else {
            // Stand still during the conversation.
            getNavigation().stop();
        }
    }

    String dialogNode() {
        return dialogNode;
    }

    /** The option rows currently on the partner's screen, in reply order. */
    List<Integer> shownOptions() {
        return shownOptions;
    }

    /** Records the node and options last shown to the talking player. */
    void showing(String node, List<Integer> options) {
        this.dialogNode = node;
        // An unmodifiable copy, so later changes to the caller's list do not affect what is
        // recorded.
        this.shownOptions = List.copyOf(options);
    }

    /** Either the conversation partner or the trader, whichever is holding this one now. */
    public @Nullable Player partner() {
        return talkingPlayer != null ? talkingPlayer : tradingPlayer;
    }

    // Merchant ==============================================================

    @Override
    public void setTradingPlayer(@Nullable Player tradingPlayer) {
        // Quest trading stops only on the change from a trader to none, not on repeated null
        // calls.
        if (tradingPlayer == null && this.tradingPlayer != null) {
            QuestTrades.stop(this);
        }
        this.tradingPlayer = tradingPlayer;
    }

    @Override
    public @Nullable Player getTradingPlayer() {
        return tradingPlayer;
    }

    @Override
    public MerchantOffers getOffers() {
        // The client gets a fresh empty list each call; real offers exist only on the server.
        if (!(level() instanceof ServerLevel server)) return new MerchantOffers();
        if (offers == null) {
            offers = new MerchantOffers();
            // Builds every tier up to the current level; at level 3 tiers 1, 2 and 3 are added in
            // that order.
            for (int tier = 1; tier <= merchantLevel(); tier++) {
                NativeTrades.add(server, this, offers, tier);
            }
        }
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers newOffers) {
        // The offer list is this native's to keep: no external override.
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        QuestTrades.traded(this, offer);
        // Resetting the ambient timer delays idle sounds and also starts the 20-tick window that
        // notifyTradeUpdated checks.
        ambientSoundTime = -getAmbientSoundInterval();
        gesture(Activity.TRADE);
        // The orb holds 3 to 6 xp, plus 5 more on a level-up.
        int xpReward = 3 + random.nextInt(4);
        xp += offer.getXp();
        int needed = merchantLevel();
        // Compares the total xp against the threshold for the current level using the vanilla
        // villager tables, and levels up at most once per trade.
        if (VillagerData.canLevelUp(needed) && xp >= VillagerData.getMaxXpPerLevel(needed)
                && level() instanceof ServerLevel server) {
            levelUp(server);
            xpReward += 5;
        }
        // Offers that do not reward experience still count toward merchant xp but drop no orb.
        if (offer.shouldRewardExp()) {
            level().addFreshEntity(new ExperienceOrb(level(), getX(), getY() + 0.5, getZ(), xpReward));
        }
    }

    /** Raises the merchant level by one, adds the new tier's offers and shows the gleam. */
    private void levelUp(ServerLevel server) {
        // The level is raised first so merchantLevel() passes the new tier to NativeTrades.
        entityData.set(LEVEL, merchantLevel() + 1);
        NativeTrades.add(server, this, getOffers(), merchantLevel());
        // Event 14 makes clients spawn the gleam particles.
        server.broadcastEntityEvent(this, (byte) 14);
        playSound(ModSounds.of("act.native.level"), 0.5F, 1.3F);
        offersChanged = true;
    }

    /** Refreshes every offer's demand and uses once per game day, unless someone is trading. */
    private void restockIfNewDay(ServerLevel server) {
        // A game day is 24000 ticks, so time 50000 falls in day 2.
        long day = server.getGameTime() / 24000L;
        // The first observation only records the day, so a fresh or old save does not restock on
        // load.
        if (restockDay < 0) {
            restockDay = day;
            return;
        }
        // Skipped while someone trades or before offers exist; the day is not advanced then, so
        // the restock happens on a later check.
        if (day > restockDay && tradingPlayer == null && offers != null) {
            restockDay = day;
            for (MerchantOffer offer : offers) {
                offer.updateDemand();
                offer.resetUses();
            }
        }
    }

    /** Plays a yes or no sound when the trade result changes, at most once per 20 ticks. */
    @Override
    public void notifyTradeUpdated(ItemStack result) {
        // ambientSoundTime counts up each tick from the reset, so this skips sounds within 20
        // ticks of the last one.
        if (level().isClientSide() || ambientSoundTime <= -getAmbientSoundInterval() + 20) return;
        ambientSoundTime = -getAmbientSoundInterval();
        // An empty result plays the refusal sound, otherwise the species' yes sound.
        playSound(result.isEmpty() ? no() : getNotifyTradeSound(), 0.8F, voicePitch());
    }

    @Override
    public int getVillagerXp() {
        return xp;
    }

    @Override
    public void overrideXp(int newXp) {
        // Progress is earned by trading, not injected.
    }

    @Override
    public boolean showProgressBar() {
        return true;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        NativeSpecies.Voice voice = species().voice();
        // Species without a voice fall back to the generic yes sound.
        return voice == null ? ModSounds.of("act.native.yes") : voice.lead("yes");
    }

    private SoundEvent no() {
        return ModSounds.of("act.native.no");
    }

    private float voicePitch() {
        NativeSpecies.Voice voice = species().voice();
        // Species without a voice speak at normal pitch.
        return voice == null ? 1.0F : voice.pitch();
    }

    @Override
    public boolean canRestock() {
        return true;
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only for the current trader, while this native lives and the player is within 4
        // blocks.
        return tradingPlayer == player && isAlive() && player.isWithinEntityInteractionRange(this, 4.0);
    }

    /** The work sound of the assigned job, resolved from the datapack's namespaced id. */
    public SoundEvent workSound() {
        NativeSpecies.Job job = species().job(job());
        // Falls back to the generic work sound when the job is unknown or its sound id is not
        // registered.
        return job == null
                ? ModSounds.of("act.native.work")
                : BuiltInRegistries.SOUND_EVENT
                        .getOptional(job.sound())
                        .orElse(ModSounds.of("act.native.work"));
    }

    /** Quiet while talking or trading. */
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Returns null while a talker or trader is set, so no idle sounds play during either.
        return talkingPlayer == null && tradingPlayer == null ? super.getAmbientSound() : null;
    }

    @Override
    public void handleEntityEvent(byte event) {
        // These two event codes are handled here and no longer reach the inherited handler.
        if (event == 14) {
            particles(new BossParticle(BossParticle.Kind.GLEAM, 0x7CE070, 1.4F));
        } else if (event == 13) {
            particles(new BossParticle(BossParticle.Kind.BOLT, 0xFF5A3C, 1.1F));
        } else {
            super.handleEntityEvent(event);
        }
    }

    private void particles(ParticleOptions particle) {
        // Five particles one block above a random body point, with a small Gaussian drift on each
        // axis.
        for (int i = 0; i < 5; i++) {
            level()
                    .addParticle(
                            particle,
                            getRandomX(1.0),
                            getRandomY() + 1.0,
                            getRandomZ(1.0),
                            random.nextGaussian() * 0.02,
                            random.nextGaussian() * 0.02,
                            random.nextGaussian() * 0.02);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Closes any conversation and releases the trader, which also stops quest trading.
        NativeTalk.close(this, true);
        setTradingPlayer(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("job", job());
        output.putInt("level", merchantLevel());
        output.putInt("xp", xp);
        // Saves the raw synced flag rather than talkative(), so the job's own flag is not baked
        // into the save.
        output.putBoolean("talkative", entityData.get(TALKATIVE));
        output.putInt("skin", skin());
        output.putInt("name", nameIndex());
        output.putLong("restock", restockDay);
        output.storeNullable("home", BlockPos.CODEC, home);
        // The generated offers are saved together with their uses.
        if (offers != null) {
            // QuestTrades.saved chooses which offers go into the save.
            output.store("offers", MerchantOffers.CODEC, QuestTrades.saved(this, offers));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // An unknown or missing job is replaced by settle on the next server tick.
        setJob(input.getStringOr("job", ""));
        // Clamps the merchant level into 1 to 5.
        entityData.set(LEVEL, Mth.clamp(input.getIntOr("level", 1), 1, 5));
        xp = input.getIntOr("xp", 0);
        setTalkative(input.getBooleanOr("talkative", false));
        // Missing skin or name load as -1, so settle assigns new ones.
        entityData.set(SKIN, input.getIntOr("skin", -1));
        entityData.set(NAME, input.getIntOr("name", -1));
        restockDay = input.getLongOr("restock", -1);
        home = input.read("home", BlockPos.CODEC).orElse(null);
        // Saved offers are restored as they were, so their uses carry over instead of being
        // regenerated.
        offers = input.read("offers", MerchantOffers.CODEC).orElse(null);
        // Restores the home area, which settle would otherwise only set on the next tick.
        if (home != null) setHomeTo(home, species().wander());
        if (kind().move().airborne()) setNoGravity(true);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController("movement", 0, state -> {
                    // Picks the animation each frame: gliding first, then hiding, then the synced
                    // activity.
                    NativeCreature self = (NativeCreature) state.animatable();
                    NativeSpecies species = self.species();
                    // Gliding overrides every other animation.
                    if (self.gliding()) return Motion.play(state, GLIDE, 4);
                    // Hiding replaces the rest of the repertoire while it lasts.
                    if (self.hiding() && species.has("hide")) {
                        // Moving while hiding uses the hide_move animation only when the species
                        // has one.
                        return Motion.play(state, state.isMoving() && species.has("hide_move") ? HIDE_MOVE : HIDE, 4);
                    }

                    RawAnimation animation =
                            switch (self.activity()) {
                                // With no activity the native walks or idles depending on whether
                                // it is moving.
                                case NONE -> state.isMoving() ? MOVE : IDLE;
                                // Species lacking an animation for an activity fall back to idle.
                                case TALK -> species.has("talk") ? TALK : IDLE;
                                case WORK -> work(species.workMotion(self.job()));
                                case GREET -> species.has("greet") ? GREET : IDLE;
                                case TRADE -> species.has("trade") ? TRADE : IDLE;
                            };
                    return Motion.play(state, animation, 5);
                }));
        addSpin(controllers);
    }

    private static RawAnimation work(@Nullable String motion) {
        // A job without a work motion idles; otherwise the cached loop for that motion name is
        // returned.
        return motion == null
                ? IDLE
                : WORKS.computeIfAbsent(motion, key -> RawAnimation.begin().thenLoop(key));
    }
}
