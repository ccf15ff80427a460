package me.welbevik.unbound.script;

import java.util.List;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.script.NicheBlock;
import me.welbevik.unbound.block.script.NicheBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.item.TabletItem;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.TabletPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModScript;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.epilogue.Epilogue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// taking tablets from niches, opening them, buying hints and rewarding fully read tablets.
public final class Tablets {

    // progress keys: "trial/<id>" is a passed trial, "tablet/<id>" is the tablet taken from its niche,
    // "ringwright/<id>" is every phrase of the tablet read and the reward given.
    public static final String TRIAL = "trial/";
    public static final String TAKEN = "tablet/";
    public static final String READ = "ringwright/";

    //how close the player must be to a niche to take its tablet
    private static final double REACH = 8;
    //particle colours
    private static final int TEAL = 0x5CE0E8;
    private static final int GOLD = 0xF0C868;

    private Tablets() {
    }

    private static String message(String key) {
        return "message.unbound." + key;
    }

    //the tablet's translated display name
    public static Component name(Script.Tablet tablet) {
        return Component.translatable("script.unbound.tablet." + tablet.id());
    }

    public static ItemStack stack(String id) {
        return TabletItem.of(ModScript.TABLET.get(), id);
    }

    public static boolean pass(ServerPlayer player, String id) {
        return ProgressManager.grant(player, TRIAL + id);
    }

    public static boolean passed(ServerPlayer player, String id) {
        return ProgressManager.of(player).has(TRIAL + id);
    }

    //whether the player has read every phrase of the tablet
    public static boolean read(ServerPlayer player, String id) {
        return ProgressManager.of(player).has(READ + id);
    }

    //the niche's state for this player: 0 no tablet, 1 sealed, 2 open to take,
    //3 already given and either read or still carried
    public static int probe(ServerPlayer player, NicheBlockEntity niche) {
        Script.Tablet tablet = Script.tablet(niche.tablet());
        // A niche naming no known tablet counts as empty.
        if (tablet == null) {
            return 0;
        }
        Progress progress = ProgressManager.of(player);
        // Same rule as in take: a given tablet that was lost unread can be taken again, so this
        // reports 2 or 1 instead of 3.
        if (niche.gave(player.getUUID()) && (progress.has(READ + tablet.id()) || carries(player, tablet.id()))) {
            return 3;
        }
        if (locked(progress, tablet.id())) {
            return 1;
        }
        // An empty key means the niche needs none. The lock on the last tablet is checked first
        // and wins over any key.
        return niche.key().isEmpty() || Script.has(progress, niche.key()) ? 2 : 1;
    }

    //the last tablet stays sealed until the player has the "boss/starless" progress
    private static boolean locked(Progress progress, String id) {
        return "last".equals(id) && !progress.has("boss/starless");
    }

    private static boolean carries(ServerPlayer player, String id) {
        // The cast picks the Predicate overload of Inventory.contains.
        return player.getInventory().contains((Predicate<ItemStack>) stack -> {
            Script.Tablet tablet = TabletItem.tablet(stack);
            return tablet != null && tablet.id().equals(id);
        });
    }

