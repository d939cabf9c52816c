/*
 * Runs one song of a three-lane rhythm game as a scene with two states: a loading state spread
 * over several ticks, then a playing state. The owner calls applyState to enter a requested state,
 * then calls update, render and the key handlers each frame; update returns -1, or once passes out
 * a request below MAIN_LOAD such as MAIN_FADEOUT. Loading turns the chart bytes into noteTable
 * with due times. Playing spawns notes by wall-clock time, moves them toward the judge line and
 * grades key presses by their distance from it, and it also runs chain holds, combo, score and the
 * double-score gauge. Several animations, the gauge drain and the curtain and ready sequence
 * advance inside render calls, so they move once per drawn frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * States at or above MAIN_LOAD are entered by applyState; lower values are outbound requests
     * that update returns to the caller.
     */
    static final int MAIN_LOAD = 40;
    private static final int MAIN_PLAY = 41;
    /**
     * Requested when the closing curtain and its ten-frame hold are over; update hands it to the
     * caller and puts requestedState back to the current state.
     */
    private static final int MAIN_FADEOUT = -20;

    GameCanvas parent;

    /**
     * Static, so shared by all instances. While loading it counts loading steps; when play begins
     * it is reset, then counts update frames after the last note is done, up to 40.
     */
    public static int tick;
    private int ret;

    /**
     * Set to MAIN_PLAY by loading and to MAIN_FADEOUT by renderFade; applyState takes up only
     * values at or above MAIN_LOAD.
     */
    public int requestedState;
    /**
     * Starts at -1 so that the first applyState runs the MAIN_LOAD setup.
     */
    protected int state;

    /**
     * Loading step count; updateLoading does its work only on ticks loadSteps - 4 through
     * loadSteps.
     */
    public int loadSteps;

    /**
     * Fourteen sprites built from spriteSheet while loading; render draws them in fixed index
     * groups, sprite 9 marks the gauge end and sprite 10 draws chain links.
     */
    public Sprite[] sprites;
    public SpriteSheet spriteSheet;

    /**
     * One byte per chart step, parsed from the song's .ini text. The first leadInBeats steps are
     * skipped, values selected by mode become notes, and values above 4 link notes into a chain.
     */
    public byte[] chart;

    /**
     * X of every spawned note, centring noteHead on the 320-pixel screen.
     */
    private int noteX;
    /**
     * Bottom of the lane body: judgeLineY plus laneBody's height. Notes at or below it have
     * passed.
     */
    private int judgeBottom;
    /**
     * Milliseconds per chart step for the current song, taken from the per-song table during
     * loading.
     */
    private int scrollSpeed;
    /**
     * Y at which a note is judged: twice laneTop's height, which is the top of the lane body.
     */
    private int judgeLineY;
    /**
     * Milliseconds a note takes to fall from spawn to the judge line: scrollSpeed times
     * leadInBeats, e.g. 300 * 16 = 4800.
     */
    private int travelDuration;
    /**
     * Number of chart steps that become notes under the current mode; it sets the size of
     * noteTable.
     */
    private int noteCount;
    // per note: [0] x, [1] y, [2] lane, [3] key, [4] spawn time, [5] due time (-1 when done),
    // [6] reached judge line, [7] visible, [8] linked segments that follow, [9] is linked segment
    private int[][] noteTable;
    /**
     * Chart steps skipped before notes are read; also the number of steps a note takes to fall.
     */
    private int leadInBeats;
    /**
     * Wall-clock start of the song in milliseconds. It stays -1 until the first play frame after
     * the ready sequence, which sets it.
     */
    private long startTime;
    /**
     * Set by judgeHit outside a hold; checkHit uses it on the same update to place the hit sprites
     * and the popup.
     */
    private boolean hitPending;
    /**
     * Where checkHit places the hit effect, together with hitLane; both are reset to 0 and -1
     * after use.
     */
    private int hitY;
    private short hitLane;
    /**
     * Points per tier are 50, 30 and 10, doubled while the gauge is full; misses add nothing. A
     * hold adds its tier's points on every held frame.
     */
    public int score;
    /**
     * Counts of tier 1, tier 2 and tier 3 judgements and of misses, in that order. rank is derived
     * from the miss count.
     */
    public int[] judgeCounts = new int[4];
    /**
     * 0 to 3, set once when the song finishes, from the share of misses among all notes.
     */
    public int rank;
    /**
     * parent.selectedIndex at load time. It picks which chart values are notes (0: 1 and 5; 1: 1,
     * 2, 5 and 6; 2: any value above 0) and which difficulty icon frame is shown.
     */
    private int mode;
    private int spriteCount;
    /**
     * Static. True while a chain head hit at tier 1 to 3 is being held; it switches miss counting,
     * the popup, the hit sprites and the link drawing.
     */
    public static boolean holdActive;
    /**
     * Row of the held chain head; its [8] gives how many segment rows follow it.
     */
    private int holdIndex;
    /**
     * Cleared when any of keys 4, 5 or 6 is released, whichever lane is being held.
     */
    private boolean holdKeyDown;

    /**
     * Two x offsets of gaugeBar copies scrolled left by drawScrollingImage. They start at 0 and at
     * the bar width, so together they fill the clip.
     */
    private int[] scrollOffsets;
    /**
     * Tier of the last judgement, 1 to 4. It selects the popup image and, during a hold, the
     * points added each frame.
     */
    private int lastJudge;
    /**
     * Run of tier 1 to 3 judgements. A miss, a note passing the bottom or a key press with no note
     * in the window resets it.
     */
    private int combo;
    /**
     * Set on a hit and selects the combo digit image and the popup frame. During a hold it toggles
     * every frame, and the combo grows each time it turns true.
     */
    private boolean comboBlink;
    /**
     * Length of the gauge fill in pixels. It starts at half of gaugeBar's width and gains 2 per
     * graded hit while the gauge is not full. When it reaches the bar width it turns on fullGauge,
     * and then drawHud drains it by one per drawn frame.
     */
    private int gaugeWidth;
    /**
     * Doubles points and shows the x2 badge; drawHud turns it off once gaugeWidth has drained to
     * 0. Example with a 100-pixel bar: 25 hits fill it from 50, then it lasts 100 drawn frames.
     */
    private boolean fullGauge;
    /**
     * Frames left for the judgement popup: 5 after a plain hit, 1 during a hold, where it is not
     * counted down.
     */
    private int popupFrames;


    /**
     * State of the left-panel intro animation, advanced by drawIntro on every second drawn frame.
     * introTick gates the step, introPhase runs 0 to 5, introStep counts within a phase, and
     * introFrame and introCount pick corners and count repeats.
     */
    private int introTick;
    private int introStep;
    private int introPhase;
    private int introX;
    private int introFrame;
    private int introCount;
    /**
     * Four (x, y) corners of the left margin where mapLeftB flashes in phase 3, read at index
     * introFrame * 2.
     */
    private int[] introPositions = new int[8];
    /**
     * Y of mapLeftA in phase 4; it drops from 240 to 0 in steps of 60.
     */
    private int backgroundY;


    /**
     * Scrolling decorations right of the lanes: x positions of the mapName0 to mapName2 copies and
     * y positions of the mapName3 copies. Each set moves by its speed per drawn frame and is
     * recycled by scrollBars.
     */
    private int[] leftBarX;
    private int leftBarSpeed;
    private int[] midBarX;
    private int midBarSpeed;
    private int[] rightBarX;
    private int rightBarSpeed;
    private int[] bottomBarY;
    private int bottomBarSpeed;


    /**
     * laneTop holds two halves side by side. drawLanes clips to one half and stacks two rows of
     * it, so the lane's top section is twice laneTop's height.
     */
    private Image laneTop;
    private Image laneBody;



    private Image judgeLogo;





    /**
     * Four times hudBar's height sets the y of the judgement popup and of sprite 6.
     */
    private Image hudBar;
    private Image gaugeFrame;
    private Image gaugeBar;
    private Image integralNumbers;
    private Image difficultyIcon;
    /**
     * noteHead and noteTail each hold three frames stacked vertically, one per lane, chosen by
     * clipping to a third of the height.
     */
    private Image noteHead;
    private Image noteTail;
    /**
     * Digit strips of ten equal cells for drawNumber. comboDigits0 is used on the frame after a
     * hit, comboDigits1 otherwise.
     */
    private Image comboDigits0;
    private Image comboDigits1;
    private Image comboWord;
    private Image x2Badge;


    private Image gameBgTile;
    private Image mapLeftA;
    private Image mapLeftB;
    private Image mapName0;
    private Image mapName1;
    private Image mapName2;
    private Image mapName3;
    /**
     * One popup image per judgement tier, read at lastJudge - 1. Each holds two frames stacked
     * vertically.
     */
    private Image[] wordEffects = new Image[4];
    private Image mapGround;



    /**
     * Curtain and ready sequence state, driven by renderFade: fadingIn opens the curtain,
     * showingReady slides in the two readyImage frames, and finished closes the curtain.
     * updatePlaying and onPlayKey do nothing while any of these is set.
     */
    public boolean fadingIn;
    public boolean finished;
    /**
     * Half the height of the gap between the black bars, from 0 (closed) to 120 (open), in steps
     * of 10.
     */
    public int curtain;
    public boolean showingReady;
    public int readyFrame;
    public int readyY;
    /**
     * Frame countdown shared by the ready hold and the hold after the song ends, before
     * MAIN_FADEOUT.
     */
    public int readyTimer;

    public Image readyImage;


    /**
     * 0 to 7. It picks the chart file, scrollSpeed, the due-time offset and the song played; song
     * 3 also switches advanceHold's retire rule.
     */
    private int songIndex;



    /**
     * Requests MAIN_LOAD so that the first applyState runs initLoad.
     */
    public GameScene(GameCanvas parent) {
        this.parent = parent;
        state = -1;
        requestedState = MAIN_LOAD;
    }




    /**
     * Drops the images and sprites and releases the sheet. A later load with parent.reuseAssets
     * set uses the sprites and images again without creating them, so it needs them still held.
     */
    public final void release() {
        if (spriteSheet != null) spriteSheet.release();


        sprites = null;

        laneTop = null;
        laneBody = null;


        judgeLogo = null;


        hudBar = null;
        gaugeFrame = null;
        gaugeBar = null;
        integralNumbers = null;
        difficultyIcon = null;
        noteHead = null;
        noteTail = null;
        comboDigits0 = null;
        comboDigits1 = null;
        comboWord = null;
        x2Badge = null;

        gameBgTile = null;
        mapLeftA = null;
        mapLeftB = null;
        mapName0 = null;
        mapName1 = null;
        mapName2 = null;
        mapName3 = null;
        wordEffects = null;
        readyImage = null;
        mapGround=null;





        // System.gc is only a hint to the VM.
        System.gc();
    }


    public final void applyState() {
        // Applies only a new state at or above MAIN_LOAD. Entering MAIN_LOAD restarts the load
        // counter; entering MAIN_PLAY zeroes tick for the end-of-song countdown.
        if (requestedState != state && requestedState >= MAIN_LOAD) {
            GameCanvas.frameTick = 0;
            switch (requestedState) {
                case MAIN_LOAD:
                    initLoad();
                    break;
                case MAIN_PLAY:
                    resetTick();
                    break;
                default:
                    break;
            }
            state = requestedState;
        }
    }

    public final int update() {
        ret = -1;
        switch (state) {
            case MAIN_LOAD:
                updateLoading();
                break;
            case MAIN_PLAY:
                updatePlaying();
                break;
        }
        // A request below MAIN_LOAD is passed out once: it is returned and requestedState goes
        // back to the current state, so the next call returns -1.
        if (requestedState < MAIN_LOAD) {
            ret = requestedState;
            requestedState = state;
        }
        return ret;
    }

    public final void render(Graphics g) {
        switch (state) {
            case MAIN_LOAD:
                renderLoading(g);
                break;
            case MAIN_PLAY:
                renderPlaying(g);
                break;
        }
    }

    public final void keyPressed(int key) {
        switch (state) {
            case MAIN_PLAY:
                onPlayKey(key);
                break;
        }
    }

    public final void keyReleased(int key) {
        switch (state) {
            case MAIN_PLAY:
                onPlayKeyReleased(key);
                break;
        }
    }

    private static void resetTick() {
        tick = 0;
    }

    private void updatePlaying() {
        // While the curtain opens, the ready image shows or after the song has finished, nothing
        // moves and startTime stays unset.
        if (fadingIn || finished || showingReady) return;

        // Starts playback only once; soundState 1 marks it as started.
        if (parent.soundEnabled) {
            if (parent.soundState != 1) {
                GameCanvas.soundPlayer.setVolume(parent.volume);
                GameCanvas.soundPlayer.play(1);
                parent.soundState = 1;
            }
        }

        // Song time counts from the first frame after the ready sequence, not from the playSong
        // call made while loading.
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        // The order matters. Notes move first; then checkHit places the effect for a press
        // registered by judgeHit; then the hold uses up or drops its segments.
        updateNotes();
        checkHit();
        updateHold();

        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update();
        }

        // The song ends when the last note has passed judgeBottom or been retired. tick then
        // counts 40 more update frames before finished is set and the closing curtain starts.
        if (noteTable[noteTable.length - 1][1] >= judgeBottom || noteTable[noteTable.length - 1][5] == -1) {
            tick++;
            if (tick >= 40) {
                finished = true;
                // Rank compares misses with the note count n, with shifts rounding down. Example n
                // = 20: up to 5 misses gives 0, 6 to 10 gives 1, 11 to 15 gives 2, 16 to 20 gives
                // 3.
                if (judgeCounts[3] <= (noteTable.length >> 2)) {
                    rank = 0;
                } else if (judgeCounts[3] <= (noteTable.length >> 1)) {
                    rank = 1;
                } else if (judgeCounts[3] <= (noteTable.length >> 2) * 3) {
                    rank = 2;
                } else if (judgeCounts[3] <= (noteTable.length)) {
                    rank = 3;
                }
            }
        }
    }

    /**
     * The draw order sets the layering: background and lanes, sprites 7 and 8, sprites 3 to 5,
     * notes and combo, sprites 0 to 2 and 11 to 13, sprite 6, the judgement popup, the banner, and
     * finally the curtain and ready image on top.
     */
    private void renderPlaying(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);

        drawBackground(graphics);

        sprites[7].draw(graphics, 0, 0);
        sprites[8].draw(graphics, 0, 0);




        for (int i = 3; i < 6; i++) {
            sprites[i].draw(graphics, 0, 0);
        }

        drawNotes(graphics);


        for (int i = 0; i < 3; i++) {
            sprites[i].draw(graphics, 0, 0);
        }

        for (int i = 11; i < 14; i++) {
            sprites[i].draw(graphics, 0, 0);
        }

        sprites[6].draw(graphics, 0, 0);

        if (popupFrames > 0) {
            // lastJudge is 1 to 4 here, since popupFrames is only set after a judgement.
            drawComboPopup(graphics, wordEffects[lastJudge - 1]);
        }
        MiscUtil.drawSideImage(graphics, parent.bannerImage, 1);
        renderFade(graphics);
    }

    /**
     * Shows one of the image's two stacked frames, clipped to half its height and centred in the
     * left margin. Outside a hold, popupFrames 5 gives one frame of the upper half and then four
     * of the lower. In a hold the frame follows comboBlink and popupFrames is not decremented, so
     * the popup stays until updateHold ends the hold.
     */
    private void drawComboPopup(Graphics g, Image image) {
        if (!holdActive) {
            if (popupFrames > 0) {
                if (popupFrames > 4) {
                    g.setClip(((320 - laneBody.getWidth()) >> 2) - (image.getWidth() >> 1), (hudBar.getHeight() << 2) - (image.getHeight() >> 2), image.getWidth(), image.getHeight() >> 1);
                    g.drawImage(image, (320 - laneBody.getWidth()) >> 2, (hudBar.getHeight() << 2) - (image.getHeight() >> 2), Graphics.TOP | Graphics.HCENTER);
                } else {
                    // Drawing the image half its height higher brings its lower frame into the
                    // same clip.
                    g.setClip(((320 - laneBody.getWidth()) >> 2) - (image.getWidth() >> 1), (hudBar.getHeight() << 2) - (image.getHeight() >> 2), image.getWidth(), image.getHeight() >> 1);
                    g.drawImage(image, (320 - laneBody.getWidth()) >> 2, (hudBar.getHeight() << 2) - (image.getHeight() >> 2) - (image.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                }
                popupFrames--;
            }
        } else {
            if (comboBlink) {
                g.setClip(((320 - laneBody.getWidth()) >> 2) - (image.getWidth() >> 1), (hudBar.getHeight() << 2) - (image.getHeight() >> 2), image.getWidth(), image.getHeight() >> 1);
                g.drawImage(image, (320 - laneBody.getWidth()) >> 2, (hudBar.getHeight() << 2) - (image.getHeight() >> 2), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setClip(((320 - laneBody.getWidth()) >> 2) - (image.getWidth() >> 1), (hudBar.getHeight() << 2) - (image.getHeight() >> 2), image.getWidth(), image.getHeight() >> 1);
                g.drawImage(image, (320 - laneBody.getWidth()) >> 2, (hudBar.getHeight() << 2) - (image.getHeight() >> 2) - (image.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Keys 4, 5 and 6 grade notes whose key field matches, which are lanes 0, 1 and 2. Key 10
     * leaves play by resetting menuView to 4 and setting GameCanvas.nextState to -13. Keys 2 and 8
     * have no action.
     */
    private void onPlayKey(int key) {
        if (fadingIn || finished || showingReady) return;


        switch (key) {

            case 2:

                break;

            case 8:

                break;

            case 4:
                judgeHit(4);


                break;

            case 5:
                judgeHit(5);


                break;

            case 6:
                judgeHit(6);


                break;
            case 10:
                GameCanvas.menuView.reset(4);
                GameCanvas.nextState = -13;
                break;
        }
    }

    /**
     * Releasing any of the three lane keys clears holdKeyDown, which updateHold reads on the next
     * update to drop the chain.
     */
    private void onPlayKeyReleased(int key) {
        switch (key) {

            case 2:

                break;

            case 8:

                break;

            case 4:
                holdKeyDown = false;

                break;

            case 5:
                holdKeyDown = false;

                break;

            case 6:
                holdKeyDown = false;
                break;

        }
    }

    /**
     * The real work happens on the last five of these 34 ticks; earlier ticks only advance the
     * counter and blink the loading image.
     */
    private void initLoad() {
        loadSteps = 34;
        tick = 0;
    }

    private void updateLoading() {

        tick++;


        // Tick 30 creates or reuses the 14 sprites. Each is set up with its index, and all except
        // 9 and 10 are then cleared.
        if (tick == loadSteps - 4) {

            // The reuse path keeps the existing sheet and sprites, so spriteCount must still be 14
            // from an earlier load.
            if (parent.reuseAssets) {
                for (short i = 0; i < spriteCount; i++) {
                    sprites[i].setup(i, 1, 0, 0, true);
                    if (i < 9 || (i >= 11 && i <= 13)) {
                        sprites[i].clear();
                    }
                }
            } else {
                spriteSheet = new SpriteSheet();
                spriteSheet.load(GameSettings.spriteData.length, GameSettings.spriteData);
                spriteCount = 14;
                sprites = new Sprite[spriteCount];
                for (short i = 0; i < spriteCount; i++) {
                    sprites[i] = new Sprite(spriteSheet, this);
                    sprites[i].setup(i, 1, 0, 0, true);
                    if (i < 9 || (i >= 11 && i <= 13)) {
                        sprites[i].clear();
                    }

                }
            }
        } else if (tick == loadSteps - 3) {


            // Tick 31 chooses the song, reads its chart and loads images. On level 6 the pick is
            // random among 8 songs: it never repeats the last song, and song 3 is allowed only
            // once at least 10 picks have passed since it was last chosen. Every other level plays
            // song 7.
            if (GameCanvas.getLevel() == 6) {
                songIndex = MiscUtil.randomBelow(8);
                while (parent.lastSong == songIndex || (songIndex == 3 && parent.picksSinceSong3 < 10)) {
                    songIndex = MiscUtil.randomBelow(8);
                }
                parent.lastSong = songIndex;
                // picksSinceSong3 is capped at 10 and reset to 0 whenever song 3 is picked.
                if (parent.picksSinceSong3 < 10) parent.picksSinceSong3++;
                if (parent.lastSong == 3) parent.picksSinceSong3 = 0;
            } else {
                songIndex = 7;
            }


            // Chart file names are indexed by songIndex; the loaded text is passed through
            // GameCanvas.parseDigits to get chart.
            String[] songName = {"mid1", "mid2", "mid3", "mid4", "mid5", "mid6", "mid7", "mid8"};
            chart = GameCanvas.parseDigits(parent.loadText(songName[songIndex], 1, ".ini"));

            if (!parent.reuseAssets) {

                GameCanvas.assets.loadImage("mapeffect2");
                laneTop = GameCanvas.assets.loadImage("ui0");
                laneBody = GameCanvas.assets.loadImage("ui1");

                judgeLogo = GameCanvas.assets.loadImage("ui2");


                hudBar = GameCanvas.assets.loadImage("gameui");
                gaugeFrame = GameCanvas.assets.loadImage("gameui1");
                gaugeBar = GameCanvas.assets.loadImage("gameui2");
                integralNumbers = GameCanvas.assets.loadImage("integral");
                difficultyIcon = GameCanvas.assets.loadImage("difficulty");
                noteHead = GameCanvas.assets.loadImage("gameicon0");
                noteTail = GameCanvas.assets.loadImage("gameicon1");
                comboDigits0 = GameCanvas.assets.loadImage("comboword0");
                comboDigits1 = GameCanvas.assets.loadImage("comboword1");
                comboWord = GameCanvas.assets.loadImage("combo");
                x2Badge = GameCanvas.assets.loadImage("x2");


                gameBgTile = GameCanvas.assets.loadImage("gameui3");

                // Map image names add parent.lastCarouselSlot and then a frame digit, so slot 2
                // gives mapl20 and mapl21.
                mapLeftA = GameCanvas.assets.loadImage("mapl" + parent.lastCarouselSlot + 0);
                mapLeftB = GameCanvas.assets.loadImage("mapl" + parent.lastCarouselSlot + 1);
                mapName0 = GameCanvas.assets.loadImage("mapname" + parent.lastCarouselSlot + 0);
                mapName1 = GameCanvas.assets.loadImage("mapname" + parent.lastCarouselSlot + 1);
                mapName2 = GameCanvas.assets.loadImage("mapname" + parent.lastCarouselSlot + 2);
                mapName3 = GameCanvas.assets.loadImage("mapname" + parent.lastCarouselSlot + 3);
                for (int i = 0; i < wordEffects.length; i++) {
                    wordEffects[i] = GameCanvas.assets.loadImage("wordtexiao" + (i + 1));
                }
                mapGround = GameCanvas.assets.loadImage("mapground");


            }


            // Sprites 7 and 8 sit at the judge-line height. Expressions like 320 - w >> 1 parse as
            // (320 - w) >> 1, because shifts bind looser than subtraction.
            sprites[7].moveTo(0, laneTop.getHeight() << 1);
            sprites[8].moveTo((320 - laneBody.getWidth() >> 1) + (laneBody.getWidth() / 2) * 3, laneTop.getHeight() << 1);
        } else if (tick == loadSteps - 2) {
            // Left at -1 so that updatePlaying starts the song clock on its first active frame.
            startTime = -1;


            judgeBottom = (laneTop.getHeight() << 1) + laneBody.getHeight();

            noteX = (320 - noteHead.getWidth() >> 1);


            judgeLineY = laneTop.getHeight() << 1;
            hitPending = false;
            hitY = 0;
            hitLane = -1;
            score = 0;
            for (int j = 0; j < this.judgeCounts.length; j++) {
                this.judgeCounts[j] = 0;
            }
            this.rank = 0;

            mode = parent.selectedIndex;




            holdActive = false;
            holdIndex = 0;
            holdKeyDown = false;
            // Two gauge copies one bar width apart, for drawScrollingImage.
            scrollOffsets = new int[2];
            scrollOffsets[0] = 0;
            scrollOffsets[1] = gaugeBar.getWidth();
            lastJudge = 0;





            combo = 0;
            comboBlink = false;

            // The gauge starts half full.
            gaugeWidth = gaugeBar.getWidth() >> 1;

            fullGauge = false;
            popupFrames = 0;


            // resetIntro needs mapLeftA, mapLeftB and laneBody, which were loaded on the previous
            // tick.
            resetIntro();

            // Each bar set starts at the right edge of the lane area, its copies spaced by the
            // same gap scrollBars uses to recycle them: 1.5 widths for mapName0, 2 widths for
            // mapName1 and mapName2, and the height plus a tenth of it for mapName3.
            leftBarX = new int[2];
            for (int j = 0; j < leftBarX.length; j++) {
                leftBarX[j] = ((320 - laneBody.getWidth()) >> 1) + laneBody.getWidth() + ((mapName0.getWidth() + (mapName0.getWidth() >> 1)) * j);
            }
            this.leftBarSpeed = 3;

            midBarX = new int[2];
            for (int j = 0; j < midBarX.length; j++) {
                midBarX[j] = ((320 - laneBody.getWidth()) >> 1) + laneBody.getWidth() + ((mapName1.getWidth() << 1) * j);
            }
            this.midBarSpeed = 4;

            rightBarX = new int[3];
            for (int j = 0; j < rightBarX.length; j++) {
                rightBarX[j] = ((320 - laneBody.getWidth()) >> 1) + laneBody.getWidth() + ((mapName2.getWidth() << 1) * j);
            }
            this.rightBarSpeed = 2;

            bottomBarY = new int[3];
            for (int j = 0; j < bottomBarY.length; j++) {
                bottomBarY[j] = ((mapName3.getHeight() + (mapName3.getHeight() / 10)) * j);
            }
            this.bottomBarSpeed = 3;


            noteCount = 0;

            // Milliseconds per chart step for each song. travelDuration then makes a note fall for
            // 16 steps, e.g. 250 * 16 = 4000 ms for song 1.
            int[] speedTable = new int[]{300, 250, 234, 125, 250, 200, 166, 200};
            scrollSpeed = speedTable[songIndex];
            leadInBeats = 16;
            travelDuration = scrollSpeed * leadInBeats;

            // The first pass only counts notes so that noteTable can be sized; its filter must
            // match the second pass exactly.
            for (int i = leadInBeats; i < chart.length; i++) {

                if ((mode == 0 && (chart[i] == 0x01 || chart[i] == 0x05)) || (mode == 1 && (chart[i] == 0x01 || chart[i] == 0x02 || chart[i] == 0x05 || chart[i] == 0x06)) || (mode == 2 && chart[i] > 0)) {
                    noteCount++;
                }

            }


            noteTable = new int[noteCount][10];


            // offset counts skipped steps since the last note, nodeOffset is the running time in
            // ms, linkCount counts the segments of the open chain, noteType holds the value that
            // opened the chain (0 when none is open) and headLane holds the chain's lane.
            int offset = 0;
            int linkCount = 0;
            int nodeOffset = 0;

            // Milliseconds subtracted from each due time, per song; 0 for song 3.
            int[] tickOffset = new int[]{200, 200, 200, 0, 200, 200, 200, 200};

            byte noteType = 0;


            int j = 0;
            int headLane = 0;
            // The second pass fills in the lane, chain fields and due time of each note, in chart
            // order.
            for (int i = leadInBeats; i < chart.length; i++) {
                if ((mode == 0 && (chart[i] == 0x01 || chart[i] == 0x05)) || (mode == 1 && (chart[i] == 0x01 || chart[i] == 0x02 || chart[i] == 0x05 || chart[i] == 0x06)) || (mode == 2 && chart[i] > 0)) {

                    noteTable[j][8] = 0;
                    // Lanes are random, except that chain segments are forced onto their head's
                    // lane below.
                    noteTable[j][2] = MiscUtil.randomBelow(3);

                    // Values above 4 link notes. The first one after a plain note or a gap becomes
                    // the chain head and keeps its random lane. The ones that follow are segments,
                    // forced onto the head's lane through headLane.
                    if (chart[i] > 0x04) {
                        if (noteType > 0x04) {
                            noteTable[j][9] = 1;//判断长衔接块
                            noteTable[j][2] = headLane;
                            linkCount++;
                        } else {
                            noteTable[j][9] = 0;//线
                            noteType = chart[i];
                            linkCount = 0;
                            headLane = noteTable[j][2];
                        }

                    } else {
                        noteTable[j][9] = 0;
                        noteType = 0;

                        // A plain note closes an open chain; the head is linkCount + 1 rows back.
                        // Example: a head at row 4 with segments at 5 and 6 gives j = 7 and
                        // linkCount = 2, so row 4 gets [8] = 2.
                        if (linkCount > 0) {
                            noteTable[j - linkCount - 1][8] = linkCount;
                            linkCount = 0;
                        }
                    }


                    // The due time is the running step time minus the song offset. Example with
                    // scrollSpeed 300 and offset 200: a note on the first step after the lead-in
                    // is due at 300 - 200 = 100 ms, and a note after two more empty steps comes 3
                    // * 300 = 900 ms later, at 1000 ms.
                    nodeOffset += (offset + 1) * scrollSpeed;
                    noteTable[j][5] = nodeOffset - tickOffset[songIndex];


                    j++;
                    offset = 0;

                } else {
                    // A step that is not a note under this mode, including a value that mode
                    // filters out, breaks any open chain and adds one step of time.
                    noteType = 0;
                    offset++;
                    if (linkCount > 0) {
                        noteTable[j - linkCount - 1][8] = linkCount;
                        linkCount = 0;
                    }

                }
            }

        } else if (tick == loadSteps - 1) {
            // Tick 33 sets up the opening curtain, loads the ready image and calls playSong with
            // songIndex + 1.
            fadingIn = true;
            finished = false;
            curtain = 0;
            showingReady = false;
            readyFrame = 0;
            readyY = 0;
            readyTimer = 0;

            if (!parent.reuseAssets) {
                readyImage = GameCanvas.assets.loadImage("ready");
            }

            GameCanvas.soundPlayer.playSong(songIndex + 1);

        } else if (tick == loadSteps) {
            // Tick 34 sets parent.assetsLoaded and requests MAIN_PLAY, which the next applyState
            // enters.
            parent.assetsLoaded = true;
            requestedState = MAIN_PLAY;
        }
    }

    private void renderLoading(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);//背景色
        // The loading image blinks: shown for two ticks, hidden for two.
        if (tick % 4 < 2) {
            graphics.drawImage(parent.loadingImage, 320 - parent.loadingImage.getWidth() >> 1, 240 - parent.loadingImage.getHeight() >> 1, 0);

        }
    }


    private void drawNotes(Graphics g) {



        // While holding, sprite 10 is drawn on the judge line at the head's x, with frame lane + 1
        // of the held lane.
        if (holdActive) {
            sprites[10].setup((short) 10, noteTable[holdIndex][2] + 1, noteTable[holdIndex][0], laneTop.getHeight() << 1, false);
            sprites[10].draw(g, 0, 0);
        }
        // Only visible notes between the top and judgeBottom are drawn; retired notes are hidden
        // through [7] even while still on screen.
        for (int i = 0; i < noteTable.length; i++) {
            if (noteTable[i][1] >= 0 && noteTable[i][1] < judgeBottom) {
                if (noteTable[i][7] == 1) {
                    drawNote(g, noteTable[i][0], noteTable[i][1], noteTable[i][2], noteTable[i][9], i);
                }
            }
        }

        g.setClip(0, 0, 320, 240);
        g.drawImage(judgeLogo, (320 - laneBody.getWidth() >> 1) + (laneBody.getWidth() - judgeLogo.getWidth() >> 1), 0, 0);


        // The combo is shown only from 3 upward. Outside a hold, comboBlink is cleared after one
        // frame drawn with comboDigits0.
        if (combo >= 3) {
            // Example with laneBody 60 and comboWord 50 wide: ((320 - 60 >> 1) - 30 - 50) >> 1 =
            // 25, so the word's right edge sits at 295. randomScatter shifts the word and digits
            // by up to a pixel each frame.
            int comboNumOffset = (320 - laneBody.getWidth() >> 1) - (laneBody.getWidth() >> 1) - comboWord.getWidth() >> 1;
            int[] posXY = randomScatter(320 - comboNumOffset, 120 + comboWord.getHeight(), 1);
            g.setClip(0, 0, 320, 240);
            g.drawImage(comboWord, posXY[0], posXY[1], Graphics.TOP | Graphics.RIGHT);
            if (comboBlink) {
                GameCanvas.drawNumber(g, comboDigits0, 320 - comboNumOffset - (comboWord.getWidth() >> 1) + (((comboDigits0.getWidth() - comboDigits1.getWidth()) / 10) >> 2),
                        120 + (comboDigits0.getHeight() - comboDigits1.getHeight() >> 1), comboDigits0.getWidth() / 10, comboDigits0.getHeight(), combo, 2);
                if (!holdActive) comboBlink = false;
            } else {
                int[] posXY1 = randomScatter(320 - comboNumOffset - (comboWord.getWidth() >> 1), 120, 1);
                GameCanvas.drawNumber(g, comboDigits1, posXY1[0], posXY1[1], comboDigits1.getWidth() / 10, comboDigits1.getHeight(), combo, 2);
            }
        }
        // The x2 badge jitters around the screen centre while the gauge is full.
        if (fullGauge) {
            g.setClip(0, 0, 320, 240);
            int[] posXY = randomScatter(160, 120, 1);
            g.drawImage(x2Badge, posXY[0], posXY[1], Graphics.BOTTOM | Graphics.HCENTER);
        }

    }


    /**
     * Returns the point moved by spread in one of nine ways, chosen at random. Value 1 falls
     * through into 7 and adds spread to both x and y; 7 adds it to y only; 8 leaves the point
     * unchanged. Example with spread 1 on (160, 120): 0 gives (159, 119) and 1 gives (161, 121).
     */
    private static int[] randomScatter(int x, int y, int spread) {
        int[] pos = new int[2];
        pos[0] = x;
        pos[1] = y;
        switch (MiscUtil.randomBelow(9)) {
            case 0:
                pos[0] = x - spread;
                pos[1] = y - spread;
                break;
            case 1:
                pos[0] = x + spread;
            case 7:
                pos[1] = y + spread;
                break;
            case 2:
                pos[0] = x - spread;
                pos[1] = y + spread;
                break;
            case 3:
                pos[0] = x + spread;
                pos[1] = y - spread;
                break;
            case 4:
                pos[0] = x - spread;
                break;
            case 5:
                pos[0] = x + spread;
                break;
            case 6:
                pos[1] = y - spread;
                break;

        }

        return pos;
    }



    /**
     * Picks how a note looks from its role in a chain. A segment that ends the chain, as the
     * table's last row or followed by a non-segment, is drawn as a plain head frame. A segment
     * followed by another is drawn with sprite 10, 2 pixels lower when the row after next is not a
     * segment. A non-segment draws sprite 10 first if it heads a chain, then its head, then its
     * tail, which sits laneBody's width plus one to the right and 4 pixels higher.
     */
    private void drawNote(Graphics g, int x, int y, int lane, int linked, int noteIndex) {
        if (linked == 1) {
            if (noteIndex == noteTable.length - 1) {
                g.setClip(x, y, noteHead.getWidth(), noteHead.getHeight() / 3);
                // Shifting the strip up by lane thirds puts that lane's frame inside the clip;
                // lane 2 with a 48-pixel strip draws at y - 32.
                g.drawImage(noteHead, x, y - ((lane * noteHead.getHeight()) / 3), 0);
            } else if (noteIndex < noteTable.length - 1) {
                if (noteTable[noteIndex + 1][9] != 1) {
                    g.setClip(x, y, noteHead.getWidth(), noteHead.getHeight() / 3);
                    g.drawImage(noteHead, x, y - ((lane * noteHead.getHeight()) / 3), 0);
                } else {

                    if (noteIndex + 2 < noteTable.length && noteTable[noteIndex + 2][9] == 1) {

                        sprites[10].setup((short) 10, lane + 1, x, y, false);
                        sprites[10].draw(g, 0, 0);
                    } else if (noteTable[noteIndex + 1][9] == 1) {


                        sprites[10].setup((short) 10, lane + 1, x, y + 2, false);
                        sprites[10].draw(g, 0, 0);
                    }

                }
            }
        } else {

            if (noteTable[noteIndex][8] > 0) {

                sprites[10].setup((short) 10, lane + 1, x, y, false);
                sprites[10].draw(g, 0, 0);

            }

            g.setClip(x, y, noteHead.getWidth(), noteHead.getHeight() / 3);
            g.drawImage(noteHead, x, y - ((lane * noteHead.getHeight()) / 3), 0);
            g.setClip(x + laneBody.getWidth() + 1, y - 4, noteTail.getWidth(), noteTail.getHeight() / 3);
            g.drawImage(noteTail, x + laneBody.getWidth() + 1, y - 4 - ((lane * noteTail.getHeight()) / 3), 0);
        }
    }


    private void drawBackground(Graphics g) {

        // Enough tiles to cover 240 pixels: a 100-pixel tile gives 240 / 100 + 1 = 3.
        int imageTile = (240 / mapGround.getHeight() ) + 1;
        for (int i = 0; i < imageTile; i++) {
            g.drawImage(mapGround, 320-mapGround.getWidth(), mapGround.getHeight()*i, 0);
        }



        // drawIntro also advances its animation and the scrolling bars, so they move once per
        // drawn frame.
        drawIntro(g);


        // The plain lane is drawn half a lane right of centre first, then the textured lane is
        // drawn at the centre.
        drawLanes(g, (320 - laneBody.getWidth() >> 1) + (laneBody.getWidth() >> 1), 1, false);

        drawLanes(g, 320 - laneBody.getWidth() >> 1, 1, true);

        drawHud(g);

    }


    /**
     * Restarts the intro loop. mapLeftA starts hidden left of the screen, mapLeftB's corners are
     * set to the left margin's bottom-right, top-left, bottom-left and top-right, and backgroundY
     * starts below the screen.
     */
    private void resetIntro() {
        introTick = 0;
        introStep = 0;
        introPhase = 0;
        introX = -mapLeftA.getWidth();
        introFrame = 0;
        introCount = 0;
        introPositions[0] = (320 - laneBody.getWidth() >> 1) - mapLeftB.getWidth();
        introPositions[1] = 240 - mapLeftB.getHeight();
        introPositions[2] = 0;
        introPositions[3] = 0;
        introPositions[4] = 0;
        introPositions[5] = 240 - mapLeftB.getHeight();
        introPositions[6] = (320 - laneBody.getWidth() >> 1) - mapLeftB.getWidth();
        introPositions[7] = 0;
        backgroundY = 240;
    }

    /**
     * Intro steps happen on every second call (introTick reaches 1, then is reset at 2). Phase 0
     * slides mapLeftA right by a ninth of its width per step until it is within one ninth of full
     * view, phase 1 slides it back one ninth, and phase 2 blinks it for four steps. Phase 3
     * flashes mapLeftB at the four corners twice, phase 4 raises mapLeftA into place while
     * mapLeftB moves up out, and phase 5 holds for three steps before resetIntro starts over.
     */
    private void drawIntro(Graphics g) {
        int anim = 9;
        int sx = mapLeftA.getWidth() / anim;
        introTick++;
        if (introTick == 1) {
            if (introPhase == 0) {
                if (introX < -sx) {
                    introX += sx;
                } else {
                    introPhase = 1;
                }
            } else if (introPhase == 1) {
                if (introX > -(sx << 1)) {
                    introX -= sx;
                } else {
                    introPhase = 2;
                }
            } else if (introPhase == 2) {
                if (introStep < 4) {
                    introStep++;
                } else {
                    introStep = 0;
                    introPhase = 3;
                }
            } else if (introPhase == 3) {
                // introFrame advances on even steps but is drawn only on odd ones, so steps 1, 3,
                // 5 and 7 show corners 0 to 3. The value 4 that it reaches at step 8 is never
                // read, because 8 is even.
                if (introStep < 8) {
                    introStep++;
                    if (introStep % 2 == 0) introFrame++;
                } else {
                    introFrame = 0;
                    introStep = 1;
                    introCount++;
                    if (introCount == 2) {
                        introPhase = 4;
                    }
                }
            } else if (introPhase == 4) {
                introStep++;
                if (introStep < 10) {
                    if (introStep % 2 == 0) {
                        // From 240 in four drops of 60, on steps 2, 4, 6 and 8, down to 0.
                        backgroundY -= 60;
                        if (backgroundY < 0) {
                            backgroundY = 0;
                        }
                    }
                } else {
                    introPhase = 5;
                    introStep = 0;
                }
            } else if (introPhase == 5) {
                introStep++;
                if (introStep >= 3) resetIntro();
            }
        } else if (introTick == 2) {
            introTick = 0;
        }

        // The left-margin clip keeps the intro out of the lanes.
        g.setClip(0, 0, (320 - laneBody.getWidth() >> 1), 240);
        if (introPhase <= 2) {
            if (introStep % 2 == 0) {
                g.drawImage(mapLeftA, introX, 0, 0);
            }
        } else if (introPhase == 3) {
            if (introStep % 2 == 1) {
                g.drawImage(mapLeftB, introPositions[introFrame << 1], introPositions[(introFrame << 1) + 1], 0);
            }
        } else if (introPhase == 4) {
            if (introStep % 2 == 1) {

                g.drawImage(mapLeftB, 0, backgroundY - 240, 0);


                g.drawImage(mapLeftA, (320 - laneBody.getWidth() >> 1) - mapLeftA.getWidth() >> 1, backgroundY, 0);
            }
        } else {
            g.drawImage(mapLeftA, (320 - laneBody.getWidth() >> 1) - mapLeftA.getWidth() >> 1, backgroundY, 0);
        }
        // Clip to the area right of the lanes for the scrolling name bars.
        g.setClip((320 - laneBody.getWidth() >> 1) + laneBody.getWidth(), 0, 320, 240);


        int[] drawX1 = scrollBars(leftBarX, leftBarSpeed, (320 - laneBody.getWidth() >> 1) + laneBody.getWidth(), mapName0.getWidth() + (mapName0.getWidth() >> 1), mapName0.getWidth());
        for (int i = 0; i < drawX1.length; i++) {
            g.drawImage(mapName0, drawX1[i], 120 - mapName0.getHeight() >> 1, 0);
        }

        int[] drawX2 = scrollBars(midBarX, midBarSpeed, (320 - laneBody.getWidth() >> 1) + laneBody.getWidth(), mapName1.getWidth() << 1, mapName1.getWidth());
        for (int i = 0; i < drawX2.length; i++) {
            g.drawImage(mapName1, drawX2[i], 120 - (mapName1.getHeight() >> 1), 0);
        }

        int[] drawX3 = scrollBars(rightBarX, rightBarSpeed, (320 - laneBody.getWidth() >> 1) + laneBody.getWidth(), mapName2.getWidth() << 1, mapName2.getWidth());
        for (int i = 0; i < drawX3.length; i++) {
            g.drawImage(mapName2, drawX3[i], 120 + (mapName2.getHeight() << 1), 0);
        }

        int[] drawY4 = scrollBars(bottomBarY, bottomBarSpeed, 0, mapName3.getHeight() + (mapName3.getHeight() / 10), mapName3.getHeight());
        for (int i = 0; i < drawY4.length; i++) {
            g.drawImage(mapName3, 320, drawY4[i], Graphics.TOP | Graphics.RIGHT);
        }
    }


    /**
     * Moves every bar by barSpeed toward smaller values, in place, and returns the same array.
     * When the first bar is fully past windowEdge, the others shift down one slot and the last
     * slot, still holding its old value, moves gap further on. Example with width 40, gap 60, edge
     * 200 and speed 3: bars at 200 and 260 reach 158 and 218 after 14 calls; 158 + 40 < 200, so
     * they become 218 and 278.
     */
    private static int[] scrollBars(int[] barX, int barSpeed, int windowEdge, int gap, int width) {
        for (int i = 0; i < barX.length; i++) {
            barX[i] -= barSpeed;
        }
        if (barX[0] + width < windowEdge) {
            for (int i = 0; i < barX.length - 1; i++) {
                barX[i] = barX[i + 1];
            }
            barX[barX.length - 1] += gap;
        }
        return barX;
    }

    /**
     * Draws maxX lanes starting at x. The top section, twice laneTop's height, gets two laneTop
     * edge columns, at x and at x + gapMargin; each shows laneTop's left half in the upper row
     * and, shifted left, its right half in the lower row. With isRight, tiled gameBgTile goes
     * behind the top section and laneBody below it. Otherwise the lane is black, with a laneTop
     * strip at its right edge and judgeLogo on top.
     */
    private void drawLanes(Graphics g, int x, int maxX, boolean isRight) {
        // Offset of the second edge column: laneBody's width minus half of laneTop's, so the
        // column's right edge meets the lane's right edge.
        int gapMargin = laneBody.getWidth() - (laneTop.getWidth() >> 1);
        g.setClip(0, 0, 320, 240);

        if (isRight) {
            // Tiles to cover the top section, plus one.
            int imageTile = ((laneTop.getHeight() << 1) / gameBgTile.getHeight()) + 1;
            for (int i = 0; i < imageTile; i++) {
                g.drawImage(gameBgTile, x, gameBgTile.getHeight() * i, 0);
            }
        } else {
            g.setColor(0);
            g.fillRect(x, 0, laneBody.getWidth() * (maxX), laneTop.getHeight() << 1);
        }

        for (int ix = 0; ix < maxX; ix++) {


            g.setClip(x + laneBody.getWidth() * ix, 0, laneTop.getWidth() >> 1, laneTop.getHeight() << 1);
            g.drawImage(laneTop, x + (laneBody.getWidth() * ix), 0, 0);
            g.drawImage(laneTop, x + (laneBody.getWidth() * ix) - (laneTop.getWidth() >> 1), laneTop.getHeight(), 0);
            g.setClip(x + gapMargin + (laneBody.getWidth() * ix), 0, laneTop.getWidth() >> 1, laneTop.getHeight() << 1);
            g.drawImage(laneTop, x + gapMargin + (laneBody.getWidth() * ix), 0, 0);
            g.drawImage(laneTop, x + gapMargin + (laneBody.getWidth() * ix) - (laneTop.getWidth() >> 1), laneTop.getHeight(), 0);
            g.setClip(0, 0, 320, 240);
            if (isRight) {
                g.drawImage(laneBody, x + (laneBody.getWidth() * ix), laneTop.getHeight() << 1, 0);
            } else {
                g.fillRect((x) + (laneBody.getWidth() * ix), laneTop.getHeight() << 1, laneBody.getWidth(), laneBody.getHeight());
                g.setClip((x) + (laneBody.getWidth() * ix) + gapMargin, laneTop.getHeight() << 1, laneTop.getWidth() >> 1, laneBody.getHeight());
                g.drawImage(laneTop, (x) + (laneBody.getWidth() * ix) + (laneBody.getWidth() - laneTop.getWidth()), laneTop.getHeight() << 1, 0);
            }

            if (!isRight) {
                g.setClip(0, 0, 320, 240);
                g.drawImage(judgeLogo, (x) + laneBody.getWidth() * ix + (laneBody.getWidth() - judgeLogo.getWidth() >> 1), 0, 0);
            }


        }
    }



    /**
     * Draws the HUD: difficulty icon on the left, score on the right and the gauge under the
     * lanes. The gauge drains here, so fullGauge lasts one drawn frame per pixel of gaugeWidth.
     */
    private void drawHud(Graphics g) {

        // hudX0 centres hudBar in the left margin: ((320 - lw) >> 1) minus the bar width, halved.
        // hudX1 does the same after also taking off half a lane, and the score bar is
        // right-anchored at 320 - hudX1.
        int hudX0 = (320 - laneBody.getWidth() >> 1) - hudBar.getWidth() >> 1;
        int hudX1 = (320 - laneBody.getWidth() >> 1) - (laneBody.getWidth() >> 1) - hudBar.getWidth() >> 1;



        g.drawImage(hudBar, hudX0, 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(hudX0 + (hudBar.getWidth() - difficultyIcon.getWidth() >> 1), 10 + (hudBar.getHeight() - (difficultyIcon.getHeight() / 3) >> 1), difficultyIcon.getWidth(), difficultyIcon.getHeight() / 3);
        // difficultyIcon holds three stacked frames; mode picks one by shifting the image up that
        // many thirds.
        g.drawImage(difficultyIcon, hudX0 + (hudBar.getWidth() - difficultyIcon.getWidth() >> 1), 10 + (hudBar.getHeight() - (difficultyIcon.getHeight() / 3) >> 1) - ((difficultyIcon.getHeight() / 3) * mode), Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 320, 240);
        g.drawImage(hudBar, 320 - hudX1, 10, Graphics.TOP | Graphics.RIGHT);
        // The score is laid out as eight digit cells, each a tenth of integralNumbers' width,
        // centred in the right bar.
        GameCanvas.drawNumber(g, integralNumbers, 320 - hudX1 - (hudBar.getWidth() - ((integralNumbers.getWidth() / 10) * 8) >> 1), 10 + ((hudBar.getHeight() - integralNumbers.getHeight()) >> 1), integralNumbers.getWidth() / 10, integralNumbers.getHeight(), score, 1);

        // gaugeCalH works out to judgeBottom, so the gauge frame sits just below the lanes.
        int gaugeCalW = (320 - gaugeFrame.getWidth() >> 1);
        int gaugeCalH = (laneTop.getHeight() << 1) + laneBody.getHeight();

        // Full gauge: the fill shrinks one pixel per frame and shows the bar's lower frame;
        // reaching empty ends double scoring.
        if (fullGauge) {

            if (gaugeWidth > 0) {
                gaugeWidth--;

            } else
                fullGauge = false;

            g.setClip(320 - gaugeBar.getWidth() >> 1, gaugeCalH + gaugeFrame.getHeight() - gaugeBar.getHeight() - 3, gaugeWidth, gaugeBar.getHeight() >> 1);

            g.drawImage(gaugeBar, 320 - gaugeBar.getWidth() >> 1, gaugeCalH + gaugeFrame.getHeight() - gaugeBar.getHeight() - 3 - (gaugeBar.getHeight() >> 1), 0);
            g.setClip(0, 0, 320, 240);
            int[] posXY = randomScatter(160, 120, 1);
            g.drawImage(x2Badge, posXY[0], posXY[1], Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Normal gauge: the upper frame, scrolled and clipped to gaugeWidth.
            drawScrollingImage(g, gaugeBar, 320 - gaugeBar.getWidth() >> 1, gaugeCalH + gaugeFrame.getHeight() - gaugeBar.getHeight() - 3, gaugeWidth, gaugeBar.getHeight() >> 1);
        }
        g.setClip(0, 0, 320, 240);
        g.drawImage(gaugeFrame, gaugeCalW, gaugeCalH, 0);
        if (fullGauge) {
            // Sprite 9 marks the draining end of the full gauge.
            sprites[9].place((320 - gaugeBar.getWidth() >> 1) + gaugeWidth, gaugeCalH + gaugeFrame.getHeight() - gaugeBar.getHeight() - 3);
            sprites[9].draw(g, 0, 0);
        }

    }

    /**
     * Draws the image twice at scrollOffsets inside the clip and moves both copies 4 pixels left
     * per call. When the first copy is a full width out, both jump back one width. With a
     * 100-pixel bar, offsets 0 and 100 become -100 and 0 after 25 calls, then 0 and 100 again.
     */
    private void drawScrollingImage(Graphics g, Image image, int x, int y, int width, int height) {
        // 设置裁剪区域
        g.setClip(x, y, width, height);

        // 绘制滚动的图片

        for (int i = 0; i < scrollOffsets.length; i++) {
            g.drawImage(image, x + scrollOffsets[i], y, 0);
            scrollOffsets[i] -= 4;
        }

        // 检查是否需要重新排列图片
        if (Math.abs(scrollOffsets[0]) >= image.getWidth()) {
            scrollOffsets[0] = scrollOffsets[1];
            scrollOffsets[1] = scrollOffsets[0] + image.getWidth();
        }
    }

    /**
     * Walks every row on each update. An unspawned row ([3] still 0) spawns at the top once song
     * time reaches its due time; its key becomes lane + 4 and its spawn time is set to the moment
     * it was due, so a late frame does not delay its fall. A spawned row falls by elapsed time,
     * judgeLineY * elapsed / travelDuration. At judgeBottom, outside a hold, a still-visible note
     * becomes a miss.
     */
    private void updateNotes() {
        for (int i = 0; i < noteTable.length; i++) {

            int songTime = (int) (System.currentTimeMillis() - startTime);
            if (songTime >= noteTable[i][5] && noteTable[i][5] != -1 && noteTable[i][1] >= 0) {
                if (noteTable[i][3] == 0) {
                    noteTable[i][0] = noteX;
                    noteTable[i][1] = 0;
                    noteTable[i][3] = noteTable[i][2] + 4;
                    noteTable[i][4] = (int) System.currentTimeMillis() + (noteTable[i][5] - songTime);
                    noteTable[i][6] = 0;
                    noteTable[i][7] = 1;
                } else {
                    if (noteTable[i][1] >= judgeBottom) {
                        if (!holdActive && noteTable[i][7] == 1) {

                            noteTable[i][7] = 0;
                            noteTable[i][5] = -1;

                            judgeCounts[3]++;

                            combo = 0;
                        }
                    } else {
                        int elapsed = (int) (System.currentTimeMillis() - noteTable[i][4]);
                        // The first frame at or past travelDuration pins a non-segment exactly at
                        // judgeLineY, the position judgeHit rates as tier 1. Later frames go on
                        // with real time, and integer division can keep it there briefly:
                        // judgeLineY 80 and travelDuration 4800 give 80 for any elapsed time from
                        // 4800 to 4859.
                        if (elapsed >= travelDuration && noteTable[i][6] == 0 && noteTable[i][9] == 0) {
                            elapsed = travelDuration;
                            noteTable[i][6] = 1;

                        }

                        noteTable[i][1] = judgeLineY * elapsed / travelDuration;
                        // A chain head that passes the line without a hold drops its whole chain.
                        // Segments still above the bottom count as misses, all of them are
                        // retired, and [8] is zeroed so this runs only once.
                        if (noteTable[i][1] > judgeLineY && !holdActive && noteTable[i][8] > 0) {
                            for (int j = i + 1; j < i + 1 + noteTable[i][8]; j++) {
                                if (noteTable[j][1] < judgeBottom) {
                                    this.judgeCounts[3]++;
                                }
                                noteTable[j][7] = 0;
                                noteTable[j][1] = judgeBottom;
                                noteTable[j][5] = -1;
                            }
                            noteTable[i][8] = 0;
                        }
                    }

                }
            }
        }
    }

    /**
     * Places the effect for a press that judgeHit graded outside a hold. It finds the first sprite
     * whose lane equals hitLane and, for tiers 1 to 3, moves it and sprite i + 3 to the judge
     * line, or only sprite i + 11 when the same press started a hold (judgeHit sets hitPending
     * before holdActive). Sprite 6 then gets frame 1 with a 5-frame popup, or frame 2 with a
     * 1-frame popup during a hold.
     */
    private void checkHit() {
        if (hitPending) {
            for (short i = 0; i < sprites.length - 1; i++) {
                if (sprites[i].lane == hitLane) {
                    if (lastJudge < 4) {
                        if (!holdActive) {
                            sprites[i].moveTo(160, hitY);
                            sprites[i + 3].moveTo(160, hitY);
                        } else {
                            sprites[i + 11].moveTo(160, hitY + 1);
                        }
                    }

                    if (!holdActive) {
                        sprites[6].setup((short) 6, 1, (320 - laneBody.getWidth() >> 2), hudBar.getHeight() << 2, true);
                        popupFrames = 5;
                    } else {
                        sprites[6].setup((short) 6, 2, (320 - laneBody.getWidth() >> 2), hudBar.getHeight() << 2, true);
                        popupFrames = 1;
                    }
                    hitPending = false;
                    hitY = 0;
                    hitLane = -1;
                    return;
                }
            }
        }
    }



    /**
     * Grades by the distance between the note's lower edge and the line: pinned on the line is
     * tier 1, under 4 pixels is tier 2, under 8 is tier 3, and under 12 is a miss. Example with a
     * frame height of 16 and the line at 100: y 86 gives an edge at 102, tier 2; y 93 gives 109, a
     * miss. A press with no note in the window only resets the combo.
     */
    private void judgeHit(int key) {
        boolean found = false;

        for (int i = 0; i < noteTable.length; i++) {

            if (noteTable[i][3] == key && noteTable[i][7] == 1) {

                // The window takes a note pinned on the judge line, and any note whose lower edge
                // (y plus one frame, a third of noteHead's height) is within ±12 px of the line,
                // exclusive. Notes are scanned in table order, so the earliest spawned matching
                // note is judged and the loop stops after one.
                if (noteTable[i][1] == judgeLineY || noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY - 12 && noteTable[i][1] + noteHead.getHeight() / 3 < judgeLineY + 12) {

                    if (noteTable[i][1] == judgeLineY) {
                        this.lastJudge = 1;
                        if (fullGauge) {
                            score += 100;
                        } else {
                            score += 50;

                            gaugeWidth += 2;
                        }
                        this.judgeCounts[0]++;
                    } else if (noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY - 4 && noteTable[i][1] + noteHead.getHeight() / 3 < judgeLineY + 4) {
                        this.lastJudge = 2;
                        if (fullGauge) {
                            score += 60;
                        } else {
                            score += 30;

                            gaugeWidth += 2;
                        }
                        this.judgeCounts[1]++;

                    } else if (noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY - 8 && noteTable[i][1] + noteHead.getHeight() / 3 < judgeLineY + 8) {
                        this.lastJudge = 3;
                        if (fullGauge) {
                            score += 20;
                        } else {
                            score += 10;

                            gaugeWidth += 2;
                        }
                        this.judgeCounts[2]++;
                    } else if ((noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY - 12 && noteTable[i][1] + noteHead.getHeight() / 3 < judgeLineY + 12)) {
                        this.lastJudge = 4;

                        judgeCounts[3]++;
                    }

                    // The graded note is retired at once, so it can neither be judged again nor
                    // turn into a miss in updateNotes.
                    noteTable[i][7] = 0;
                    noteTable[i][5] = -1;


                    // Outside a hold the effect is queued for checkHit; during a hold, presses are
                    // still graded and scored but place no effect.
                    if (!holdActive) {
                        hitPending = true;
                        hitY = laneTop.getHeight() << 1;
                        hitLane = (short) noteTable[i][2];
                        if (this.lastJudge == 0) {
                            this.lastJudge = 4;
                            judgeCounts[3]++;
                        }
                    }


                    // A hit tier (1 to 3) on a chain head starts a hold. holdKeyDown stays true
                    // until any of keys 4, 5 or 6 is released.
                    if (lastJudge < 4) {
                        if (noteTable[i][8] > 0) {
                            holdIndex = i;
                            holdActive = true;
                            holdKeyDown = true;
                        }



                        combo++;
                        comboBlink = true;
                    } else {
                        combo = 0;
                    }

                    // Reaching the bar width clamps the fill and starts double scoring.
                    if (gaugeWidth >= gaugeBar.getWidth()) {
                        gaugeWidth = gaugeBar.getWidth();
                        fullGauge = true;
                    }
                    found = true;
                    break;
                }
            }
        }

        if (!found) {

            combo = 0;
        }
    }



    /**
     * Runs after checkHit on each update. While the key is down, advanceHold retires notes and
     * adds score. The hold ends once the chain's last segment, row holdIndex + [8], is retired,
     * which clears hold sprites 11 to 13 and the popup.
     */
    private void updateHold() {
        if (holdActive) {
            if (holdKeyDown) {
                advanceHold();
                if (noteTable[holdIndex + noteTable[holdIndex][8]][5] == -1) {
                    holdActive = false;
                    holdIndex = 0;

                    for (int i = 11; i < 14; i++) {
                        sprites[i].clear();
                    }
                    sprites[6].clear();
                    popupFrames = 0;

                }
            } else {
                // Letting go early retires every segment of the held chain and counts those not
                // yet played and still above the bottom as misses.
                for (int i = holdIndex + 1; i < holdIndex + 1 + noteTable[holdIndex][8]; i++) {
                    if (noteTable[i][5] != -1 && noteTable[i][1] < judgeBottom) {
                        judgeCounts[3]++;
                    }
                    noteTable[i][7] = 0;
                    noteTable[i][1] = judgeBottom;
                    noteTable[i][5] = -1;
                }
                holdIndex = 0;
                holdActive = false;

                for (int i = 11; i < 14; i++) {
                    sprites[i].clear();
                }
                sprites[6].clear();
                popupFrames = 0;
            }

        }
    }





    /**
     * Each held frame retires every visible note in the table that has reached the line, not only
     * the notes of the chain. For songs other than 3, that is a note below the line, or one
     * straddling it when no segment follows. For song 3 all three clauses end in the same test, so
     * it is any note whose middle, y plus half a frame, is past the line.
     */
    private void advanceHold() {
        for (int i = 0; i < noteTable.length; i++) {
            if (noteTable[i][7] == 1) {
                if (songIndex != 3) {
                    if ((i == noteTable.length - 1 && noteTable[i][1] <= judgeLineY && noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY)
                            || (i < noteTable.length - 1 && noteTable[i + 1][9] != 1 && noteTable[i][1] <= judgeLineY && noteTable[i][1] + noteHead.getHeight() / 3 > judgeLineY)
                            || noteTable[i][1] > judgeLineY) {


                        noteTable[i][7] = 0;
                        noteTable[i][5] = -1;
                    }
                } else {
                    if (((i == noteTable.length - 1) && noteTable[i][1] + (noteHead.getHeight() / 3 >> 1) > judgeLineY)
                            || ((i < noteTable.length - 1) && noteTable[i + 1][9] != 1) && noteTable[i][1] + (noteHead.getHeight() / 3 >> 1) > judgeLineY
                            || noteTable[i][1] + (noteHead.getHeight() / 3 >> 1) > judgeLineY) {

                        noteTable[i][7] = 0;
                        noteTable[i][5] = -1;
                    }
                }


            }
        }
        // Each held frame adds the points and count of the tier that started the hold, plus 2
        // gauge pixels when the gauge is not full; a 10-frame tier 2 hold adds 300 points and 10
        // tier 2 counts.
        if (this.lastJudge == 1) {
            if (fullGauge) {
                score += 100;
            } else {
                score += 50;
                gaugeWidth += 2;
            }
            judgeCounts[0]++;
        } else if (this.lastJudge == 2) {
            if (fullGauge) {
                score += 60;
            } else {
                score += 30;
                gaugeWidth += 2;
            }
            judgeCounts[1]++;
        } else if (this.lastJudge == 3) {
            if (fullGauge) {
                score += 20;
            } else {
                score += 10;
                gaugeWidth += 2;
            }
            judgeCounts[2]++;
        }

        // The combo grows on every second held frame, each time comboBlink turns true.
        comboBlink = !comboBlink;


        if (comboBlink) {
            combo++;
        }





        if (gaugeWidth >= gaugeBar.getWidth()) {
            gaugeWidth = gaugeBar.getWidth();
            fullGauge = true;
        }
    }

    /**
     * Opening the curtain takes 12 frames of 10 pixels each, then the ready image shows. After the
     * song finishes, the curtain closes over 12 frames; readyTimer is set to 10 on the first of
     * them and counts down once the curtain is shut, so MAIN_FADEOUT is requested on the 21st
     * drawn frame after finished is set.
     */
    private void renderFade(Graphics g) {
        if (fadingIn || finished) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 120 - curtain);
            g.fillRect(0, 120 + curtain, 320, 120);
        }
        if (fadingIn) {
            curtain += 10;
            if (curtain >= 120) {
                curtain = 120;
                fadingIn = false;
                showingReady = true;
                // readyY is the distance above the centred position, so starting it at the centre
                // value puts the image at the top of the screen.
                readyY = (240 - (readyImage.getHeight() >> 1) >> 1);
                readyFrame = 0;
            }
        }
        if (finished) {
            if (curtain == 120) readyTimer = 10;
            curtain -= 10;
            if (curtain <= 0) {
                curtain = 0;
            }
            if (readyTimer > 0 && curtain == 0) {
                readyTimer--;
                if (readyTimer == 0) {
                    requestedState = MAIN_FADEOUT;
                }
            }
        }
        // readyImage holds two stacked frames. Each slides from the top toward the centre at 24
        // pixels per frame and holds for 10 frames, then the second frame does the same; after the
        // second hold, play begins.
        if (showingReady) {
            g.setClip(320 - readyImage.getWidth() >> 1, (240 - (readyImage.getHeight() >> 1) >> 1) - readyY, readyImage.getWidth(), readyImage.getHeight() >> 1);
            g.drawImage(readyImage, 320 - readyImage.getWidth() >> 1, (240 - (readyImage.getHeight() >> 1) >> 1) - readyY - readyFrame * (readyImage.getHeight() >> 1), 0);
            if (readyTimer == 0) {
                readyY -= 24;
                if (readyY <= 0) {
                    readyY = 0;
                    readyTimer = 10;
                }
            } else {
                readyTimer--;
                if (readyTimer == 0) {
                    if (readyFrame < 1) {
                        readyFrame++;
                        readyY = (240 - (readyImage.getHeight() >> 1) >> 1);
                    } else {
                        showingReady = false;
                    }
                }
            }
        }
    }

}
