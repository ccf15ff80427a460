package me.welbevik.unbound.script;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.PuzzleBlockEntity;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.block.dungeon.SealedBlock;
import me.welbevik.unbound.block.script.GlyphStoneBlock;
import me.welbevik.unbound.block.script.GlyphStoneBlockEntity;
import me.welbevik.unbound.block.script.ScriptCacheBlock;
import me.welbevik.unbound.block.script.ScriptCacheBlockEntity;
import me.welbevik.unbound.block.script.ScriptSealBlock;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.network.GlyphGuessPayload;
import me.welbevik.unbound.network.InscriptionPayload;
import me.welbevik.unbound.network.LexiconPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.marks.RoadMarks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The reading of script on the server: keeps each reader's lexicon in sync with the client, shows
 * inscriptions, judges the reader's guesses at glyph meanings against the canon, and opens the
 * stones, seals and caches tied to a phrase once it is read.
 */
public final class Scribe {

    private Scribe() {}

    /**
     * How far from the reader a guessed stone, or from a stone a cache, may be.
     */
    private static final double REACH = 8.0;

    /**
     * Half the Manhattan distance within which a cache still belongs to a stone.
     */
    private static final int CACHE_REACH = 8;

    /**
     * Ticks from a reading to the seals crumbling: the stones answer first, the walls after.
     */
    private static final int SEAL_DELAY = 30;

    private static final int TEAL = 0x5ce0e8;
    private static final int GOLD = 0xf0c868;

    public static Lexicon of(ServerPlayer player) {
        // The player object must implement LexiconHolder, or this cast fails.
        return ((LexiconHolder) player).unbound$lexicon();
    }

    public static void tick(ServerPlayer player) {
        // Syncing waits until the player has a connection.
        if (player.connection != null) sync(player);
    }

    private static void sync(ServerPlayer player) {
        Lexicon lexicon = of(player);
        // If the client cannot receive lexicon payloads yet, the lexicon is not drained and stays
        // pending for a later tick.
        if (lexicon.pending() && Services.NETWORK.canSend(player, LexiconPayload.TYPE)) {
            LexiconPayload payload = lexicon.drain();
            if (payload != null) Services.NETWORK.sendToPlayer(player, payload);
        }
    }

    /**
     * Show the inscription of the glyph stone at {@code pos} to the player.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (!(player.level().getBlockEntity(pos) instanceof GlyphStoneBlockEntity entity)) return;

        Script.Phrase phrase = Script.phrase(entity.phrase());
        if (phrase == null) return;
        show(player, pos, phrase, entity.group());
    }

    /**
     * Read a mark in the road: shown like a stone's inscription, but without a seal group.
     */
    public static void openMark(ServerPlayer player, BlockPos pos, String id) {
        Script.Phrase phrase = Script.phrase(id);
        if (phrase != null) show(player, pos, phrase, "");
    }

    /**
     * Marks the phrase as seen, reads it at once if every glyph is already known (or replays the
     * opening if it was read before), then sends the inscription to the client.
     */
    private static void show(ServerPlayer player, BlockPos pos, Script.Phrase phrase, String group) {
        ServerLevel level = player.level();
        Lexicon lexicon = of(player);

        // Progress is granted only when see returns true.
        if (lexicon.see(phrase.id())) {
            ProgressManager.grant(player, "script/seen");
        }
        // A fresh read lights the row through read itself; the else branch only replays the seals
        // for a phrase read before, without lighting the stones.
        if (!lexicon.isRead(phrase.id()) && allKnown(lexicon, phrase)) {
            read(player, phrase, pos);
        }
        else if (lexicon.isRead(phrase.id())) {
            opened(level, pos, phrase, group, false);
        }

        // Sent before the inscription so the client holds the current lexicon when it shows it.
        sync(player);

        // This is checked after opening, but seals only crumble after SEAL_DELAY, so seals just
        // opened still count here.
        boolean seals = !group.isEmpty() && !seals(level, pos, group).isEmpty();
        Services.NETWORK.sendToPlayer(player, new InscriptionPayload(pos, phrase.id(), seals, cacheWaiting(level, pos, phrase, player)));
    }

