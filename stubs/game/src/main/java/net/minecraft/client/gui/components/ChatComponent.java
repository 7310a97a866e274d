// Stand-in of the game client: the chat; each message is printed by the console as one line, with its click events.
package net.minecraft.client.gui.components;

import feedstub.game.Console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    /** Printed as {@code [chat] TEXT} and, for each piece with a click event, {@code {PIECE -> ACTION "VALUE"}}. */
    public void addClientSystemMessage(Component message) {
        messages.add(message);
        StringBuilder line = new StringBuilder("[chat] ").append(message.getString());
        message.visit((style, piece) -> {
            ClickEvent click = style.getClickEvent();
            if (click != null) line.append(" {").append(piece).append(" -> ").append(click.action()).append(" \"").append(click.value()).append("\"}");
        }, Style.EMPTY);
        Console.emit(line.toString());
    }

    /** Stand-in: every message so far. */
    public List<Component> messages() {
        return messages;
    }
}
