// Stand-in of the game client: the player (position, health, combat tracker, game mode).
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.CombatTracker;

public class LocalPlayer {
    private final CombatTracker combatTracker;
    private double x = 0.5;
    private double y = 64;
    private double z = 0.5;
    private float health = 20;
    private boolean creative;

    public LocalPlayer(String name) {
        this.combatTracker = new CombatTracker(name);
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public boolean isAlive() {
        return health > 0;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public boolean isCreative() {
        return creative;
    }

    /** Stand-in: survival (false) or creative (true). */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** Stand-in: moves the player. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Stand-in: the player dies of {@code cause} (e.g. "fell from a high place"). */
    public void die(String cause) {
        health = 0;
        combatTracker.recordDeath(cause);
    }

    /** Stand-in: alive again, at the world spawn. */
    public void respawn() {
        health = 20;
        combatTracker.recordDeath(null);
        setPos(0.5, 64, 0.5);
    }
}
