// Stand-in for the Curios API entry point: hands out each player's curios inventory.
package top.theillusivec4.curios.api;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventory;

public final class CuriosApi {
    private CuriosApi() {
    }

    /** Players have a curios inventory (kept per UUID for the JVM); other entities have none. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity instanceof Player player ? Optional.of(CurioInventory.of(player)) : Optional.empty();
    }
}
