package me.welbevik.unbound.mixin;

import me.welbevik.unbound.natives.quest.QuestHolder;
import me.welbevik.unbound.natives.quest.QuestLog;
import me.welbevik.unbound.natives.quest.Quests;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries a player's quest log on the player: into their save and across a death, and ticks their quests.
 *
 * <p>It rides the player into their save like {@link OrderServerPlayerMixin orders} do.</p>
 */
@Mixin(ServerPlayer.class)
public abstract class QuestServerPlayerMixin implements QuestHolder {

    /**
     * Save key. Renaming it leaves quests in existing saves unread.
     */
    @Unique private static final String QUESTS_KEY = "unbound:quests";

    /**
     * Never null: it starts empty, and loading falls back to a new log.
     */
    @Unique private QuestLog unbound$quests = new QuestLog();

    @Override
    public QuestLog unbound$quests() {
        return unbound$quests;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void unbound$saveQuests(ValueOutput output, CallbackInfo info) {
        output.store(QUESTS_KEY, QuestLog.CODEC, unbound$quests);
    }

    /**
     * A loaded log is passed through {@link QuestLog#copy()}.
     */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void unbound$loadQuests(ValueInput input, CallbackInfo info) {
        // Each loaded log goes through copy before the player keeps it. A save without the key
        // gets an empty log.
        unbound$quests = input.read(QUESTS_KEY, QuestLog.CODEC)
                .map(QuestLog::copy)
                .orElseGet(QuestLog::new);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickQuests(CallbackInfo info) {
        // Runs once per tick, after the vanilla player tick.
        Quests.tick((ServerPlayer) (Object) this);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void unbound$keepQuestsAfterRespawn(ServerPlayer old, boolean alive, CallbackInfo info) {
        // The new player takes the old player's log object itself, whether or not the old player
        // was alive.
        unbound$quests = ((QuestHolder) old).unbound$quests();
        // Resent because the log now sits on a new player object.
        unbound$quests.resend();
    }
}
