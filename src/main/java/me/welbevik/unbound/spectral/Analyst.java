package me.welbevik.unbound.spectral;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.welbevik.unbound.machine.device.SpectralLabBlockEntity;
import me.welbevik.unbound.network.SpectrumPayload;
import me.welbevik.unbound.network.SpectrumSubmitPayload;
import me.welbevik.unbound.network.SpectrumVerdictPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The server's side of the spectral loop: it opens readings, from a lab's exposed sample or from
 * caught light, and judges what the player submits with the same rules the screen uses
 * ({@link Analysis}), so a reading is never taken on the client's word.
 */
public final class Analyst {
    /** Squared reach from the player to a lab they act on: eight blocks. */
    private static final double REACH = 64.0;
    /** The grade a caught light is read at: no chip to hold it back, the best crafted instrument. */
    private static final int LIGHT_GRADE = 4;

    /** A light being read: what it is and where its lines truly lie. */
    private record Light(String source, float shift, float stretch) {}

    /** Each player's open light reading; one at a time, so a new catch replaces the last. */
    private static final Map<ServerPlayer, Light> LIGHTS = new WeakHashMap<>();

    private Analyst() {}

    /** Opens the reading of a lab's sample; what the lab has not exposed yet shows as it stands. */
    public static void open(ServerPlayer player, SpectralLabBlockEntity lab) {
        Spectra.Source source = lab.source();
        if (source == null) return;
        Services.NETWORK.sendToPlayer(player, new SpectrumPayload(lab.getBlockPos(), source.id(), lab.shift(),
                stretch(source, lab.shift()), lab.energy(), lab.sparkCost(), lab.grade()));
    }