    /**
     * The reader claims {@code glyph} means {@code concept}. Every seen, unread phrase using the
     * glyph is checked: a fully correct one is read, a fully wrong one is marked as missed.
     */
    public static void guess(ServerPlayer player, GlyphGuessPayload payload) {
        Script.Glyph glyph = Script.glyph(payload.glyph());
        // An empty concept is accepted; only a non-empty concept must name a known one.
        if (glyph == null || !payload.concept().isEmpty() && Script.concept(payload.concept()) == null) return;

        Lexicon lexicon = of(player);
        if (!lexicon.met(glyph.id())) return;
        // If the lexicon rejects the guess, no phrase is rechecked.
        if (!lexicon.guess(glyph.id(), payload.concept())) return;

        // A position that is unloaded, or 8 or more blocks from the reader, is dropped, and the
        // guess then counts as made away from any phrase.
        BlockPos pos = payload.pos()
                .filter(p -> player.level().isLoaded(p) && player.position().closerThan(Vec3.atCenterOf(p), REACH))
                .orElse(null);
        String at = pos == null ? null : phraseAt(player.level(), pos);

        // A wrong verdict is only recorded for the phrase the reader stands at, or, with no
        // position given, for phrases that have a tablet.
        for (String id : List.copyOf(lexicon.seen())) {
            Script.Phrase phrase = Script.phrase(id);
            if (phrase == null || lexicon.isRead(id) || !phrase.glyphs().contains(glyph.id())) continue;
            Boolean verdict = check(lexicon, phrase);
            if (Boolean.TRUE.equals(verdict)) {
                // Stones, seals and caches open only when the completed phrase is the one at the
                // reader's position.
                read(player, phrase, id.equals(at) ? pos : null);
            }
            else if (Boolean.FALSE.equals(verdict) && (id.equals(at) || at == null && Script.tabletOf(phrase) != null)) {
                lexicon.missed(id);
            }
        }
    }

    /**
     * Null until every glyph of the phrase has a guessed meaning; then whether all of them match
     * the canon.
     */
    static @Nullable Boolean check(Lexicon lexicon, Script.Phrase phrase) {
        boolean agree = true;
        for (String glyph : phrase.glyphs()) {
            String meaning = lexicon.meaning(glyph);
            Script.Glyph canon = Script.glyph(glyph);
            // Returns null rather than false while any glyph is blank or has no canon, so a blank
            // glyph takes precedence over a mismatch. With glyphs A and B, A wrong and B blank,
            // the result is null.
            if (meaning.isEmpty() || canon == null) return null;
            // The loop keeps going after a mismatch, so a blank glyph later on can still turn the
            // verdict into null.
            agree &= meaning.equals(canon.concept());
        }
        return agree;
    }

    private static boolean allKnown(Lexicon lexicon, Script.Phrase phrase) {
        return phrase.glyphs().stream().allMatch(lexicon::isKnown);
    }

    /**
     * Mark a phrase as read for this reader, once. {@code pos} is null when the reader is not
     * standing at the phrase: then no stones, seals or caches are opened.
     */
    public static void read(ServerPlayer player, Script.Phrase phrase, @Nullable BlockPos pos) {
        Lexicon lexicon = of(player);
        // Glyphs are taught before the already-read check, so a repeat read still teaches them.
        phrase.glyphs().forEach(lexicon::know);
        if (!lexicon.markRead(phrase.id())) return;

        ProgressManager.grant(player, "script/read/" + phrase.id());
        Notice.send(player, Notice.Kind.DONE, Component.translatable("message.unbound.script.read", Component.translatable("script.unbound.phrase." + phrase.id())));
        ModCommon.LOGGER.debug("{} read {}", player.getScoreboardName(), phrase.id());

        if (pos != null) {
            ServerLevel level = player.level();
            // Only a glyph stone carries a seal group; caches and marks open no seals.
            opened(level, pos, phrase, level.getBlockEntity(pos) instanceof GlyphStoneBlockEntity entity ? entity.group() : "", true);

            // Nearby caches of the same phrase open after the stones have lit.
            for (BlockPos cache : caches(level, pos, phrase.id())) {
                GearTasks.later(level, 24, () -> openCache(player, cache));
            }
        }

        // Newly known glyphs may complete other seen phrases; those are marked read quietly.
        for (String id : List.copyOf(lexicon.seen())) {
            Script.Phrase other = Script.phrase(id);
            if (other == null || lexicon.isRead(id) || !allKnown(lexicon, other)) continue;
            lexicon.markRead(id, false);
            ProgressManager.grant(player, "script/read/" + id);
        }
        // Runs after the quiet reads, so phrases completed by them count towards the milestones.
        milestones(player, lexicon);
        Tablets.check(player);
        RoadMarks.check(player);
    }

