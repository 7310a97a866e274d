/*
 * Connects the mod's client code to Fabric events once, at client start. It loads the config, then
 * registers the key mapping and the callbacks. After each client tick, the callbacks forward to
 * the key handler, the notification poller and the death hook. They also pass join and disconnect
 * events to the poller, draw the poller's HUD layer, let two helpers add buttons to each newly
 * initialised screen, and register a local chat command.
 */
package com.zalvovel;

import com.zalvovel.client.DeathHook;
import com.zalvovel.client.FeedChatCommand;
import com.zalvovel.client.FeedConfig;
import com.zalvovel.client.FeedInputHandler;
import com.zalvovel.client.InventoryFeedButton;
import com.zalvovel.client.ModKeyMappings;
import com.zalvovel.client.NotificationPoller;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.resources.Identifier;

public final class FabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Runs before any callback below is registered, so no tick, screen or command callback can
        // fire before the config has loaded.
        FeedConfig.load();
        KeyMappingHelper.registerKeyMapping(ModKeyMappings.OPEN_FEED);

        // Runs once per tick, after the tick finishes: first key input, then polling, then the
        // death hook.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            FeedInputHandler.onKeyPress();
            NotificationPoller.onTick();
            DeathHook.onClientTick();
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> NotificationPoller.onLogin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> NotificationPoller.onLogout());

        // addLast puts this layer after the HUD elements already registered, so it draws over them
        // under the id feed:notifications.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("feed", "notifications"),
                (graphics, delta) -> NotificationPoller.onHud(graphics));

        // Buttons are handed a callback that adds them to the screen's widget list.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Screens.getWidgets holds AbstractWidget, so any listener passed to add must be one,
            // or the cast throws.
            Consumer<GuiEventListener> add = widget -> Screens.getWidgets(screen).add((AbstractWidget) widget);
            InventoryFeedButton.onScreenInit(screen, add);
            DeathHook.onScreenInit(screen, add);
        });

        // With no argument, the command shows usage. A greedy string takes the rest of the line,
        // spaces included: "/minefeed_local open global" gives action "open global".
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(
                        ClientCommands.literal("minefeed_local")
                                .executes(ctx -> FeedChatCommand.usage())
                                .then(ClientCommands.argument("action", StringArgumentType.greedyString())
                                        .executes(ctx -> FeedChatCommand.run(
                                                StringArgumentType.getString(ctx, "action"))))));
    }
}
