// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, with its connection and messages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player implements CommandSource {
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;

    private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int permissionLevel;
    private boolean disconnected;
    private @Nullable RespawnConfig respawnConfig;
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, new Connection(), this, new CommonListenerCookie());
        this.gameMode = new ServerPlayerGameMode(this);
        server.getPlayerList().addPlayer(this);
        level.addFreshEntity(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        gameMode.level = level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
                                                                  TeleportTransition.PostTeleportTransition postTransition) {
        ServerLevel level = server.findRespawnDimension();
        return new TeleportTransition(level, Vec3.ZERO, Vec3.ZERO, 0.0F, 0.0F, postTransition);
    }

    /// The server's tick of its player (the level ticks it with the other entities): the open menu sends its changes.
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    /// The fall of a move its client reports (the host's movement packet), counted as an entity's own move counts its
    /// fall, on the block under its feet.
    public void doCheckFallDamage(double x, double y, double z, boolean onGround) {
        BlockPos under = getBlockPosBelowThatAffectsMyMovement();
        checkFallDamage(y, onGround, level().getBlockState(under), under);
    }

    /// A server player is hurt as any player; the stand-in server has no rule (PvP) of its own against it.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /// The server player saves and loads with the player's data; the stand-in keeps nothing more.
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    /// The player made on respawn takes over from the old one: everything on a return (keepEverything),
    /// else the inventory and experience only where the level keeps the inventory.
    public void restoreFrom(ServerPlayer oldPlayer, boolean keepEverything) {
        this.permissionLevel = oldPlayer.permissionLevel;
        if (keepEverything || level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
                getInventory().setItem(slot, oldPlayer.getInventory().getItem(slot).copy());
            }
            this.experienceLevel = oldPlayer.experienceLevel;
            this.totalExperience = oldPlayer.totalExperience;
            this.experienceProgress = oldPlayer.experienceProgress;
        }
    }

    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        return (ServerPlayer) super.teleport(transition);
    }

    /**
     * Lying down in a bed: where the bed's rule lets it, the spawn moves to the bed; where the rule lets no one sleep,
     * the refusal carries its message. The stand-in keeps no sleeping state (nights are not skipped).
     */
    public Either<Player.BedSleepingProblem, Unit> startSleepInBed(AbstractBedBlock block, BlockState state, BedRule rule, BlockPos pos) {
        if (rule.canSetSpawn(level())) {
            setRespawnPosition(new RespawnConfig(LevelData.RespawnData.of(level().dimension(), pos, getYRot(), 0.0F), false), true);
        }
        if (!rule.canSleep().test(level())) return Either.left(new Player.BedSleepingProblem(rule.errorMessage().orElse(null)));
        return Either.right(Unit.INSTANCE);
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), getScoreboardName());
    }

    /** Spectators and adventurers may not break or place blocks; the others may. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int merchantLevel, int merchantXp,
                                   boolean showProgress, boolean canRestock) {
    }

    public int requestedViewDistance() {
        return server.getPlayerList().getViewDistance();
    }

    public void awardRecipesByKey(List<ResourceKey<Recipe<?>>> recipes) {
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    /// A kill counts in the player's statistics, under the victim's type.
    @Override
    public void awardKillScore(Entity victim, DamageSource source) {
        stats.increment(Stats.ENTITY_KILLED.get(victim.getType()), 1);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public PermissionSet permissions() {
        return permission -> permissionLevel >= permission.level();
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level(), permissionLevel, getScoreboardName(), this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getSystemMessages() {
        return Collections.unmodifiableList(messages);
    }

    public @Nullable RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(@Nullable RespawnConfig config, boolean showMessage) {
        this.respawnConfig = config;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        server.getPlayerList().removePlayer(this);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
