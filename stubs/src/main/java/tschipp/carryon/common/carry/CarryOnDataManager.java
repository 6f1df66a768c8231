// Stand-in for Carry On's data manager: carry data kept per player UUID.
package tschipp.carryon.common.carry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class CarryOnDataManager {
    private static final Map<UUID, CarryOnData> DATA = new ConcurrentHashMap<>();

    private CarryOnDataManager() {
    }

    /** The player's live carry data (created empty on first use). */
    public static CarryOnData getCarryData(Player player) {
        // Returns the same live object each time; Carry On reads its carry data from player data
        // and saves it back with a setter.
        return DATA.computeIfAbsent(player.getUUID(), id -> new CarryOnData());
    }

}
