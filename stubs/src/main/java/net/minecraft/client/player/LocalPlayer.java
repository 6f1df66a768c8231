// Stand-in for Minecraft's client player: the client's view of the logged-in server player, moved to match it every tick.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input;
    private final Player serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        this.input = new KeyboardInput(minecraft.options);
        sync();
    }

    // The server's player object this client plays.
    public Player serverPlayer() {
        return serverPlayer;
    }

    public void sync() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
    }

    // Closing a container on the client closes it on the server (the close packet).
    public void closeContainer() {
        serverPlayer.closeContainer();
    }

    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    public boolean isCreative() {
        return serverPlayer.isCreative();
    }
}
