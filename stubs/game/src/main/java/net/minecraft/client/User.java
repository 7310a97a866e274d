// Stand-in of the game client: the signed-in user (name, profile id, Xbox user id when signed in online).
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;
    private final Optional<String> xuid;

    public User(String name, UUID profileId, Optional<String> xuid) {
        this.name = name;
        this.profileId = profileId;
        this.xuid = xuid;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public Optional<String> getXuid() {
        return xuid;
    }
}
