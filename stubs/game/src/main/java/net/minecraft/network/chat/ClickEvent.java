// Stand-in of the game client: what clicking a piece of chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Stand-in: the action's name as the game writes it ("run_command", "suggest_command"). */
    String action();

    /** Stand-in: the command. */
    String value();

    record RunCommand(String command) implements ClickEvent {
        @Override
        public String action() {
            return "run_command";
        }

        @Override
        public String value() {
            return command;
        }
    }

    record SuggestCommand(String command) implements ClickEvent {
        @Override
        public String action() {
            return "suggest_command";
        }

        @Override
        public String value() {
            return command;
        }
    }
}
