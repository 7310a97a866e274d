// Stand-in of the loaders' mixin bootstrap: a Java agent that applies the mod's mixins with the real Mixin library.
package feedstub.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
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

/**
 * {@code -javaagent:feed-game-stub.jar[=fabric|neoforge]}. Without an argument the mode is taken from
 * {@code --loader neoforge} on the command line, else Fabric. The mixin configs are the ones the mod's
 * {@code fabric.mod.json} ({@code mixins}) or {@code META-INF/neoforge.mods.toml} ({@code [[mixins]] config}) names.
 */
public final class MixinAgent {
    private static final Pattern TOML_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");

    private MixinAgent() {}

    public static void premain(String arg, Instrumentation inst) throws Exception {
        String command = System.getProperty("sun.java.command", "");
        boolean neo = arg != null && !arg.isBlank() ? arg.trim().equals("neoforge")
                : command.matches(".*--loader[ =]neoforge\\b.*");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : neo ? neoForgeConfigs() : fabricConfigs()) Mixins.addConfiguration(config);
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinServiceStandIn.transformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Classes of the JDK and of the machinery itself are never mixin targets.
                if (loader == null || name == null || redefined != null || name.startsWith("org/spongepowered/")
                        || name.startsWith("org/objectweb/asm/") || name.startsWith("feedstub/agent/")) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // A failure here would otherwise vanish inside the JVM's class loading.
                    System.err.println("[mixin] " + name + ": " + t);
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }

    static List<String> fabricConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("mixins");
                if (mixins == null) continue;
                for (JsonElement e : mixins.getAsJsonArray())
                    configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        return configs;
    }

    static List<String> neoForgeConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                String table = "";
                // Lines are matched with a regex instead of a TOML parser, so only a double-quoted
                // config key on its own line inside a [[mixins]] table is found; NeoForge reads
                // the whole TOML.
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (line.trim().startsWith("[")) table = line.trim();
                    Matcher m = TOML_CONFIG.matcher(line);
                    if (table.equals("[[mixins]]") && m.find()) configs.add(m.group(1));
                }
            }
        }
        return configs;
    }
}
