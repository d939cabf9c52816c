import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Small stateless helpers shared by the whole game.
public final class MiscUtil {

    // Returns a random int in [0, n).
    public static int randomBelow(int n) {
        // Guards the modulo against division by zero; abs makes a negative remainder positive.
        if (n == 0) return 0;
        return Math.abs(GameCanvas.random.nextInt() % n);
    }

    // Draws the left half of the image in the bottom-left corner (i == 1)
    // or the bottom-right corner (i == 2).
    public static void drawSideImage(Graphics g, Image src, int i) {
        // The clip is reset first, so an i matching no slot leaves a full-screen clip and draws
        // nothing.
        g.setClip(0, 0, 320, 240);

        if (KeyMapper.toSlotIndex(i) == 1) {
            // Clip and anchor both end at x 316, so the image's right half shows.
            g.setClip(318 - (src.getWidth() >> 1) - 2,
                    238 - src.getHeight(),
                    src.getWidth() >> 1, src.getHeight());
            g.drawImage(src, 316,
                    238,
                    Graphics.RIGHT | Graphics.BOTTOM);
        } else if (KeyMapper.toSlotIndex(i) == 0) {
            g.setClip(4,
                    238 - src.getHeight(),
                    src.getWidth() >> 1, src.getHeight());
            g.drawImage(src, 4,
                    238,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
    }
}
