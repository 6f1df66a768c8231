// Stand-in for Cinematic Teleport's service: timed journeys that end with a teleport of the player.
package com.raldaro.cinematicteleport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class TeleportService {
    /** Length of every journey in server ticks. */
    public static final int DURATION = 60;
    private final Map<UUID, Journey> journeys = new LinkedHashMap<>();

    private static final class Journey {
        private final UUID id = UUID.randomUUID();
        private final ServerPlayer player;
        private final ServerLevel level;
        private final Vec3 target;
        private int ticks;

        Journey(ServerPlayer player, ServerLevel level, Vec3 target) {
            this.player = player;
            this.level = level;
            this.target = target;
        }
    }

    /** Starts a journey; null when it started, else why not. */
    public String begin(ServerPlayer player, ServerLevel level, Vec3 target) {
        if (journeys.containsKey(player.getUUID())) return "A journey is already under way.";
        String unsafe = validateDestination(player, level, target);
        if (unsafe != null) return unsafe;
        Journey journey = new Journey(player, level, target);
        journeys.put(player.getUUID(), journey);
        send(journey, SequencePayload.Phase.DEPARTURE, false);
        return null;
    }

    public boolean active(UUID player) {
        return journeys.containsKey(player);
    }

    /** Stops the player's journey where they stand; false when there was none. */
    public boolean cancel(ServerPlayer player) {
        Journey journey = journeys.remove(player.getUUID());
        if (journey == null) return false;
        send(journey, SequencePayload.Phase.END, false);
        return true;
    }

    /** Null when the player can stand at pos: solid floor, two free blocks, inside build limits and border. */
    public static String validateDestination(ServerPlayer player, ServerLevel level, Vec3 pos) {
        if (level == null) return "The destination world is unavailable.";
        if (!Double.isFinite(pos.x) || !Double.isFinite(pos.y) || !Double.isFinite(pos.z)) return "The destination is not a place.";
        BlockPos feet = BlockPos.containing(pos.x, pos.y, pos.z);
        if (feet.getY() - 1 < level.getMinBuildHeight() || feet.getY() + 1 >= level.getMaxBuildHeight()) return "The destination is outside the build limits.";
        if (!level.getWorldBorder().isWithinBounds(feet)) return "The destination is outside the world border.";
        if (!level.getBlockState(feet.below()).blocksMotion()) return "The destination has no solid floor.";
        if (level.getBlockState(feet).blocksMotion() || level.getBlockState(feet.above()).blocksMotion()) return "The destination is obstructed.";
        return null;
    }

    /** Advances every journey by one tick; finished ones teleport their player. */
    void tick() {
        for (Iterator<Journey> it = new ArrayList<>(journeys.values()).iterator(); it.hasNext(); ) {
            Journey journey = it.next();
            if (journeys.get(journey.player.getUUID()) != journey) continue;
            if (journey.player.isRemoved()) {
                end(journey, it, "The traveller is gone.");
            } else if (++journey.ticks >= DURATION) {
                Vec3 t = journey.target;
                journey.player.teleportTo(journey.level, t.x, t.y, t.z, journey.player.getYRot(), journey.player.getXRot());
                boolean arrived = journey.player.serverLevel() == journey.level && journey.player.position().distanceToSqr(t) < 1.0E-4;
                end(journey, it, arrived ? null : "The teleport was refused.");
            }
        }
    }

    /** Ends a journey: null message on arrival, otherwise why it failed (told to the player). */
    private void end(Journey journey, Iterator<Journey> iterator, String message) {
        iterator.remove();
        journeys.remove(journey.player.getUUID(), journey);
        send(journey, SequencePayload.Phase.END, message == null);
        if (message != null) journey.player.sendSystemMessage(Component.literal(message));
    }

    void clear() {
        journeys.clear();
    }

    private void send(Journey journey, SequencePayload.Phase phase, boolean complete) {
        ServerPlayer p = journey.player;
        TeleportNetwork.send(p, new SequencePayload(p.getUUID(), journey.id, phase, journey.level.dimension().location(),
                journey.target, p.getYRot(), p.getXRot(), "", LandingPose.STAND, complete));
    }
}
