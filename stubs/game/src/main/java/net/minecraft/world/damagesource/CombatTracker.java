// Stand-in of the game client: the player's combat tracker; its death message tells the cause.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;

public class CombatTracker {
    private final String name;
    private String cause;

    public CombatTracker(String name) {
        this.name = name;
    }

    /** Stand-in: what killed the player, e.g. "fell from a high place"; null or blank: no known cause. */
    public void recordDeath(String cause) {
        this.cause = cause == null || cause.isBlank() ? null : cause.strip();
    }

    public Component getDeathMessage() {
        return Component.literal(name + " " + (cause == null ? "died" : cause));
    }
}
