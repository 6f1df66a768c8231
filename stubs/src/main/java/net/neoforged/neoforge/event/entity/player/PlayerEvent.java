// Stand-in for NeoForge's player events: login, logout, respawn, game mode change, save.
package net.neoforged.neoforge.event.entity.player;

import java.io.File;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    protected PlayerEvent(Player player) { super(player); }

    @Override public Player getEntity() { return (Player) super.getEntity(); }

    public static class PlayerLoggedInEvent extends PlayerEvent { public PlayerLoggedInEvent(Player player) { super(player); } }
    public static class PlayerLoggedOutEvent extends PlayerEvent { public PlayerLoggedOutEvent(Player player) { super(player); } }
    public static class PlayerRespawnEvent extends PlayerEvent { public PlayerRespawnEvent(Player player) { super(player); } }

    public static class PlayerChangeGameModeEvent extends PlayerEvent implements ICancellableEvent {
        private final GameType current;
        /**
         * Only getNewGameMode here; NeoForge also has getCurrentGameMode and setNewGameMode.
         */
        private GameType next;

        public PlayerChangeGameModeEvent(Player player, GameType current, GameType next) { super(player); this.current = current; this.next = next; }

        public GameType getNewGameMode() { return next; }
    }

    public static class SaveToFile extends PlayerEvent {
        /**
         * No getters here, unlike NeoForge's getPlayerDirectory and getPlayerUUID.
         */
        private final File folder;
        private final String uuid;

        public SaveToFile(Player player, File folder, String uuid) { super(player); this.folder = folder; this.uuid = uuid; }

    }
}
