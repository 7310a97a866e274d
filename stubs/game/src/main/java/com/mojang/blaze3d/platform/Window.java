// Stand-in of the game client: the 854x480 window and its GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private int guiScale = 2;

    /** The scale for the GUI scale option (0 = auto): the largest that leaves at least 320x240 GUI units, at most {@code option}. */
    public int calculateScale(int option) {
        int scale = 1;
        while (scale != option && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public void setGuiScale(int scale) {
        guiScale = scale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
