/*
 * Draws and drives the main menu as a window of itemCount visible rows scrolling over
 * MenuOptions.items. handleKey moves optionIndex (the position in the full list) and selectedRow
 * (the visible row), and it arms the cursor animation. On confirm it sets GameCanvas.nextState.
 * paint lays out the rows from those two indices. The static members use the game reference that
 * the constructor assigns, so a MenuScreen must be constructed before releaseResources or update
 * is called.
 */
import javax.microedition.lcdui.Graphics;

// Main-menu screen. Tracks the cursor position and handles menu navigation.
public final class MenuScreen {
    /**
     * Static, and overwritten by every constructor call, so the static methods use the most
     * recently built screen's canvas.
     */
    static GameCanvas game;
    
    /**
     * optionIndex minus selectedRow is how far the visible window has scrolled into the option
     * list. animFrames counts the cursor animation down, and -1 means idle.
     */
    public static int optionIndex;
    public  int       selectedRow;
    public  int       animFrames;
    public  int       itemCount;

    public MenuScreen(GameCanvas g) {
        game = g;
        reset(5);
    }

    public final void reset(int itemCount) {
        optionIndex = 0;
        selectedRow = 0;
        animFrames  = -1;
        this.itemCount = itemCount;
    }

    public static void releaseResources() {
        game.logoImage     = null;
        game.subtitleImage = null;
        game.anyKeyImage   = null;
        // The scene is released only while the loaded flag is set, and the flag is cleared even
        // when the scene is already null.
        if (GameCanvas.sceneLoaded) {
            if (GameCanvas.scene != null) {
                GameCanvas.scene.release();
                GameCanvas.scene = null;
            }
            GameCanvas.sceneLoaded = false;
        }
        System.gc();
    }

    // Starts looping track 0 if sound is on and it has not been started yet; always returns -1.
    public static int update() {
        if (game.soundEnabled && game.soundState != 1) {
            GameCanvas.soundPlayer.select(0);
            GameCanvas.soundPlayer.setVolume(game.volume);
            GameCanvas.soundPlayer.play(-1);
            game.soundState = 1;
        }
        return -1;
    }

    // Rendering

    public final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(game.backgroundImage,
                (320 - game.backgroundImage.getWidth()) >> 1, 0, 0);
        paintItems(g, GameSettings.menuLabelRows);
        MiscUtil.drawSideImage(g, game.bannerImage, 1);
    }

    public final void paintItems(Graphics g, int[] offsets) {
        // menuLabel is a strip of seven equal rows, so one row is height/7 pixels. Because >>
        // binds looser than minus, the whole leftover height is halved. For example, with a
        // background 100 high, a 210-high label (30 per row) and 5 items, this gives 100 +
        // ((240-100-150)>>1) = 95.
        int startY = game.backgroundImage.getHeight()
                + (240 - game.backgroundImage.getHeight()
                - itemCount * (game.menuLabel.getHeight() / 7) >> 1);

        // The cursor image stacks four frames, each getHeight()>>2 high, and this centres one
        // frame vertically on the selected row.
        paintCursor(g,
                (320 - game.cursorImage.getWidth()) >> 1,
                startY + game.menuLabel.getHeight() / 7 * selectedRow
                        - (((game.cursorImage.getHeight() >> 2)
                        - game.menuLabel.getHeight() / 7) >> 1));

        // Menu labels above and below the selected item.
        for (int i = 0; i < itemCount; i++) {
            // The selected row is skipped here and drawn last with menuLabelOn.
            if (selectedRow == i) continue;
            g.setClip((320 - game.menuLabel.getWidth()) >> 1,
                    startY + game.menuLabel.getHeight() / 7 * i,
                    game.menuLabel.getWidth(),
                    game.menuLabel.getHeight() / 7);
            // offsets picks which strip row is shown for visible row i. Shifting the image up by
            // that many rows places the chosen row inside the clip. offsets must hold at least
            // optionIndex - selectedRow + itemCount entries.
            g.drawImage(game.menuLabel,
                    (320 - game.menuLabel.getWidth()) >> 1,
                    startY + game.menuLabel.getHeight() / 7 * i
                            - game.menuLabel.getHeight() / 7
                            * offsets[i + (optionIndex - selectedRow)],
                    0);
        }

        // Highlighted (selected) label drawn last so it appears on top.
        g.setClip((320 - game.menuLabel.getWidth()) >> 1,
                startY + game.menuLabel.getHeight() / 7 * selectedRow,
                game.menuLabel.getWidth(),
                game.menuLabel.getHeight() / 7);
        g.drawImage(game.menuLabelOn,
                (320 - game.menuLabel.getWidth()) >> 1,
                startY + game.menuLabel.getHeight() / 7 * selectedRow
                        - game.menuLabel.getHeight() / 7
                        * offsets[selectedRow + (optionIndex - selectedRow)],
                0);
    }

    // Plays the four-frame cursor animation, then rests on frame 2.
    public final void paintCursor(Graphics g, int left, int top) {
        // animFrames counts from 3 down to 0 and shows frames 0 to 3 in turn, one per paint. After
        // that the cursor rests on frame 2.
        if (animFrames > -1) {
            g.setClip(left, top, game.cursorImage.getWidth(),
                    game.cursorImage.getHeight() >> 2);
            g.drawImage(game.cursorImage, left,
                    top - (game.cursorImage.getHeight() >> 2)
                    * (3 - animFrames), 0);
            animFrames--;
        } else {
            g.setClip(left, top, game.cursorImage.getWidth(),
                    game.cursorImage.getHeight() >> 2);
            g.drawImage(game.cursorImage, left,
                    top - ((game.cursorImage.getHeight() >> 2) << 1), 0);
        }
    }

    // Input

    public final void handleKey(int key) {
        switch (key) {
            case 2:
                if (selectedRow > 0) selectedRow--;
                if (optionIndex > 0) {
                    optionIndex--;
                } else {
                    // Moving up from the first option wraps to the last option, with the cursor on
                    // the bottom visible row.
                    optionIndex = MenuOptions.items.length - 1;
                    selectedRow = itemCount - 1;
                }
                animFrames = 3;
                break;

            case 8:
                if (selectedRow < itemCount - 1) selectedRow++;
                if (optionIndex < MenuOptions.items.length - 1) {
                    optionIndex++;
                } else {
                    // Moving down from the last option wraps to the first option and the top row.
                    optionIndex = 0;
                    selectedRow = 0;
                }
                animFrames = 3;
                break;

            case 10:
                switch (optionIndex) {
                    case 0:
                        int newState = GameCanvas.getLevel();
                        // A level below 6 leads to state -23 and picks stage 0 or 1 from
                        // hasProgress. Any other level leads to state -15.
                        if (newState < 6) {
                            game.stageIndex = (!game.hasProgress) ? 0 : 1;
                            GameCanvas.nextState = -23;
                        } else {
                            GameCanvas.nextState = -15;
                        }
                        break;
                    case 1: GameCanvas.nextState = -10;      break;
                    case 2: GameCanvas.nextState = -11;       break;
                    case 3: GameCanvas.nextState = -8; break;
                    // An optionIndex above 4 leaves nextState unchanged.
                    case 4: GameCanvas.nextState = -7;     break;
                }
                break;
        }
    }
}
