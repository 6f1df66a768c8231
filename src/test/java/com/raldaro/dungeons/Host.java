package com.raldaro.dungeons;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Starts the stand-in host with the mod in a folder, as the console does. */
final class Host implements AutoCloseable {
    final Path dir;
    final MinecraftServer server;

    Host(Path dir) throws IOException {
        this.dir = dir;
        server = new MinecraftServer(dir);
        server.start();
    }

    /** The first player to join plays the client; operators get level 4. */
    ServerPlayer join(String name, boolean operator) throws IOException {
        if (operator) server.setOperator(name, 4);
        return server.login(name, server.getPlayerList().getPlayers().isEmpty());
    }

    /** Runs a typed command and returns the chat lines it produced. */
    List<String> command(ServerPlayer player, String line) {
        int before = player.messages().size();
        server.runCommand(player, line);
        return player.messages().subList(before, player.messages().size()).stream().map(c -> c.getString()).toList();
    }

    /** Presses a widget of the client's screen, then runs a tick so the server's answer reaches it, as the console's click does. */
    boolean click(String label) {
        boolean clicked = Minecraft.getInstance().click(label);
        server.tick();
        return clicked;
    }

    @Override
    public void close() throws IOException {
        if (MinecraftServer.current() == server) server.stop();
    }
}