    /** A sky reading through an assembled star scope; null when the catalogue has no sun to read. */
    public static @Nullable InteractionResult sun(Level level, BlockPos pos, Player player) {
        if (Spectra.source(Spectra.SUN) == null) return null;
        if (player instanceof ServerPlayer server) {
            // The scope must see the sky; anything above it blocks the light.
            if (!level.canSeeSky(pos.above())) {
                Notice.send(server, Notice.Kind.DENY, text("sun.sky"));
            } else {
                catchLight(server, Spectra.SUN, pos);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Catches a source's light and opens its reading. The light lands at a fresh shift, and a far
     * source at a stretch within its redshift range; both are kept until the player submits.
     */
    public static void catchLight(ServerPlayer player, String id, @Nullable BlockPos pos) {
        Spectra.Source source = Spectra.source(id);
        if (source == null) return;
        float shift = Analysis.shift(player.getRandom().nextFloat(), player.getRandom().nextBoolean());
        float stretch = source.zMin() + player.getRandom().nextFloat() * Math.max(0f, source.zMax() - source.zMin());
        LIGHTS.put(player, new Light(id, shift, stretch));
        // No energy is spent on light, so energy reads -1 and the cost 0.
        Services.NETWORK.sendToPlayer(player, new SpectrumPayload(pos == null ? player.blockPosition() : pos, id,
                shift, stretch, -1, 0, LIGHT_GRADE));
    }

    /** An anomaly noticed with a spectrograph at hand gives its light, until its spectrum is read. */
    public static void anomaly(ServerPlayer player, String id) {
        Spectra.Source source = Spectra.source(id);
        if (source == null || ProgressManager.of(player).has(source.key()) || !spectrograph(player)) return;
        catchLight(player, id, null);
    }

    /** Handles an identification, an ejection or a request for a body's light. */
    public static void submit(ServerPlayer player, SpectrumSubmitPayload payload) {
        switch (payload.action()) {
            case SpectrumSubmitPayload.IDENTIFY -> identify(player, payload);
            case SpectrumSubmitPayload.EJECT -> eject(player, payload.pos());
            case SpectrumSubmitPayload.LIGHT -> {
                // Only a body's light can be asked for, and only with a spectrograph to catch it.
                Spectra.Source source = Spectra.source(payload.source());
                if (source != null && source.body() && spectrograph(player)) catchLight(player, source.id(), null);
            }
            default -> {
            }
        }
    }

    private static void identify(ServerPlayer player, SpectrumSubmitPayload payload) {
        Spectra.Source source = Spectra.source(payload.source());
        if (source == null) return;
        SpectralLabBlockEntity lab = lab(player, payload.pos());
        float shift;
        float stretch;
        int grade;
        int energy = -1;
        if (lab != null) {
            // The chip must still be the one the screen was opened on, and fully exposed.
            if (lab.source() == null || !lab.source().id().equals(source.id())) {
                reply(player, source, SpectrumVerdictPayload.GONE, "", energy, "");
                return;
            }
            if (!lab.ready() || !lab.spark()) {
                reply(player, source, SpectrumVerdictPayload.NO_POWER, "", lab.energy(), "");
                return;
            }
            shift = lab.shift();
            stretch = stretch(source, shift);
            grade = lab.grade();
            energy = lab.energy();
        } else {
            Light light = LIGHTS.get(player);
            if (light == null || !light.source().equals(source.id())) {
                reply(player, source, SpectrumVerdictPayload.GONE, "", energy, "");
                return;
            }
            shift = light.shift();
            stretch = light.stretch();
            grade = LIGHT_GRADE;
        }
        Spectra.Instrument instrument = Spectra.instrument(grade);
        Analysis.Block block = Analysis.blocked(source, stretch, instrument);
        if (block != Analysis.Block.NONE) {
            reply(player, source, block == Analysis.Block.BLEND ? SpectrumVerdictPayload.BLEND : SpectrumVerdictPayload.RANGE,
                    "", energy, "");
            return;
        }
        List<Analysis.Shown> lines = Analysis.lines(source, shift, stretch, instrument);
        int verdict = judge(source, lines, payload, instrument);
        if (verdict == SpectrumVerdictPayload.MISS || verdict == SpectrumVerdictPayload.COMPLEX) {
            reply(player, source, verdict, "", energy, "");
            return;
        }
        // The one reference left unchosen is learned from its marked lines; it is named in the
        // verdict only when it is new to the player.
        String fresh = "";
        for (String id : source.refs()) {
            Spectra.Ref ref = Spectra.ref(id);
            if (!payload.refs().contains(id) && ref != null && ProgressManager.grant(player, ref.key())) fresh = id;
        }
        String gift = learn(player, source);
        if (lab != null) lab.burn();
        else LIGHTS.remove(player);
        boolean isNew = !gift.isEmpty();
        reply(player, source, isNew ? SpectrumVerdictPayload.NEW : SpectrumVerdictPayload.KNOWN, fresh, energy, gift);
    }

    /**
     * MISS unless every chosen reference is the source's own and fits at the submitted position,
     * and every strong line is explained by them or marked. Marked lines are taken as one new
     * reference: with more than one reference left unchosen they cannot be told apart, COMPLEX.
     * Otherwise NEW, which the caller turns into KNOWN for a source already read.
     */
    private static int judge(Spectra.Source source, List<Analysis.Shown> lines, SpectrumSubmitPayload payload,
                             Spectra.Instrument instrument) {
        List<Spectra.Ref> chosen = new ArrayList<>();
        for (String id : payload.refs()) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref == null || !source.refs().contains(id)
                    || !Analysis.fits(ref, lines, payload.offset(), payload.stretch(), instrument)) {
                return SpectrumVerdictPayload.MISS;
            }
            chosen.add(ref);
        }
        Set<String> left = new HashSet<>(source.refs());
        left.removeAll(payload.refs());
        List<Analysis.Feature> features = Analysis.features(lines);
        for (Analysis.Feature feature : features) {
            if (!feature.strong()
                    || Analysis.explained(feature, chosen, payload.offset(), payload.stretch(), instrument)) {
                continue;
            }
            boolean marked = false;
            for (float mark : payload.marks()) {
                if (Math.abs(mark - feature.nm()) <= Analysis.markTolerance(instrument)) marked = true;
            }
            if (!marked) return SpectrumVerdictPayload.MISS;
        }
        return left.size() > 1 ? SpectrumVerdictPayload.COMPLEX : SpectrumVerdictPayload.NEW;
    }

    /**
     * Grants the reading: the source, its marks, its stardust and
     * first reward, and the completion once every source is read. Returns the gift as
     * "dust;item;count", or empty when the source was read before.
     */
    private static String learn(ServerPlayer player, Spectra.Source source) {
        if (!ProgressManager.grant(player, source.key())) return "";
        for (String mark : source.marks()) {
            ProgressManager.grant(player, Spectra.MARK + mark);
        }
        int dust = Uses.stardust(source.id());
        Progress progress = ProgressManager.of(player);
        boolean all = true;
        for (Spectra.Source each : Spectra.sources()) {
            if (!Spectra.knows(progress, each)) all = false;
        }
        if (all && ProgressManager.grant(player, Uses.COMPLETE)) dust += Uses.stardust("complete");
        if (dust > 0) give(player, new ItemStack(ModItems.STARDUST.get(), dust));
        List<Uses.Reward> rewards = Uses.rewards(source.id());
        String item = "";
        int count = 0;
        if (!rewards.isEmpty()) {
            Uses.Reward reward = rewards.getFirst();
            // An unregistered reward is left out of the gift rather than given as air.
            if (BuiltInRegistries.ITEM.getOptional(reward.item()).isPresent()) {
                give(player, new ItemStack(BuiltInRegistries.ITEM.getValue(reward.item()), reward.count()));
                item = reward.item().toString();
                count = reward.count();
            }
        }
        return dust + ";" + item + ";" + count;
    }

    /** Takes the sample back out of a lab the player stands at. */
    private static void eject(ServerPlayer player, BlockPos pos) {
        SpectralLabBlockEntity lab = lab(player, pos);
        if (lab == null) return;
        ItemStack sample = lab.removeItem(SpectralLabBlockEntity.SAMPLE, lab.getItem(SpectralLabBlockEntity.SAMPLE).getCount());
        if (!sample.isEmpty()) give(player, sample);
    }

    private static @Nullable SpectralLabBlockEntity lab(ServerPlayer player, BlockPos pos) {
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH || !player.level().isLoaded(pos)) return null;
        return player.level().getBlockEntity(pos) instanceof SpectralLabBlockEntity lab ? lab : null;
    }

    /**
     * A lab sample's stretch. The lab keeps only its shift, so a far sample's stretch is drawn
     * from the shift: the same exposure always reads at the same stretch.
     */
    private static float stretch(Spectra.Source source, float shift) {
        float span = Math.max(0f, source.zMax() - source.zMin());
        if (span == 0f) return source.zMin();
        long h = Float.floatToIntBits(shift) * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        return source.zMin() + span * ((h >>> 40) / (float) (1L << 24));
    }

    private static boolean spectrograph(ServerPlayer player) {
        return player.getInventory().contains(stack -> stack.is(ModItems.SPECTROGRAPH.get()));
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    private static void reply(ServerPlayer player, Spectra.Source source, int verdict, String ref, int energy, String gift) {
        Services.NETWORK.sendToPlayer(player, new SpectrumVerdictPayload(source.id(), verdict, ref, energy, gift));
    }

    private static Component text(String key) {
        return Component.translatable("message.unbound.spectral." + key);
    }
}