    private static void milestones(ServerPlayer player, Lexicon lexicon) {
        // The scholar milestone needs 16 known glyphs; gates needs 4 read phrases whose place is
        // "gate".
        if (lexicon.known().size() >= 16) {
            ProgressManager.grant(player, "script/scholar");
        }

        long gates = lexicon.read().stream()
                .map(Script::phrase)
                .filter(phrase -> phrase != null && phrase.place().equals("gate"))
                .count();
        if (gates >= 4) {
            ProgressManager.grant(player, "script/gates");
        }
    }

    private static @Nullable String phraseAt(ServerLevel level, BlockPos pos) {
        return switch (level.getBlockEntity(pos)) {
            case GlyphStoneBlockEntity stone -> stone.phrase();
            case ScriptCacheBlockEntity cache -> cache.phrase();
            // Also covers a position with no block entity, and falls back to a road mark in the
            // block state.
            case null, default -> RoadMarks.phraseAt(level.getBlockState(pos));
        };
    }

    /**
     * If the phrase was just read, the row of stones lights one at a time; in any case the seals
     * of the group open.
     */
    private static void opened(ServerLevel level, BlockPos pos, Script.Phrase phrase, String group, boolean reading) {
        if (reading) {
            List<BlockPos> stones = row(level, pos, phrase.id());
            for (int i = 0; i < stones.size(); i++) {
                BlockPos stone = stones.get(i);
                int slotIndex = i;
                // Stones light 4 ticks apart in slot order. For 5 stones that is ticks 0, 4, 8, 12
                // and 16.
                GearTasks.later(level, slotIndex * 4, () -> runes(level, stone, slotIndex));
            }
            level.playSound(null, pos, ModSounds.of("act.script.read"), SoundSource.BLOCKS, 1.2f, 1.1f);
            // Closing chord once the last stone has lit.
            GearTasks.later(level, stones.size() * 4 + 2, () -> {
                level.playSound(null, pos, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.BLOCKS, 0.8f, 1.6f);
                level.playSound(null, pos, ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL), SoundSource.BLOCKS, 0.8f, 1.2f);
            });
        }

