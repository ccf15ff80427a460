package me.welbevik.unbound.block.loom;

import java.util.Set;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.DungeonWard;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.worldgen.DeepDungeon;
import me.welbevik.unbound.worldgen.deep.RoomPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lifts the player who uses it inside an unguarded Interrift dungeon and, after the lift, sets them
 * down beside the dungeon's topmost room.
 */
public class BackstitchBlock extends Block {

    private static final int SILK_RING = 16;
    // Ticks from the use until the player is carried to the landing.
    private static final int LIFT = 28;
    // How far from the top room's centre the landing is looked for.
    private static final int ASIDE = 5;
    // Sides tried for the landing, with the yaw the player faces on each.
    private static final int[][] SIDES = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    /**
     * Index-aligned with SIDES. Each yaw faces outward along its side, away from the room's
     * centre; for example, the +X side gets -90.
     */
    private static final float[] YAWS = {-90f, 0f, 90f, 180f};
    private static final float ARRIVAL_PITCH = 14f;
    /**
     * Blocks in front of the landing where the arrival ring and moment are drawn.
     */
    private static final double AHEAD = 3.5;
    // Ticks at which the silk trail is drawn during the lift.
    private static final int[] TRAIL = {5, 11, 17, 23};

    public BackstitchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState blockState, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all effects run on the server.
        if (!(world instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer))
            return InteractionResult.SUCCESS;
        // A player who is already levitating is refused, so a second use can't schedule another
        // lift and carry.
        if (serverPlayer.hasEffect(MobEffects.LEVITATION)) return InteractionResult.CONSUME;

        Vec3 near = Vec3.atBottomCenterOf(pos.above());
        // Resolve the landing now or not at all: only inside an Interrift dungeon, and not on guarded ground.
        StructureStart dungeon = serverLevel.dimension().equals(RealmSpaces.INTERRIFT)
                ? DungeonWard.dungeonAt(serverLevel, pos) : null;
        // The landing is fixed here, at use time. The carry uses it later even if blocks around it
        // change during the lift.
        Landing landing = dungeon == null || DungeonWard.guarded(serverLevel, pos)
                ? null : landing(serverLevel, dungeon);
        if (landing == null) {
            Notice.send(serverPlayer, Notice.Kind.DENY, Loom.text("backstitch.slack"));
            serverLevel.playSound(null, pos, ModSounds.layer(SoundEvents.WOOL_HIT),
                    SoundSource.BLOCKS, 0.8F, 0.5F);
            serverLevel.playSound(null, pos, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
                    SoundSource.BLOCKS, 0.6F, 0.5F);
            return InteractionResult.CONSUME;
        }

        // Sets the player on top of this block, looking steeply up for the rise.
        serverPlayer.teleportTo(serverLevel, near.x, near.y, near.z, Set.of(), serverPlayer.getYRot(), -60f, false);
        // Levitation lasts a little past the carry, so the lift never runs out before it.
        serverPlayer.addEffect(new MobEffectInstance(MobEffects.LEVITATION, LIFT + 8, 9, true, false, false));
        Moments.play(serverLevel, "loom/backstitch", near, 0x8CFFD8, 0.0f, null, null, 0);
        DungeonFx.emit(serverLevel, new BossParticle(BossParticle.Kind.SILK, 0x8CFFD8, 1.1f),
                near.x, near.y + 1.5, near.z, 28, 0.2, 1.6, 0.2, 0.04);
        DungeonFx.emit(serverLevel, new BossParticle(BossParticle.Kind.SPARK, 0xB070FF, 1.0f),
                near.x, near.y + 0.3, near.z, 14, 0.3, 0.2, 0.3, 0.08);
        DungeonFx.emit(serverLevel, new BossParticle(BossParticle.Kind.RING, 0x8CFFD8, 1.0f),
                near.x, near.y + 0.05, near.z, 1, 0, 0, 0, 0);
        serverLevel.playSound(null, pos, ModSounds.of("act.loom.backstitch"), SoundSource.BLOCKS, 2.0F, 0.7F);
        serverLevel.playSound(null, pos, ModSounds.layer(SoundEvents.UI_LOOM_TAKE_RESULT),
                SoundSource.BLOCKS, 1.8F, 0.6F);
        serverLevel.playSound(null, pos, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                SoundSource.BLOCKS, 1.4F, 0.7F);

        // The silk trail behind the rising player.
        for (int i = 0; i < TRAIL.length; i++) {
            // A fresh local per pass, because the lambda needs an effectively final copy of the
            // index.
            int step = i;
            GearTasks.later(serverLevel, TRAIL[i], () -> trail(serverLevel, serverPlayer, step));
        }

