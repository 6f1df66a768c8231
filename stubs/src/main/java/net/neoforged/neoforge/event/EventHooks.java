// Stand-in for NeoForge's event hooks called by the game.
package net.neoforged.neoforge.event;

import java.io.File;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class EventHooks {
    private EventHooks() {}

    public static void firePlayerSavingEvent(Player player, File folder, String uuid) { NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, folder, uuid)); }
}
