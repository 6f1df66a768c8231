// Stand-in for Colossal Bosses' main class: its entity id and game-bus listeners (bosses kept in their arena).
package com.adcustom.colossalbosses;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ColossalBosses {
    public static final String MOD_ID = "colossalbosses";
    public static final ResourceLocation STONE_COLOSSUS = ResourceLocation.fromNamespaceAndPath(MOD_ID, "stone_colossus");
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final List<StoneColossus> BOSSES = new ArrayList<>();

    private ColossalBosses() {
    }

    /** Registers the game-bus listeners once per JVM. */
    public static void bootstrap() {
        if (!STARTED.compareAndSet(false, true)) return;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> BOSSES.clear());
    }

    static void track(StoneColossus boss) {
        BOSSES.add(boss);
    }

    /** Forgets removed bosses; a living boss that left its arena is put back at its origin. */
    private static void tick() {
        BOSSES.removeIf(StoneColossus::isRemoved);
        for (StoneColossus boss : BOSSES) {
            if (boss.isAlive() && !boss.inArena(boss.position())) boss.returnToOrigin();
        }
    }
}
