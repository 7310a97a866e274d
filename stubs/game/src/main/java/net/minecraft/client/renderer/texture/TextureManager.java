// Stand-in of the game client: the textures by id (a texture replaced or released is closed).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }

    /** Stand-in: the texture registered under {@code id}, or null. */
    public AbstractTexture getTexture(Identifier id) {
        return byId.get(id);
    }
}
