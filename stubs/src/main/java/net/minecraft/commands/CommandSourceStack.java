// Stand-in for Minecraft's command source: who runs the command, where, and with what permission.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission) { this.server = server; this.player = player; this.permission = permission; }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return player; }
    public ServerPlayer getPlayer() { return player; }
    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.overworld(); }
    public Vec3 getPosition() { return player != null ? player.position() : Vec3.ZERO; }
    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw CommandSyntaxException.error("A player is required to run this command here");
        return player;
    }

    /**
     * Ignores broadcast; in Minecraft, true also tells other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { if (player != null) player.sendSystemMessage(message.get()); else server.log(message.get().getString()); }
    public void sendFailure(Component message) { if (player != null) player.sendSystemMessage(message); else server.log(message.getString()); }
}
