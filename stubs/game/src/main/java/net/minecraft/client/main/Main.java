// Stand-in of the game client and its loaders: the launcher. It loads the mod as Fabric or NeoForge would, shows
// the title screen, runs the client and the console.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import feedstub.game.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandBuildContext;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Options: {@code --loader fabric|neoforge} (default fabric), {@code --gameDir DIR} (default run),
 * {@code --username NAME} (default Player), {@code --uuid ID} (default: the offline id of the name),
 * {@code --xuid ID} (none: an offline profile). {@link #main} then reads console lines from stdin until
 * {@code quit} or the end of the input.
 */
public final class Main {
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static Console console;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Console c = launch(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            if (!line.isBlank() && !line.startsWith("#")) c.run(line);
        }
        c.quit();
        System.exit(0);
    }

    /** Starts the game headless in this JVM (no stdin), loads the mod, returns once the title screen is shown. */
    public static synchronized Console launch(String... args) {
        if (console != null) return console;
        System.setProperty("java.awt.headless", "true");
        // The event bus logs through Log4j's API; without this it first complains that no Log4j core is there.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Map<String, String> options = new HashMap<>();
        // The game parses options with a library that also takes flags without a value; here each
        // option needs one, and an unpaired last argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("not an option: " + args[i]);
            options.put(args[i].substring(2), args[i + 1]);
        }
        String loader = options.getOrDefault("loader", "fabric");
        if (!loader.equals("fabric") && !loader.equals("neoforge")) throw new IllegalArgumentException("--loader fabric|neoforge");
        File gameDir = new File(options.getOrDefault("gameDir", "run")).getAbsoluteFile();
        gameDir.mkdirs();
        String name = options.getOrDefault("username", "Player");
        UUID id = options.containsKey("uuid")
                ? UUID.fromString(options.get("uuid").replaceFirst("^(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})$", "$1-$2-$3-$4-$5"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = new Minecraft(gameDir, new User(name, id, Optional.ofNullable(options.get("xuid")).filter(s -> !s.isBlank())),
                loader.equals("fabric"));
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        CompletableFuture<Void> ready = new CompletableFuture<>();
        mc.start(() -> {
            try {
                if (loader.equals("neoforge")) loadNeoForge();
                else loadFabric();
                CommandBuildContext context = new CommandBuildContext() { };
                // Fabric and NeoForge fire these when the client gets a server's command tree;
                // this stub fires them once at start, with one dispatcher for the whole run.
                if (mc.fabric) ClientCommandRegistrationCallback.EVENT.invoker().register(cast(dispatcher), context);
                NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(cast(dispatcher), context));
                mc.setScreen(new TitleScreen());
                mc.renderFrame();
                ready.complete(null);
            } catch (Throwable t) {
                ready.completeExceptionally(t);
            }
        });
        try {
            ready.join();
        } catch (RuntimeException e) {
            try {
                mc.stop();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("the game failed to start", e.getCause());
        }
        return console = new Console(mc, dispatcher);
    }

    @SuppressWarnings("unchecked")
    private static <S> CommandDispatcher<S> cast(CommandDispatcher<?> dispatcher) {
        return (CommandDispatcher<S>) dispatcher;
    }

    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Fabric: each fabric.mod.json on the class path; every class of its entrypoints.client is made and initialised. */
    private static void loadFabric() throws Exception {
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject entrypoints = JsonParser.parseString(read(url)).getAsJsonObject().getAsJsonObject("entrypoints");
            // Fabric runs main entrypoints before client ones; this stub runs only the client
            // list.
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                // Fabric also accepts class::member references and language adapters; this stub
                // reads the value only as a class name.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /** NeoForge: each META-INF/neoforge.mods.toml; the classes beside it marked @EventBusSubscriber for its mod go on the game bus;
     * then the key mappings are registered and the client is set up. */
    private static void loadNeoForge() throws Exception {
        Pattern modIdLine = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Matcher m = modIdLine.matcher(read(url));
            if (!m.find()) continue;
            // NeoForge also constructs each mod's @Mod class and routes mod-bus subscribers to
            // that mod's bus; this stub registers every found class on the game bus.
            for (String name : subscribers(url, m.group(1))) NeoForge.EVENT_BUS.register(Class.forName(name));
        }
        // In NeoForge these events go to each mod's own bus; this stub posts them on the game bus.
        NeoForge.EVENT_BUS.post(new RegisterKeyMappingsEvent());
        NeoForge.EVENT_BUS.post(new FMLClientSetupEvent());
    }

    /** The classes (in the jar or folder holding {@code toml}) marked for {@code modId} and the client, found with ASM. */
    private static List<String> subscribers(URL toml, String modId) throws Exception {
        List<String> found = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = new JarFile(Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI()).toFile())) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) scan(jar.getInputStream(e).readAllBytes(), modId, found);
                }
            }
        } else {
            try (Stream<Path> files = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) scan(Files.readAllBytes(f), modId, found);
            }
        }
        return found;
    }

    private static void scan(byte[] bytes, String modId, List<String> found) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(SUBSCRIBER)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    private String mod = "";
                    private boolean client = true;

                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals("modid")) mod = (String) value;
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!name.equals("value")) return null;
                        client = false;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String d, String value) {
                                if (value.equals("CLIENT")) client = true;
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (client && (mod.isEmpty() || mod.equals(modId))) found.add(reader.getClassName().replace('/', '.'));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
