package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.addon.CreatureHooks;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An altar that, used with the right item in the right amount, consumes it and summons the boss
 * stored in its block entity.
 *
 * @see PuzzleBlockEntity the offering and the boss, stored on the block
 */
public class BossAltarBlock extends Block implements EntityBlock {

    /** How far around the altar a living creature of the boss's type blocks a new summon. */
    private static final double ARENA = 64;

    /** How far around the altar ordinary hostile creatures are hushed. */
    private static final double GUARDS = 24;
    /**
     * Extra time nearby hostile creatures stay hushed past the arrival; they get HUSH + ARRIVE =
     * 84 in all.
     */
    private static final int HUSH = 40;
    /** How long the guardian takes to arrive - the pause the summon sits in. */
    public static final int ARRIVE = 44;

    public BossAltarBlock(BlockBehaviour.Properties p) { super(p); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PuzzleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Server side only: tells the player what the altar wants.
        if (!level.isClientSide()
                && level.getBlockEntity(pos) instanceof PuzzleBlockEntity puzzle
                && !puzzle.offering().isEmpty()) {
            Notice.send(player, Notice.Kind.HINT, Component.translatable(
                    "block.unbound.boss_altar.offering",
                    puzzle.offeringCount(), Puzzles.name(puzzle.offering())));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof PuzzleBlockEntity puzzle)) {
            // Not a puzzle altar: falling through to the empty-hand use lets useWithoutItem answer
            // instead.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // No boss, the wrong item or too few of it: nothing is consumed.
        if (puzzle.boss().isEmpty() || !Puzzles.matches(stack, puzzle.offering())
                || stack.getCount() < puzzle.offeringCount()) {
            // Falling through here means a wrong or short offering still gets the hint from
            // useWithoutItem.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }

        // The client stops after the checks; only the server spends the item and spawns.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        EntityType<?> type = ModEntities.creature(puzzle.boss());
        // A boss id with no entity type spends nothing.
        if (type == null) return InteractionResult.PASS;

        // One guardian at a time: the summon is refused while one is alive nearby.
        if (!serverLevel.getEntities(type, new AABB(pos).inflate(ARENA), Entity::isAlive).isEmpty()) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("block.unbound.boss_altar.busy"));
            // CONSUME ends the use without spending the offering, so the player can try again once
            // the arena is clear.
            return InteractionResult.CONSUME;
        }

        Creature creature = (Creature) type.create(serverLevel, EntitySpawnReason.TRIGGERED);
        // A failed create also returns before anything is spent.
        if (creature == null) return InteractionResult.PASS;

