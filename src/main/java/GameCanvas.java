/*
 * Runs the game's front end as a state machine on a full-screen Canvas. Each pass of run() takes
 * at least about 72 ms and does these steps in order: drain queued keys, run the exit hook of the
 * state being left, run the entry hook of nextState, run the current state's update, then repaint.
 * States are negative integer codes kept in the static nextState/currentState pair. Update methods
 * return -1 to stay or a code to switch, and key handlers switch by writing nextState directly.
 * Screens share images loaded once in loadAssets, one TextBox and the static MenuScreen,
 * SoundPlayer and SaveStore. A GameScene made for state -5 outlives that state while sceneLoaded
 * is true. Volume and progress are kept as SaveStore records 1 and 2, and hiding the canvas sends
 * the next frame through pause state -16.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Used only to call destroyApp once the exit countdown in updateExit reaches zero.
	 */
	private Main midlet;
	/**
	 * Created at the end of loadAssets, so it stays null until loading state -3 has run.
	 */
	public static Random random;
	/**
	 * running ends run()'s loop after the current pass. While paused is true the loop keeps
	 * cycling but does no frame work.
	 */
	public boolean running, paused;
	/**
	 * frameTick is reset to 0 on every state change. timer is a shared counter that each screen
	 * uses its own way: logo frames, the title cycle, the exit countdown and the result animation.
	 */
	public static int frameTick, timer;

	// ===== 界面态 =====
	public Image logoImage, subtitleImage, bannerImage; public byte leaveTitle;
	/**
	 * Codes dispatched here: -2 logo, -3 loading, -4 MenuScreen, -5 game scene, -6 return prompt,
	 * -7 exit, -8 about, -9 title, -10 options, -11 help, -13 in-game menu, -14 sound prompt, -15
	 * carousel, -16 pause, -20 result, -23 story. previousState is the state that pause returns
	 * to.
	 */
	public static int nextState, currentState; public int previousState;

	public static ResourceLoader assets;

	/**
	 * Built by enterGame. While sceneLoaded is true it survives leaving -5, and the return prompt,
	 * result and story screens release it.
	 */
	public static GameScene scene;
	/**
	 * Created in loadAssets and then used by most screens to draw the cursor and the menu rows.
	 */
	public static MenuScreen menuView;
	public static SoundPlayer soundPlayer;
	/**
	 * Record 1 holds the one-byte volume and record 2 holds the progress written by saveProgress.
	 */
	public static SaveStore saveStore;

	/**
	 * maxProgress 8 equals the number of advanceLoading calls in loadAssets, so progressWidth ends
	 * at exactly 292, the inner width of the loading frame.
	 */
	public int maxProgress;
	public static int progressStep;
	public int progressWidth;

	/**
	 * keyCount is the number of events queued this frame (at most 5), and keyIndex is the drain
	 * position used by dispatchKeys.
	 */
	private int keyIndex, keyCount;
	/**
	 * Each row is {type, action}: type 1 is a press, type 2 is a release, and action comes from
	 * KeyMapper.keyToAction.
	 */
	private int[][] keyQueue;

	/**
	 * On the return prompt, true highlights the first row and false the second.
	 */
	public boolean yesChosen;
	public boolean soundEnabled;
	/**
	 * soundState 0 means nothing started and 1 means title music was started. volume ranges over
	 * 0..10 in steps of 2 from the options screen and is saved as record 1. editedVolume is the
	 * options screen's working copy.
	 */
	public byte soundState, volume, editedVolume;

	/**
	 * Read by leaveGame and enterGame to keep one scene across the in-game menu. It is cleared
	 * wherever the scene is released on purpose.
	 */
	public static boolean sceneLoaded;
	private static long frameStart;

	/**
	 * cursor is the page shown in the story TextBox. selectedIndex is the difficulty row (0..2) in
	 * the carousel.
	 */
	public int cursor, selectedIndex;
	/**
	 * Pause draws through its own pauseBox, so the paused screen's text and scroll position in
	 * textBox stay as they were.
	 */
	public TextBox textBox, pauseBox;
	public int lineHeight;

	// ===== 菜单/设置 共享资源 =====
	public boolean soundChosen;
	/**
	 * Options row: 0 is the volume slider and 1 is the sound switch.
	 */
	public byte menuSelection;
	public boolean editedSoundOn;
	/**
	 * Scrollbar geometry for the about and help screens, in pixels: thumb offset, pixels per row,
	 * thumb length and track length.
	 */
	private int scrollY, scrollStep, scrollLength, viewLength;

	/**
	 * reuseAssets is copied from assetsLoaded when the in-game menu restarts play, and confirming
	 * a carousel picture clears both.
	 */
	public boolean reuseAssets, assetsLoaded;

	// Of a pair of images, the one named On is drawn for the selected row and the one named Off for
	// the others.
	public Image menuLabel, menuLabelOn;
	public Image backgroundImage;
	/**
	 * Holds four frames stacked vertically. The cursor-placement formulas use height>>2 as one
	 * frame.
	 */
	public Image cursorImage;
	public Image soundIconOff, soundIcon, switchImage, switchImageOn;
	public Image anyKeyImage;
	/**
	 * soundOpenImage is set to null on entering the title, and only the sound prompt draws it.
	 */
	public Image soundOpenImage, choiceImage, choiceImageOn;
	public Image backButtonImage, levelImage, levelImageOff;
	public Image loadingImage;

	// ===== 结算/分数 共享资源 =====
	private int[][] scoreTable;
	public int lastSong;
	public int picksSinceSong3;
	/**
	 * carouselIndex steps by one with wrap in 0..9 each time a scroll finishes. carouselOffset is
	 * the pixel shift of the moving pictures.
	 */
	private int carouselIndex;
	private int carouselOffset;
	/**
	 * Indices into carouselImages for the five visible positions from left to right. Slot 2 is the
	 * centred picture.
	 */
	private int[] carouselSlots;
	private Image[] carouselImages;
	private Image nameImage, arrowImage;
	/**
	 * At most one of these is true at a time, because handleCarouselKey starts a scroll only when
	 * both are false.
	 */
	private boolean scrollLeft, scrollRight;
	/**
	 * Counts down by 10 per frame while the carousel pictures load, and input and drawing wait for
	 * it to reach 0.
	 */
	private int loadCounter;
	private Image panelImage, barImage, rankImage, pictureImage, digitsImage;
	/**
	 * Index of the picture confirmed in the carousel. The result screen loads "small0" plus this
	 * value as its picture.
	 */
	public int lastCarouselSlot;
	/**
	 * targetScores holds the bar length, in cells, for each of the four result rows. displayScores
	 * grows toward it by one cell per paint.
	 */
	private int[] targetScores;
	private int[] displayScores;
	/**
	 * targetStep is the rank strip the result animation stops on, and currentStep is the strip now
	 * shown.
	 */
	private int targetStep, currentStep;
	private boolean scoreDone;
	/**
	 * Copied from the scene when the result screen opens. finalScore is drawn as digits and
	 * finalRank becomes targetStep.
	 */
	private int finalScore, finalRank;

	/**
	 * countdown counts 80 frames down while busy is true, and the story screen shows it as a
	 * progress bar.
	 */
	int countdown;
	boolean busy;

	// ===== Story 专属资源 =====
	public boolean isTypeA;

	// ===== 存档/等级 =====
	public static boolean promoted;
	/**
	 * Static and saved with hasProgress. Level 6 sends the menu, carousel, result and story
	 * screens down their own branches.
	 */
	public static int level;
	/**
	 * Index into OptionList.storyTexts for the story screen. The handlers use the values 0 to 3.
	 */
	public int stageIndex;
	/**
	 * Starts false and is read from record 2 in loadProgress. Confirming a carousel picture sets
	 * it true.
	 */
	public boolean hasProgress;

	/**
	 * currentState -1 matches no dispatch case and nextState is -2, so the first frame enters the
	 * logo screen through enterState.
	 */
	public GameCanvas(Main midlet, Display display) {
		this.scoreTable = new int[10][3];
		this.carouselSlots = new int[5];
		this.targetScores = new int[4];
		this.displayScores = new int[4];

		this.midlet = midlet; this.selectedIndex = 0; currentState = -1; nextState = -2;
		// The queue has five rows, so at most five key events are kept between two frames.
		this.keyCount = 0; this.keyQueue = new int[5][2]; assets = new ResourceLoader();

		this.textBox = new TextBox(); this.pauseBox = new TextBox();
		this.lineHeight = this.textBox.getLineHeight();
		soundPlayer = new SoundPlayer(); sceneLoaded = false;

		this.setFullScreenMode(true); this.soundState = 0; this.lastSong = -1; this.picksSinceSong3 = 0;
		this.resume();
	}

	/**
	 * Frees the scene only when sceneLoaded is false, and leaves a scene flagged as loaded
	 * untouched.
	 */
	private static void releaseScene() { 
		if (!sceneLoaded && scene!=null) { 
			scene.release(); 
			scene=null;
		}
	}

	private void resume() { 
		this.running = true; 
		this.paused=false; 
	}
	
	private void stop() { 
		this.running = false; 
	}

	protected final void hideNotify() {
		this.paused = true;
		// Sound is not stopped in the logo state (-2). soundState is reset so the next screen's
		// update knows nothing is playing.
		if (nextState!=-2 && this.soundEnabled) { 
			if (soundPlayer!=null) soundPlayer.stop(); this.soundState = 0; 
		}
		// Remembers where to resume. It is skipped when nextState is already -16, so hiding the
		// canvas twice does not store the pause code itself.
		if (nextState!=-16) this.previousState = nextState;
	}
	
	protected final void showNotify() { 
		// Outside the logo state, forcing -16 makes the next frame's enterState open the pause
		// screen.
		if (nextState!=-2) nextState = -16; 
		this.paused=false; 
	}

	public final void run() {
		while (this.running) {
			if (!this.paused) {
				frameStart = System.currentTimeMillis();

				// The order matters: keys are handled against the state that is still current,
				// then the old state is left, the new one entered and updated before painting.
				this.dispatchKeys(); 
				this.leaveState(); 
				this.enterState(); 
				this.updateState(); 
				this.repaint();
				// The exit state only requests a repaint and does not block on serviceRepaints.
				if (currentState!=-7) this.serviceRepaints();

				while (System.currentTimeMillis()-frameStart<62L) Thread.yield();
				try { Thread.sleep(10L); } catch (Exception ignored) {}
			}
		}
	}

	private void enterState() {
		// This runs before the equality check, so while nextState stays -5 the scene's applyState
		// runs on every frame, not only on entry.
		if (nextState==-5 && scene!=null) scene.applyState();
		if (nextState==currentState) return;
		// Only a real change of state gets here, so frameTick counts frames spent in the current
		// state.
		frameTick = 0;
		switch (nextState) {
			case -23: this.enterStory(); break;
			case -20: this.enterScoreResult(); break;
			case -16: this.enterPause(); break;
			case -15: this.enterCarousel(); break;
			case -14: this.enterSoundPrompt();  break;
			case -11: this.enterHelp(); break;
			case -10: this.enterOptions(); break;
			case -9:  this.enterTitle(); break;
			case -8:  this.enterAbout(); break;
			case -7:  this.enterExit(); break;
			case -6:  this.enterReturnPrompt(); break;
			case -5:  this.enterGame(); break;
			// Entering -4 only calls the static MenuScreen.releaseResources. -13 has no entry case
			// at all.
			case -4:  MenuScreen.releaseResources(); break;
			case -3:  this.initLoading(); break;
			case -2:  resetTimer(); break;
			default: break;
		}
		// Committing currentState after the entry hook means this switch runs once per change.
		currentState = nextState;
	}

	private void updateState() {
		int next = -1;
		// frameTick steps 0,1,...,2520 and then wraps back to 0.
		if (frameTick < 2520) frameTick++; else frameTick = 0;

		switch (currentState) {
			case -23: next = updateStory(); break;
			case -20: next = updateResult();break;
			case -16: next = waitForInput();break;
			case -15: next = updateCarousel();break;
			case -14: next = updateNothing(); break;
			case -13: next = updateGameMenu(); break;
			case -11: next = updateHelp(); break;
			case -10: next = updateOptions(); break;
			case -9:  next = updateTitle(); break;
			case -8:  next = updateAbout(); break;
			case -7:  next = updateExit(); break;
			case -6:  next = idleUpdate(); break;
			case -5:  next = updateGame(); break;
			case -4:  next = MenuScreen.update(); break;
			case -3:  next = loadGame(); break;
			case -2:  next = updateLogo(); break;
			default: break;
		}
		// -1 keeps the state. Any other return value becomes the state entered on the next frame.
		if (next!=-1) nextState = next;
	}

	protected final void paint(Graphics graphics) {
		// The drawRect only outlines the screen. Each screen's draw method fills its own
		// background.
		graphics.setClip(0,0,320,240); 
		graphics.setColor(0x1E1347); 
		graphics.drawRect(0,0,320,240);
		switch (currentState) {
			case -23: this.drawStory(graphics); break;
			case -20: this.drawResult(graphics); break;
			case -16: this.drawPause(graphics); break;
			case -15: this.drawCarousel(graphics); break;
			case -14: this.drawSoundPrompt(graphics);break;
			case -13: this.drawGameMenu(graphics); break;
			case -11: this.drawHelp(graphics); break;
			case -10: this.drawOptions(graphics); break;
			case -9:  this.drawTitle(graphics); break;
			case -8:  this.drawAbout(graphics); break;
			case -7:  this.drawExit(graphics); break;
			case -6:  this.drawReturnPrompt(graphics); break;
			case -5:  this.drawGame(graphics); break;
			case -4:  menuView.paint(graphics); break;
			case -3:  this.drawLoading(graphics); break;
			case -2:  this.drawLogo(graphics); break;
			default:  break;
		}
	}

	private void leaveState() {
		// Leaving is skipped when the state is unchanged and also when going to pause, so a paused
		// screen keeps its images and scene.
		if (nextState==currentState || nextState==-16) return;
		switch (currentState) {
			case -23: break;
			case -20: this.releaseResultImages(); break;
			case -16: break;
			case -15: this.releaseCarousel(); break;
			case -14: break;
			case -13: break;
			case -11: break;
			case -10: break;
			case -9:  this.releaseTitleImages(); break;
			case -8:  break;
			case -7:  break;
			case -6:  break;
			case -5:  leaveGame(); break;
			case -4:  break;
			case -3:  break;
			case -2:  break;
			default:  break;
		}
	}

	// === 输入入队 ===
	public final synchronized void keyPressed(int keyCode) { 
		// Synchronized with dispatchKeys, so the game thread never drains half-written rows. A
		// sixth event in the same frame is dropped.
		if (this.keyCount < 5) {
			this.keyQueue[this.keyCount][0] = 1; 
			this.keyQueue[this.keyCount++][1] = KeyMapper.keyToAction(keyCode);
		}
	}
	public final synchronized void keyReleased(int keyCode) { 
		if (this.keyCount < 5) { 
			this.keyQueue[this.keyCount][0] = 2; 
			this.keyQueue[this.keyCount++][1] = KeyMapper.keyToAction(keyCode); 
		} 
	}

	// === 分发按键：只处理 DOWN，RELEASE 跳过或交给 scene.keyReleased ===
	private synchronized void dispatchKeys() {
		// Handlers can set nextState partway through the drain, but currentState changes only in
		// enterState, so later keys in the same frame still go to the old screen.
		this.keyIndex = 0;
		switch (currentState) {
			case -23:
				while (this.keyIndex<this.keyCount) { 
					if (this.keyQueue[this.keyIndex][0] == 1) {
						this.handleStoryKey(this.keyQueue[this.keyIndex++][1]);
					} else {
						this.keyIndex++;
					}
				} 
			break;
			case -20: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleResultKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			} 
			break;
			case -16: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handlePauseKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			} 
			break;
			case -15: while (this.keyIndex<this.keyCount) {
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleCarouselKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -14: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleSoundPromptKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -13: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleGameMenuKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -11: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleHelpKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -10: while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleOptionsKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -9:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleTitleKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -8:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleAboutKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -7:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleExitKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			case -6:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.handleReturnPromptKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			// The game scene is the only screen that receives key releases as well as presses.
			case -5:
				while (this.keyIndex<this.keyCount) {
					if (this.keyQueue[this.keyIndex][0] == 1) {
						this.handleGameKey(this.keyQueue[this.keyIndex++][1]);
					} else {
						this.handleGameRelease(this.keyQueue[this.keyIndex++][1]);
					}
				}
			break;
			case -4:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					menuView.handleKey(this.keyQueue[this.keyIndex++][1]);
				} else {
					this.keyIndex++; 
				}
			}
			break;
			// The logo screen reads and discards every key.
			case -2:  while (this.keyIndex<this.keyCount) { 
				if (this.keyQueue[this.keyIndex][0] == 1) {
					this.keyIndex++; 
				} else { 
					this.keyIndex++; 
				}
			}
			break;
			default: break;
		}
		// States with no case here, such as loading (-3), lose their queued keys.
		this.keyCount = 0;
	}

	// -------------------------
	// Logo
	// -------------------------
	private static void resetTimer() { timer = 0; }
	/**
	 * timer starts at 0 from resetTimer. Logo1 is loaded at 0 and Logo3 at 15, and the screen
	 * stays until timer passes 30, which is 31 frames. A null image skips straight to loading
	 * (-3).
	 */
	private int updateLogo() {
		if (timer==0)  this.logoImage = assets.loadImage("Logo1");
		if (timer==15) this.logoImage = assets.loadImage("Logo3");
		if (this.logoImage != null && timer <= 30) { timer++; return -1; }
		return -3;
	}
	private void drawLogo(Graphics graphics) {
		// Draws nothing until updateLogo has loaded an image.
		if (this.logoImage == null) return;
		graphics.setColor(0xFFFFFF); graphics.fillRect(0,0,320,240);
		graphics.drawImage(this.logoImage, (320-this.logoImage.getWidth())>>1, (240-this.logoImage.getHeight())>>1, Graphics.TOP|Graphics.LEFT);
	}

	// -------------------------
	// Loading
	// -------------------------
	private void initLoading()          { this.maxProgress = 8; progressStep = 0; this.progressWidth = 0; }
	/**
	 * All of loading happens inside this single update call, and then the sound prompt (-14)
	 * follows.
	 */
	private int  loadGame()             { this.loadAssets(); return -14; }
	private void drawLoading(Graphics g){
		g.setColor(0x1E1347); g.fillRect(0,0,320,240); g.setColor(0xFFFFFF); g.drawRect(12,122,296,12);
		// Each pixel column gets a grey c = 64 + (|32 - (i mod 64)| * 4). Column 0 gives 192,
		// column 32 gives 64, and the ramp repeats every 64 pixels.
		for (int i=0;i<this.progressWidth;i++){ int c = 64 + (Math.abs(32-(i&63))<<2); g.setColor(c,c,c); g.fillRect(14+i,124,1,9);}
	}
	/**
	 * Width scales linearly with the step, so step 3 of 8 gives 3*292/8 = 109 pixels in integer
	 * division.
	 */
	private void advanceLoading(){ progressStep++; this.progressWidth = (progressStep*292)/this.maxProgress; this.repaint(); }
	private void loadAssets() {
		// There are eight advanceLoading calls in this method, matching maxProgress.
		this.advanceLoading();
		menuView = new MenuScreen(this);

		// These fields are set to null here; the title screen loads its own images into them
		// later.
		this.logoImage=null; this.subtitleImage=null;
		this.advanceLoading();
		this.advanceLoading();
		saveStore = new SaveStore("Game");

		this.bannerImage = assets.loadImage("aj"); 
		this.advanceLoading();

		// 菜单系列
		this.menuLabel = assets.loadImage("menu"); 
		this.menuLabelOn = assets.loadImage("menu1");
		this.backgroundImage = assets.loadImage("menumap");
		this.cursorImage = assets.loadImage("menueffect");
		this.soundIconOff = assets.loadImage("sound"); 
		this.soundIcon   = assets.loadImage("sound1");
		this.switchImage = assets.loadImage("kaiguan");  
		this.switchImageOn = assets.loadImage("kaiguan1");
		this.arrowImage = assets.loadImage("jiantou");
		this.soundOpenImage = assets.loadImage("opensound");
		this.choiceImage  = assets.loadImage("shifou");  
		this.choiceImageOn   = assets.loadImage("shifou1");
		this.backButtonImage = assets.loadImage("fanhuicaidan");
		this.levelImage = assets.loadImage("level"); 
		this.levelImageOff = assets.loadImage("level1");
		// The "talk" image is loaded but its result is not kept.
		this.loadingImage = assets.loadImage("loading"); assets.loadImage("talk");
		this.advanceLoading();

		// 音量/等级读取
		byte[] volumeData;
		// With no record 1, the volume defaults to 4 with sound on, and that default is written
		// back so later starts read it.
		if ((volumeData=saveStore.read(1))==null) { 
			this.soundEnabled=true; this.volume=4; saveStore.write(1, new byte[]{this.volume}); 
		} else { 
			this.volume=volumeData[0]; 
			if (this.volume>0) {
				this.soundEnabled=true; 
			} else {
				this.soundEnabled=false; 
			}
		}
		this.advanceLoading();
		// hasProgress is cleared first, so a missing record 2 leaves it false.
		this.hasProgress=false; this.loadProgress(); this.advanceLoading();

		for (int i=0;i<this.scoreTable.length;i++) for (int j=0;j<this.scoreTable[i].length;j++) this.scoreTable[i][j]=0;
		// scoreTable is zeroed and random is created only here, at the end of loading.
		random = new Random(); this.advanceLoading();
	}

	// -------------------------
	// Game
	// -------------------------
	private void enterGame() { 
		// Returning from the in-game menu or pause keeps the loaded scene. Otherwise any old scene
		// is released and replaced.
		if (sceneLoaded)
			return; 
		if(scene != null){
			scene.release();
			scene=null;
		}
		scene = new GameScene(this); 
		scene.applyState(); 
		sceneLoaded = true; 
	}
	/**
	 * These delegate straight to scene and assume it is non-null while in state -5.
	 */
	private static int  updateGame() { 
		return scene.update(); 
	}
	private static void drawGame(Graphics g) { 
		scene.render(g); 
	}
	private static void leaveGame()         { 
		// A scene still flagged as loaded survives leaving -5, for example to the in-game menu.
		if (sceneLoaded) return; 
		scene.release(); 
		scene=null; 
	}
	private static void handleGameKey(int action) { 
		scene.keyPressed(action); 
	}
	private static void handleGameRelease(int action){ 
		scene.keyReleased(action); 
	}

	// -------------------------
	// Return prompt
	// -------------------------
	private void enterReturnPrompt() {
		// Each entry starts with yesChosen false, so the second row is highlighted first.
		this.yesChosen=false;
		this.textBox.setText(OptionList.returnMenuText);
	}
	private static int  idleUpdate() { 
		return -1; 
	}
	private void drawReturnPrompt(Graphics g) {
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,320,240);
		// The two back-button terms cancel, so the image's top sits right under backgroundImage.
		// The choice rows start two button-heights lower, at y0.
		g.drawImage(this.backButtonImage, 
			(320-this.backButtonImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)-(this.backButtonImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
		if(!this.yesChosen){
			// The cursor image holds four frames stacked vertically. Its y centres one frame
			// (height/4) on a half-height row of choiceImage.
			menuView.paintCursor(g, 
				(320-this.cursorImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)+this.choiceImage.getHeight()-(((this.cursorImage.getHeight()>>2)-(this.choiceImage.getHeight()>>1))>>1));
			// choiceImage and choiceImageOn each hold two frames stacked vertically. Each clip shows one
			// half-height row, and yesChosen swaps which image fills each row.
			g.setClip((320-this.choiceImage.getWidth())>>1,this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			// The first row clip is ch/2 tall at y0 and shows the image's top frame. The second
			// row clip starts at y0+ch, and the image is drawn at y0+ch/2 so its lower frame fills
			// it, which leaves a ch/2 gap.
			g.drawImage(this.choiceImage, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
			g.setClip((320-this.choiceImage.getWidth())>>1,this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)+this.choiceImage.getHeight(),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImageOn, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)+(this.choiceImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		}
		else{
			// The cursor sits on the first row when yesChosen is true. For example, a cursor frame
			// of 20 and a row of 12 give a y of 4 above the row.
			menuView.paintCursor(g, 
				(320-this.cursorImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)-(((this.cursorImage.getHeight()>>2)-(this.choiceImage.getHeight()>>1))>>1));
			g.setClip((320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImageOn, 
				(320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
			g.setClip((320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)+this.choiceImage.getHeight(),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImage, 
				(320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.backButtonImage.getHeight()<<1)+(this.choiceImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		}
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
		MiscUtil.drawSideImage(g, this.bannerImage, 2);
	}
	/**
	 * Actions 2 and 8 both toggle between the two rows. Action 3 goes back to the in-game menu
	 * without a choice.
	 */
	private void handleReturnPromptKey(int keyAction) {
		switch(keyAction) {
			case 2: if (this.yesChosen) {this.yesChosen=false;} else {this.yesChosen=true;} menuView.animFrames=3; break;
			case 3: nextState = -13; break;
			case 8: if (this.yesChosen) {this.yesChosen=false;} else {this.yesChosen=true;} menuView.animFrames=3; break;
			case 10:
				// With yesChosen set, confirming drops any loaded scene and clears sceneLoaded
				// before going to -4. Otherwise it returns to the in-game menu (-13).
				if (this.yesChosen) {
					// The scene is dropped only if one is flagged as loaded. sceneLoaded is then
					// cleared so a later enterGame builds a fresh one.
					if (sceneLoaded) {
						if(scene!=null){
							scene.release();
							scene=null;
						}
						sceneLoaded=false; 
					}
					menuView.reset(5);  
					nextState = -4; 
				} else {
					nextState = -13;
				}
				break;
		}
	}

	// -------------------------
	// Exit / About / Title / Help / Options / In-game menu / Sound prompt / Carousel / Pause / Result / Story
	// -------------------------
	private void enterExit() { 
		// 20 means waiting for confirmation. updateExit counts only values from 1 to 19.
		this.timer=20; 
		this.textBox.setText(OptionList.exitConfirmText);    
		this.textBox.setSize(320,240);                     
	}
	private int  updateExit()         { 
		if (this.soundEnabled && this.soundState!=0) { 
			soundPlayer.stop(); 
			this.soundState=0; 
		} 
		// After confirmation sets timer to 19, this runs 19 more frames. At 0 it releases the
		// scene, stops the loop and destroys the midlet.
		if(timer>0 && timer<20){ 
			timer--;
			if(timer==0){ 
				releaseScene(); 
				this.stop(); 
				this.midlet.destroyApp(true); 
			} 
		} 
		return -1; 
	}
	private void drawExit(Graphics g){ 
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		this.textBox.paint(g, 160, 120, 0xFFFFFF, 0, false, Graphics.TOP|Graphics.HCENTER); 
		// The banners are drawn only while waiting for confirmation.
		if(timer==20) { 
			MiscUtil.drawSideImage(g, this.bannerImage, 1); 
			MiscUtil.drawSideImage(g, this.bannerImage, 2); 
		} 
	}
	private void handleExitKey(int keyAction){
		switch(keyAction) {
			// Backing out to -4 works only before the countdown starts.
			case 3: if (timer == 20) {nextState = -4;} break;
			case 10:
				if (timer==20) {
					// Dropping to 19 is what arms the countdown in updateExit.
					timer--;
					this.textBox.setText(OptionList.exitingText);
				} 
			break;
		}
	}

	private void enterAbout() { 
		// Coming back from pause (previousState -8) keeps the scroll position. Only a fresh entry
		// resets the text and the scrollbar.
		if (this.previousState != -8) { 
			this.cursor=0; 
			this.timer=0;
			// The text area is the screen minus 1.5 background heights. A 60-pixel background
			// gives 240 - 90 = 150.
			this.viewLength = 240-(this.backgroundImage.getHeight()>>1)*3;
			this.textBox.setText(OptionList.aboutText); 
			this.textBox.setSize(300, viewLength);
			this.scrollY=0; 
			// scrollStep is the pixels per text row with integer division, and scrollLength is
			// that step times totalRows minus getScrollRange(). For example, 150/15 gives 10
			// pixels per row.
			this.scrollStep=this.viewLength/this.textBox.totalRows; 
			this.scrollLength=this.scrollStep*(this.textBox.totalRows-this.textBox.getScrollRange()); 
		} else {
			this.previousState=-1; 
		}
	}
	/**
	 * Leaving the title for this screen stops its music here.
	 */
	private int  updateAbout()     { 
		if (this.soundEnabled && this.soundState!=0) {
			soundPlayer.stop(); 
			this.soundState=0;
		}
		return -1; 
	}
	private void drawAbout(Graphics g){
		g.setClip(0,0,320,240); g.setColor(0); g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		// Centres the text area in the space below the background. With a 60-pixel background and
		// a 150-pixel view, scrollTop = 60 + 15 = 75.
		int scrollTop = this.backgroundImage.getHeight()+((240-this.backgroundImage.getHeight()-this.viewLength)>>1);
		// The scrollbar is drawn only when the thumb is shorter than the track.
		if(this.scrollLength<this.viewLength){ 
			g.setColor(0xFF0000);
			g.fillRect(310,scrollTop+this.scrollY,6,this.scrollLength); 
			g.setColor(0xFFFFFF); 
			g.drawRect(310,scrollTop,6,this.viewLength); 
		}
		this.textBox.paint(g, 10, scrollTop, 0xFFFFFF, 0, false, 0);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handleAboutKey(int action){
		switch(action){
			// The thumb moves by one step only when the text can still scroll. It snaps to 0 at
			// the top so rounding leaves no gap.
			case 2: if(this.textBox.canScrollUp()) this.scrollY-=this.scrollStep; 
					this.textBox.scrollUp(); 
					if(!this.textBox.canScrollUp()) this.scrollY=0; 
				break;
			case 8: if(this.textBox.canScrollDown()) this.scrollY+=this.scrollStep; 
					this.textBox.scrollDown(); 
					// At the bottom the thumb snaps to track minus thumb length, which hides the
					// leftover from integer scrollStep.
					if(!this.textBox.canScrollDown()) this.scrollY=this.viewLength-this.scrollLength; 
				break;
			case 10: 
				nextState = -4; 
			break;
		}
	}

	// Title
	private void enterTitle()   { 
		// The sound prompt's image is not needed once the title is reached, so it is dropped
		// before the title images load.
		this.soundOpenImage = null; 
		System.gc(); 
		this.timer=0; 
		this.leaveTitle=0; 
		this.textBox.setText(OptionList.titleText); 
	}
	private void releaseTitleImages(){ 
		// The title images share logoImage and subtitleImage with the logo and loading phases.
		// Clearing them lets updateTitle reload them on the next visit.
		this.logoImage = null; 
		this.anyKeyImage = null; 
		this.subtitleImage = null; 
	}
	private int  updateTitle()  {
		// The images load on the first update after entry, because logoImage is null after loading
		// or after leaving the title.
		if (this.logoImage == null) { 
			this.logoImage = assets.loadImage("title"); 
			this.subtitleImage = assets.loadImage("title1"); 
			this.anyKeyImage = assets.loadImage("anykey"); 
		}
		// soundState 1 makes this start run once per visit: load track 0, set the saved volume,
		// play.
		if (this.soundEnabled && this.soundState!=1) { 
			soundPlayer.load(0); 
			soundPlayer.setVolume(this.volume); 
			soundPlayer.play(-1); 
			this.soundState=1; 
		}
		// timer cycles through 15 values, 0..14.
		if (this.timer<14) this.timer++; else this.timer=0;
		if (this.leaveTitle==1){ 
			return -4;
		} 
		return -1; 
	}
	private void drawTitle(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		// Nothing is drawn until updateTitle has loaded the images.
		if (this.logoImage == null) 
			return; 
		g.drawImage(this.logoImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		// subtitleImage is three frames stacked vertically. The clip shows one frame-height band
		// at the bottom of the screen.
		g.setClip(0,240-this.subtitleImage.getHeight()/3,320,240);
		// The frame is timer/5, so timer 0-4 shows frame 0, 5-9 frame 1 and 10-14 frame 2. Each
		// frame shows for 5 frames.
		g.drawImage(this.subtitleImage, 0, 
			240-this.subtitleImage.getHeight()/3-(this.timer/5)*(this.subtitleImage.getHeight()/3), Graphics.TOP|Graphics.LEFT);
		g.drawImage(this.anyKeyImage, (320-this.anyKeyImage.getWidth())>>1, 240-(this.anyKeyImage.getHeight()<<2), Graphics.TOP|Graphics.LEFT);
	}
	private void handleTitleKey(int action){ 
		// Any mapped action leaves the title. The switch to -4 happens in the next updateTitle.
		if(action!=-1) this.leaveTitle=1; 
	}

	// Help / Options / In-game menu / Sound prompt / Carousel / Pause / Result / Story
	private void enterHelp(){ 
		// Same set-up as the about screen. Returning from pause (previousState -11) keeps the
		// scroll position.
		if (this.previousState != -11) { 
			this.cursor=0; 
			this.timer=0; 
			this.viewLength = 240-(this.backgroundImage.getHeight()>>1)*3;
			this.textBox.setText(OptionList.helpText); 
			this.textBox.setSize(300, viewLength);
			this.scrollY=0; 
			this.scrollStep=this.viewLength/this.textBox.totalRows; 
			this.scrollLength=this.scrollStep*(this.textBox.totalRows-this.textBox.getScrollRange()); 
		} else {
			this.previousState = -1;
		}
	}
	private int  updateHelp()     { 
		if (this.soundEnabled && this.soundState!=0) {
			soundPlayer.stop(); 
			this.soundState=0;
		}
		return -1; 
	}
	private void drawHelp(Graphics g){
		g.setClip(0,0,320,240); g.setColor(0); g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		int scrollTop = this.backgroundImage.getHeight()+((240-this.backgroundImage.getHeight()-this.viewLength)>>1);
		if(this.scrollLength<this.viewLength){ 
			g.setColor(0xFF0000);
			g.fillRect(310,scrollTop+this.scrollY,6,this.scrollLength); 
			g.setColor(0xFFFFFF); 
			g.drawRect(310,scrollTop,6,this.viewLength); 
		}
		this.textBox.paint(g, 10, scrollTop, 0xFFFFFF, 0, false, 0);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handleHelpKey(int action){
		switch(action){
			case 2: if(this.textBox.canScrollUp()) this.scrollY-=this.scrollStep; 
					this.textBox.scrollUp(); 
					if(!this.textBox.canScrollUp()) this.scrollY=0; 
				break;
			case 3: 
			break;
			case 8: if(this.textBox.canScrollDown()) this.scrollY+=this.scrollStep; 
					this.textBox.scrollDown(); 
					if(!this.textBox.canScrollDown()) this.scrollY=this.viewLength-this.scrollLength; 
				break;
			// Goes back to the in-game menu when a scene is loaded, otherwise to -4.
			case 10: 
				if(!sceneLoaded) {
					nextState = -4; 
				} else {
					nextState = -13;
				}
			break;
		}
	}

	private void enterOptions() { 
		this.menuSelection=0; 
		// The options screen edits copies (editedSoundOn, editedVolume). The live values change
		// only when action 10 confirms.
		this.editedSoundOn=this.soundEnabled; 
		this.editedVolume=this.volume; 
	}
	private int updateOptions() {
		if (this.soundEnabled && this.soundState != 0) { 
			soundPlayer.stop(); 
			this.soundState=0; 
		} 
		return -1; 
	}
	private void drawOptions(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		// The rows fill six soundIcon heights, centred below the background. The switch row is at
		// +4.5 heights.
		int contentTop = this.backgroundImage.getHeight()+ ((240-this.backgroundImage.getHeight()-this.soundIcon.getHeight()*6)>>1);
		g.setColor(0x04C7A1);
		if (this.menuSelection == 0) {
			// The cursor sits on row 0 at contentTop or on row 1 at contentTop + 3 icon heights.
			menuView.paintCursor(
				g, 
				(320-this.cursorImage.getWidth())>>1, 
				contentTop-(((this.cursorImage.getHeight()>>2)-(this.menuLabel.getHeight()>>3))>>1)
			);
		} else {
			menuView.paintCursor(
				g, 
				(320-this.cursorImage.getWidth())>>1, 
				contentTop+this.soundIcon.getHeight()*3-(((this.cursorImage.getHeight()>>2)-(this.menuLabel.getHeight()>>3))>>1)
			);
		}
		g.setClip(0,0,320,240);
		// With row 0 selected, the header uses soundIcon and the switch label uses menuLabel. With
		// row 1 selected, they swap to soundIconOff and menuLabelOn.
		if (this.menuSelection == 0) {
			g.drawImage(this.soundIcon, (320-this.soundIcon.getWidth())>>1, contentTop, Graphics.TOP|Graphics.LEFT);
			// menuLabel is seven frames tall. The clip is frame-height f at contentTop+3f, and the
			// image is drawn at contentTop+2f, so frame 1 shows.
			g.setClip((320-this.menuLabel.getWidth())>>1, contentTop+(this.menuLabel.getHeight()/7)*3, this.menuLabel.getWidth(), this.menuLabel.getHeight()/7);
			g.drawImage(this.menuLabel, (320-this.menuLabel.getWidth())>>1, contentTop+(this.menuLabel.getHeight()/7)*3-this.menuLabel.getHeight()/7, Graphics.TOP|Graphics.LEFT); 
		} else {
			g.drawImage(this.soundIconOff, (320-this.soundIcon.getWidth())>>1, contentTop, Graphics.TOP|Graphics.LEFT);
			g.setClip((320-this.menuLabelOn.getWidth())>>1, contentTop+(this.menuLabelOn.getHeight()/7)*3, this.menuLabelOn.getWidth(), this.menuLabelOn.getHeight()/7);
			g.drawImage(this.menuLabelOn, (320-this.menuLabel.getWidth())>>1, contentTop+(this.menuLabelOn.getHeight()/7)*3-this.menuLabelOn.getHeight()/7, Graphics.TOP|Graphics.LEFT); 
		}
		int sliderUnit = this.soundIcon.getHeight()/5;
		// sliderTop is 1.5 icon heights below contentTop. sliderUnit is a fifth of an icon height,
		// so the tallest bar is one icon height.
		int sliderTop = contentTop+this.soundIcon.getHeight()+(this.soundIcon.getHeight()>>1);
		g.setClip(0,0,320,240); 
		g.setColor(0xFF0000);
		// Bar i is sliderUnit*(i+1) tall and bottom-aligned, 15 px apart starting at x=122.
		// editedVolume 4 fills 2 of the 5 bars.
		for(int i=0;i<this.editedVolume>>1;i++) 
			g.fillRect(122+15*i, sliderTop+(4-i)*sliderUnit, 10, sliderUnit*(i+1));
		g.setColor(0xFFFFFF); 
		for(int i=0;i<5;i++) 
			g.drawRect(122+15*i, sliderTop+(4-i)*sliderUnit, 10, sliderUnit*(i+1));
		if (this.menuSelection == 0) {
			g.setClip((320-this.switchImage.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1), this.switchImage.getWidth(), this.switchImage.getHeight()>>1);
			// switchImage holds two frames stacked vertically. Sound on draws the image at the
			// clip top (frame 0), and sound off lifts it half a height to show frame 1.
			g.drawImage(this.switchImage, (320-this.switchImage.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)-(this.editedSoundOn ? 0 : 1)*(this.switchImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		} else {
			g.setClip((320-this.switchImageOn.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1), this.switchImageOn.getWidth(), this.switchImageOn.getHeight()>>1);
			g.drawImage(this.switchImageOn, (320-this.switchImageOn.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)-(this.editedSoundOn ? 0 : 1)*(this.switchImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		}
		// arrowImage holds two arrows side by side. The left half is clipped at the left edge of
		// the icon span.
		g.setClip((320-this.soundIcon.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)+(this.arrowImage.getHeight()>>1), this.arrowImage.getWidth()>>1, this.arrowImage.getHeight());
		g.drawImage(this.arrowImage, (320-this.soundIcon.getWidth())>>1, contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)+(this.arrowImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		g.setClip(((320-this.soundIcon.getWidth())>>1)+this.soundIcon.getWidth()-(this.arrowImage.getWidth()>>1), contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)+(this.arrowImage.getHeight()>>1), this.arrowImage.getWidth()>>1, this.arrowImage.getHeight());
		// The right arrow is drawn a full arrow width in from the right edge, so only its right
		// half lands in the clip.
		g.drawImage(this.arrowImage, ((320-this.soundIcon.getWidth())>>1)+this.soundIcon.getWidth()-this.arrowImage.getWidth(), contentTop+(this.soundIcon.getHeight()<<2)+(this.soundIcon.getHeight()>>1)+(this.arrowImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handleOptionsKey(int action){
		switch(action){
			// Actions 2 and 8 pick row 0 or row 1 with no wrap.
			case 2: if (this.menuSelection == 1) this.menuSelection = 0; menuView.animFrames=3; break;
			case 3: break;
			case 4:
				if (this.menuSelection == 1) {
					if (!this.editedSoundOn) {
						this.editedSoundOn = true;
					} else {
						this.editedSoundOn = false;
					}
				} else {
					// Volume moves in steps of 2 within 0..10. Each step adds or removes one
					// slider bar.
					if (this.editedVolume > 0) this.editedVolume -= 2;
				}
				break;
			case 6:
				if (this.menuSelection == 1) {
					if (this.editedSoundOn) {
						this.editedSoundOn = false;
					} else {
						this.editedSoundOn = true;
					}
				} else {
					if (this.editedVolume < 10) this.editedVolume += 2; 
				}
				break;
			case 8: if (this.menuSelection == 0) this.menuSelection = 1; menuView.animFrames=3; break;
			case 10:
				this.volume = this.editedVolume;
				// A volume of 0 forces sound off whatever the switch shows. Otherwise the switch
				// value applies and the player's volume is updated.
				if (this.volume > 0) {
					this.soundEnabled = this.editedSoundOn; soundPlayer.setVolume(this.volume);
				} else {
					this.soundEnabled = false; this.soundState = 0;
				}
				// The volume is saved on every confirm, even when it is unchanged.
				saveStore.write(1, new byte[]{this.volume});
				if (!sceneLoaded) {
					nextState = -4; 
				} else {
					nextState = -13;
				}
			break;
		}
	}

	private int updateGameMenu()     { 
		if (this.soundEnabled && this.soundState!=0) { 
			soundPlayer.stop(); 
			this.soundState=0; 
		}
		return -1; 
	}
	private void drawGameMenu(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		// Rows come from GameSettings.gameMenuLabelRows, and the highlight follows
		// menuView.selectedRow.
		menuView.paintItems(g, GameSettings.gameMenuLabelRows);
		MiscUtil.drawSideImage(g, this.bannerImage, 1); 
		MiscUtil.drawSideImage(g, this.bannerImage, 2); 
	}
	private void handleGameMenuKey(int keyAction) {
		switch(keyAction){
			case 2: 
				// selectedRow and optionIndex move together. Going up from option 0 wraps both to
				// the last entry.
				if (menuView.selectedRow>0)
					menuView.selectedRow--; 
				if(MenuScreen.optionIndex>0) {
					MenuScreen.optionIndex--; 
				} else {
					MenuScreen.optionIndex = OptionList.gameMenuOptions.length-1;
					menuView.selectedRow=menuView.itemCount-1;
				}
				menuView.animFrames=3; 
			break;
			case 3:
				// Action 3 does the same as confirming option 0. Below level 6 it opens story
				// stage 1; at level 6 it restarts the existing scene through MAIN_LOAD.
				if(level < 6){
					stageIndex = 1; 
					nextState = -23;
				} else {
					if(assetsLoaded){
						reuseAssets = true;
					} else {
						reuseAssets = false;
					}
					// Needs a live scene, which is the case when this menu was reached from the
					// game with sceneLoaded set.
					scene.requestedState = GameScene.MAIN_LOAD;
					nextState = -5;
				}
				break;
			case 8: 
				if (menuView.selectedRow<menuView.itemCount-1)
					menuView.selectedRow++; 
				if(MenuScreen.optionIndex<OptionList.gameMenuOptions.length-1){
					MenuScreen.optionIndex++; 
				} else {
					MenuScreen.optionIndex = 0; 
					menuView.selectedRow=0;
				}
				menuView.animFrames=3; 
			break;
			case 10:
				switch (MenuScreen.optionIndex) {
					case 0:
						if (level < 6) {
							stageIndex = 1; 
							nextState = -23;
						} else {
							if (this.assetsLoaded) {
								this.reuseAssets = true;
							} else {
								this.reuseAssets = false;
							}
							scene.requestedState = GameScene.MAIN_LOAD;
							nextState = -5;
						}
					break;
					case 1: 
						nextState = -10; 
					break;
					case 2: 
						nextState = -11; 
					break;
					// Progress is saved before the return prompt opens, so it is stored whatever
					// the player then chooses.
					case 3: 
						this.saveProgress(); 
						nextState = -6; 
					break;
				}
			break;
		}
	}

	private void enterSoundPrompt(){ 
		// Starts on the first row. Confirming the first row turns sound on when the volume allows
		// it.
		this.soundChosen = true; 
		this.textBox.setText(OptionList.soundPromptTexts[0]); 
	}
	private static int updateNothing(){ 
		return -1; 
	}
	private void drawSoundPrompt(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		g.drawImage(this.backgroundImage, 
			(320-this.backgroundImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,320,240);
		// The two image-height terms cancel, so soundOpenImage sits right under the background, as
		// in the return prompt.
		g.drawImage(this.soundOpenImage, 
			(320-this.soundOpenImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)-(this.soundOpenImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
		if(!this.soundChosen){
			menuView.paintCursor(g, 
				(320-this.cursorImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)+this.choiceImage.getHeight()-(((this.cursorImage.getHeight()>>2)-(this.choiceImage.getHeight()>>1))>>1));
			g.setClip((320-this.choiceImage.getWidth())>>1,this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImage, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
			g.setClip((320-this.choiceImage.getWidth())>>1,this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)+this.choiceImage.getHeight(),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImageOn, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)+(this.choiceImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		}
		else{
			menuView.paintCursor(g, 
				(320-this.cursorImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)-(((this.cursorImage.getHeight()>>2)-(this.choiceImage.getHeight()>>1))>>1));
			g.setClip((320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImageOn, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1), Graphics.TOP|Graphics.LEFT);
			g.setClip((320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)+this.choiceImage.getHeight(),this.choiceImage.getWidth(),this.choiceImage.getHeight()>>1);
			g.drawImage(this.choiceImage, (320-this.choiceImage.getWidth())>>1, this.backgroundImage.getHeight()+(this.soundOpenImage.getHeight()<<1)+(this.choiceImage.getHeight()>>1), Graphics.TOP|Graphics.LEFT);
		}
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handleSoundPromptKey(int keyAction){
		switch(keyAction){
			// Actions 2 and 8 pick the first or second row, with no wrap.
			case 2: if(!this.soundChosen) this.soundChosen=true; menuView.animFrames=3; break;
			case 3: break;
			case 8: if(this.soundChosen) this.soundChosen=false; menuView.animFrames=3; break;
			case 10:
				// At volume 0 sound stays as it is (off after loading), whatever the choice.
				if(this.volume>0) this.soundEnabled=this.soundChosen;
				nextState = -9;
			break;
		}
	}

	private void enterCarousel(){ 
		// Returning from pause (previousState -15) keeps the pictures and the position.
		if (this.previousState != -15) {
			this.carouselImages = new Image[10]; 
			this.carouselIndex=0; 
			this.carouselOffset=0; 
			this.scrollLeft=false; 
			this.scrollRight=false;
			// Picture 0 is centred with 8, 9 to its left and 1, 2 to its right, which sets the
			// wrap order for scrolling.
			this.carouselSlots[0]=8;
			this.carouselSlots[1]=9;
			this.carouselSlots[2]=0;
			this.carouselSlots[3]=1;
			this.carouselSlots[4]=2;
			// 10 pictures times 10 gives 100, and one picture loads per frame, so loading takes 10
			// frames.
			this.loadCounter=this.carouselImages.length*10;
			
			// Without saved progress, difficulty row 1 is preselected. With progress it is row 0.
			if(!this.hasProgress){
				this.selectedIndex=1; 
			} else {
				this.selectedIndex=0; 
			}
		} else{
			this.previousState = -1;
		}
	}
	private void releaseCarousel(){ 
		this.carouselImages=null; 
		// These images load again on the next fresh entry to the carousel.
		this.nameImage=null; 
		System.gc(); 
	}
	private int  updateCarousel(){
		if (this.soundEnabled && this.soundState!=0) { 
			soundPlayer.stop(); 
			this.soundState=0; 
		}
		if(this.loadCounter>0){ 
			this.loadCounter-=10; 
			// loadCounter stays a multiple of 10, so this runs every frame. 100 becomes 90 and
			// loads "small00"; 0 is reached on "small09".
			if(this.loadCounter%10==0) this.carouselImages[this.carouselImages.length-this.loadCounter/10-1]=assets.loadImage("small0"+(this.carouselImages.length-this.loadCounter/10-1)); 
			// The name strip loads in the same frame as picture 8, when the counter hits 10.
			if(this.loadCounter==10) this.nameImage=assets.loadImage("name"); 
			return -1; 
		} else {
			// Each frame adds 10 pixels. Past 1.5 picture widths (90 with 60-pixel pictures) every
			// slot index drops by one with wrap, so [8,9,0,1,2] becomes [7,8,9,0,1] and the offset
			// resets.
			if(this.scrollRight){ this.carouselOffset+=10; if(this.carouselOffset>(this.carouselImages[this.carouselSlots[1]].getWidth()>>1)*3){ this.carouselOffset=0; this.scrollRight=false; if(this.carouselIndex>0) this.carouselIndex--; else this.carouselIndex=this.carouselImages.length-1; for(int i=0;i<this.carouselSlots.length;i++) if(this.carouselSlots[i]>0) this.carouselSlots[i]--; else this.carouselSlots[i]=this.carouselImages.length-1; } }
			// This mirrors the right scroll: indices rise with wrap from 9 to 0, so [8,9,0,1,2]
			// becomes [9,0,1,2,3].
			if(this.scrollLeft){ this.carouselOffset-=10; if(this.carouselOffset<-((this.carouselImages[this.carouselSlots[1]].getWidth()>>1)*3)){ this.carouselOffset=0; this.scrollLeft=false; if(this.carouselIndex<this.carouselImages.length-1) this.carouselIndex++; else this.carouselIndex=0; for(int i=0;i<this.carouselSlots.length;i++) if(this.carouselSlots[i]<this.carouselImages.length-1) this.carouselSlots[i]++; else this.carouselSlots[i]=0; } }
			return -1; 
		}
	}
	private void drawCarousel(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); 
		g.fillRect(0,0,320,240);
		if(this.loadCounter>0){
			// 加载中时闪烁显示 loading 图
			if(this.loadCounter/10%4<2) 
				g.drawImage(this.loadingImage, (320-this.loadingImage.getWidth())>>1, (240-this.loadingImage.getHeight())>>1, Graphics.TOP|Graphics.LEFT);
			return;
		}
		// With width w, slots 1 and 3 sit 1.5w from centre and slots 0 and 4 sit 3.5w out, which
		// is why a scroll completes after 1.5w. For w=60, slot 1 spans 40..100 and slot 2 spans
		// 130..190.
		g.drawImage(this.carouselImages[this.carouselSlots[0]], 160-(this.carouselImages[this.carouselSlots[0]].getWidth()>>1)*7+this.carouselOffset, 30, Graphics.TOP|Graphics.LEFT);
		g.drawImage(this.carouselImages[this.carouselSlots[1]], 160-(this.carouselImages[this.carouselSlots[1]].getWidth()>>1)*4+this.carouselOffset, 30, Graphics.TOP|Graphics.LEFT);
		g.drawImage(this.carouselImages[this.carouselSlots[2]], 160+this.carouselOffset, 30, Graphics.TOP|Graphics.HCENTER);
		g.drawImage(this.carouselImages[this.carouselSlots[3]], 160+(this.carouselImages[this.carouselSlots[3]].getWidth()>>1)*4+this.carouselOffset, 30, Graphics.TOP|Graphics.RIGHT);
		g.drawImage(this.carouselImages[this.carouselSlots[4]], 160+(this.carouselImages[this.carouselSlots[4]].getWidth()>>1)*7+this.carouselOffset, 30, Graphics.TOP|Graphics.RIGHT);
		g.setClip((320-this.nameImage.getWidth())>>1, 30-this.nameImage.getHeight()/10, this.nameImage.getWidth(), this.nameImage.getHeight()/10);
		// nameImage is ten rows stacked vertically, and the row shown is the centred picture's
		// index.
		g.drawImage(this.nameImage, (320-this.nameImage.getWidth())>>1, 30-this.nameImage.getHeight()/10-this.nameImage.getHeight()/10*this.carouselSlots[2], Graphics.TOP|Graphics.LEFT);
		// Arrows frame the name row, centred on its height, using the left and right halves of
		// arrowImage as in the options screen.
		g.setClip(((320-this.nameImage.getWidth())>>1)-this.arrowImage.getWidth(), 30-this.nameImage.getHeight()/10+((this.nameImage.getHeight()/10-this.arrowImage.getHeight())>>1), this.arrowImage.getWidth()>>1, this.arrowImage.getHeight());
		g.drawImage(this.arrowImage, ((320-this.nameImage.getWidth())>>1)-this.arrowImage.getWidth(), 30-this.nameImage.getHeight()/10+((this.nameImage.getHeight()/10-this.arrowImage.getHeight())>>1), Graphics.TOP|Graphics.LEFT);
		g.setClip(((320-this.nameImage.getWidth())>>1)+this.nameImage.getWidth()+(this.arrowImage.getWidth()>>1), 30-this.nameImage.getHeight()/10+((this.nameImage.getHeight()/10-this.arrowImage.getHeight())>>1), this.arrowImage.getWidth()>>1, this.arrowImage.getHeight());
		g.drawImage(this.arrowImage, ((320-this.nameImage.getWidth())>>1)+this.nameImage.getWidth(), 30-this.nameImage.getHeight()/10+((this.nameImage.getHeight()/10-this.arrowImage.getHeight())>>1), Graphics.TOP|Graphics.LEFT);
		// The cursor centres one frame on the selected third of levelImage below the centred
		// picture.
		menuView.paintCursor(g, 
			(320-this.cursorImage.getWidth())>>1, 
			30+this.carouselImages[this.carouselSlots[2]].getHeight()+this.selectedIndex*this.levelImage.getHeight()/3-(((this.cursorImage.getHeight()>>2)-this.levelImage.getHeight()/3)>>1));
		for(int i=0;i<3;i++){
			// Unselected rows are drawn from levelImageOff through a clip per row. The selected
			// row is then drawn from levelImage.
			if(i!=this.selectedIndex){
				g.setClip((320-this.levelImage.getWidth())>>1, 30+this.carouselImages[this.carouselSlots[2]].getHeight()+this.levelImageOff.getHeight()/3*i, this.levelImageOff.getWidth(), this.levelImageOff.getHeight()/3);
				g.drawImage(this.levelImageOff, (320-this.levelImage.getWidth())>>1, 30+this.carouselImages[this.carouselSlots[2]].getHeight(), Graphics.TOP|Graphics.LEFT);
			}
		}
		g.setClip((320-this.levelImage.getWidth())>>1, 30+this.carouselImages[this.carouselSlots[2]].getHeight()+this.selectedIndex*this.levelImage.getHeight()/3, this.levelImage.getWidth(), this.levelImage.getHeight()/3);
		g.drawImage(this.levelImage, (320-this.levelImage.getWidth())>>1, 30+this.carouselImages[this.carouselSlots[2]].getHeight(), Graphics.TOP|Graphics.LEFT);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
		MiscUtil.drawSideImage(g, this.bannerImage, 2);
	}
	private void handleCarouselKey(int action){
		// All input is ignored until the pictures have loaded.
		if(this.loadCounter>0) return;
		switch(action){
			case 2:
				// Difficulty can be changed only at level 6, wrapping through 0..2. At other
				// levels actions 2 and 8 do nothing.
				if(level==6){
					if(this.selectedIndex>0) this.selectedIndex--; else this.selectedIndex=2;
					menuView.animFrames=3;
					return;
				}
				break;
			case 3:
				nextState = -4;
				break;
			case 4:
				// A new scroll starts only when none is running, so presses during a slide are
				// dropped.
				if(!this.scrollRight && !this.scrollLeft){
					this.scrollRight=true;
					return;
				}
				break;
			case 6:
				if(!this.scrollRight && !this.scrollLeft){
					this.scrollLeft=true;
					return;
				}
				break;
			case 8:
				if(level==6){
					if(this.selectedIndex<2) this.selectedIndex++; else this.selectedIndex=0;
					menuView.animFrames=3;
					return;
				}
				break;
			case 10:
				// Marks progress and saves it before play. The centred picture is kept for the
				// result screen, and assetsLoaded is cleared.
				this.hasProgress=true;
				this.saveProgress();
				this.lastCarouselSlot=this.carouselSlots[2];
				this.reuseAssets=false;
				this.assetsLoaded=false;
				nextState = -5;
				return;
		}
	}

	private void enterPause(){ 
		this.pauseBox.setText(OptionList.pauseText); 
		this.pauseBox.setSize(320,240); 
	}
	private static int waitForInput(){ 
		return -1; 
	}
	private void drawPause(Graphics g){
		g.setClip(0,0,320,240); g.setColor(0); g.fillRect(0,0,320,240);
		// Shift binds after subtraction, so y is (240 - lineHeight) / 2. A 16-pixel line gives
		// 112.
		this.pauseBox.paint(g, 160, 240-this.lineHeight>>1, 0xFFFFFF, 0, false, Graphics.TOP|Graphics.HCENTER);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handlePauseKey(int action){
		switch(action){
			// Confirming pause goes back to previousState. The game scene (-5) goes to the in-game
			// menu instead, through menuView.reset(4).
			case 10: if(this.previousState==-5){ 
						menuView.reset(4); 
						nextState = -13; 
					} else nextState = this.previousState; 
				break;
		}
	}
	public final String loadText(String path,int type,String ext){
		String result = null; 
		// Reads the whole resource to its end. Type 0 skips a 4-byte header.
		InputStream in = this.getClass().getResourceAsStream("text/"+path+ext);
		try{ 
			ByteArrayOutputStream bao = new ByteArrayOutputStream(); 
			for (int b = in.read(); b != -1; b = in.read()) bao.write(b); 
			byte[] buffer = bao.toByteArray(); 
			int pos=0; 
			int start=0;
			if(type==0) start=4; 
			// Compacts the buffer in place by dropping every zero byte, so {0x41,0,0x42,0} leaves
			// 2 bytes. With type 0 the first four bytes are never copied.
			for(int i=start;i<buffer.length;i++) if(buffer[i]!=0){ buffer[pos]=buffer[i]; pos++; } 
			byte[] flat = new byte[pos]; 
			for (int i=0;i<flat.length;i++) flat[i]=buffer[i]; 
			in.close(); 
			// The bytes are decoded with the platform's default character encoding.
			return new String(flat); }
		catch(IOException ie){ 
			ie.printStackTrace(); 
			return ""; 
		}
	}
	public static byte[] parseDigits(String str){
		byte[] out = new byte[str.length()]; 
		System.out.println("------------------------------------------");
		for(int i=0;i<out.length;i++){ 
			// Subtracts the code of '0', so "305" gives {3,0,5}. Any other character gives its
			// code minus 48.
			out[i]= (byte)(str.charAt(i)-48); 
			System.out.print(out[i]); 
		}
		System.out.println(); 
		System.out.println("------------------------------------------");
		return out;
	}

	private void enterScoreResult(){
		// The images load only when panelImage is null, and releaseResultImages clears them on
		// leaving.
		if(this.panelImage == null){ 
			this.panelImage = assets.loadImage("menu2"); 
			this.barImage = assets.loadImage("menu3"); 
			this.rankImage = assets.loadImage("menu4"); 
			this.pictureImage = assets.loadImage("small0"+this.lastCarouselSlot); 
			this.digitsImage = assets.loadImage("menu5"); 
		}
		// Scores are taken only when arriving with a loaded scene, which is then released.
		if (sceneLoaded) { 
			this.finalScore = scene.score; 
			this.finalRank = scene.rank; 
			this.targetScores = scene.judgeCounts; 
			if(scene!=null){
				scene.release();
				scene=null;
			} 
			sceneLoaded=false; 
			System.gc(); 
			// gap is the number of bar cells that fit, rounded down to a multiple of ten and split
			// into ten units. For example, barW 8 and panelW 80 give (240-80-32)/8 = 16, so total
			// is 10 and unit is 1.
			int gap=(240-this.panelImage.getWidth()-(barImage.getWidth()<<2))/this.barImage.getWidth(); 
			int total=gap-gap%10; 
			int unit=total/10; 
			for(int i=0;i<this.targetScores.length;i++){ 
				// A count c gives (c/40)*unit + (c%40)/10. With unit 1 and c=95, that is 2 + 1 = 3
				// cells. A result of 0 becomes 1 so every row shows a cell.
				int v=(this.targetScores[i]/10/4)*unit + (this.targetScores[i]%40/10); 
				this.targetScores[i] = (v==0?1:v);
			} 
			for(int i2=0;i2<this.displayScores.length;i2++) this.displayScores[i2]=0; 
			// The rank animation starts at strip 0 and must stop on finalRank. timer 0 restarts
			// its 50-frame spin.
			this.targetStep=this.finalRank; 
			this.currentStep=0; 
			this.timer=0; 
			this.scoreDone=false; 
		}
	}
	private void releaseResultImages(){ 
		this.panelImage=null; 
		this.barImage=null; 
		this.rankImage=null; 
		this.pictureImage=null; 
		this.digitsImage=null; 
		System.gc(); 
	}
	private int updateResult(){
		if (this.soundEnabled && this.soundState!=0) { 
			soundPlayer.stop(); 
			this.soundState=0; 
		}
		// Spin phase over timer 0..49, stepping through strips 0..2 ever slower: every frame up to
		// 10, every odd frame up to 20, then every fourth frame.
		if(this.timer<50){ 
			if(this.timer<=10){
				this.currentStep++; 
				if(this.currentStep>=3)
					this.currentStep=0;
			} else if(this.timer<=20){
				if(this.timer%2==1){ 
					this.currentStep++;
					if(this.currentStep>=3)
						this.currentStep=0; 
				}
			} else if(this.timer%4==3){ 
				this.currentStep++;
				if(this.currentStep>=3)
					this.currentStep=0;
			} 
			this.timer++; 
		}
		else if(this.currentStep!=this.targetStep){ 
			if(this.timer%4==3){ 
				this.currentStep++;
				// This wrap is > 3 so strip 3 (of four in rankImage) can be reached; the
				// earlier wraps use >= 3.
				if(this.currentStep>3)
					this.currentStep=0; 
			}
			this.timer++; 
		}
		// Done when all four bars are full, the rank has settled and the spin phase is over.
		if(this.targetScores[0]==this.displayScores[0] && this.targetScores[1]==this.displayScores[1] && this.targetScores[2]==this.displayScores[2] && this.targetScores[3]==this.displayScores[3] && this.currentStep==this.targetStep && this.timer>=50) this.scoreDone=true;
		return -1;
	}
	private void drawResult(Graphics g){
		g.setClip(0,0,320,240); 
		g.setColor(0); g.fillRect(0,0,320,240);
		g.drawImage(this.pictureImage, (160-this.pictureImage.getWidth())>>1, 0, Graphics.TOP|Graphics.LEFT);
		// rankImage is four strips stacked vertically, and currentStep picks the strip shown in
		// the right half.
		g.setClip(160+((160-this.rankImage.getWidth())>>1),15,rankImage.getWidth(),rankImage.getHeight()>>2);
		g.drawImage(this.rankImage, 160+((160-this.rankImage.getWidth())>>1), 15-this.currentStep*(this.rankImage.getHeight()>>2), Graphics.TOP|Graphics.LEFT);
		int rowsTop=this.pictureImage.getHeight()-10;
		for(int i=0;i<4;i++){
			// panelImage holds four row labels. Row i uses strip i, with rows spaced a strip
			// height plus 2 pixels.
			g.setClip(40,rowsTop+((this.panelImage.getHeight()>>2)+2)*i,panelImage.getWidth(),this.panelImage.getHeight()>>2);
			g.drawImage(this.panelImage, 40, rowsTop+((this.panelImage.getHeight()>>2)+2)*i-(this.panelImage.getHeight()>>2)*i, Graphics.TOP|Graphics.LEFT);
			// Bars grow one cell per paint, not per update, and stop at the target.
			this.displayScores[i] = this.displayScores[i]+1; 
			if(this.displayScores[i]>=this.targetScores[i]) this.displayScores[i]=this.targetScores[i];
			for(int j=0;j<this.displayScores[i];j++){
				// Cells start four bar widths right of the panel. Row i uses bar strip i, and
				// (panelH - barH)>>3 centres a bar strip in a panel strip.
				g.setClip(40+this.panelImage.getWidth()+(this.barImage.getWidth()<<2)+j*barImage.getWidth(),rowsTop+(this.panelImage.getHeight()-this.barImage.getHeight()>>3)+((this.panelImage.getHeight()>>2)+2)*i,this.barImage.getWidth(),this.barImage.getHeight()>>2);
				g.drawImage(this.barImage, 40+this.panelImage.getWidth()+(this.barImage.getWidth()<<2)+j*barImage.getWidth(), rowsTop+(this.panelImage.getHeight()-this.barImage.getHeight()>>3)+((this.panelImage.getHeight()>>2)+2)*i-(this.barImage.getHeight()>>2)*i, Graphics.TOP|Graphics.LEFT);
			}
		}
		int scoreY = rowsTop+(((this.panelImage.getHeight()>>2)+2)<<2)-4;
		// Align 2 centres the score on x=160 using one tenth of digitsImage as the glyph width.
		drawNumber(g, this.digitsImage, 160, scoreY, this.digitsImage.getWidth()/10, this.digitsImage.getHeight(), this.finalScore, 2);
		MiscUtil.drawSideImage(g, this.bannerImage, 1);
	}
	private void handleResultKey(int action){
		switch(action){
			case 2: 
				break;
			case 3: 
				break;
			case 8: 
				break;
			case 10:
				// Before the animation ends, confirming jumps to the final values. The next
				// confirm goes on: to story stage 1 below level 6, otherwise to the main menu.
				if(this.scoreDone){
					if(level < 6) {
						stageIndex = 1; 
						nextState = -23;
					} else { 
						menuView.reset(5); 
						nextState = -4; 
					}
				} else { 
					this.displayScores[0] = this.targetScores[0]; 
					this.displayScores[1] = this.targetScores[1]; 
					this.displayScores[2] = this.targetScores[2]; 
					this.displayScores[3] = this.targetScores[3]; 
					this.currentStep = this.targetStep; 
					this.timer = 50; 
					this.scoreDone = true; 
				} 
				break;
		}
	}

	/**
	 * digitWidth is the width of one digit and height its height. image is a strip of the ten glyphs
	 * 0-9 side by side.
	 */
	public static void drawNumber(Graphics graphics, Image image, int x, int y, int digitWidth, int height, int value, int align) {
	    int digitCount = String.valueOf(value).length();
	    // Align 0 treats x as the left edge, align 2 as the centre, and any other value as the
	    // right edge. After this x is the right edge.
	    if (align == 0) x += digitCount * digitWidth;
	    else if (align == 2) x += digitCount * digitWidth >> 1;

	    // Zero has no non-zero place, so glyph 0 is drawn on its own.
	    if (value == 0) {
	        graphics.setClip(x - digitWidth, y, digitWidth, height);
	        graphics.drawImage(image, x - digitWidth, y, Graphics.TOP | Graphics.LEFT);
	    } else {
	        int i, pl;
	        // Digits are drawn right to left, each clipped to its cell and shifted left by
	        // digit*width so that glyph shows. For 305 with width 10 centred at 160, x becomes
	        // 175: 5 at 165, 0 at 155, 3 at 145.
	        for (pl = 1, i = 0; value / pl > 0; pl *= 10, i++) {
	            graphics.setClip(x - (i + 1) * digitWidth, y, digitWidth, height);
	            graphics.drawImage(image, x - (i + 1) * digitWidth - value / pl % 10 * digitWidth, y, Graphics.TOP | Graphics.LEFT);
	        }
	    }
	}
	
	// Story
	private void enterStory(){ 
		// A fresh entry releases any loaded scene and resets the choice, the page and the
		// countdown. Returning from pause (previousState -23) keeps the page.
		if(this.previousState != -23){
			if (sceneLoaded) { 
				if(scene!=null){
					scene.release();
					scene=null;
				}
				sceneLoaded=false; 
				System.gc(); 
			}
			this.isTypeA=true; 
			promoted=false; 
			// Six line heights of the screen are left outside the text area, where the yes/no
			// choice is drawn.
			this.textBox.setSize(300,240-this.lineHeight*6); 
			this.textBox.setText(OptionList.storyTexts[stageIndex]); 
			this.countdown=80; 
			this.cursor=0; 
			this.busy=false;
		} else {
			this.previousState = -1;
		}
	}
	private int updateStory(){
		if (this.soundEnabled && this.soundState!=0) { 
			soundPlayer.stop();
			this.soundState=0;
		}
		// While busy, 80 frames pass before the result of the choice is applied.
		if(this.busy){
			if(this.countdown>0) {
				this.countdown--;
			} else if(this.countdown<=0){
				// A set promoted flag raises the level once, below 6. Reaching 6 switches to stage
				// 2, and without promotion the level stays as it is, on stage 3.
				if(promoted){ 
					if(level<6){
						stageIndex = 3; 
						level++; 
						promoted=false;
					} 
					if(level==6) {
						stageIndex = 2;
					}
				} else { 
					stageIndex = 3;
				}
				// The level is saved before the new text is shown.
				this.saveProgress(); 
				if(level<6) {
					// Below level 6, the text is built from storyTexts 4, 5 and 6 around the
					// current level and 6 - level.
					this.textBox.setText(OptionList.storyTexts[4]+level+OptionList.storyTexts[6]+"/n"+OptionList.storyTexts[5]+(6-level)+OptionList.storyTexts[6]);
				} else {
					this.textBox.setText(OptionList.storyTexts[stageIndex]); 
				}
				this.busy=false; 
				this.countdown=80; 
			}
		}
		 return -1;
	}
	public static int getLevel() {
		return level;
	}
	private void drawStory(Graphics g){
		if (!this.busy) { 
			g.setColor(0); 
			g.fillRect(0,0,320,240);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			this.textBox.paint(g, 10, this.lineHeight<<1, 0xFFFFFF, this.cursor, true, 0);
			// The choice shows only on the last page of stage 1 at level 0, or of stage 3 below
			// level 6. Otherwise only the text is drawn.
			if(!(this.stageIndex==1&&level==0 || this.stageIndex==3&&(level!=6)) || this.cursor!=this.textBox.getPageCount()-1) {
			} else { 
				g.setColor(0xB08D56); 
				// A 32-pixel box sits under the active label. x 90 and 197 centre it on the labels
				// at 106 and 213.
				if(this.isTypeA){ 
					g.fillRect(90,240-this.lineHeight*3,32,this.lineHeight);
				} else { 
					g.fillRect(197,240-this.lineHeight*3,32,this.lineHeight);
				}
				g.setColor(0xF2ECC3);
				g.drawString(OptionList.yesText, 106, 240-this.lineHeight*3, Graphics.TOP|Graphics.HCENTER);
				g.drawString(OptionList.noText, 213, 240-this.lineHeight*3, Graphics.TOP|Graphics.HCENTER);
			}
			MiscUtil.drawSideImage(g, this.bannerImage, 1); 
		} else { 
			g.setClip(0,0,320,240); 
			g.setColor(0); 
			g.fillRect(0,0,320,240);
			g.setColor(0xFF0000); 
			g.drawString("处理中,请稍等...", 160, 210, Graphics.TOP|Graphics.HCENTER);
			// Drawn while busy, the bar fills from 0 to 80 pixels as countdown falls from 80.
			g.fillRect(120,80,80-this.countdown,10);
			g.setColor(0xFFFFFF); 
			g.drawRect(119,79,82,12);
		}
	}
	private void handleStoryKey(int action){
		switch(action){ 
			case 2: break;
			case 3: break;
			case 8: break;
			case 4: case 6:
				// Left and right switch between the two choices only on a choice page and only
				// while not busy.
				if (this.cursor>=this.textBox.getPageCount()-1 && ((this.stageIndex==1&&level==0) || (this.stageIndex==3&&level!=6)) && this.busy==false) {
					this.isTypeA = !this.isTypeA; 
				}
			break;
			case 10:
				// Confirm steps through pages first and acts on the story only from the last page.
				if (this.cursor < this.textBox.getPageCount()-1) {
					this.cursor++;
				} else {
					if ((this.stageIndex == 1) || (this.stageIndex == 3 && level != 6)) {
	                    if ((this.stageIndex == 1 && level == 0) || (this.stageIndex == 3 && level != 6)) {
	                    	if(!this.busy) {
	                    		if (this.isTypeA) {
	                    			// busy starts the 80-frame countdown in updateStory, which
	                    			// then applies the level change. The other choice returns to
	                    			// the main menu.
	                    			this.busy = true; 
	                    			EventLogger.send("PAYMENT_CODE","00000000");
	                    		} else { 
	                    			menuView.reset(5);
	                    			nextState = -4;   
	                    		}
	                    	}
	                    } else {
	                        // Stage 1 at a level above 0 skips the choice and goes to stage 3's
	                        // level text. cursor is not reset here.
	                        stageIndex = 3; 
	                        this.textBox.setText(OptionList.storyTexts[4] + level + OptionList.storyTexts[6] + "/n" + OptionList.storyTexts[5] + (6 - level) + OptionList.storyTexts[6]);
	                        return;
	                    }
	                } else if (this.stageIndex == 0) { 
	                    // Stage 0 without progress opens the carousel. With progress it continues
	                    // to stage 1 from its first page.
	                    if(!this.hasProgress){
	                        nextState = -15;   
	                    } else { 
	                        stageIndex = 1; 
	                        this.textBox.setText(OptionList.storyTexts[stageIndex]);
	                        this.cursor = 0;
	                    }
	                } else if (this.stageIndex == 2) { 
	                    menuView.reset(5);
	                    nextState = -4;   
	                }
					
				}
				break;
		}
	}

	/**
	 * Record 2 holds 5 bytes: the level as a 4-byte big-endian int, then hasProgress as one byte.
	 */
	private void saveProgress() { 
		ByteArrayOutputStream bao = new ByteArrayOutputStream(); 
		DataOutputStream dos=new DataOutputStream(bao);
		try{ 
			dos.writeInt(level); 
			dos.writeBoolean(this.hasProgress); 
			dos.close(); 
		} 
		catch(Exception e){ 
			e.printStackTrace(); 
		}
		byte[] data=bao.toByteArray(); 
		saveStore.write(2,data);
	}
	private void loadProgress() { 
		byte[] data; 
		// Reads the same order as saveProgress. A missing record leaves both fields as they were,
		// and a short record keeps whatever was read before the exception.
		if((data=saveStore.read(2))!=null){ 
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data)); 
			try{ 
				level=dis.readInt(); 
				this.hasProgress=dis.readBoolean(); 
			} 
			catch(Exception e){ 
				e.printStackTrace(); 
			} 
		}
	}
}
