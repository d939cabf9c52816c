/*
 * Translates raw device key codes into the game's action codes. The arrow keys, keypad digits and
 * a few character codes each collapse onto one directional action (2, 8, 4 or 6). The select key's
 * result depends on the canvas state; the soft keys become 10 and 3, and any other code passes
 * through unchanged.
 */
import javax.microedition.lcdui.Canvas;

// Maps raw key codes to the game's action codes.
public final class KeyMapper {

    public static int keyToAction(int key) {
        switch (key) {
            case -1: case Canvas.KEY_NUM2: case 116:
                return 2;
            case -2: case Canvas.KEY_NUM8: case 98:
                return 8;
            case -3: case Canvas.KEY_NUM4: case 102:
                return 4;
            case -4: case Canvas.KEY_NUM6: case 104:
                return 6;
            case -5: case Canvas.KEY_NUM5: case 103:
                // The select or 5 key yields 5 only in states -5 and -16; in every other state it
                // yields 10, the same action as key -6.
                switch (GameCanvas.currentState) {
                    case -5:
                    case -16:
                        return 5;
                    default:
                        return 10;
                }
            case Canvas.KEY_POUND: return Canvas.KEY_POUND;
            case Canvas.KEY_STAR:  return Canvas.KEY_STAR;
            case -6:      return 10;
            case -7:      return 3;
            default:      return key;
        }
    }

    public static int toSlotIndex(int key) {
        if (key == 1) return 0;
        if (key == 2) return 1;
        // Every value other than 1 or 2 gives 100, which matches neither slot index.
        return 100;
    }
}