        // Spent only after the creature exists, so every earlier return leaves the stack whole.
        stack.consume(puzzle.offeringCount(), player);
        // Default spot: centre of the altar's top face, facing back toward the player. The
        // placement helpers may move it; when none finds room it stays here.
        creature.snapTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, player.getYRot() + 180f, 0);
        // Flying kinds rise, the rest drop to the player's floor or step off the player.
        if (creature.kind().move().airborne()) {
            rise(serverLevel, creature, pos, player);
        } else if (!descend(serverLevel, creature, pos, player)) {
            stepBack(serverLevel, creature, pos, player);
        }
        // Head and body take the yaw the placement chose, so the creature appears already facing
        // that way.
        creature.setYHeadRot(creature.getYRot());
        creature.setYBodyRot(creature.getYRot());
        if (creature instanceof BossCreature boss) {
            // Bound and given its arrival before it is added to the level.
            boss.bindAltar(pos, puzzle.group());
            boss.arrive(ARRIVE);
        }

        // The guardian starts on the summoner.
        creature.setTarget(player);
        // Added only after position, facing, binding and target are set.
        serverLevel.addFreshEntity(creature);
        if (creature instanceof BossCreature) CreatureHooks.summoned(creature, player instanceof ServerPlayer sp ? sp : null);

        // Nearby hostile creatures other than bosses hold off while the guardian arrives.
        for (Creature witness : serverLevel.getEntitiesOfClass(
                Creature.class, new AABB(pos).inflate(GUARDS),
                c -> c.isAlive() && c.kind().hostile() && !(c instanceof BossCreature))) {
            // Bosses are filtered out, so an existing boss in range is never hushed.
            witness.hush(HUSH + ARRIVE);
        }

        summon(serverLevel, pos);
        // A boss colours the summon with its current phase colour; other creatures use the world's
        // accent.
        int color = creature instanceof BossCreature b ? b.phaseColor() : DungeonFx.accent(serverLevel);
        // Lasts ARRIVE + 16 = 60, outlasting the arrival; the viewer is null when the player is
        // not a ServerPlayer.
        Moments.play(serverLevel, "summon/" + puzzle.boss(),
                new Vec3(creature.getX(), pos.getY() + 1, creature.getZ()),
                color, creature.getYRot(), creature,
                player instanceof ServerPlayer sp ? sp : null, ARRIVE + 16);

        if (player instanceof ServerPlayer sp) facePlayerAt(serverLevel, sp, creature);
        return InteractionResult.SUCCESS;
    }

    /** After the arrival, turns the player to look at the creature if both are alive and near. */
    private static void facePlayerAt(ServerLevel level, Player player, Creature creature) {
        // Fires ARRIVE + 10 = 54 after the summon, just after the arrival.
        GearTasks.later(level, ARRIVE + 10, () -> {
            // Either may have died or changed level during the wait.
            if (!player.isAlive() || !creature.isAlive() || player.level() != creature.level()) return;
            // Squared compare: 48 * 48 = 2304, so the turn only happens within 48 blocks.
            if (player.distanceToSqr(creature) >= 48 * 48) return;
            player.lookAt(EntityAnchorArgument.Anchor.EYES, creature.getBoundingBox().getCenter());
        });
    }

    /**
     * Places a flying creature beside the player or above the altar; leaves it on the altar spot
     * when nothing fits.
     */
    private static void rise(ServerLevel level, Creature creature, BlockPos pos, Player player) {
        double dx = pos.getX() + 0.5 - player.getX();
        double dz = pos.getZ() + 0.5 - player.getZ();
        double len = Math.hypot(dx, dz);
        // The player stands on the altar centre: the player's facing stands in for the direction.
        // -sin and cos of the yaw already form a unit vector, hence len = 1.
        if (len < 0.1) {
            float r = (float) Math.toRadians(player.getYRot());
            dx = -Math.sin(r);
            dz = Math.cos(r);
            len = 1;
        }
        // Half of each body's width plus one block; e.g. a width 2 creature and a 0.6 wide player
        // give 1 + 0.3 + 1 = 2.3.
        double clear = creature.getBbWidth() * 0.5 + player.getBbWidth() * 0.5 + 1;
        // Never below the altar's top, nor below the player's feet.
        double height = Math.max(pos.getY() + 1.0, player.getY());

        // Fallback spots: beside the player toward the altar, or above the altar clear of the player's head.
        double[][] trials = {
            { player.getX() + dx / len * clear, height, player.getZ() + dz / len * clear },   // alongside, level
            { pos.getX() + 0.5, Math.max(height, player.getY() + player.getBbHeight() + 0.3),  // over the head
              pos.getZ() + 0.5 }
        };

        // Wide creatures first try spots further out along the line from the player toward the
        // altar, coming closer step by step, where the body fits and the player's eye can see it.
        if (creature.getBbWidth() >= 2.5F) {
            Vec3 eye = player.getEyePosition();
            // Starts three widths out and steps in by 1.5 while still beyond clear + 1; e.g. width
            // 3 with a 0.6 wide player: clear = 2.8, so it tries 9, 7.5, 6, 4.5.
            for (double out = creature.getBbWidth() * 3; out > clear + 1; out -= 1.5) {
                double px = player.getX() + dx / len * out;
                double pz = player.getZ() + dz / len * out;
                AABB box = creature.getDimensions(creature.getPose()).makeBoundingBox(px, height, pz);
                // The body must fit, miss the player, and the ray from the player's eye to the box
                // centre must hit no block.
                if (level.noCollision(creature, box) && !box.intersects(player.getBoundingBox())
                        && level.clip(new ClipContext(eye, box.getCenter(),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                                .getType() == HitResult.Type.MISS) {
                    creature.snapTo(px, height, pz, player.getYRot() + 180f, 0);
                    return;
                }
            }
        }

        // Tried in order, so the level spot beside the player wins over the one above the altar.
        for (double[] t : trials) {
            AABB body = creature.getDimensions(creature.getPose()).makeBoundingBox(t[0], t[1], t[2]);
            if (level.noCollision(creature, body) && !body.intersects(player.getBoundingBox())) {
                creature.snapTo(t[0], t[1], t[2], player.getYRot() + 180f, 0);
                return;
            }
        }
        // Nothing fits: it stays above the altar.
    }

    /**
     * When the altar stands more than three blocks above the player's floor, looks for standing
     * room on that floor around the altar. Returns whether the creature was placed.
     */
    private static boolean descend(ServerLevel level, Creature creature, BlockPos pos, Player player) {
        // The 0.01 keeps a player standing exactly on a block top from flooring one block low
        // through rounding.
        double floor = Math.floor(player.getY() + 0.01);
        // Only an altar top more than three blocks above the floor counts; e.g. altar at y 70,
        // floor 66: 71 - 66 = 5, searched. Returning false sends the caller on to stepBack.
        if (pos.getY() + 1 - floor <= 3) return false;

        // Rings around the altar, starting on the side away from the player, then turning both ways.
        double dx = pos.getX() + 0.5 - player.getX();
        double dz = pos.getZ() + 0.5 - player.getZ();
        // Same fallback as rise when the player stands on the altar centre.
        if (dx * dx + dz * dz < 0.01) {
            float r = (float) Math.toRadians(player.getYRot());
            dx = -Math.sin(r);
            dz = Math.cos(r);
        }
        // Angle of the player-to-altar direction, so offset 0 is the altar's far side from the
        // player.
        double baseAngle = Math.atan2(dz, dx);
        // Five radii one block apart, from half the width + 2 to half the width + 6, around the
        // altar centre.
        for (double ring = creature.getBbWidth() * 0.5 + 2; ring <= creature.getBbWidth() * 0.5 + 6; ring++) {
            // Radian offsets alternating either side of the far side, ending at PI, the side
            // facing the player.
            for (double angle : new double[] { 0, 0.5, -0.5, 1.0, -1.0, 1.6, -1.6, 2.4, -2.4, Math.PI }) {
                double x = pos.getX() + 0.5 + Math.cos(baseAngle + angle) * ring;
                double z = pos.getZ() + 0.5 + Math.sin(baseAngle + angle) * ring;
                // The player's floor first, then one block up, then one down.
                for (double dy : new double[] { 0, 1, -1 }) {
                    double y = floor + dy;
                    AABB body = creature.getDimensions(creature.getPose()).makeBoundingBox(x, y, z);
                    // The body must fit, stand on something, miss the player and have no fluid at
                    // or half a block below its feet.
                    if (!level.noCollision(creature, body)) continue;
                    // Needs solid ground right below its feet.
                    if (level.noCollision(creature, body.move(0, -1, 0))) continue;
                    if (body.intersects(player.getBoundingBox())) continue;
                    if (!level.getFluidState(BlockPos.containing(x, y, z)).isEmpty()
                            || !level.getFluidState(BlockPos.containing(x, y - 0.5, z)).isEmpty()) continue;
                    // Yaw from the spot toward the player, where yaw 0 faces +Z.
                    creature.snapTo(x, y, z, (float) Math.toDegrees(Math.atan2(-(player.getX() - x), player.getZ() - z)), 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the creature off the player when it would overlap them. */
    private static void stepBack(ServerLevel level, Creature creature, BlockPos pos, Player player) {
        // Only shoves when the body, widened by a fifth of its width sideways and 0.3 vertically,
        // touches the player.
        double shove = creature.getBbWidth() * 0.2;
        if (!creature.getBoundingBox().inflate(shove, 0.3, shove).intersects(player.getBoundingBox())) return;

        double dx = pos.getX() + 0.5 - player.getX();
        double dz = pos.getZ() + 0.5 - player.getZ();
        double len = Math.hypot(dx, dz);
        if (len < 0.1) {
            float r = (float) Math.toRadians(player.getYRot());
            dx = -Math.sin(r);
            dz = Math.cos(r);
            len = 1;
        }
        // Out from the player toward the altar, trying shorter distances in turn.
        for (double out : new double[] { 0.8, 0.7, 0.6, 0.5 }) {
            // e.g. width 2 with a 0.6 wide player tries 2.5, 2.3, 2.1, 1.9 out from the player.
            double clear = creature.getBbWidth() * out + player.getBbWidth() * 0.5 + 0.6;
            double x = player.getX() + dx / len * clear;
            double z = player.getZ() + dz / len * clear;
            // Kept at the altar's top height, unlike rise; if no distance fits the creature stays
            // where it was.
            AABB body = creature.getDimensions(creature.getPose()).makeBoundingBox(x, pos.getY() + 1, z);
            if (level.noCollision(creature, body) && !body.intersects(player.getBoundingBox())) {
                creature.snapTo(x, pos.getY() + 1.0, z, player.getYRot() + 180f, 0);
                return;
            }
        }
    }

    /**
     * Rings, sparks and a circle of runes over the altar, and a wider, turned circle of runes with
     * another ring once the guardian arrives.
     */
    private static void summon(ServerLevel level, BlockPos pos) {
        double cx = pos.getX() + 0.5, cy = pos.getY() + 1, cz = pos.getZ() + 0.5;
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 4.2f), cx, cy + 0.8, cz, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 2.4f), cx, cy + 0.8, cz, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.SPARK, 1.8f), cx, cy + 0.8, cz, 40, 0.6, 0.5, 0.6, 0.28);
        runes(level, cx, pos.getY() + 0.15, cz, 2.4, 10, 0);
        // Second wave on arrival.
        GearTasks.later(level, ARRIVE, () -> {
            // Runs whatever became of the creature; a phase of PI/14 turns these 14 runes by half
            // their spacing.
            runes(level, cx, pos.getY() + 0.15, cz, 3.6, 14, Math.PI / 14);
            DungeonFx.emit(level, DungeonFx.particle(level, BossParticle.Kind.RING, 3.0f), cx, cy + 0.2, cz, 1, 0, 0, 0, 0);
        });
    }

    private static void runes(ServerLevel level, double cx, double cy, double cz, double radius, int count, double phase) {
        var rune = DungeonFx.particle(level, BossParticle.Kind.RUNE, 1.3f);
        for (int i = 0; i < count; i++) {
            // Evenly spaced: 10 runes sit 36 degrees apart.
            double a = phase + Math.PI * 2 * i / count;
            DungeonFx.emit(level, rune, cx + Math.cos(a) * radius, cy, cz + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }
}
