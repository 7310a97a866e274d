// Stand-in of the game client: the selected language (always English).
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
