// Stand-in of the game client: a plain sound (here: a user-interface sound).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(Identifier getIdentifier, float getVolume, float getPitch) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), volume, pitch);
    }
}
