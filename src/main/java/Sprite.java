import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One animated effect of a song, drawn from the sprite sheet with its top-left corner at x, y.
public final class Sprite {

    private final SpriteSheet sheet;
    // The kind of sprite, which is also the lane it stands for.
    public int lane;
    private int action;
    private int frame;
    private int x, y;
    private boolean visible;

    // scene is the song that owns the sprite.
    public Sprite(SpriteSheet sheet, GameScene scene) {
        this.sheet = sheet;
    }

    // Shows the sprite as kind id with its action (counted from 1) at x, y; restart starts the
    // animation over, otherwise the current frame is kept.
    public void setup(short id, int action, int x, int y, boolean restart) {
        lane = id;
        this.action = action - 1;
        this.x = x;
        this.y = y;
        if (restart) frame = 0;
        visible = true;
    }

    public void clear() {
        visible = false;
    }

    // Shows the sprite at x, y from its first frame.
    public void moveTo(int x, int y) {
        place(x, y);
        frame = 0;
        visible = true;
    }

    public void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Steps one frame; a kind that does not loop hides after its last frame.
    public void update() {
        if (!visible) return;
        frame++;
        if (frame >= sheet.data[lane][2]) {
            frame = 0;
            if (sheet.data[lane][3] == 0) visible = false;
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        if (!visible) return;
        Image image = sheet.images[lane];
        int width = sheet.data[lane][0];
        int height = sheet.data[lane][1];
        g.setClip(x + dx, y + dy, width, height);
        g.drawImage(image, x + dx - frame * width, y + dy - action * height, Graphics.TOP | Graphics.LEFT);
    }
}
