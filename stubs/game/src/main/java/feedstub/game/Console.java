// Stand-in of the game client: the console, the stand-in's keyboard, mouse, display and chat.
package feedstub.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * The console. It reads lines (from stdin, or {@link #run}); the same verbs are public methods here.
 * <pre>
 * key NAME            a key press: GLFW names (A-Z, 0-9, F1-F25, ESCAPE, ENTER, KP_ENTER, TAB, SPACE, BACKSPACE,
 *                     DELETE, INSERT, LEFT, RIGHT, UP, DOWN, HOME, END, PAGE_UP, PAGE_DOWN, punctuation such as
 *                     MINUS or PERIOD), optionally after ctrl+ / shift+ / alt+ (e.g. ctrl+ENTER, ctrl+shift+TAB)
 * type TEXT           types the characters of TEXT into the open screen (no key presses)
 * click X Y           a left click (press, release) at X Y in GUI units
 * click TEXT          a left click on the centre of TEXT as drawn in the last frame: an exact text before one that
 *                     only contains it; of several, the first drawn in the topmost stratum (a dialog before its backdrop)
 * scroll X Y AMOUNT   the wheel at X Y (positive = up)
 * wait TICKS          waits TICKS client ticks (20 a second)
 * shot FILE.png       writes the last frame (854x480)
 * screen              the open screen and every text of the last frame (format below)
 * quit
 * /COMMAND            a client command (the mods' dispatcher), else one of the game's own:
 *                     /join  /leave  /kill [CAUSE]  /respawn  /tp X Y Z [overworld|the_nether|the_end]
 *                     /advancement ID [TITLE] (completes it; no TITLE: an advancement without display)
 *                     /gamemode survival|creative
 * </pre>
 * Each verb runs on the client thread and returns once the client has done one more tick and frame after it.
 * <p>Output, one line each (everything but the answer to {@code screen} is also kept, see {@link #printed()}):
 * <pre>
 * [chat] TEXT {PIECE -> ACTION "VALUE"}...   a chat message (a line break shows as \n); then each piece of it
 *                                            with a click event (ACTION run_command or suggest_command)
 * [toast] TITLE | MESSAGE                    a system toast
 * [sound] ID pitch=P volume=V                a sound played
 * [uri] URI                                  a link opened in the browser
 * [file] PATH                                a file or folder opened
 * [clipboard] TEXT                           text copied to the clipboard
 * screen CLASS | screen none                 the answer to "screen": the open screen's class name, then
 * text X Y W H TEXT                          one line per text drawn in the last frame (box in GUI units)
 * [console] MESSAGE                          the console's own errors
 * </pre>
 */
public final class Console {
    private static final List<String> PRINTED = new CopyOnWriteArrayList<>();
    private static StringBuilder capture;

    private final Minecraft minecraft;
    private final CommandDispatcher<Object> dispatcher;

    public Console(Minecraft minecraft, CommandDispatcher<Object> dispatcher) {
        this.minecraft = minecraft;
        this.dispatcher = dispatcher;
    }

    /** Prints a line of what the game shows outside screens, and keeps it. */
    public static void emit(String line) {
        String one = line.replace("\n", "\\n");
        synchronized (Console.class) {
            PRINTED.add(one);
            System.out.println(one);
            if (capture != null) capture.append(one).append('\n');
        }
    }

    private static void say(String text) {
        synchronized (Console.class) {
            System.out.println(text);
            if (capture != null) capture.append(text).append('\n');
        }
    }

    /** Every line printed so far (chat, toasts, sounds, links, files, clipboard). */
    public List<String> printed() {
        return List.copyOf(PRINTED);
    }

    /** Runs one console line; returns what it printed (errors as [console] lines). */
    public String run(String line) {
        return capture(() -> {
            String trimmed = line.stripLeading();
            int space = trimmed.indexOf(' ');
            String verb = space < 0 ? trimmed : trimmed.substring(0, space);
            String arg = space < 0 ? "" : trimmed.substring(space + 1);
            if (verb.startsWith("/")) {
                doCommand(trimmed);
                return;
            }
            String[] a = arg.strip().split(" +");
            switch (verb) {
                case "key" -> key(arg.strip());
                case "type" -> type(arg);
                case "click" -> {
                    if (a.length == 2 && a[0].matches("-?\\d+") && a[1].matches("-?\\d+")) click(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                    else click(arg.strip());
                }
                case "scroll" -> scroll(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Double.parseDouble(a[2]));
                case "wait" -> waitTicks(Integer.parseInt(a[0]));
                case "shot" -> shot(Path.of(arg.strip()));
                case "screen" -> say(screen());
                case "quit" -> quit();
                default -> say("[console] unknown verb: " + verb);
            }
        });
    }

    private synchronized String capture(Runnable verb) {
        StringBuilder out = new StringBuilder();
        synchronized (Console.class) {
            capture = out;
        }
        try {
            verb.run();
        } catch (RuntimeException e) {
            say("[console] error: " + e.getMessage());
        } finally {
            synchronized (Console.class) {
                capture = null;
            }
        }
        return out.toString();
    }

    /** Runs {@code action} on the client thread, then waits for one more tick and frame. */
    private void onClient(Runnable action) {
        if (minecraft.isSameThread()) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
            minecraft.awaitTicks(minecraft.ticks() + 1);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new IllegalStateException("the client thread did not answer", e);
        }
    }

    /** A key press, e.g. "J", "ESCAPE", "ctrl+ENTER", "shift+TAB". */
    public void key(String name) {
        int modifiers = 0;
        String rest = name;
        for (String[] m : new String[][] {{"shift+", "1"}, {"ctrl+", "2"}, {"alt+", "4"}}) {
            if (rest.toLowerCase().contains(m[0])) {
                modifiers |= Integer.parseInt(m[1]);
                rest = rest.replaceAll("(?i)" + m[0].replace("+", "\\+"), "");
            }
        }
        int key = keyCode(rest.toUpperCase());
        int mods = modifiers;
        onClient(() -> minecraft.keyboardHandler.keyPress(key, mods));
    }

    private static int keyCode(String name) {
        if (name.matches("[A-Z0-9]")) return name.charAt(0);
        if (name.matches("F([1-9]|1[0-9]|2[0-5])")) return 289 + Integer.parseInt(name.substring(1));
        Integer code = Map.ofEntries(Map.entry("SPACE", 32), Map.entry("APOSTROPHE", 39), Map.entry("COMMA", 44),
                Map.entry("MINUS", 45), Map.entry("PERIOD", 46), Map.entry("SLASH", 47), Map.entry("SEMICOLON", 59),
                Map.entry("EQUAL", 61), Map.entry("LEFT_BRACKET", 91), Map.entry("BACKSLASH", 92),
                Map.entry("RIGHT_BRACKET", 93), Map.entry("GRAVE_ACCENT", 96), Map.entry("ESCAPE", 256),
                Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("INSERT", 260),
                Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264),
                Map.entry("UP", 265), Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267), Map.entry("HOME", 268),
                Map.entry("END", 269), Map.entry("KP_ENTER", 335)).get(name);
        if (code == null) throw new IllegalArgumentException("unknown key: " + name);
        return code;
    }

    /** Types the characters of {@code text} into the open screen. */
    public void type(String text) {
        onClient(() -> text.codePoints().forEach(cp -> minecraft.keyboardHandler.charTyped(cp, 0)));
    }

    /** A left click at (x, y) in GUI units. */
    public void click(int x, int y) {
        // The pointer gets there first and a frame is drawn under it, as when a player moves the mouse.
        onClient(() -> minecraft.mouseHandler.moveTo(x, y));
        onClient(() -> minecraft.mouseHandler.click(x, y, 0));
    }

    /** A left click on the centre of {@code text} as drawn in the last frame. */
    public void click(String text) {
        String want = text.strip();
        List<DrawnText> texts = minecraft.lastFrame().texts();
        List<DrawnText> found = texts.stream().filter(t -> t.text().strip().equals(want)).toList();
        if (found.isEmpty()) found = texts.stream().filter(t -> t.text().contains(want)).toList();
        DrawnText t = found.stream().max(Comparator.comparingInt(DrawnText::stratum)
                .thenComparing(Comparator.comparingInt(texts::indexOf).reversed()))
                .orElseThrow(() -> new IllegalArgumentException("no text \"" + want + "\" on the screen"));
        click(t.x() + t.width() / 2, t.y() + t.height() / 2);
    }

    /** The wheel at (x, y) in GUI units; positive = up. */
    public void scroll(int x, int y, double amount) {
        onClient(() -> minecraft.mouseHandler.scroll(x, y, amount));
    }

    /** Waits {@code n} client ticks (real time). */
    public void waitTicks(int n) {
        try {
            minecraft.awaitTicks(minecraft.ticks() + n);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the last frame as a PNG. */
    public void shot(Path png) {
        try {
            if (png.toAbsolutePath().getParent() != null) Files.createDirectories(png.toAbsolutePath().getParent());
            ImageIO.write(minecraft.lastFrame().image(), "png", png.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "screen CLASS" (or "screen none"), then "text X Y W H TEXT" for each text of the last frame. */
    public String screen() {
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        StringBuilder out = new StringBuilder("screen ").append(minecraft.screen == null ? "none" : minecraft.screen.getClass().getName());
        for (DrawnText t : frame.texts()) {
            out.append("\ntext ").append(t.x()).append(' ').append(t.y()).append(' ').append(t.width()).append(' ')
                    .append(t.height()).append(' ').append(t.text().replace("\n", "\\n"));
        }
        return out.toString();
    }

    /** A command line ("/..."): a client command, else one of the game's own; returns what it printed. */
    public String command(String slashLine) {
        return capture(() -> doCommand(slashLine));
    }

    private void doCommand(String slashLine) {
        String line = slashLine.strip().startsWith("/") ? slashLine.strip().substring(1) : slashLine.strip();
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).strip();
        onClient(() -> {
            if (!dispatcher.has(word)) {
                gameCommand(word, rest);
                return;
            }
            try {
                dispatcher.execute(line);
            } catch (CommandSyntaxException e) {
                minecraft.gui.getChat().addClientSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
        });
    }

    private void gameCommand(String word, String rest) {
        LocalPlayer player = minecraft.player;
        if (!word.equals("join") && player == null) throw new IllegalStateException("not in a world: /" + word);
        String[] a = rest.split(" +");
        switch (word) {
            case "join" -> minecraft.joinWorld();
            case "leave" -> minecraft.disconnect();
            case "kill" -> {
                player.die(rest);
                minecraft.setScreen(new DeathScreen(player.getCombatTracker().getDeathMessage(), false));
            }
            case "respawn" -> minecraft.respawn();
            case "tp" -> {
                player.setPos(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                if (a.length > 3) {
                    minecraft.level = new ClientLevel(switch (a[3]) {
                        case "overworld" -> Level.OVERWORLD;
                        case "the_nether" -> Level.NETHER;
                        case "the_end" -> Level.END;
                        default -> throw new IllegalArgumentException("unknown dimension: " + a[3]);
                    });
                }
            }
            case "advancement" -> {
                Identifier id = Identifier.parse(a[0]);
                String title = rest.substring(a[0].length()).strip();
                Advancement advancement = new Advancement(title.isEmpty() ? Optional.empty() : Optional.of(new DisplayInfo(Component.literal(title))));
                minecraft.getConnection().getAdvancements().update(new ClientboundUpdateAdvancementsPacket(false,
                        List.of(new AdvancementHolder(id, advancement)), Map.of(id, new AdvancementProgress(true))));
            }
            case "gamemode" -> {
                if (!rest.equals("survival") && !rest.equals("creative")) throw new IllegalArgumentException("gamemode survival|creative");
                player.setCreative(rest.equals("creative"));
            }
            default -> throw new IllegalArgumentException("unknown command: /" + word);
        }
    }

    /** Leaves the world (if in one) and stops the client. */
    public void quit() {
        onClient(minecraft::disconnect);
        try {
            minecraft.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
