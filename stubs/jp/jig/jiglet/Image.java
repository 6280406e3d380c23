// Stand-in for the phone runtime's image type (the host can't be had here): an AWT image and its size.
package jp.jig.jiglet;

import java.awt.image.BufferedImage;

public class Image {
    final BufferedImage image;

    Image(BufferedImage image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
