// Stand-in for Cinematic Teleport's main class: the shared teleport service and its game-bus listeners.
package com.raldaro.cinematicteleport;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CinematicTeleport {
    public static final TeleportService TELEPORTS = new TeleportService();
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private CinematicTeleport() {
    }

    /** Registers the game-bus listeners once per JVM: journeys tick after each server tick and end with the server. */
    public static void bootstrap() {
        if (!STARTED.compareAndSet(false, true)) return;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> TELEPORTS.tick());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> TELEPORTS.clear());
    }
}
