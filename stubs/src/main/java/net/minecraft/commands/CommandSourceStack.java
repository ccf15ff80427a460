// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Carries a command's source, level, permission level and entity. Each message that the source
 * accepts goes to the source and is also kept for getFeedback.
 */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final @Nullable Entity entity;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName, @Nullable Entity entity) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
    }

    /** The same source in another level, as `execute in` runs a command there. */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, level, permissionLevel, textName, entity);
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public Vec3 getPosition() {
        return entity != null ? entity.position() : Vec3.ZERO;
    }

    public String getTextName() {
        return textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored here, whereas Minecraft also tells operators about the success.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess()) send(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) send(message);
    }

    /**
     * The message is also kept in a list, which Minecraft does not do.
     */
    private void send(Component message) {
        feedback.add(message);
        source.sendSystemMessage(message);
    }

    public List<Component> getFeedback() {
        return Collections.unmodifiableList(feedback);
    }
}
