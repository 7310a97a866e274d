// Stand-in of the game client: the chat; each message is printed by the console as one line, with its click events.
package net.minecraft.client.gui.components;

import feedstub.game.Console;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatComponent {
    /** Printed as {@code [chat] TEXT} and, for each piece with a click event, {@code {PIECE -> ACTION "VALUE"}}. */
    public void addClientSystemMessage(Component message) {
        StringBuilder line = new StringBuilder("[chat] ").append(message.getString());
        message.visit((style, piece) -> {
            ClickEvent click = style.getClickEvent();
            if (click != null) line.append(" {").append(piece).append(" -> ").append(click.action()).append(" \"").append(click.value()).append("\"}");
        }, Style.EMPTY);
        Console.emit(line.toString());
    }
}
