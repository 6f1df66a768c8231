// Stand-in for the game's launcher: a console that runs the integrated server and client with the installed mods.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Usage: Main [--run folder] name... ; the first player is an operator and plays the client.
 * Lines: "/command" (the client's player), "name /command", "tick N", "screen", "click label", "type label = text", "scroll N",
 * "play name" (the client plays as that player), "quit".
 */
public final class Main {
    private Main() {}

    /**
     * The game's server entry point starts a dedicated server from its own options and
     * server.properties; this one takes only --run and player names, and runs the console loop
     * below on the calling thread.
     */
    public static void main(String[] args) throws Exception {
        Path run = Path.of("run");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) if (args[i].equals("--run")) run = Path.of(args[++i]); else names.add(args[i]);
        if (names.isEmpty()) names.add("Dev");
        MinecraftServer server = new MinecraftServer(run);
        server.chatListener = (player, message) -> {
            StringBuilder links = new StringBuilder();
            for (var part : message.getSiblings()) if (part.getStyle().getClickEvent() != null) links.append("\n    ").append(part.getString()).append(" runs ").append(part.getStyle().getClickEvent().getValue());
            System.out.println("[" + player.getGameProfile().getName() + "] " + message.getString() + links);
        };
        try {
            server.start();
        } catch (RuntimeException error) {
            System.out.println("Server start-up stopped: " + error.getMessage());
            System.exit(1);
        }
        server.setOperator(names.getFirst(), 4);
        List<ServerPlayer> players = new ArrayList<>();
        for (String name : names) players.add(server.login(name, players.isEmpty()));
        System.out.println("Server started in " + run.toAbsolutePath() + " with " + String.join(", ", names) + ". Type /commands, tick N, screen, click <label>, type <label> = <text>, scroll <n>, play <name> or quit.");
        String client = names.getFirst();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                if (line.startsWith("tick")) server.tick(line.length() > 4 ? Integer.parseInt(line.substring(5).strip()) : 1);
                else if (line.equals("screen")) { Minecraft.getInstance().renderFrame(0); System.out.println(Minecraft.getInstance().describeScreen()); }
                else if (line.startsWith("scroll ")) Minecraft.getInstance().scroll(Double.parseDouble(line.substring(7).strip()));
                else if (line.startsWith("play ")) { ServerPlayer player = server.getPlayerList().getPlayerByName(line.substring(5).strip()); if (player == null) System.out.println("Unknown player."); else { server.playClient(player); client = player.getGameProfile().getName(); System.out.println("The client plays as " + client + "."); } }
                else if (line.startsWith("click ")) { System.out.println(Minecraft.getInstance().click(line.substring(6).strip()) ? "Clicked." : "No such widget."); server.tick(1); }
                else if (line.startsWith("type ") && line.contains("=")) System.out.println(Minecraft.getInstance().type(line.substring(5, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip()) ? "Typed." : "No such text field.");
                else {
                    int space = line.indexOf(' ');
                    ServerPlayer player = line.startsWith("/") ? server.getPlayerList().getPlayerByName(client) : server.getPlayerList().getPlayerByName(line.substring(0, Math.max(0, space)));
                    if (player == null) { System.out.println("Unknown player or command: " + line); continue; }
                    server.runCommand(player, line.startsWith("/") ? line : line.substring(space + 1).strip());
                    server.tick(20);
                }
            } catch (RuntimeException error) {
                System.out.println("Error: " + error);
            }
        }
        server.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }
}
