// Stand-in of the game client: plays sounds, that is, the console prints them.
package net.minecraft.client.sounds;

import feedstub.game.Console;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        Console.emit("[sound] " + sound.getIdentifier() + " pitch=" + sound.getPitch() + " volume=" + sound.getVolume());
    }
}
