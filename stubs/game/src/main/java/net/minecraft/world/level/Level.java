// Stand-in of the game client: a level (world dimension).
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    /**
     * Unlike the game's keys, these hold no dimension registry name.
     */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Identifier.parse("the_end"));

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
