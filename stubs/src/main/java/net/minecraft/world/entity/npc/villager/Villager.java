// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: the villager mob with its data and offers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class Villager extends PathfinderMob {
    private @Nullable VillagerData villagerData;
    private @Nullable Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing here ever sets this field, so it is always null, while Minecraft's villager always
     * returns its data.
     */
    public @Nullable VillagerData getVillagerData() {
        return villagerData;
    }

    public @Nullable Player getTradingPlayer() {
        return tradingPlayer;
    }
}
