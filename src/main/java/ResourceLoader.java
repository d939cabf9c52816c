import java.io.IOException;

import javax.microedition.lcdui.Image;

// Loads the game's images from the root of the classpath.
public final class ResourceLoader {

    // Returns the image /name.png, or null when it can't be read.
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println("Image not found: " + name);
            return null;
        }
    }
}