    //hands the niche's tablet to the player when in reach and not sealed, with sounds and particles
    public static void take(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!(level.getBlockEntity(pos) instanceof NicheBlockEntity niche)
                || !player.position().closerThan(Vec3.atCenterOf(pos), REACH)) {
            return; //not a niche or out of reach
        }
        Script.Tablet tablet = Script.tablet(niche.tablet());
        if (tablet == null) { //the niche names no known tablet
            Notice.send(player, Notice.Kind.DENY, Component.translatable(message("niche.empty")));
            level.playSound(null, pos, ModSounds.of("act.script.niche.silent"), SoundSource.BLOCKS, 0.6F, 0.7F);
            return;
        }
        // In the test below && binds tighter than ||, so a niche is sealed when its key is set but
        // missing or when the tablet is locked; infinite materials override both.
        Progress progress = ProgressManager.of(player);
        //sealed niches refuse, except for players with infinite materials
        if ((!niche.key().isEmpty() && !Script.has(progress, niche.key()) || locked(progress, tablet.id()))
                && !player.hasInfiniteMaterials()) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable(message("niche.silent")));
            level.playSound(null, pos, ModSounds.of("act.script.niche.silent"), SoundSource.BLOCKS, 0.8F, 0.8F);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, 0x6A7090, 0.8F),
                    pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.01);
            return;
        }
        boolean gave = niche.gave(player.getUUID());
        // A player who was given the tablet but neither read it nor still carries it falls through
        // and gets another copy; gave then selects the "again" message.
        if (gave && (progress.has(READ + tablet.id()) || carries(player, tablet.id()))) {
            Notice.send(player, Notice.Kind.DONE, Component.translatable(message("niche.given"))); //already read or still carried
            level.playSound(null, pos, ModSounds.of("act.script.niche.silent"), SoundSource.BLOCKS, 0.6F, 1.2F);
            return;
        }
        niche.give(player.getUUID());
        // When the inventory is full the rest is dropped at the player.
        player.getInventory().placeItemBackInInventory(stack(tablet.id()), Prediction.SERVER_ONLY);
        ProgressManager.grant(player, TAKEN + tablet.id());
        Notice.send(player, Notice.Kind.DONE, Component.translatable(gave ? message("niche.again") : message("niche.gives"), name(tablet)));
        ModCommon.LOGGER.debug("{} took tablet {}", player.getScoreboardName(), tablet.id());
        //light the niche for a while; the block's scheduled tick handles it afterwards
        BlockState open = level.getBlockState(pos);
        // Only an unlit niche is lit and ticked, so repeated takes don't schedule extra ticks.
        if (open.getBlock() instanceof NicheBlock && !open.getValue(NicheBlock.LIT)) {
            level.setBlock(pos, open.setValue(NicheBlock.LIT, true), Block.UPDATE_ALL);
            level.scheduleTick(pos, open.getBlock(), 80);
        }
        //effects come out slightly in front of the niche's face
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        if (open.getBlock() instanceof NicheBlock) {
            // Half a block to the face plus 0.1: facing north (step z = -1) moves z from the
            // centre by -0.6.
            x += open.getValue(NicheBlock.FACING).getStepX() * 0.6;
            z += open.getValue(NicheBlock.FACING).getStepZ() * 0.6;
        }
        // x and z are reassigned above, so the lambda below needs these effectively final copies;
        // y is never reassigned and is captured directly.
        final double fx = x;
        final double fz = z;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, GOLD, 1.8F), fx, y, fz, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF0B4, 1.2F), fx, y, fz, 16, 0.3, 0.3, 0.3, 0.08);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.1F), fx, y + 0.2, fz, 8, 0.4, 0.4, 0.4, 0.03);
        level.playSound(null, pos, ModSounds.of("act.script.niche.open"), SoundSource.BLOCKS, 1.0F, 0.8F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.BLOCKS, 1.4F, 0.7F);
        Moments.play(level, "mystery/niche", new Vec3(fx, pos.getY(), fz), 0, 0F, null, null, 0);
        GearTasks.later(level, 8, () -> { //a short delay before the giving sound
            level.playSound(null, pos, ModSounds.of("act.script.niche.give"), SoundSource.BLOCKS, 1.0F, 0.9F);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, GOLD, 0.9F), fx, y + 0.5, fz, 5, 0.35, 0.3, 0.35, 0.03);
        });
    }

    // opens a tablet for the player: marks its phrases as seen, reads those whose glyphs are all known,
    // then sends the tablet to the client.
    public static void open(ServerPlayer player, Script.Tablet tablet) {
        if (tablet.phrases().isEmpty()) { //nothing written on it
            Notice.send(player, Notice.Kind.DENY, Component.translatable(message("tablet.blank")));
            return;
        }
        // Checked before touching the lexicon, so nothing is marked seen or read when the tablet
        // can't be shown.
        if (!Services.NETWORK.canSend(player, TabletPayload.TYPE)) { //the client can't receive the tablet
            return;
        }
        Lexicon lexicon = Scribe.of(player);
        for (String id : tablet.phrases()) {
            Script.Phrase phrase = Script.phrase(id);
            if (phrase == null) {
                continue;
            }
            if (lexicon.see(id)) { // first time this phrase is seen
                ProgressManager.grant(player, "script/seen");
            }
            if (!lexicon.isRead(id) && phrase.glyphs().stream().allMatch(lexicon::isKnown)) {
                Scribe.read(player, phrase, null);
            }
        }
        // Runs after the reads above so this tablet can complete; it checks every tablet, not only
        // this one.
        check(player);
        Scribe.tick(player);
        Services.NETWORK.sendToPlayer(player, new TabletPayload(tablet.id()));
    }

    //progress key of a bought hint for one line of a tablet
    public static String hinted(String tablet, int line) {
        // For tablet "voice" and line 2 this gives "tablet/voice/hint/2", a key distinct from the
        // taken key "tablet/voice".
        return TAKEN + tablet + "/hint/" + line;
    }

    // sells one unknown glyph of a seen but unread line of a carried tablet, once per line,
    // paid in the tablet's supply item (free with infinite materials).
    public static void hint(ServerPlayer player, String tabletId, int line) {
        Script.Tablet tablet = Script.tablet(tabletId);
        // The line must index one of the tablet's phrases, and the tablet must be in the
        // inventory.
        if (tablet == null || line < 0 || line >= tablet.phrases().size() || !carries(player, tabletId)) {
            return; //unknown tablet, bad line or tablet not carried
        }
        Script.Phrase phrase = Script.phrase(tablet.phrases().get(line));
        Lexicon lexicon = Scribe.of(player);
        Progress progress = ProgressManager.of(player);
        // Hints are sold only for lines seen but not yet read.
        if (phrase == null || lexicon.isRead(phrase.id()) || !lexicon.hasSeen(phrase.id())) {
            return; //already read or not seen yet
        }
        // One hint per line, whether or not it still helps.
        if (progress.has(hinted(tabletId, line))) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable(message("tablet.hint.spent")));
            return;
        }
        // Repeated glyphs count once: glyphs [a, b, a] with a and b unknown give two and allow a
        // hint, [a, a] gives one and is refused. With at least two unknown, revealing one never
        // finishes this phrase on its own.
        List<String> unknown = phrase.glyphs().stream().distinct()
                .filter(glyph -> !lexicon.isKnown(glyph)).toList();
        if (unknown.size() < 2) {
            return; //no hint with fewer than two unknown glyphs left
        }
        Item supply = BuiltInRegistries.ITEM.getValue(Identifier.parse(tablet.supply()));
        int wage = Script.tabletHint();
        if (!player.hasInfiniteMaterials()) {
            // The count is checked before anything is removed, so a short player loses nothing.
            if (player.getInventory().countItem(supply) < wage) {
                Notice.send(player, Notice.Kind.DENY, Component.translatable(message("tablet.hint.poor"),
                        new ItemStack(supply).getHoverName(), wage));
                return;
            }
            ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
                    stack -> stack.is(supply), wage, false);
        }
        ProgressManager.grant(player, hinted(tabletId, line));
        lexicon.know(unknown.getFirst());
        ModCommon.LOGGER.debug("{} bought a hint for tablet {} line {}: {}",
                player.getScoreboardName(), tabletId, line, unknown.getFirst());
        // The new glyph may complete other seen phrases. The loop walks a copy of the seen set, so
        // it does not depend on whether reading changes that set.
        for (String id : List.copyOf(lexicon.seen())) { // the new glyph may complete other seen phrases
            Script.Phrase done = Script.phrase(id);
            if (done != null && !lexicon.isRead(id)
                    && done.glyphs().stream().allMatch(lexicon::isKnown)) {
                Scribe.read(player, done, null);
            }
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.PLAYERS, 1, 1.5F);
    }

    //rewards every tablet whose phrases have all been read and which wasn't rewarded yet
    public static void check(ServerPlayer player) {
        Lexicon lexicon = Scribe.of(player);
        Progress progress = ProgressManager.of(player);
        for (Script.Tablet tablet : Script.tablets()) {
            // Without this check a tablet with no phrases would pass the allMatch below, since
            // allMatch is true on an empty stream, and be rewarded for nothing.
            if (tablet.phrases().isEmpty() || progress.has(READ + tablet.id())) {
                continue;
            }
            // Short-circuit order matters: grant runs only once every phrase is read, and a false
            // result from grant skips all rewards, so each tablet pays out at most once.
            if (!tablet.phrases().stream().allMatch(lexicon::isRead) || !ProgressManager.grant(player, READ + tablet.id())) {
                continue;
            }
            ModCommon.LOGGER.debug("{} read tablet {}", player.getScoreboardName(), tablet.id());
            Epilogue.read(player, tablet.id());
            Notice.send(player, Notice.Kind.DONE, Component.translatable(message("tablet.read"), name(tablet)));
            give(player, tablet.supply(), Script.tabletReward());
            // "voice" still gets the supply reward above; only the gift is replaced.
            if (tablet.id().equals("voice")) {
                //the "voice" tablet gives the radio blueprint instead of its gift
                RadioWork.blueprint(player);
            } else if (!tablet.gift().isEmpty()) {
                give(player, tablet.gift(), 1);
            }

            ServerLevel level = player.level();
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.script.tablet.read"), SoundSource.PLAYERS, 0.8F, 1.3F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 1.4F, 0.6F);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, TEAL, 2.2F),
                    player.getX(), player.getY() + 0.1, player.getZ(), 1, 0, 0, 0, 0);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.1F),
                    player.getX(), player.getY() + 1.2, player.getZ(), 12, 0.6, 0.6, 0.6, 0.03);
            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, GOLD, 0.9F),
                    player.getX(), player.getY() + 1.6, player.getZ(), 6, 0.5, 0.4, 0.5, 0.03);
        }
    }

    //gives count of the named item; unknown items (air) and non-positive counts give nothing
    private static void give(ServerPlayer player, String item, int count) {
        Item reward = BuiltInRegistries.ITEM.getValue(Identifier.parse(item));
        // An unknown id resolves to air in the item registry; a malformed id makes
        // Identifier.parse throw.
        if (reward == Items.AIR || count <= 0) {
            return;
        }
        player.getInventory().placeItemBackInInventory(new ItemStack(reward, count), Prediction.SERVER_ONLY);
    }

}
