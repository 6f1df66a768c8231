// Stand-in for Minecraft's server player: game mode, travel, menus, chat, permissions and the saved player tag.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Component> messages = new ArrayList<>();
    private Entity camera = this;
    private int menuCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    /**
     * Messages are kept in a list and handed to the server's listener instead of being sent to the
     * client as a packet.
     */
    @Override public void sendSystemMessage(Component message) { messages.add(message); server.onChat(this, message); }
    public List<Component> messages() { return messages; }

    public Entity getCamera() { return camera; }
    public void setCamera(Entity entity) { camera = entity == null ? this : entity; }

    /** Game mode changes go through NeoForge's event, which may cancel or redirect them. */
    public boolean setGameMode(GameType mode) {
        PlayerEvent.PlayerChangeGameModeEvent event = NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, gameMode.getGameModeForPlayer(), mode));
        if (event.isCanceled() || event.getNewGameMode() == gameMode.getGameModeForPlayer()) return false;
        gameMode.setGameModeForPlayer(event.getNewGameMode());
        return true;
    }

    /** Same-level moves go through the connection's teleport; other levels through changeDimension. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        if (level == level()) connection.teleport(x, y, z, yaw, pitch, Set.of());
        else changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yaw, pitch));
    }

    /** Declared here as in the game, where players change dimension their own way. */
    @Override
    public Entity changeDimension(DimensionTransition transition) { return super.changeDimension(transition); }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        menuCounter = menuCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(menuCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // The game also sends the client an open-screen packet, starts the menu's synchronisation
        // and posts a container-open event; none of these happens here.
        containerMenu = menu;
        return OptionalInt.of(menuCounter);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        tag.putString("Dimension", serverLevel().dimension().location().toString());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", 99)) gameMode.setGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }

    /** One server tick of this player: what stands under it decides whether it is on ground. */
    @Override public void tick() { updateOnGround(); }

    @Override protected void onDeath() {}
}
