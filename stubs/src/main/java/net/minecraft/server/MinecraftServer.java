// Stand-in for Minecraft's integrated server: world folders, levels, players, commands and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class MinecraftServer {
    private static MinecraftServer current;
    private final Path runDir, worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    /**
     * Operator levels live only in memory, keyed by lower-cased name; the game keeps operators in
     * ops.json keyed by profile.
     */
    private final Map<String, Integer> operators = new HashMap<>();
    private final Commands commands = new Commands();
    private final Thread thread = Thread.currentThread();
    /**
     * Game time starts at zero for every server and is never saved, whereas the game keeps it in
     * the saved level data.
     */
    private long gameTime;
    private int tickCount;
    private UUID clientPlayer;
    /** Receives every chat line a player gets, for the console. */
    public BiConsumer<ServerPlayer, Component> chatListener = (p, c) -> {};

    public MinecraftServer(Path runDir) { this.runDir = runDir; worldDir = runDir.resolve("world"); }

    public static MinecraftServer current() { return current; }

    /** Loads the mods once per JVM, creates the levels, registers commands and posts ServerStartedEvent. */
    public void start() throws IOException {
        Bootstrap.bootStrap();
        ModLoader.load(runDir);
        Files.createDirectories(getWorldPath(LevelResource.PLAYER_DATA_DIR));
        PacketDistributor.clearReceived();
        // Only the overworld and the mods' own dimension files make levels here; the game also
        // creates the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionType(-64, 384, ResourceLocation.withDefaultNamespace("overworld")), true));
        dataPackDimensions();
        current = this;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One level for every data/<namespace>/dimension/<path>.json of the loaded mods. */
    private void dataPackDimensions() throws IOException {
        for (URL url : java.util.Collections.list(MinecraftServer.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path root = root(url);
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(p -> p.getParent().getFileName().toString().equals("dimension") && p.toString().endsWith(".json")).toList()) {
                    String namespace = data.relativize(file).getName(0).toString(), path = file.getFileName().toString().replace(".json", "");
                    ResourceLocation type = ResourceLocation.parse(json(file).get("type").getAsString());
                    JsonObject typeJson = json(root.resolve("data/" + type.getNamespace() + "/dimension_type/" + type.getPath() + ".json"));
                    ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(namespace, path));
                    // Only min_y, height and effects of the dimension type are read, and these
                    // levels are void instead of generated by the dimension's generator.
                    levels.put(key, new ServerLevel(this, key, new DimensionType(typeJson.get("min_y").getAsInt(), typeJson.get("height").getAsInt(), ResourceLocation.parse(typeJson.get("effects").getAsString())), false));
                }
            }
        }
    }

    private static Path root(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
            }
            return Path.of(uri).getParent().getParent();
        } catch (java.net.URISyntaxException e) { throw new IOException(e); }
    }

    private static JsonObject json(Path file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) { return JsonParser.parseReader(reader).getAsJsonObject(); }
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public long getGameTime() { return gameTime; }
    public void setOperator(String name, int level) { operators.put(name.toLowerCase(java.util.Locale.ROOT), level); }
    public int getProfilePermissions(GameProfile profile) { return operators.getOrDefault(profile.getName().toLowerCase(java.util.Locale.ROOT), 0); }
    public void onChat(ServerPlayer player, Component message) { chatListener.accept(player, message); }
    public void log(String message) { System.out.println("[Server] " + message); }

    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /**
     * Logs a player in, from playerdata/<uuid>.dat when it exists (else at spawn), and posts
     * PlayerLoggedInEvent; {@code client} makes the client stand-in play as this player.
     */
    public ServerPlayer login(String name, boolean client) throws IOException {
        GameProfile profile = new GameProfile(offlineId(name), name);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        Path file = getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(profile.getId() + ".dat");
        if (Files.exists(file)) {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ServerLevel level = getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension").isEmpty() ? "minecraft:overworld" : tag.getString("Dimension"))));
            player.setLevel(level == null ? overworld() : level);
            player.load(tag);
        } else {
            var spawn = overworld().getSharedSpawnPos();
            player.moveTo(spawn.getX() + .5, spawn.getY(), spawn.getZ() + .5, 0, 0);
        }
        player.serverLevel().addFreshEntity(player);
        playerList.getPlayers().add(player);
        if (client) { clientPlayer = player.getUUID(); Minecraft.getInstance().login(player); }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The client stand-in plays as this player from now on, as if the user switched game windows. */
    public void playClient(ServerPlayer player) {
        if (clientPlayer != null) Minecraft.getInstance().logout();
        clientPlayer = player.getUUID();
        Minecraft.getInstance().login(player);
    }

    /** PlayerLoggedOutEvent while the player is still in the world, then the save, then removal. */
    public void logout(ServerPlayer player) throws IOException {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.level().removeEntity(player);
        playerList.getPlayers().remove(player);
        if (player.getUUID().equals(clientPlayer)) { clientPlayer = null; Minecraft.getInstance().logout(); }
    }

    public void savePlayer(ServerPlayer player) throws IOException {
        NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat"));
    }

    /** A command typed by this player, as chat with a leading slash. */
    public int runCommand(ServerPlayer player, String line) {
        return commands.performPrefixedCommand(new CommandSourceStack(this, player, getProfilePermissions(player.getGameProfile())), line);
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Only players tick here; levels, other entities and level tick events are not run, unlike
        // the game's tick.
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection.disconnectReason() != null) continue;
            player.tick();
            // NeoForge posts a PlayerTickEvent.Pre before each player's tick as well; this stub
            // posts only Post.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        if (clientPlayer != null) Minecraft.getInstance().tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        gameTime++;
        tickCount++;
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) if (player.connection.disconnectReason() != null) {
            try { logout(player); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        }
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    /** The game's stop: stopping event, every player logged out and saved, then the stopped event. */
    public void stop() throws IOException {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) logout(player);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (current == this) current = null;
    }

    /** A crash: the server is dropped with no events and no saves; its folders stay as they are. */
    public void halt() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.discard();
        playerList.getPlayers().clear();
        if (clientPlayer != null) { clientPlayer = null; Minecraft.getInstance().logout(); }
        if (current == this) current = null;
    }

}