        // After the lift, carry the player to the landing.
        GearTasks.later(serverLevel, LIFT, () -> carry(serverLevel, serverPlayer, landing));
        return InteractionResult.SUCCESS;
    }

    /** Silk traced under the player mid-lift, the step sound rising in pitch with each step. */
    private static void trail(ServerLevel level, ServerPlayer player, int step) {
        // Skipped if the player left, changed level, or lost levitation before this step.
        if (player.isRemoved() || player.level() != level
                || !player.hasEffect(MobEffects.LEVITATION)) return;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SILK, 0x8CFFD8, 1.0f),
                player.getX(), player.getY() + 0.6, player.getZ(), 6, 0.18, 0.5, 0.18, 0.02);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xB070FF, 0.8f),
                player.getX(), player.getY() + 0.2, player.getZ(), 2, 0.15, 0.2, 0.15, 0.04);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.WOOL_STEP), SoundSource.BLOCKS, 0.35F, 1.0F + step * 0.12F);
    }

    /** Ends the lift and sets the player down at the landing, facing its heading, with a short slow fall. */
    private static void carry(ServerLevel level, ServerPlayer player, Landing landing) {
        // Losing levitation before the carry (for example by dying or changing level) cancels the
        // trip, and the player stays where they are.
        if (player.isRemoved() || !player.isAlive() || player.level() != level
                || !player.hasEffect(MobEffects.LEVITATION)) return;
        Vec3 feetSpot = landing.feet();
        player.removeEffect(MobEffects.LEVITATION);
        player.teleportTo(level, feetSpot.x, feetSpot.y, feetSpot.z, Set.of(), landing.yaw(), ARRIVAL_PITCH, false);
        player.setDeltaMovement(Vec3.ZERO);
        // Clears the fall distance so the height of the lift can't cause fall damage. The 60 ticks
        // of slow falling then soften the drop.
        player.resetFallDistance();
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, true, false, false));

        float horizontal = landing.yaw() * Mth.DEG_TO_RAD;
        // Unit vector along the yaw: 0 gives +Z and -90 gives +X.
        Vec3 forward = new Vec3(-Mth.sin(horizontal), 0.0, Mth.cos(horizontal));
        Vec3 heart = feetSpot.add(forward.scale(AHEAD));
        Moments.play(level, "loom/backstitch_out", heart, 0x8CFFD8, landing.yaw(), null, null, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x8CFFD8, 1.8f),
                heart.x, heart.y + 0.05, heart.z, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, 0x8CFFD8, 1.0f),
                feetSpot.x, feetSpot.y + 0.05, feetSpot.z, 1, 0, 0, 0, 0);
        // A ring of silk threads flung outward around the player.
        BossParticle thread = new BossParticle(BossParticle.Kind.SILK, 0x8CFFD8, 1.1f);
        for (int i = 0; i < SILK_RING; i++) {
            // Sixteen threads, evenly 22.5° apart.
            double a = Math.TAU * i / SILK_RING;
            double cx = Math.cos(a), sz = Math.sin(a);
            DungeonFx.fling(level, thread, feetSpot.x + cx * 0.9, feetSpot.y + 1.15, feetSpot.z + sz * 0.9,
                    cx * 0.13, 0.03, sz * 0.13);
        }
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xB070FF, 1.0f),
                heart.x, heart.y + 0.6, heart.z, 10, 0.3, 0.6, 0.3, 0.08);

        BlockPos rider = BlockPos.containing(feetSpot);
        level.playSound(null, rider, ModSounds.layer(SoundEvents.UI_LOOM_SELECT_PATTERN),
                SoundSource.BLOCKS, 1.8F, 0.8F);
        level.playSound(null, rider, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
                SoundSource.BLOCKS, 1.4F, 0.6F);
        level.playSound(null, rider, ModSounds.layer(SoundEvents.WOOL_BREAK),
                SoundSource.BLOCKS, 1.2F, 0.6F);

        Notice.send(player, Notice.Kind.DONE, Loom.text("backstitch.carried"));
    }

    /** Where the player is set down, and the yaw they face there. */
    private record Landing(Vec3 feet, float yaw) { }

    /** A standing spot with two blocks of head room beside the dungeon's topmost room, or {@code null}. */
    private static @Nullable Landing landing(ServerLevel level, StructureStart dungeon) {
        // Only a DeepDungeon has the layout needed to find the room's floor.
        if (!(dungeon.getStructure() instanceof DeepDungeon original)) return null;
        BoundingBox bounds = null;
        for (StructurePiece piece : dungeon.getPieces()) {
            // Keeps the RoomPiece with the highest top; on a tie, the first one found stays.
            if (!(piece instanceof RoomPiece) || bounds != null
                    && piece.getBoundingBox().maxY() <= bounds.maxY()) continue;
            bounds = piece.getBoundingBox();
        }
        if (bounds == null) return null;
        // The floor sits the entrance's ground offset above the room's lowest block.
        int floor = bounds.minY() + original.layout().entrance().ground();
        // Integer midpoint; for example, minX 10 and maxX 25 give 17.
        int mastX = (bounds.minX() + bounds.maxX()) / 2;
        int mastZ = (bounds.minZ() + bounds.maxZ()) / 2;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Sides are tried in SIDES order, and the first spot found wins, so +X is preferred over
        // +Z, -X and -Z.
        for (int side = 0; side < SIDES.length; side++) {
            int x = mastX + SIDES[side][0] * ASIDE;
            int z = mastZ + SIDES[side][1] * ASIDE;
            // Needs a solid block below and two free blocks at y and y+1, checked from just above
            // the floor up to four blocks higher.
            for (int y = floor + 1; y <= floor + 4; y++)
                if (solid(level, cell.set(x, y - 1, z)) && !solid(level, cell.set(x, y, z))
                        && !solid(level, cell.set(x, y + 1, z)))
                    return new Landing(new Vec3(x + 0.5, y, z + 0.5), YAWS[side]);
        }
        return null;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        // Any collision shape counts as solid, so slabs and fences can be stood on or block head
        // room.
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
