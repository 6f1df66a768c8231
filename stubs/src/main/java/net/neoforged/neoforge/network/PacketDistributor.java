// Stand-in for NeoForge's packet sending: round-trips payloads through their codecs and delivers them in process (to the client on its next tick).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static final Map<UUID, List<CustomPacketPayload>> RECEIVED = new ConcurrentHashMap<>();

    private PacketDistributor() {}

    /** Every payload sent to the player with this UUID (decoded, as the client got it), oldest first; live list. */
    public static List<CustomPacketPayload> received(UUID player) {
        return RECEIVED.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>());
    }

    /** Forgets every player's received payloads (e.g. when a new server starts). */
    public static void clearReceived() { RECEIVED.clear(); }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) send(player, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        receive(payload);
        for (CustomPacketPayload more : payloads) receive(more);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.Entry<?> entry = NetworkRegistry.TO_CLIENT.get(payload.type().id());
        if (entry == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client!");
        CustomPacketPayload decoded = roundTrip(entry, payload);
        received(player.getUUID()).add(decoded);
        Minecraft mc = Minecraft.getInstance();
        Player client = mc == null ? null : mc.player;
        if (client != null && client.getUUID().equals(player.getUUID())) mc.deliver(() -> handle(entry, decoded, mc.player));
    }

    private static void receive(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = MinecraftServer.current();
        if (mc == null || mc.player == null || server == null) return; // not connected: the payload goes nowhere
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender != null) receive(sender, payload);
    }

    /** A payload arriving at the server from this player's client, as every player's connection carries it. */
    public static void receive(ServerPlayer sender, CustomPacketPayload payload) {
        NetworkRegistry.Entry<?> entry = NetworkRegistry.TO_SERVER.get(payload.type().id());
        if (entry == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the server!");
        // Runs the handler at once on the calling thread; NeoForge by default hands it to the main
        // thread.
        handle(entry, roundTrip(entry, payload), sender);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(NetworkRegistry.Entry<T> entry, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        entry.codec().encode(buf, (T) payload);
        T decoded = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " was larger than I expected, found " + buf.readableBytes() + " bytes extra");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(NetworkRegistry.Entry<T> entry, CustomPacketPayload payload, Player player) {
        entry.handler().handle((T) payload, () -> player);
    }
}
