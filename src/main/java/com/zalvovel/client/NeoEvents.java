/*
 * Routes NeoForge client events to static feature handlers for the "feed" mod, on the client side
 * only. Config loads at client setup, the feed key mapping is registered, and login and logout
 * bracket the notification poller. Ticks, HUD renders, mouse presses and screen inits are
 * forwarded; the handlers here only delegate.
 */
package com.zalvovel.client;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** NeoForge bus events consumed by the client feature classes. */
@EventBusSubscriber(modid = "feed", value = Dist.CLIENT)
public final class NeoEvents {
    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent e) {
        // Bare, the command prints usage; with an argument, greedyString takes the rest of the
        // line, spaces included, as one action string.
        e.getDispatcher().register(Commands.literal("minefeed_local")
                .executes(ctx -> FeedChatCommand.usage())
                .then(Commands.argument("action", StringArgumentType.greedyString())
                        .executes(ctx -> FeedChatCommand.run(StringArgumentType.getString(ctx, "action")))));
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent e) { FeedConfig.load(); }
    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) { e.register(ModKeyMappings.OPEN_FEED); }
    @SubscribeEvent public static void key(InputEvent.Key e) { FeedInputHandler.onKeyPress(); }
    @SubscribeEvent public static void login(ClientPlayerNetworkEvent.LoggingIn e) { NotificationPoller.onLogin(); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { NotificationPoller.onLogout(); }
    /**
     * On each post tick the poller runs before the death hook.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) { NotificationPoller.onTick(); DeathHook.onClientTick(); }
    @SubscribeEvent public static void hud(RenderGuiEvent.Post e) { NotificationPoller.onHud(e.getGuiGraphics()); }

    @SubscribeEvent public static void mouse(InputEvent.MouseButton.Pre e) {
        // Cancelling the pre-event when the poller reports the click handled keeps the press from
        // reaching the game or screen underneath.
        if (NotificationPoller.onMouseClick(e.getButton(), e.getAction())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Init.Post e) {
        // Both features get the event's addListener, so widgets they create join the newly
        // initialized screen.
        InventoryFeedButton.onScreenInit(e.getScreen(), e::addListener);
        DeathHook.onScreenInit(e.getScreen(), e::addListener);
    }

    /**
     * Private so the all-static holder is never instantiated.
     */
    private NeoEvents() {}
}
