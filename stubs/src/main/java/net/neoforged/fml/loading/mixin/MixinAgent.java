// Stand-in for the launcher's class transformation: a Java agent that starts Mixin and weaves classes as they load.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String[] SKIPPED = { "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/asm/", "net/neoforged/fml/loading/mixin/" };
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : modsToml("mixins", "config")) Mixins.addConfiguration(config);
        AgentPlatform.phases.accept(MixinEnvironment.Phase.INIT);
        AgentPlatform.phases.accept(MixinEnvironment.Phase.DEFAULT);
        transformer = AgentMixinService.transformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader == null || BUSY.get()) return null;
                for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
                BUSY.set(true);
                try {
                    byte[] woven = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return woven == bytes ? null : woven;
                } catch (Throwable t) {
                    System.err.println("Mixin failed on " + name + ":");
                    t.printStackTrace();
                    System.err.flush();
                    // A failed weave halts the JVM at once, skipping shutdown hooks, instead of
                    // failing only that class load.
                    Runtime.getRuntime().halt(1);
                    return null;
                } finally {
                    BUSY.set(false);
                }
            }
        });
    }

    /** Every value of {@code key} in {@code [[table]]} sections of the mods.toml files on the class path. */
    public static List<String> modsToml(String table, String key) {
        List<String> values = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
                try (InputStream in = url.openStream()) {
                    values.addAll(tomlValues(new String(in.readAllBytes(), StandardCharsets.UTF_8), table, key));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
        return values;
    }

    public static List<String> tomlValues(String toml, String table, String key) {
        List<String> values = new ArrayList<>();
        // Only double-quoted values on one line are found, while TOML also allows single-quoted,
        // multi-line and escaped strings, which this pattern misses or cuts at the first inner
        // quote.
        Pattern entry = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*=\\s*\"([^\"]*)\".*");
        String section = "";
        for (String line : toml.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) section = trimmed.replaceAll("[\\[\\]\\s]", "");
            Matcher m = entry.matcher(line);
            if (section.equals(table) && m.matches()) values.add(m.group(1));
        }
        return values;
    }
}
