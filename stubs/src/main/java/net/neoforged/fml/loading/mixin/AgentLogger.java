// Stand-in for the launcher's Mixin logger: WARN and above go to stderr, the rest is dropped.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class AgentLogger extends LoggerAdapterAbstract {
    AgentLogger(String name) { super(name); }

    @Override public String getType() { return "StandIn"; }
    @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
    @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing", t); return t; }
    @Override public void log(Level level, String message, Object... params) {
        FormattedMessage m = new FormattedMessage(message, params);
        if (m.hasThrowable()) log(level, m.getMessage(), m.getThrowable()); else log(level, m.getMessage(), (Throwable) null);
    }
    @Override public void log(Level level, String message, Throwable t) {
        // Levels below WARN are dropped, while Mixin's Log4j adapter hands every level on to
        // Log4j.
        if (level.compareTo(Level.WARN) > 0) return;
        System.err.println("[Mixin/" + level + "] " + message);
        if (t != null) t.printStackTrace();
    }
}
