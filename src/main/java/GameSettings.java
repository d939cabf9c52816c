// Which label of the menus each row shows, and the kinds of sprite that a song draws.
public final class GameSettings {

    // menu.png stacks seven labels: 0 start, 1 options, 2 help, 3 about, 4 exit, 5 continue,
    // 6 back to the main menu. These give the label of each main-menu row.
    public static int[] menuLabelRows = {0, 1, 2, 3, 4};
    // The labels of the in-game menu's rows.
    public static int[] gameMenuLabelRows = {5, 1, 2, 6};

    // One row per kind of sprite, drawn from the image spriteN.png of kind N: frame width, frame
    // height, frames per action and 1 when the animation loops. The actions are stacked in the
    // image, one row of frames each.
    public static int[][] spriteData = {
            {60, 30, 4, 0},   // 0 to 2: hit, one per lane
            {60, 30, 4, 0},
            {60, 30, 4, 0},
            {60, 30, 4, 0},   // 3 to 5: flash beside a hit
            {60, 30, 4, 0},
            {60, 30, 4, 0},
            {80, 20, 4, 0},   // 6: judge popup, action 1 a hit, 2 a hold
            {40, 40, 4, 1},   // 7, 8: lights beside the lane
            {40, 40, 4, 1},
            {8, 16, 2, 1},    // 9: tip of the full gauge
            {60, 10, 2, 1},   // 10: link between linked notes, one action per lane
            {60, 30, 4, 1},   // 11 to 13: hold, one per lane
            {60, 30, 4, 1},
            {60, 30, 4, 1}
    };
}
