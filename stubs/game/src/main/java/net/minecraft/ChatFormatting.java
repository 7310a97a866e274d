// Stand-in of the game client (written from the mod's calls): the chat colours the mod names.
package net.minecraft;

public enum ChatFormatting {
    GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The colour as 24-bit RGB. */
    public Integer getColor() {
        return color;
    }
}
