// Stand-in for Unbreakable's per-server store: the area book, edited atomically; protected blocks resist breaking.
package com.raldaro.unbreakable;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class Unbreakable {
    private static final Map<MinecraftServer, Unbreakable> STORES = new WeakHashMap<>();
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private volatile AreaBook book = new AreaBook();

    private Unbreakable() {
    }

    /** The server's store, created empty on first use. */
    public static synchronized Unbreakable store(MinecraftServer server) {
        return STORES.computeIfAbsent(server, s -> new Unbreakable());
    }

    /** Registers the game-bus listener once per JVM: breaking a protected block is cancelled. */
    public static void bootstrap() {
        if (!STARTED.compareAndSet(false, true)) return;
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, Unbreakable::onBreak);
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && level.getServer() != null
                && store(level.getServer()).book().protects(level.dimension().location().toString(), event.getPos().asLong())) {
            event.setCanceled(true);
        }
    }

    /** The current book; read it, change it only through edit. */
    public AreaBook book() {
        return book;
    }

    /** Runs the edit on a copy and keeps the copy only if the edit completes. */
    public synchronized void edit(Consumer<AreaBook> edit) {
        AreaBook copy = book.copy();
        edit.accept(copy);
        book = copy;
    }
}
