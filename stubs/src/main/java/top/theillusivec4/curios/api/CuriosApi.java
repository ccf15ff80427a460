// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: looks up a wearer's curio slots; no entity has any here.
package top.theillusivec4.curios.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.empty();
    }
}
