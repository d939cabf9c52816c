import javax.microedition.lcdui.Image;

// The images and frame data of every kind of sprite, from GameSettings.spriteData.
public final class SpriteSheet {

    Image[] images;
    int[][] data;

    // Loads the images of the first count kinds.
    public void load(int count, int[][] data) {
        this.data = data;
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = GameCanvas.assets.loadImage("sprite" + i);
        }
    }

    public void release() {
        images = null;
    }
}
