// Stand-in for NeoForge's FML mod loader: finds, constructs and wires mods.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.MixinAgent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static boolean loaded;
    private static RuntimeException failure;

    private ModLoader() {}

    /** Points FMLPaths at {@code gameDir}; the first call in a JVM also loads every mod found on the class path. */
    public static synchronized void load(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + FMLPaths.CONFIGDIR.get(), e);
        }
        if (failure != null) throw failure;
        if (loaded) return;
        loaded = true;
        try {
            loadMods();
        } catch (RuntimeException e) {
            throw failure = e;
        } catch (Exception e) {
            throw failure = new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void loadMods() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources(MixinAgent.MODS_TOML))) {
            String toml;
            try (InputStream in = url.openStream()) { toml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            List<String> ids = MixinAgent.tomlValues(toml, "mods", "modId");
            List<String> skipped = new ArrayList<>();
            for (String config : MixinAgent.tomlValues(toml, "mixins", "config")) {
                try (InputStream in = loader.getResourceAsStream(config)) {
                    if (in == null) throw new IllegalStateException("Missing mixin config " + config);
                    skipped.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("package").getAsString() + ".");
                }
            }
            List<Class<?>> mods = new ArrayList<>();
            List<Class<?>> subscribers = new ArrayList<>();
            for (String name : annotatedClasses(url, skipped)) {
                Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(Mod.class) && onClient(type.getAnnotation(Mod.class).dist())) mods.add(type);
                if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
            }
            // Common entry classes first, then the client-only ones, as FML orders a mod's entry points.
            mods.sort(Comparator.comparing((Class<?> c) -> c.getAnnotation(Mod.class).dist().length == 1).thenComparing(Class::getName));
            for (Class<?> type : mods) {
                IEventBus bus = buses.computeIfAbsent(type.getAnnotation(Mod.class).value(), id -> BusBuilder.builder().build());
                construct(type, bus);
            }
            for (Class<?> type : subscribers) {
                EventBusSubscriber info = type.getAnnotation(EventBusSubscriber.class);
                String id = info.modid().isEmpty() && !ids.isEmpty() ? ids.get(0) : info.modid();
                if (!ids.contains(id) || !onClient(info.value())) continue;
                (info.bus() == EventBusSubscriber.Bus.MOD ? buses.computeIfAbsent(id, k -> BusBuilder.builder().build()) : NeoForge.EVENT_BUS).register(type);
            }
        }
        // Only these two mod-bus events are posted, while FML also fires registry and lifecycle
        // events such as FMLCommonSetupEvent and FMLClientSetupEvent.
        for (IEventBus bus : buses.values()) bus.post(new RegisterPayloadHandlersEvent());
        for (IEventBus bus : buses.values()) bus.post(new RegisterDimensionSpecialEffectsEvent());
    }

    /**
     * The side is always CLIENT in this stub, while FML takes it from the running environment, so
     * a dedicated server would see DEDICATED_SERVER.
     */
    private static boolean onClient(Dist[] dists) { return Arrays.asList(dists).contains(Dist.CLIENT); }

    private static void construct(Class<?> type, IEventBus bus) throws Exception {
        // Only the first public constructor is used and only IEventBus and Dist parameters are
        // filled, while NeoForge can also pass the mod's ModContainer.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> param = constructor.getParameterTypes()[i];
            if (param == IEventBus.class) args[i] = bus;
            else if (param == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException("Cannot supply " + param.getName() + " to " + type.getName());
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    /** Names of the classes beside the mods.toml at {@code url} that carry @Mod or @EventBusSubscriber. */
    private static List<String> annotatedClasses(URL url, List<String> skipped) throws Exception {
        String spec = url.toString();
        String rootSpec = spec.substring(0, spec.length() - MixinAgent.MODS_TOML.length());
        FileSystem jar = null;
        Path root;
        if (spec.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(Path.of(URI.create(rootSpec.substring(4, rootSpec.length() - 2))));
            root = jar.getPath("/");
        } else {
            root = Path.of(URI.create(rootSpec));
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) continue;
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                if (skipped.stream().anyMatch(className::startsWith)) continue;
                boolean[] marked = { false };
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals(MOD) || descriptor.equals(SUBSCRIBER)) marked[0] = true;
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (marked[0]) names.add(className);
            }
        } finally {
            if (jar != null) jar.close();
        }
        return names;
    }
}
