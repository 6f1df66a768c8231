// Stand-in for Cinematic Teleport's network: keeps the payloads sent to each player instead of sending them.
package com.raldaro.cinematicteleport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class TeleportNetwork {
    private static final Map<UUID, List<SequencePayload>> SENT = new ConcurrentHashMap<>();

    private TeleportNetwork() {
    }

    public static void send(ServerPlayer player, SequencePayload payload) {
        SENT.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(payload);
    }

    /** Payloads the player has received so far, oldest first. */
    public static List<SequencePayload> received(UUID player) {
        return List.copyOf(SENT.getOrDefault(player, List.of()));
    }

    public static void clear() {
        SENT.clear();
    }
}
