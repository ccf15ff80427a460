package me.welbevik.unbound.item;

import me.welbevik.unbound.ModCommon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The Star Journal: using it opens the journal screen.
 */
public class StarJournalItem extends Item {
    public StarJournalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The screen lives on the client only. The server does nothing but still reports
        // SUCCESS, so both sides agree the use was handled.
        if (level.isClientSide()) {
            ModCommon.client().openJournal();
        }
        return InteractionResult.SUCCESS;
    }
}