        if (!group.isEmpty()) {
            openSeals(level, pos, group);
        }
    }

    /**
     * The contiguous row of stones with the same phrase that a stone belongs to, sorted by slot.
     * A lone stone still reads, as itself.
     */
    private static List<BlockPos> row(ServerLevel level, BlockPos pos, String phraseId) {
        List<BlockPos> result = new ArrayList<>();

        BlockState state = level.getBlockState(pos);
        // Caches and road marks are never part of a row.
        if (!(state.getBlock() instanceof GlyphStoneBlock)) {
            result.add(pos);
            return result;
        }

        // The row runs sideways across the stone's face, at right angles to its facing.
        Direction along = state.getValue(GlyphStoneBlock.FACING).getCounterClockWise();

        BlockPos start = pos;
        // At most 6 steps back and then at most 8 stones forward, so pos always lands inside the
        // run (6 < 8). Raising the back limit to 8 or more could leave the clicked stone out of
        // its own row.
        for (int i = 0; i < 6 && same(level, start.relative(along.getOpposite()), phraseId); i++) {
            start = start.relative(along.getOpposite());
        }

        List<BlockPos> run = new ArrayList<>();
        BlockPos cursor = start;
        while (same(level, cursor, phraseId) && run.size() < 8) {
            run.add(cursor);
            cursor = cursor.relative(along);
        }
        // Light order follows each stone's slot, not its place in the world.
        run.sort(Comparator.comparingInt(p -> slot(level, p)));

        // The run is empty when pos itself no longer holds this phrase, and then pos stands alone.
        return run.isEmpty() ? List.of(pos) : run;
    }

    private static boolean same(ServerLevel level, BlockPos pos, String phraseId) {
        return level.getBlockEntity(pos) instanceof GlyphStoneBlockEntity entity && entity.phrase().equals(phraseId);
    }

    private static int slot(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GlyphStoneBlockEntity entity ? entity.slot() : 0;
    }

    private static void runes(ServerLevel level, BlockPos pos, int index) {
        BlockState state = level.getBlockState(pos);
        Direction facing;
        if (state.getBlock() instanceof GlyphStoneBlock) {
            facing = state.getValue(GlyphStoneBlock.FACING);
        }
        else if (state.getBlock() instanceof ScriptCacheBlock) {
            facing = state.getValue(ScriptCacheBlock.FACING);
        }
        else {
            // Without a facing, the effect rises above the block.
            facing = Direction.UP;
        }

        // An offset of 0.62 from the centre places the effect 0.12 beyond the face.
        double x = pos.getX() + 0.5 + facing.getStepX() * 0.62;
        double y = pos.getY() + 0.5 + facing.getStepY() * 0.62;
        double z = pos.getZ() + 0.5 + facing.getStepZ() * 0.62;

        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, TEAL, 1.3f), x, y, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xe0ffff, 1.0f), x, y, z, 8, 0.25, 0.25, 0.25, 0.06);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.0f), x, y + 0.2, z, 4, 0.3, 0.3, 0.3, 0.02);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, GOLD, 0.8f), x, y + 0.4, z, 2, 0.25, 0.2, 0.25, 0.02);
        // Pitch rises 0.12 per stone: the fourth stone (index 3) sounds at 1.26.
        level.playSound(null, pos, ModSounds.of("act.script.runes"), SoundSource.BLOCKS, 1.0f, 0.9f + index * 0.12f);
    }

    private static List<PuzzleBlockEntity> seals(ServerLevel level, BlockPos pos, String group) {
        return Puzzles.find(level, pos, group, block -> block instanceof SealedBlock);
    }

    private static void openSeals(ServerLevel level, BlockPos pos, String group) {
        List<PuzzleBlockEntity> seals = seals(level, pos, group);
        for (int i = 0; i < seals.size(); i++) {
            BlockPos seal = seals.get(i).getBlockPos();
            BlockState state = level.getBlockState(seal);

            // A script seal is lit and handled by its own scheduled tick; an already lit one is
            // skipped. Other sealed blocks crumble after the delay.
            if (state.getBlock() instanceof ScriptSealBlock) {
                // Skipping lit seals keeps a replayed reading from scheduling the same seal twice.
                if (state.getValue(ScriptSealBlock.LIT)) continue;
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(seal, state.setValue(ScriptSealBlock.LIT, true), Block.UPDATE_ALL);
                // Seals fall 2 ticks apart: the first at 30, the fourth at 36.
                level.scheduleTick(seal, state.getBlock(), SEAL_DELAY + i * 2);
            }
            else {
                GearTasks.later(level, SEAL_DELAY + i * 2, () -> crumble(level, seal));
            }

            DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.0f), seal.getX() + 0.5, seal.getY() + 0.5, seal.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.02);
        }
        if (!seals.isEmpty()) {
            // A single sound plays at the first seal instead of one per seal.
            level.playSound(null, seals.getFirst().getBlockPos(), ModSounds.of("act.script.seals"), SoundSource.BLOCKS, 1.5f, 0.7f);
        }
    }

    /**
     * The crumbling: the seal falls as a block breaking.
     */
    public static void crumble(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block is checked again because this runs after a delay, and the seal may be gone by
        // then.
        if (!(state.getBlock() instanceof SealedBlock)) return;

        // Level event 2001 plays the vanilla block-break particles and sound for this state.
        level.levelEvent(2001, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        DungeonFx.crumble(level, pos);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.1f), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.35, 0.35, 0.35, 0.04);
        level.playSound(null, pos, ModSounds.of("act.script.seal.crumble"), SoundSource.BLOCKS, 0.8f, 0.6f);
    }

    /**
     * The caches of a phrase within reach, searched in the surrounding loaded chunks.
     */
    private static List<BlockPos> caches(ServerLevel level, BlockPos pos, String phraseId) {
        List<BlockPos> found = new ArrayList<>();
        // Chunk coordinates. The 3×3 chunk area covers every block within 8 of pos, since a chunk
        // is 16 wide.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
            // Chunks that are not loaded are skipped rather than loaded.
            if (!level.getChunkSource().hasChunk(x, z)) continue;
            for (BlockEntity blockEntity : level.getChunk(x, z).getBlockEntities().values()) {
                if (blockEntity instanceof ScriptCacheBlockEntity cache
                        && cache.phrase().equals(phraseId)
                        && blockEntity.getBlockPos().distManhattan(pos) <= CACHE_REACH * 2
                        && blockEntity.getBlockPos().closerThan(pos, REACH)) {
                    found.add(blockEntity.getBlockPos());
                }
            }
        }
        return found;
    }

    private static boolean cacheWaiting(ServerLevel level, BlockPos pos, Script.Phrase phrase, ServerPlayer player) {
        for (BlockPos cache : caches(level, pos, phrase.id())) {
            // A cache is waiting while it has not yet given to this player.
            if (level.getBlockEntity(cache) instanceof ScriptCacheBlockEntity entity && !entity.gave(player.getUUID())) return true;
        }
        return false;
    }

    /**
     * Opens a cache for a player: a reader who has not read its phrase is refused and shown the
     * inscription; otherwise the loot is given once per player.
     */
    public static void openCache(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!(level.getBlockEntity(pos) instanceof ScriptCacheBlockEntity cache)) return;

        Script.Phrase phrase = Script.phrase(cache.phrase());
        // A cache whose phrase id matches no phrase is not gated by reading.
        if (phrase != null && !of(player).isRead(phrase.id())) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("message.unbound.script.cache.silent"));
            level.playSound(null, pos, ModSounds.of("act.script.cache.locked"), SoundSource.BLOCKS, 0.8f, 0.8f);
            // If every glyph is already known, show reads the phrase here, and read then schedules
            // this same cache to open 24 ticks later, because the cache's position is passed as
            // the reading position.
            show(player, pos, phrase, "");
            return;
        }

        if (cache.gave(player.getUUID())) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("message.unbound.script.cache.given"));
            level.playSound(null, pos, ModSounds.of("act.script.cache.locked"), SoundSource.BLOCKS, 0.6f, 1.2f);
            return;
        }
        // The give is recorded before the roll, so a cache with an empty or missing loot table
        // still counts as given once.
        cache.give(player.getUUID());

        for (ItemStack stack : roll(level, cache.lootTable(), pos, player)) {
            // Items that do not fit in the inventory are dropped at the player.
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        }
        ProgressManager.grant(player, "script/cache");
        Notice.send(player, Notice.Kind.DONE, Component.translatable("message.unbound.script.cache.open"));

        // Light the cache; its scheduled tick turns it off again.
        BlockState state = level.getBlockState(pos);
        // An already lit cache is not relit, so a second opener does not reschedule its 60-tick (3
        // s) unlight.
        if (state.getBlock() instanceof ScriptCacheBlock && !state.getValue(ScriptCacheBlock.LIT)) {
            level.setBlock(pos, state.setValue(ScriptCacheBlock.LIT, true), Block.UPDATE_ALL);
            level.scheduleTick(pos, state.getBlock(), 60);
        }

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.05;
        double z = pos.getZ() + 0.5;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, GOLD, 1.6f), x, y, z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xfff0b4, 1.2f), x, y, z, 14, 0.3, 0.2, 0.3, 0.08);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SCRIPT, TEAL, 1.0f), x, y + 0.3, z, 6, 0.35, 0.25, 0.35, 0.03);
        level.playSound(null, pos, ModSounds.of("act.script.cache"), SoundSource.BLOCKS, 1.0f, 1.0f);
        GearTasks.later(level, 6, () -> level.playSound(null, pos, ModSounds.layer(SoundEvents.VAULT_EJECT_ITEM), SoundSource.BLOCKS, 1.0f, 1.1f));
        level.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.BLOCKS, 1.0f, 1.4f);
    }

    private static List<ItemStack> roll(ServerLevel level, String lootTable, BlockPos pos, ServerPlayer player) {
        // An empty table id yields no items, and the call is not parsed.
        if (lootTable.isEmpty()) return List.of();

        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(lootTable));
        return level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST));
    }
}
