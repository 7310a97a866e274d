// Stand-in of the game client: the client singleton. It runs on its own thread ("Render thread"), 20 ticks a
// second; each tick runs the queued tasks, screen.tick(), Fabric's END_CLIENT_TICK and NeoForge's
// ClientTickEvent.Post, then draws a frame (the HUD elements while in a world, then the open screen).
package net.minecraft.client;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final File gameDirectory;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public Options options;
    /** Stand-in: Fabric's events fire under Fabric alone; a NeoForge install holds no Fabric classes. */
    public final boolean fabric;

    private final User user;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final DeltaTracker deltaTracker = new DeltaTracker() { };
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private ClientPacketListener connection;
    /** Stand-in: what the world keeps between joins, the advancements done; each join's first packet sends it. */
    private ClientboundUpdateAdvancementsPacket initialSync = new ClientboundUpdateAdvancementsPacket(true, List.of(), Map.of());
    private Thread thread;
    private volatile boolean running = true;
    private volatile int ticks;
    private volatile GuiGraphicsExtractor lastFrame;

    public Minecraft(File gameDirectory, User user, boolean fabric) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.fabric = fabric;
        this.options = new Options(gameDirectory);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task for the client thread (also when called on it). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tell(Runnable task) {
        tasks.add(task);
    }

    /**
     * The old screen is removed, the new one initialised at the GUI size. null closes the screen; out of a world
     * that shows the title screen, and a dead player gets the death screen.
     */
    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        else if (next == null && player != null && !player.isAlive()) next = new DeathScreen(null, false);
        Screen old = screen;
        if (old != null && next != old) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Applies the GUI scale option to the window and resizes the open screen. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
        if (screen != null) screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // ---- stand-in: the world -----------------------------------------------------------------

    /** Stand-in: enters a world: level and player made, the connection events fire, the first advancement packet (the initial sync) is applied. */
    public void joinWorld() {
        if (level != null) disconnect();
        connection = new ClientPacketListener();
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(user.getName());
        setScreen(null);
        // No packet sender: the mod sends none (and a sender class would pull Fabric onto a NeoForge class path).
        if (fabric) ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        connection.getAdvancements().update(initialSync);
    }

    /** Leaves the world: the disconnect events fire, then the title screen shows. */
    public void disconnect() {
        if (level == null) return;
        if (fabric) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        initialSync = connection.getAdvancements().doneSoFar();
        connection = null;
        level = null;
        player = null;
        setScreen(new TitleScreen());
    }

    /** Stand-in: the player lives again at the world spawn, in the overworld; the screen closes. */
    public void respawn() {
        if (player == null) return;
        player.respawn();
        if (!level.dimension().equals(Level.OVERWORLD)) level = new ClientLevel(Level.OVERWORLD);
        setScreen(null);
    }

    // ---- stand-in: the client thread ---------------------------------------------------------

    /** Stand-in: starts the client thread; it runs {@code startup} first, then ticks until {@link #stop()}. */
    public void start(Runnable startup) {
        thread = new Thread(() -> {
            startup.run();
            loop();
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Stand-in: ends the client loop and waits for it. */
    public void stop() throws InterruptedException {
        running = false;
        if (!isSameThread()) thread.join(5000);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = next - System.nanoTime();
                Runnable task = wait > 0 ? tasks.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (task != null) {
                    guard(task);
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            guard(this::runAllTasks);
            guard(this::tick);
            guard(this::renderFrame);
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
        }
    }

    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.err.println("[error] on the client thread: " + t);
            t.printStackTrace();
        }
    }

    /** Stand-in: runs every queued task now (on the client thread). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    private void tick() {
        if (screen != null) screen.tick();
        if (fabric) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Stand-in: draws a frame: the HUD elements while in a world, then the open screen on top. */
    public void renderFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(), window.getGuiScale());
        int mouseX = (int) Math.floor(mouseHandler.guiX());
        int mouseY = (int) Math.floor(mouseHandler.guiY());
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), level == null ? 0xFF202028 : 0xFF5F8FC8);
        if (level != null) {
            if (fabric) HudElementRegistry.extractAll(g, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, deltaTracker));
        }
        if (screen != null) {
            g.nextStratum();
            screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, 1.0F);
        }
        g.finish();
        lastFrame = g;
    }

    /** Stand-in: the last frame drawn (its image and its texts). */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    /** Stand-in: the number of ticks done (each with its frame). */
    public int ticks() {
        return ticks;
    }

    /** Stand-in: waits until the tick count reaches {@code count}. */
    public void awaitTicks(int count) throws InterruptedException {
        synchronized (tickLock) {
            while (ticks < count && running) tickLock.wait(1000);
        }
    }
}
