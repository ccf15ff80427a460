/*
 * Gives every server player a Lexicon through the LexiconHolder interface. The lexicon is saved
 * under its own key in the player's save data and replaced with a copy on load. It is copied from
 * the old player object to the new one in restoreFrom. After each player tick, Scribe is ticked
 * for that player.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.script.Lexicon;
import me.welbevik.unbound.script.LexiconHolder;
import me.welbevik.unbound.script.Scribe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores each player's lexicon in the player's own save data and carries it over when the player is respawned.
 */
@Mixin(ServerPlayer.class)
public abstract class LexiconServerPlayerMixin implements LexiconHolder {

    /**
     * The key under which the lexicon is stored in the player's save data.
     */
    @Unique
    private static final String LEXICON_KEY = "unbound:lexicon";

    /**
     * Starts as an empty Lexicon, so a player with no saved data still has a non-null lexicon.
     */
    @Unique
    private Lexicon unbound$lexicon = new Lexicon();

    @Override
    public Lexicon unbound$lexicon() {
        return this.unbound$lexicon;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void unbound$saveLexicon(ValueOutput output, CallbackInfo info) {
        output.store(LEXICON_KEY, Lexicon.CODEC, this.unbound$lexicon);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void unbound$loadLexicon(ValueInput input, CallbackInfo info) {
        // The decoded lexicon is copied; a missing or undecodable entry gives an empty Lexicon
        // instead of keeping the old one.
        this.unbound$lexicon = input.read(LEXICON_KEY, Lexicon.CODEC)
                .map(Lexicon::copy)
                .orElseGet(Lexicon::new);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void unbound$tickLexicon(CallbackInfo info) {
        // Runs after vanilla's player tick.
        Scribe.tick((ServerPlayer) (Object) this);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void unbound$keepLexiconAfterRespawn(ServerPlayer oldPlayer, boolean keepEverything,
                                                   CallbackInfo info) {
        // The lexicon is copied whatever the value of keepEverything, so it survives deaths as
        // well, and the copy keeps the old and new player objects from sharing one lexicon.
        this.unbound$lexicon = ((LexiconHolder) oldPlayer).unbound$lexicon().copy();
    }
}
