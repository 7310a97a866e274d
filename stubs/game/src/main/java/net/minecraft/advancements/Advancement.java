// Stand-in of the game client: an advancement; only its display (title) is kept.
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display) {
}
