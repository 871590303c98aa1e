/* Stand-in for the Linphone SDK's VideoDefinition, see README: a video size. */
package org.linphone.core;

public class VideoDefinition {
    private final int width;
    private final int height;

    VideoDefinition(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
