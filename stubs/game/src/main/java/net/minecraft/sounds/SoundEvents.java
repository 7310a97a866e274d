// Stand-in of the game client: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING =
            new Holder.Reference<>(new SoundEvent(Identifier.parse("block.note_block.pling")));

    private SoundEvents() {
    }
}
