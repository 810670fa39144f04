/*
 * Runs a single-canvas fighting game on the MIDP Canvas API, in two phases gated by splashStage.
 * In the splash phase the MIDlet constructor decrypts a bundled resource into an image, and run
 * paints it for 2048 ms in 64 ms frames before handing control to the owning MIDlet; until then
 * currentTime returns 0 and openResource returns null. In the game phase run repaints about every
 * 66 ms. Each paint folds the key and pointer events gathered between frames into edge-detectable
 * bits, then runs the branch of runState chosen by the byte state, and that branch draws its
 * screen, reads keys and picks the next state. Nearly all data is static and shared: the two
 * Fighter objects, sprite sheets and their Animations, the camera offset, the current background,
 * a cached pack header, cached sound bytes, and settings that save and load keep in the record
 * store. Loading is split into one job per frame so the loading bar moves between jobs, and sheets
 * are released when their screen is left.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Graphics of the paint call in progress. paint stores it before runState, and every drawing
     * helper here writes through it, so those helpers only work inside a paint.
     */
    static Graphics gfx;
    /**
     * Tables read in the no-argument constructor from the three SanGuoCommon .bin resources
     * through DataLoader.
     */
    static short[][] defIndex;
    static int[][][] triggers;
    static int[][][] commonData;
    static Fighter player1;
    static Fighter player2;
    /**
     * Character indices 0..7 into charPaths, charNames and charStats: [0] is the player's pick and
     * [1] the opponent's.
     */
    static int[] selectedChars;
    /**
     * Frames since the round began. startRound zeroes it and fight adds one per frame; the curtain
     * only opens while it is under 25, and flashScreen picks its colour from its parity.
     */
    static int frameCount;
    /**
     * Full-screen colour flash set elsewhere: flashTimer counts the frames left, flashLayer 1
     * paints it under the fighters and 0 over them, and flashRed, flashGreen and flashBlue give
     * the colour. drawFight stops counting it down while the pause menu redraws the fight.
     */
    static int flashTimer;
    static int flashLayer;
    static int flashRed;
    static int flashGreen;
    static int flashBlue;
    /**
     * While shakeTimer is above zero, fight moves sceneY up and down by shakeAmount on alternate
     * frames; once it reaches zero sceneY snaps back to 84.
     */
    static int shakeTimer;
    static int shakeAmount;
    /**
     * While set, fight skips input and hit checks. It is cleared once both fighters' freezeTime
     * counters have run down to zero.
     */
    static boolean superPause;
    /**
     * Image behind the current screen, replaced by each successful loadPackImage. loadScene and
     * grabPixels may turn it into bgPixels and null it, so a screen that draws it must follow a
     * load that keeps it.
     */
    static Image background;
    /**
     * One-slot image array created by the first startup step; loadPackImage clears the slot it is
     * given before loading.
     */
    static Image[] images;
    /**
     * Stream that openPack leaves positioned at the start of the requested entry; the caller reads
     * it and closePack closes it.
     */
    static InputStream packStream;
    /**
     * Camera offset added to world positions when stage art, fighters and effects are drawn;
     * startRound puts it at -160, 84.
     */
    static int sceneX;
    static int sceneY;
    /**
     * Round clock in seconds. fight lowers it once per secondTick while the timer runs and clamps
     * it at 0.
     */
    static int timeLeft;
    /**
     * Selects the branch of runState for each frame, for example 0 startup loading, 1 sound
     * prompt, 2 intro, 3 menu loading, 5 main menu, 7 character select, 8 colour select, 9 and 10
     * fight loading, 11 fight, 13 round setup, 16 pause, 21 resume dialog.
     */
    static byte state;
    /**
     * Records where some screens were opened from: 16 means options or help came from the pause
     * menu and must return there, and 20 tells state 4 not to slide the menu in again after the
     * exit dialog.
     */
    static byte prevState;
    static String[] charPaths;
    /**
     * Time of the current frame from currentTime; lastSecond holds when secondTick last fired.
     */
    static long now;
    long lastSecond;
    /**
     * True for one frame each time more than 1000 ms have passed since lastSecond.
     */
    static boolean secondTick;
    /**
     * Index of the first of the four visible main menu items, wrapping within 0..menuCount-1.
     */
    static int menuTop;
    /**
     * Mode picked from the main menu: 0 fights the fixed storyOrder and adds a skill lesson after
     * each win, 1 keeps health between fights, 2 and 3 let the player pick both fighters and the
     * stage, 3 also refills health and power, 4 runs the tutorial, and 5 and 6 are set only for
     * the about and help screens.
     */
    static int gameMode;
    /**
     * Highlighted row of the options screen, 0..4; by what each row changes they are difficulty,
     * time, sound, assist and reset.
     */
    int optionIndex;
    /**
     * Chooses the loading-screen tip: drawLoading shows strings loadingTip*3+15 to
     * loadingTip*3+17, and callers pick it with randomInt(0, 16), which gives 0..15.
     */
    int loadingTip;
    static boolean soundChosen;
    static boolean soundOn;
    static boolean firstRun;
    /**
     * Seven opponent indices for mode 0, built once per run in charSelect and cleared by
     * loadMenuStep; player1.stage indexes it.
     */
    int[] storyOrder;
    /**
     * Set by the last frame of state 9 so that state 10 restarts its step count at 1 instead of
     * adding one to the old count.
     */
    boolean firstLoadStep;
    /**
     * Glyphs revealed so far for each text line on typewriter screens; each screen sizes it (2, 4
     * or 6) and nulls it when done.
     */
    int[] textProgress;
    /**
     * Stage number 5..9 for the current fight, read by loadScene, drawFight and the stage setup in
     * state 10.
     */
    int sceneId;
    int bgmId;
    /**
     * Stage background height: 97 for stage 5 and 180 for stages 6..9. loadScene uses it when it
     * rebuilds stages 7 and 9 as 560-pixel-wide images.
     */
    static int bgHeight;
    /**
     * Screen y at which fighter shadows are drawn, whatever the fighters' heights.
     */
    static int shadowY;
    /**
     * When set elsewhere, the next fight frame stops all sound and clears it.
     */
    static boolean stopMusicRequest;
    /**
     * A 240 x 320 ARGB buffer (76800 ints) drawn with drawRGB and alpha over the screen to dim it
     * behind a dialog; null while no dimming is shown.
     */
    static int[] overlay;
    /**
     * Stages cleared in the current run; state 10 copies it into player1.stage and the mode 1 end
     * screen prints it.
     */
    int stageReached;
    /**
     * Two saved skill slots per character. save writes each as four big-endian bytes, so 8
     * characters x 2 slots x 4 bytes plus 5 setting bytes make the 69-byte saveData.
     */
    static int[][] savedSkills;
    /**
     * Skill slots copied from player1.attrs[45] and [46] when the story ends; state 22 writes them
     * into savedSkills if the player answers with the upper choice.
     */
    int learnedSkill1;
    int learnedSkill2;
    /**
     * Dialog y below which states 21, 22, the options reset and the skill lesson treat a closing
     * dialog as gone; other dialogs compare against half of it.
     */
    static int dialogOutY;
    SpriteSheet p1Sheet;
    SpriteSheet p2Sheet;
    static SpriteSheet logoSheet;
    static Animation logoAnim;
    static SpriteSheet arrowSheet;
    static Animation[] arrows;
    static SpriteSheet optionSheet;
    static Animation[] optionAnims;
    static SpriteSheet selectSheet;
    static Animation[] selectAnims;
    static SpriteSheet selectBgSheet;
    static Animation selectBgAnim;
    static SpriteSheet colorSheet;
    static Animation colorAnim;
    static SpriteSheet hudSheet;
    static Animation[] hudAnims;
    static Image loadBarImage;
    static Image loadFillImage;
    static SpriteSheet menuSheet;
    static Animation[] menuAnims;
    static SpriteSheet textSheet;
    static Animation[] textAnims;
    static SpriteSheet stageSheet;
    static Animation[] stageAnims;
    static SpriteSheet teachSheet;
    static Animation[] teachAnims;
    static SpriteSheet effectSheet;
    /**
     * General counter whose meaning depends on state: a loading step, the chosen menu item, or the
     * grid cell in character select. Code that hands over to a new state usually sets it to 0
     * first.
     */
    static int step;
    /**
     * True until the sound prompt of state 1 has been answered.
     */
    static boolean askSound;
    /**
     * Highlighted answer in drawDialog, 0 for the upper item and 1 for the lower; each dialog sets
     * it back to 1 when it closes.
     */
    int choice;
    static String[] charNames;
    static String[] skillNames;
    boolean dialogClosing;
    int dialogY;
    int teachStep;
    int teachSlide;
    boolean learnedStar;
    int endingPage;
    int tutorialTimer;
    int tutorialStep;
    /**
     * Locks the player's controls during round intros, round ends and tutorial explanations.
     */
    static boolean inputLocked;
    /**
     * timerRunning gates the round clock. readyToFight is checked by fight, which starts the round
     * once the intro text ends; startRound clears it.
     */
    static boolean timerRunning;
    /**
     * True while the mode 0 exchange of matchup lines is shown before the first round.
     */
    static boolean showMatchup;
    /**
     * matchupFavour picks which of the two matchup texts is showing, matchupShown records that the
     * second has been reached, and matchupText1/2 are the first string ids of the two two-line
     * texts.
     */
    boolean matchupFavour;
    boolean matchupShown;
    int matchupText1;
    int matchupText2;
    static boolean readyToFight;
    /**
     * Draw layers from back to front. drawFight makes one pass per entry and draws each fighter
     * and effect whose layer value equals it.
     */
    static int[] layers;
    /**
     * While set, drawFight replaces the stage with a red and white flash alternating each frame;
     * fight clears it together with superPause.
     */
    static boolean flashScreen;
    /**
     * Practice-mode snapshots: fight compares player2's hp with lastHp every 20 ticks and
     * player1's power with lastPower every 35, refilling whichever did not change.
     */
    int lastHp;
    int lastPower;
    /**
     * Highlighted row 0..3 among the four visible main menu items.
     */
    int menuCursor;
    /**
     * helpPages is how many pages the left soft key cycles through (0 turns paging off) and
     * helpPage is the page shown.
     */
    int helpPages;
    int helpPage;
    /**
     * Range 0..2. When a round goes live the opponent's attrs[9] becomes difficulty*25+25, that is
     * 25, 50 or 75.
     */
    static int difficulty;
    /**
     * 0 gives 60-second rounds and 1 gives 99 seconds; 2 starts at 99 but never counts down, and
     * the HUD shows a fixed frame instead of digits.
     */
    static int timeSetting;
    /**
     * When on, player1.attrs[7] is set to 1 as each round goes live and after options opened from
     * the pause menu.
     */
    static boolean assistOn;
    /**
     * True while the options or pause screen has its confirm dialog open.
     */
    boolean confirming;
    /**
     * Pause menu row: 0..3 in most modes and 0..5 in mode 3, wrapping both ways.
     */
    int pauseIndex;
    /**
     * Six x,y slots 25 pixels apart that menu items move between during a scroll; five items are
     * drawn and each moves toward the next slot, so all six are needed.
     */
    int[][] menuSlots;
    int scrollOffset;
    /**
     * The menu has menuCount items that wrap around; a scroll lasts menuSteps frames, and
     * menuAnimStep counts them and equals menuSteps when no scroll is running.
     */
    static int menuCount;
    static int menuSteps;
    static int menuAnimStep;
    /**
     * menuSpacing and menuY place the four resting rows, menuUp gives the scroll direction, and
     * menuSlide with menuSliding drives the slide-in when the menu appears.
     */
    int menuSpacing;
    int menuY;
    boolean menuUp;
    int menuSlide;
    boolean menuSliding;
    /**
     * Frames the current loading screen has drawn; drawLoading reloads the strings and bar images
     * when it is 0.
     */
    int loadFrame;
    /**
     * Free-running frame counter used for the intro's blinking line and practice-mode refill
     * timing.
     */
    int tick;
    /**
     * Set when the fight curtain has fully opened, or when fire is pressed on the intro. drawHud
     * slides the bars in while it holds and clears it once they have arrived.
     */
    boolean slideFlag;
    /**
     * colorChoice 0 or 1 picks player1's colour set. stagePick 0..4 is a fixed stage and 5 a
     * random one. prevStagePick is -1 except while a stage preview slide runs.
     */
    int colorChoice;
    int stagePick;
    int prevStagePick;
    /**
     * Horizontal position of the sliding stage preview; slideDir, 1 or -1, says which way it
     * slides.
     */
    int stageSlide;
    int slideDir;
    /**
     * Cursor of the previous frame, so charSelect can restart the stat bars when the cursor moves.
     */
    int lastCursor;
    /**
     * In modes 2 and 3, true while the opponent is being chosen after the player's own fighter.
     */
    boolean pickingP2;
    /**
     * x of the marker left on the player's own pick while the opponent is being chosen.
     */
    int p1CursorX;
    /**
     * Set once a pick is final; the panel then slides off and the colour screen follows.
     */
    boolean leavingSelect;
    /**
     * Character index under the select cursor.
     */
    static int hoverChar;
    /**
     * Three stats of 0..100 per character, drawn as bars of up to 53 pixels on the select screen;
     * statBars holds the bars' current animated widths.
     */
    int[][] charStats;
    int[] statBars;
    /**
     * Scratch value reused by each screen for text scroll, panel slide or typewriter delay;
     * drawHud also writes target bar widths into it, so it carries no meaning from one screen to
     * the next.
     */
    int offset;
    /**
     * Scratch value reused by each screen: the background scroll on the select screens, the strip
     * size on the intro and ending, and in a fight the opened half-height of the curtain, 0..168.
     */
    int curtain;
    /**
     * panelY slides the select panel; barSlide and powerSlide are how far the HUD bars still have
     * to slide in.
     */
    int panelY;
    int barSlide;
    int powerSlide;
    /**
     * Displayed widths of the health bars (0..94) and power bars (0..96), moved a little toward
     * the real values each frame by drawHud.
     */
    int hpBar1;
    int hpBar2;
    int powerBar1;
    int powerBar2;
    /**
     * Glyph string table read from /Str_index: stringLengths and stringOffsets are indexed by
     * string id, glyphs holds every string's glyph numbers back to back, and glyphCache is reset
     * to -1 on each load.
     */
    static short[] glyphCache;
    static short stringCount;
    static byte[] stringLengths;
    static short[] glyphs;
    static short[] stringOffsets;
    static SpriteSheet fontSheet;
    static Font font;
    /**
     * Soft-key label pairs; drawSoftKeys(n) shows entry n on the left and n+1 on the right, so
     * callers pass even indices.
     */
    String[] softKeys;
    static Random random;
    /**
     * Key bits as returned by keyMask. keysDown and keysUp collect events between frames,
     * updateKeys folds them into keys once per frame and keeps the previous frame in keysPrev, so
     * keys & ~keysPrev holds the keys newly pressed this frame.
     */
    static int keysDown;
    static int keysUp;
    static int keysPrev;
    static int keys;
    static int keysTapped;
    /**
     * Background stored as rows of ARGB pixels, used by stage 5 and the main menu floor to draw
     * one row at a time.
     */
    int[][] bgPixels;
    /**
     * Cached header of the last pack opened: its name, entry count, header size, and entry offsets
     * and sizes, with room for 50 ids.
     */
    static String packName;
    static int packEntries;
    static int[] packOffsets;
    static int packHeaderSize;
    static int[] packSizes;
    /**
     * MIDI bytes by sound id 0..18: ids 0..7 come from BGM.pak and 8..18 from SFX.pak.
     */
    static byte[][] sounds;
    /**
     * music and sfx are the live players; musicId and sfxId are the sound ids they were built
     * from.
     */
    static Player music;
    static Player sfx;
    static int sfxId;
    static int musicId;
    /**
     * Buffer filled by save, sized for the settings and skill slots.
     */
    static byte[] saveData;
    /**
     * State to return to after the resume dialog, stored by hideNotify.
     */
    static byte resumeState;
    /**
     * While set, paint draws nothing and the game loop skips repaints.
     */
    static boolean paused;
    static long frameStart;
    /**
     * helpText[page] is one help page of lines; aboutText fills the about screen.
     */
    static String[][] helpText;
    static String[] aboutText;
    /**
     * matchups[a][b] above 0 makes startRound open with character a's line when player1 is a and
     * the opponent is b in mode 0.
     */
    static int[][] matchups;
    /**
     * Twenty strings built from the first 80 bytes of the decrypted splash data, then each passed
     * through decodeString by one splash frame.
     */
    private static String[] checkValues;
    /**
     * Encrypted splash resource, read whole in the static initialiser and replaced by its
     * plaintext in loadSplash.
     */
    private static byte[] splashData;
    /**
     * Next checkValues entry for paint to decode during the splash.
     */
    private int decodeIndex = 0;
    /**
     * Splash frame length in ms, total splash time, and time counted so far by run.
     */
    private int frameTime;
    private long splashDuration;
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Version byte that decrypt requires at the start of its input.
     */
    private byte formatVersion = 2;
    /**
     * RC4 table and indices, kept across rc4Crypt calls so the keystream continues.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, bits hashed so far, bytes pending in shaBuffer, and the 80-word
     * message schedule.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long shaBits;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * 0 during the splash and 1 after it; the first hideNotify after that moves it to 2.
     * currentTime, openResource and currentDisplayable only act once it is at least 1.
     */
    private static int splashStage;
    /**
     * Constants compared by tamperCheck7, tamperCheck10 and tamperCheck17 below.
     */
    private static int checksum0 = -1336079189;
    private static long checksum1 = 432195703;
    private static int checksum2 = -267394043;
    private static long checksum3 = -925001499;
    private static int checksum4 = -1967520761;
    private static long checksum5 = 176564591;
    private static int checksum6 = -128543763;
    private static long checksum7 = -1531294774;
    private static int checksum8 = -180574350;
    private static long checksum9 = -302347280;
    private static int checksum10 = -779149751;
    private static long checksum11 = -1724573912;
    private static int checksum12 = -108680866;
    private static long checksum13 = 3172464;
    private static int checksum14 = -1882539868;
    private static long checksum15 = -1634563036;
    private static int checksum16 = 906735317;
    private static long checksum17 = 466668252;
    private static int checksum18 = 466668252;
    private static long checksum19 = 1333439271;

    static {
        // checkValues holds 20 entries and splashData 1925 bytes, the amount read from the
        // resource at the end of this block.
        checkValues = new String[20];
        splashData = new byte[1925];
        splashStage = 0;
        gfx = null;
        defIndex = null;
        triggers = null;
        commonData = null;
        selectedChars = new int[2];
        frameCount = 0;
        flashTimer = 0;
        flashLayer = 0;
        flashRed = 0;
        flashGreen = 0;
        flashBlue = 0;
        shakeTimer = 0;
        shakeAmount = 0;
        superPause = false;
        background = null;
        images = null;
        sceneX = 120;
        sceneY = 85;
        timeLeft = 60;
        state = 0;
        prevState = 0;
        // Resource path per character index, used to load both the Fighter data and its sprite
        // sheet.
        charPaths = new String[]{"/GuanYu", "/CaoCao", "/SunShangXiang", "/LvBu", "/ZhuGeLiang", "/DongZhuo", "/DiaoChan",
                "/XiaoQiao"};
        now = 0L;
        secondTick = false;
        menuTop = 0;
        gameMode = 0;
        soundChosen = false;
        soundOn = false;
        firstRun = true;
        bgHeight = 97;
        shadowY = 253;
        stopMusicRequest = false;
        // Each character starts with slot 0 holding its own index and slot 1 empty (-1); load
        // overwrites these from the saved record.
        savedSkills = new int[][]{{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1}, {7, -1}};
        dialogOutY = -200;
        logoSheet = new SpriteSheet();
        arrowSheet = new SpriteSheet();
        arrows = new Animation[3];
        optionSheet = new SpriteSheet();
        optionAnims = new Animation[2];
        selectSheet = new SpriteSheet();
        selectAnims = new Animation[3];
        selectBgSheet = new SpriteSheet();
        colorSheet = new SpriteSheet();
        hudSheet = new SpriteSheet();
        hudAnims = new Animation[4];
        menuSheet = new SpriteSheet();
        menuAnims = new Animation[5];
        textSheet = new SpriteSheet();
        textAnims = new Animation[2];
        stageSheet = new SpriteSheet();
        stageAnims = new Animation[3];
        teachSheet = new SpriteSheet();
        teachAnims = new Animation[5];
        effectSheet = new SpriteSheet();
        step = 0;
        askSound = true;
        charNames = new String[]{"\u5173\u7fbd", "\u66f9\u64cd", "\u5b59\u5c1a\u9999", "\u5415\u5e03", "\u8bf8\u845b\u4eae",
                "\u8463\u5353", "\u8c82\u7985", "\u5c0f\u4e54"};
        // Skill names indexed by character like charNames; entry 5 is empty.
        skillNames = new String[]{"\u9752\u9f99\u51fa\u6c34", "\u653b\u65e0\u4e0d\u514b", "\u6d78\u6c90\u6625\u98ce",
                "\u5929\u5d29\u5730\u88c2", "\u7a7a\u57ce\u8ba1", "", "\u503e\u56fd\u503e\u57ce",
                "\u71d5\u7fce\u6bd2\u9556"};
        inputLocked = false;
        timerRunning = true;
        showMatchup = false;
        readyToFight = false;
        layers = new int[]{-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
        flashScreen = false;
        difficulty = 1;
        timeSetting = 1;
        assistOn = false;
        // Ten main menu items; a scroll takes four frames.
        menuCount = 10;
        menuSteps = 4;
        menuAnimStep = menuSteps;
        hoverChar = 0;
        glyphCache = new short[64];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        // Room for 50 cached pack entry ids; SFX entries are stored from id 8 onward.
        packOffsets = new int[50];
        packSizes = new int[50];
        sounds = null;
        music = null;
        sfx = null;
        sfxId = -1;
        musicId = -1;
        // 5 setting bytes + 8 characters x 2 slots x 4 bytes = 69.
        saveData = new byte[69];
        resumeState = 0;
        paused = false;
        frameStart = 0L;
        String[] keyHints = {"\u63094\u62166\u952e\u5de6\u53f3\u79fb\u52a8", "\u63091\u30012\u30013\u952e\u8df3\u8dc3", ""};
        String[][] tips = {{"\u6545\u4e8b\u6a21\u5f0f\u4e2d\uff0c\u6253\u8d25",
                "\u654c\u4eba\u53ef\u83b7\u5f97\u79d8\u7c4d", ""},
                {"\u6700\u591a\u53ef\u4ee5\u5b66\u4e602\u79cd", "\u79d8\u7c4d\uff0c\u65b0\u7684\u79d8\u7c4d\u4f1a",
                "\u66ff\u6362\u6389\u539f\u6709\u7684\u79d8\u7c4d"},
                {"\u4ece\u79d8\u7c4d\u5b66\u6765\u7684\u6280\u80fd", "\uff0c\u6709\u4e9b\u9700\u8981\u6d88\u8017\u6c14",
                "\u624d\u80fd\u4f7f\u7528"},
                {"\u5b66\u4f1a\u7528\u79d8\u7c4d\u6765\u5f25\u8865", "\u6b66\u5c06\u7684\u7f3a\u70b9", ""},
                {"\u9632\u5fa1\u69fd\u964d\u4e3a0\u65f6\u4f1a", "\u53d1\u751f\u9632\u5fa1\u5d29\u6e83\uff0c\u50f5",
                "\u786c\u4e00\u6bb5\u65f6\u95f4"},
                {"\u6ca1\u6709\u6d6e\u7a7a\u6548\u679c\u7684\u6280", "\u80fd\u8fde\u7eed\u6253\u4e2d\u654c\u4eba\u591a",
                "\u6b21,\u5c31\u65e0\u6cd5\u518d\u6253\u4e2d\u4e86"},
                {"\u653b\u51fb\u3001\u88ab\u653b\u51fb\u90fd\u4f1a", "\u589e\u52a0\u6c14\u3002", ""},
                {"\u62e5\u67091\u4e2a\u9636", "\u6bb5\u7684\u6c14\u5c31\u53ef\u4ee5\u53d1\u52a8",
                "\u7ec8\u6781\u6280\u80fd\u4e86"}};
        helpText = new String[][]{{""},
                {"\u516c\u5143191\u5e74,\u4e2d\u534e\u5927\u5730,\u7fa4\u96c4",
                "\u56db\u8d77.\u8463\u5353\u81ea\u77e5\u5927\u52bf\u5df2\u53bb,\u5374",
                "\u4e0d\u7518\u5fc3\u5c31\u6b64\u706d\u4ea1.\u4e8e\u662f\u7adf\u51fa",
                "\u5356\u7075\u9b42,\u4e0e\u9b54\u754c\u5b9a\u4e0b\u5951\u7ea6,\u7b49",
                "\u5f85\u6b7b\u800c\u590d\u751f\u4e4b\u65f6.",
                "\u516c\u5143207\u5e74,\u8bf8\u845b\u4eae\u521d\u51fa\u8305",
                "\u5e90,\u51c6\u5907\u8f85\u4f50\u5218\u5907\u5e73\u5b9a\u5929\u4e0b.",
                "\u5ffd\u5929\u73b0\u5f02\u8c61,\u7535\u95ea\u96f7\u9e23,\u8840\u96e8",
                "\u8165\u98ce.\u4f17\u591a\u6b66\u5c06\u76ee\u9732\u51f6\u5149,\u7cbe",
                "\u795e\u604d\u60da,\u81ea\u76f8\u6b8b\u6740.\u8bf8\u845b\u4eae\u7b97"},
                {"\u5b9a\u6b64\u4e43\u8463\u5353\u9b54\u9b42\u590d\u51fa\u4f5c\u4e71,",
                "\u53f7\u53ec\u5929\u4e0b\u52c7\u58eb\u534f\u529b\u8ba8\u4f10\u4e4b.",
                "\u4e00\u573a\u6551\u4e16\u4e4b\u6218\u5c31\u6b64\u5c55\u5f00\u2026\u2026", "",
                "\u6309\u952e\u8bbe\u5b9a\uff1a", "4\u952e\u30016\u952e\uff1a\u5de6\u53f3\u79fb\u52a8",
                "\u8fde\u63094\u30016\u952e\uff1a\u524d\u51b2\u6216\u6025\u9000",
                "1\u952e\uff1a\u5411\u524d\u8df3\u8dc3", "2\u952e\uff1a\u5782\u76f4\u8df3\u8dc3",
                "3\u952e\uff1a\u5411\u540e\u8df3\u8dc3"},
                {"5\u952e\uff1a\u8f7b\u653b\u51fb\u3001\u8fde\u6309\u4e3a\u8fde\u51fb",
                "7\u952e\uff1a\u5fc5\u6740\u62801", "8\u952e\uff1a\u91cd\u653b\u51fb",
                "9\u952e\uff1a\u5fc5\u6740\u62802", "*\u952e\uff1a\u79d8\u7c4d\u6280\u80fd1",
                "#\u952e\uff1a\u79d8\u7c4d\u6280\u80fd2", "0\u952e\uff1a\u8d85\u5fc5\u6740\u6280", "",
                "\u79d8\u7c4d\u6280\u80fd\u8bf4\u660e:",
                "\u6545\u4e8b\u6a21\u5f0f\u4e2d,\u6218\u80dc\u654c\u4eba\u540e\u6709"},
                {"\u53ef\u83b7\u5f97\u79d8\u7c4d.", "\u53ef\u6309*\u6216#\u8bbe\u5b9a\u8be5\u79d8\u7c4d\u6280\u80fd",
                "\u7684\u53d1\u52a8\u6309\u952e.\u539f\u6709\u7684\u6280\u80fd\u5c06", "\u4f1a\u88ab\u66ff\u6362.",
                "\u6bd4\u5982,\u5728\u5b66\u4e60\u6280\u80fd\u754c\u9762\u4e2d\u6309",
                "\u4e0b\u4e86#\u952e,\u4ee5\u540e\u8be5\u89d2\u8272\u6309#",
                "\u952e\u5c31\u53ef\u53d1\u52a8\u6240\u5b66\u7684\u6280\u80fd\u4e86.",
                "\u6545\u4e8b\u6a21\u5f0f\u901a\u5173\u540e,\u53ef\u4fdd\u5b58\u6240",
                "\u5b66\u6280\u80fd,\u5728\u5176\u4ed6\u6a21\u5f0f\u4e2d\u4f7f\u7528.", ""}};
        aboutText = new String[]{"\u6e38\u620f\u540d\u79f0\uff1a", "\u4e09\u56fd-\u82f1\u96c4\u6597\u9b42",
                "\uff08\u7535\u89c6\u5267\u6b63\u7248\uff09", "\u53d1\u884c\u5546\uff1aExample Games",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000", "\u5ba2\u670d\u4fe1\u7bb1\uff1a", "help@publisher.example",
                "\u516c\u53f8\u7f51\u7ad9\uff1a", "www.publisher.example"};
        matchups = new int[][]{{1, 0, 0, 1, 1, 1, 0, 0}, {1, 1, 0, 0, 0, 1, 1, 0}, {1, 1, 1, 0, 1, 1, 1, 0},
                {0, 1, 1, 1, 1, 0, 1, 0}, {0, 1, 0, 0, 1, 1, 1, 0}, {0, 0, 0, 1, 0, 0, 0, 0}, {1, 0, 0, 1, 0, 1, 1, 0},
                {1, 1, 1, 1, 1, 1, 1, 1}};
        // Reads the encrypted splash resource when the class loads; failures are ignored here, and
        // loadSplash later ends the MIDlet if the data does not decrypt.
        try {
            InputStream resourceStream = "".getClass().getResourceAsStream("/_bb");
            resourceStream.read(splashData);
            resourceStream.close();
        } catch (Exception e) {}
    }

    /**
     * Game-phase constructor: sets instance defaults, goes full screen, and reads the animation
     * tables and common data. loadAnimations reads through openResource, so this must run once
     * splashStage is at least 1.
     */
    public GameCanvas() {
        lastSecond = 0L;
        optionIndex = 1;
        loadingTip = 0;
        storyOrder = null;
        firstLoadStep = false;
        textProgress = null;
        sceneId = 0;
        bgmId = 0;
        stageReached = 0;
        learnedSkill1 = -1;
        learnedSkill2 = -1;
        p1Sheet = new SpriteSheet();
        p2Sheet = new SpriteSheet();
        choice = 1;
        dialogClosing = false;
        dialogY = 0;
        teachStep = 0;
        teachSlide = -200;
        learnedStar = false;
        endingPage = 0;
        tutorialTimer = 0;
        tutorialStep = 0;
        matchupFavour = true;
        matchupShown = false;
        matchupText1 = 0;
        matchupText2 = 0;
        lastHp = 0;
        lastPower = 0;
        menuCursor = 0;
        helpPages = 0;
        helpPage = 0;
        confirming = false;
        pauseIndex = 0;
        menuSlots = new int[][]{{120, 189}, {120, 214}, {120, 239}, {120, 264}, {120, 289}, {120, 314}};
        scrollOffset = 0;
        menuSpacing = 25;
        menuY = 189;
        menuUp = false;
        menuSlide = -120;
        menuSliding = false;
        loadFrame = 0;
        slideFlag = false;
        colorChoice = 0;
        stagePick = 0;
        prevStagePick = -1;
        stageSlide = 0;
        slideDir = 1;
        lastCursor = 0;
        pickingP2 = false;
        p1CursorX = 0;
        leavingSelect = false;
        charStats = new int[][]{{75, 50, 25}, {50, 25, 75}, {25, 50, 75}, {100, 50, 25}, {25, 25, 100}, {25, 50, 100},
                {25, 40, 80}, {50, 50, 50}};
        statBars = new int[3];
        barSlide = 94;
        powerSlide = 71;
        hpBar1 = 94;
        hpBar2 = 94;
        powerBar1 = 0;
        powerBar2 = 0;
        // Label pairs by caller: 0 main menu and dialogs, 2 select and single-page help, 8
        // options, 12 paged help, 14 colour select and pause, 16 ending, 18 skill lesson.
        softKeys = new String[]{"\u9009\u62e9", "", "", "\u8fd4\u56de", "\u9009\u62e9", "\u8fd4\u56de", "\u8df3\u8fc7",
                "\u4e0b\u4e00\u4e2a", "\u4fdd\u5b58", "\u8fd4\u56de", "\u4e0b\u9875", "", "\u4e0b\u9875",
                "\u8fd4\u56de", "\u786e\u5b9a", "\u8fd4\u56de", "\u8df3\u8fc7", "", "\u653e\u5f03\u5b66\u4e60", ""};
        setFullScreenMode(true);
        loadAnimations();
        defIndex = DataLoader.readIndex("/SanGuoCommondefIndex.bin");
        triggers = DataLoader.readTriggers("/SanGuoCommontrigger.bin");
        commonData = DataLoader.readData("/SanGuoCommondata.bin");
    }

    public final void paint(Graphics graphics) {
        // During the splash, decode one checkValues entry per frame for the first 20 frames and
        // show the splash image centred on black; nothing else runs.
        if (splashStage < 1) {
            if (decodeIndex < 20) {
                checkValues[decodeIndex] = decodeString(checkValues[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        // hideNotify sets paused; frames are skipped until resume clears it.
        if (paused) {
            return;
        }
        // Store the Graphics for all helpers, then run one state-machine frame; an exception is
        // printed and only ends this frame, so the next repaint tries again.
        gfx = graphics;
        try {
            runState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // One frame of the game's state machine.
    private final void runState() {
        // Key events are folded first so every screen in this frame sees the same edge-detected
        // keys.
        updateKeys();
        now = currentTime();
        secondTick = false;
        // lastSecond jumps to now rather than advancing by 1000, so any time past the second is
        // dropped and secondTick fires at most once per frame.
        if (now - lastSecond > 1000L) {
            secondTick = true;
            lastSecond = now;
        }
        switch (state) {
            case 0:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // Startup loading. The logo sheet loads at step 2, so the logo is drawn from step
                // 3. loadStartupStep does work for steps 0..8 and returns -1 after; step keeps
                // counting, and on the frame where step 10 becomes 11 the sound prompt (state 1)
                // starts.
                if (step > 2) {
                    drawAnim(logoAnim, 120, 160);
                }
                if (loadStartupStep(step) != -1) {
                    step++;
                    return;
                }
                step++;
                if (step > 10) {
                    state = 1;
                    System.gc();
                    return;
                }
                break;
            case 1:
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // Sound prompt: the left soft key turns sound on and starts track 6, the right
                // soft key leaves sound off. Either answer plays logo action 1, and once it
                // finishes the intro scene loads, settings are saved, the intro music starts and
                // state 2 begins.
                if (askSound) {
                    drawOutlined("\u662f\u5426\u5f00\u542f\u97f3\u6548", 16777215, 2829099, 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
                }
                drawAnim(logoAnim, 120, 160);
                if (askSound) {
                    if ((keys & ~keysPrev & 0x200000) != 0) {
                        logoAnim.setAction(1);
                        soundOn = true;
                        soundChosen = true;
                        playMusic(6, 99, 100);
                        askSound = false;
                    } else if ((keys & ~keysPrev & 0x400000) != 0) {
                        logoAnim.setAction(1);
                        soundOn = false;
                        soundChosen = false;
                        askSound = false;
                    }
                }
                if (logoAnim.finished && logoAnim.action == 1) {
                    loadScene(0, 0);
                    step = 0;
                    save();
                    playMusic(0, 99, 100);
                    logoSheet.release();
                    state = 2;
                    return;
                }
                break;
            case 2:
                intro();
                return;
            case 3:
                // Menu loading: loadMenuStep does one job per frame for steps 0..4 and returns 0
                // from step 5, when the menu music starts and state 4 follows. drawLoading(5)
                // moves the bar 48 pixels per frame.
                drawLoading(5);
                if (loadMenuStep(step) != 1) {
                    loadFrame = 0;
                    playMusic(1, 99, 100);
                    state = 4;
                }
                step++;
                return;
            case 4:
                {
                    // Coming back from the exit dialog (prevState 20) skips the slide-in, since
                    // the menu is already in place.
                    if (prevState != 20) {
                        menuSlide = -200;
                        menuSliding = true;
                    }
                    // The menu scene is copied into bgPixels for drawMenuFloor, which leaves
                    // background null.
                    loadScene(1, 0);
                    grabPixels(background);
                    prevState = 4;
                    state = 5;
                    return;
                }
            case 5:
                mainMenu();
                return;
            case 6:
                {
                    // Character select setup: drop any fight data and the menu sheet, load the
                    // select sheets and animations, reset the pick flags and start the select
                    // music.
                    sceneX = 0;
                    sceneY = 0;
                    offset = -100;
                    panelY = -120;
                    curtain = 0;
                    releaseFightData();
                    loadScene(4, 0);
                    menuSheet.release();
                    selectSheet.load("/selectplayer_0");
                    selectSheet.prepare(0, 0);
                    selectAnims[0] = new Animation(-1, -1, 5, 0, selectSheet, true);
                    selectAnims[1] = new Animation(-1, -1, 5, 1, selectSheet, true);
                    selectAnims[2] = new Animation(-1, -1, 5, 1, selectSheet, true);
                    selectBgSheet.load("/selectplayer_1");
                    selectBgSheet.prepare(0, 0);
                    selectBgAnim = new Animation(-1, -1, 6, 0, selectBgSheet, true);
                    colorSheet.load("/selectcolor");
                    colorSheet.prepare(0, 25);
                    colorAnim = new Animation(-1, -1, 7, 0, colorSheet, true);
                    step = 0;
                    pickingP2 = false;
                    leavingSelect = false;
                    playMusic(2, 99, 100);
                    state = 7;
                    return;
                }
            case 7:
                charSelect();
                return;
            case 8:
                colorSelect();
                return;
            case 9:
                // Fight loading part one, one job per frame: step 1 frees the select and menu
                // sheets, 2 builds the HUD, 3..5 create and load player1 with colorChoice, 6 the
                // round text and 7 the effect sheet. After step 7 it hands over to state 10.
                step++;
                // The tutorial uses character 0 whatever was picked.
                if (gameMode == 4) {
                    selectedChars[0] = 0;
                }
                switch (step) {
                    case 1:
                        stopSound();
                        selectSheet.release();
                        selectBgSheet.release();
                        colorSheet.release();
                        menuSheet.release();
                        break;
                    case 2:
                        hudSheet.load("/interface");
                        hudSheet.prepare(0, 37);
                        hudAnims[0] = new Animation(-1, -1, 8, 0, hudSheet, true);
                        hudAnims[1] = new Animation(-1, -1, 8, 1, hudSheet, true);
                        hudAnims[2] = new Animation(-1, -1, 8, 4, hudSheet, true);
                        hudAnims[3] = new Animation(-1, -1, 8, -1, hudSheet, false);
                        break;
                    case 3:
                        player1 = new Fighter(selectedChars[0]);
                        break;
                    case 4:
                        player1.load(charPaths[selectedChars[0]]);
                        break;
                    case 5:
                        p1Sheet = new SpriteSheet();
                        p1Sheet.load(charPaths[selectedChars[0]]);
                        p1Sheet.prepare(colorChoice, 0);
                        player1.body = new Animation(-1, -1, selectedChars[0] + 15, 0, p1Sheet, true);
                        break;
                    case 6:
                        textSheet.load("/wenzi");
                        textSheet.prepare(0, 4);
                        textAnims[0] = new Animation(-1, -1, 4, 1, textSheet, true);
                        textAnims[1] = new Animation(-1, -1, 4, 18, textSheet, true);
                        break;
                    case 7:
                        effectSheet.load("/effect");
                        effectSheet.prepare(0, 0);
                        break;
                    default:
                        break;
                }
                // Tells state 10 to restart its count at 1 instead of adding one.
                firstLoadStep = true;
                drawLoading(14);
                if (step > 6) {
                    state = 10;
                    return;
                }
                break;
            case 10:
                // Fight loading part two: step 1 picks the stage, 2 loads it, 3 picks the
                // opponent, 4..6 create and load player2, 7 builds the stage animations and music
                // id, 8 resets the HUD slides. Steps 9..13 only draw the bar, and at step 14 the
                // round is set up in state 13.
                if (!firstLoadStep) {
                    stopSound();
                    step++;
                } else {
                    step = 1;
                    firstLoadStep = false;
                }
                switch (step) {
                    case 1:
                        // A random stage is used unless mode 2 or 3 chose a fixed one, where
                        // stagePick 0..4 gives stage 5..9. In the random case, if selectedChars[1]
                        // is 5 the stage is 8; otherwise the draw repeats until it gets 5, 6, 7 or
                        // 9 and differs from the previous sceneId.
                        if (gameMode != 2 && gameMode != 3 || stagePick == 5) {
                            if (selectedChars[1] != 5) {
                                int pick;
                                for (pick = randomInt(5, 10); pick == sceneId || pick == 8; pick = randomInt(5, 10)) {
                                    // Draws again; sceneId keeps the last stage for the test.
                                }
                                sceneId = pick;
                            } else {
                                sceneId = 8;
                            }
                        } else {
                            sceneId = stagePick + 5;
                        }
                        // bgHeight must be set here because loadScene rebuilds stages 7 and 9 at
                        // 560 x bgHeight.
                        switch (sceneId) {
                            case 5:
                                bgHeight = 97;
                                background = Image.createImage(600, bgHeight);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                bgHeight = 180;
                                background = Image.createImage(560, bgHeight);
                                break;
                            default:
                                break;
                        }
                        background = null;
                        break;
                    case 2:
                        {
                            loadScene(sceneId, 0);
                            break;
                        }
                    case 3:
                        // Opponent: mode 0 takes storyOrder at stageReached; mode 1 sends
                        // character 5 when player1.stage + 1 is a multiple of 7 (the 7th, 14th...
                        // fight) and otherwise a random character that is neither 5 nor the last
                        // opponent; mode 4 uses character 3; modes 2 and 3 keep the pick made on
                        // the select screen.
                        if (gameMode == 0) {
                            player1.stage = stageReached;
                            selectedChars[1] = storyOrder[player1.stage];
                            break;
                        }
                        if (gameMode == 1) {
                            if ((player1.stage + 1) % 7 == 0) {
                                selectedChars[1] = 5;
                                break;
                            }
                            int previous = selectedChars[1];
                            selectedChars[1] = randomInt(0, 8);
                            while (selectedChars[1] == previous || selectedChars[1] == 5) {
                                selectedChars[1] = randomInt(0, 8);
                            }
                            break;
                        }
                        if (gameMode == 4) {
                            selectedChars[1] = 3;
                        }
                        break;
                    case 4:
                        player2 = new Fighter(selectedChars[1]);
                        break;
                    case 5:
                        player2.load(charPaths[selectedChars[1]]);
                        break;
                    case 6:
                        p2Sheet = new SpriteSheet();
                        p2Sheet.load(charPaths[selectedChars[1]]);
                        // a mirror match uses the other colour set for the opponent
                        if (colorChoice != 1 && selectedChars[0] == selectedChars[1]) {
                            p2Sheet.prepare(1, 0);
                        } else {
                            p2Sheet.prepare(0, 0);
                        }
                        player2.body = new Animation(-1, -1, selectedChars[1] + 15, 0, p2Sheet, true);
                        break;
                    case 7:
                        // Old stage animations are cleared because stages use one to three of them
                        // and drawFight draws them by index.
                        for (int i = 0; i < stageAnims.length; i++) {
                            stageAnims[i] = null;
                        }
                        switch (sceneId) {
                            case 5:
                                bgmId = 0;
                                stageSheet.load("/changjing_0");
                                stageSheet.prepare(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 10, 0, stageSheet, true);
                                stageAnims[1] = new Animation(-1, -1, 10, 0, stageSheet, true);
                                break;
                            case 6:
                                bgmId = 3;
                                stageSheet.load("/changjing_1");
                                stageSheet.prepare(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 11, 0, stageSheet, true);
                                break;
                            case 7:
                                bgmId = 3;
                                stageSheet.load("/changjing_2");
                                stageSheet.prepare(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 12, 0, stageSheet, true);
                                stageAnims[1] = new Animation(-1, -1, 12, 1, stageSheet, true);
                                stageAnims[2] = new Animation(-1, -1, 12, 2, stageSheet, true);
                                break;
                            case 8:
                                bgmId = 4;
                                stageSheet.load("/changjing_3");
                                stageSheet.prepare(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 13, 0, stageSheet, true);
                                break;
                            case 9:
                                bgmId = 0;
                                stageSheet.load("/changjing_4");
                                stageSheet.prepare(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 14, 0, stageSheet, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        // The HUD bars start slid out; drawHud slides them in once the opened
                        // curtain sets slideFlag.
                        slideFlag = false;
                        barSlide = 94;
                        powerSlide = 71;
                        break;
                    default:
                        break;
                }
                drawLoading(14);
                // Loading done: drop the bar images, free the font sheet except in the tutorial,
                // whose drawTutorialText still needs it, start the stage music and set up the
                // round.
                if (step > 13) {
                    step = 0;
                    loadFrame = 0;
                    loadBarImage = null;
                    loadFillImage = null;
                    if (gameMode != 4) {
                        fontSheet.release();
                    }
                    playMusic(bgmId, 99, 100);
                    state = 13;
                    return;
                }
                break;
            case 11:
                fight();
                return;
            case 12:
                help();
                return;
            case 13:
                startRound();
                return;
            case 14:
                // Options setup: optionIndex 0 comes from the main menu and 2 from the pause menu,
                // and the highlighted row's animation is built to match before the code falls into
                // state 15.
                optionSheet.load("/option");
                optionSheet.prepare(0, 9);
                optionAnims[0] = new Animation(-1, -1, 3, 0, optionSheet, true);
                if (optionIndex == 0) {
                    optionAnims[1] = new Animation(-1, -1, 3, 1 + difficulty, optionSheet, true);
                } else if (optionIndex == 2) {
                    optionAnims[1] = new Animation(-1, -1, 3, 7 + (soundOn ? 0 : 1), optionSheet, true);
                }
                state = 15;
                // falls through to the options screen
            case 15:
                options();
                return;
            case 16:
                pauseMenu();
                return;
            case 17:
                gfx.setClip(0, 0, 240, 320);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                gfx.setFont(font);
                // Mode 1 end screen: shows how many stages were cleared and goes to menu loading
                // while any key is held.
                if (gameMode == 1) {
                    drawOutlined(new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u95ef\u8fc7 ").append(stageReached).append(" \u5173")
                            .toString(), 16777215, 255, 120, 160, Graphics.TOP | Graphics.HCENTER);
                    drawOutlined("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 16777215, 255, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
                    if (keys != 0) {
                        choice = 1;
                        step = 0;
                        state = 3;
                        return;
                    }
                    break;
                }
                // Mode 0 continue dialog: the upper answer goes back to character select, the
                // lower to menu loading. It compares against half of dialogOutY, so it switches
                // while the dialog is still sliding out.
                if (gameMode == 0) {
                    drawDialog();
                    if (dialogY < dialogOutY / 2) {
                        dialogClosing = false;
                        dialogY = 0;
                        if (choice == 0) {
                            state = 6;
                        } else {
                            step = 0;
                            state = 3;
                        }
                        choice = 1;
                        return;
                    }
                }
                break;
            case 18:
                ending();
                return;
            case 19:
                learnSkill();
                return;
            case 20:
                exitDialog();
                return;
            case 21:
                // Resume dialog after the canvas was hidden: it has only the left soft key, and
                // once it has slid out the game returns to resumeState and restarts that state's
                // music. Options or help opened from the pause menu (prevState 16) stay silent.
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                drawDialog();
                drawSoftKeys(0);
                if (dialogY <= dialogOutY) {
                    dialogClosing = false;
                    choice = 1;
                    dialogY = 0;
                    step = 0;
                    state = resumeState;
                    switch (state) {
                        case 2:
                            playMusic(0, 99, 100);
                            return;
                        case 5:
                            playMusic(1, 99, 100);
                            return;
                        case 7:
                            playMusic(2, 99, 100);
                            return;
                        case 12:
                        case 15:
                            if (prevState != 16) {
                                playMusic(1, 99, 100);
                                return;
                            }
                            break;
                        case 18:
                            playMusic(5, 99, 100);
                            break;
                        case 19:
                            playMusic(5, 99, 100);
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 22:
                // Save prompt after the ending: the upper answer stores the learned skill slots
                // for player1's character and saves; either answer then goes to menu loading.
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                drawDialog();
                if (dialogY < dialogOutY) {
                    dialogClosing = false;
                    dialogY = 0;
                    if (choice == 0) {
                        savedSkills[selectedChars[0]][0] = learnedSkill1;
                        savedSkills[selectedChars[0]][1] = learnedSkill2;
                        save();
                    }
                    state = 3;
                    choice = 1;
                    return;
                }
                break;
            case 23:
                moreGames();
                return;
            case 24:
                exitScreen();
                return;
            default:
                break;
        }
    }

    // Slides the yes/no dialog in or out and handles its keys.
    private final void drawDialog() {
        // Opening eases dialogY toward 160 by half the gap; closing moves it up by half the gap
        // plus one, so it speeds up. From 0 it opens through 80, 120, 140, 150, 155, 157, 158,
        // showing text on the seventh frame; from 159 it closes through 158, 157, 155, 152, 148
        // until the caller sees it past its limit.
        if (dialogClosing) {
            dialogY -= (160 - dialogY + 1) / 2;
        } else {
            dialogY += (160 - dialogY) / 2;
        }
        arrows[1].drawFrame(gfx, 120, dialogY, 1);
        // Keys and text are handled only while the dialog is fully open, so one press cannot act
        // again while it slides.
        if (dialogY >= 158) {
            gfx.setFont(font);
            // On the skill lesson, once a key has been assigned (teachStep 20) the dialog reports
            // the result and any newly pressed key closes it.
            if (state == 19 && teachStep == 20) {
                drawOutlined("\u5b66\u4e60\u6210\u529f", 16777215, 0, 120, 120, Graphics.TOP | Graphics.HCENTER);
                drawOutlined(charNames[selectedChars[0]], 16777215, 255, 75, 145, Graphics.TOP | Graphics.HCENTER);
                drawOutlined("\u53ef\u4ee5\u7528", 16777215, 0, 100, 145, Graphics.TOP | Graphics.LEFT);
                drawOutlined(learnedStar ? "\uff0a\u952e" : "#\u952e", 16777215, 255, 155, 145, Graphics.TOP | Graphics.LEFT);
                drawOutlined("\u4f7f\u7528", 16777215, 0, 65, 170, Graphics.TOP | Graphics.LEFT);
                // player1.stage was already advanced past the beaten opponent, so stage - 1
                // indexes the skill just learned.
                drawOutlined(skillNames[storyOrder[player1.stage - 1]], 16777215, 255, 110, 170, Graphics.TOP | Graphics.LEFT);
                drawOutlined("\u6309\u4efb\u610f\u952e\u8df3\u8fc7", 16777215, 2829099, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
                if ((keys & ~keysPrev) != 0) {
                    dialogClosing = true;
                    return;
                }
            } else {
                if (state == 22) {
                    drawOutlined("\u662f\u5426\u4fdd\u5b58\u5b66\u4e60\u6280\u80fd", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 21) {
                    drawOutlined("\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", 16777215, 0, 120, 140, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 17) {
                    drawOutlined("\u662f\u5426\u7ee7\u7eed\u6e38\u620f", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 19) {
                    drawOutlined("\u662f\u5426\u653e\u5f03\u5b66\u4e60", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 20) {
                    drawOutlined("\u662f\u5426\u7ed3\u675f\u6e38\u620f", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 15) {
                    drawOutlined("\u662f\u5426\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 16) {
                    drawOutlined("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                } else if (state == 1) {
                    drawOutlined("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 16777215, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
                }
                // The resume dialog (21) has no answers to choose; elsewhere the arrow sits at y
                // 162 + choice*22.
                if (state != 21) {
                    drawOutlined("\u662f", 16777215, 0, 120, 151, Graphics.TOP | Graphics.HCENTER);
                    drawOutlined("\u5426", 16777215, 0, 120, 174, Graphics.TOP | Graphics.HCENTER);
                    drawAnim(arrows[1], 100, 162 + choice * 22);
                }
                drawSoftKeys(0);
                // Up (bits of code 1 and key 2) picks the upper answer and down (code 2 and key 8)
                // the lower; the left soft key confirms, and fire (code 5 or key 5) confirms too
                // except on the resume dialog.
                if ((keys & ~keysPrev & 0x201) != 0) {
                    choice = choice - 1 > 0 ? choice - 1 : 0;
                    return;
                }
                if ((keys & ~keysPrev & 0x8002) != 0) {
                    choice = choice + 1 > 1 ? 1 : choice + 1;
                    return;
                }
                if ((keys & ~keysPrev & 0x200000) != 0) {
                    dialogClosing = true;
                    return;
                }
                if ((keys & ~keysPrev & 0x1010) != 0 && state != 21) {
                    dialogClosing = true;
                }
            }
        }
    }

    /**
     * Exit confirmation over the dimmed main menu. Once the closing dialog passes half of
     * dialogOutY, the upper answer frees the sounds and shows the exit screen (state 24), and the
     * lower returns to state 4 with prevState set so the menu does not slide in again.
     */
    private final void exitDialog() {
        drawMainMenu();
        gfx.setClip(0, 0, 240, 320);
        gfx.drawRGB(overlay, 0, 240, 0, 0, 240, 320, true);
        drawDialog();
        if (dialogY < dialogOutY / 2) {
            dialogClosing = false;
            dialogY = 0;
            overlay = null;
            if (choice == 0) {
                releaseSounds();
                state = 24;
            } else {
                prevState = state;
                state = 4;
            }
            choice = 1;
        }
    }

    /**
     * Skill lesson after a mode 0 win, driven by teachStep: 0 slides the panels in, 1 types the
     * first text, 2..13 show the skill picture, 14 types two more lines, 15..18 add the prompts,
     * 19 waits for * or #, 20 shows the result dialog, 21 the give-up dialog, and 22 leaves for
     * fight loading. Each phase draws on top of the earlier ones.
     */
    private final void learnSkill() {
        drawBackground();
        if (teachStep < 20) {
            drawSoftKeys(18);
        }
        if (teachStep >= 0) {
            // teachSlide starts at -200 and halves toward 0: -100, -50, -25, -13, -7, -4, -2.
            // Within 2 of zero it snaps to 0 and the text phase begins.
            teachSlide += -teachSlide / 2;
            if (teachSlide >= -2) {
                teachStep = teachStep <= 0 ? 1 : teachStep;
                teachSlide = 0;
            }
            teachAnims[4].drawFrame(gfx, -teachSlide, 0, 14);
            hudAnims[3].drawFrame(gfx, -16 + teachSlide, 9, storyOrder[player1.stage - 1] + 11);
            teachAnims[4].drawFrame(gfx, teachSlide, 0, 12);
            teachAnims[4].drawFrame(gfx, teachSlide, 0, 15);
            hudAnims[3].drawFrame(gfx, 16 - teachSlide, 227, player1.charId + 19);
            teachAnims[4].drawFrame(gfx, -teachSlide, 0, 13);
        }
        gfx.setClip(0, 0, 240, 320);
        if (teachStep >= 1) {
            // Character 5 shows the single string 293; the others show strings 127+2k and 128+2k,
            // where k is the beaten opponent from storyOrder. One glyph appears per frame, first
            // line then second, 14 pixels apart.
            if (player1.charId == 5) {
                if (textProgress[0] < stringLengths[293]) {
                    textProgress[0]++;
                } else {
                    teachStep = teachStep <= 1 ? 2 : teachStep;
                }
                for (int i = 0; i < textProgress[0]; i++) {
                    drawGlyph(gfx, glyphs[stringOffsets[293] + i], 73 + i * 14, 28);
                }
            } else {
                if (textProgress[0] < stringLengths[127 + storyOrder[player1.stage - 1] * 2]) {
                    textProgress[0]++;
                } else if (textProgress[1] < stringLengths[128 + storyOrder[player1.stage - 1] * 2]) {
                    textProgress[1]++;
                } else {
                    teachStep = teachStep <= 1 ? 2 : teachStep;
                }
                for (int line = 0; line < 2; line++) {
                    for (int i = 0; i < textProgress[line]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[127 + storyOrder[player1.stage - 1] * 2 + line] + i], 73 + i * 14, line * 20 + 28);
                    }
                }
            }
        }
        if (teachStep >= 2) {
            // Counts teachStep from 2 to 14, one per frame, so the next text starts twelve frames
            // after the skill picture appears.
            if (teachStep <= 13) {
                teachStep++;
            }
            teachAnims[4].drawFrame(gfx, 0, 0, storyOrder[player1.stage - 1] + 16);
        }
        gfx.setClip(0, 0, 240, 320);
        if (teachStep >= 14) {
            if (textProgress[2] < stringLengths[111 + storyOrder[player1.stage - 1] * 2]) {
                textProgress[2]++;
            } else if (textProgress[3] < stringLengths[112 + storyOrder[player1.stage - 1] * 2]) {
                textProgress[3]++;
            } else {
                teachStep = teachStep <= 14 ? 15 : teachStep;
            }
            for (int line = 0; line < 2; line++) {
                for (int i = 0; i < textProgress[line + 2]; i++) {
                    drawGlyph(gfx, glyphs[stringOffsets[111 + storyOrder[player1.stage - 1] * 2 + line] + i], 87 - line * 48 + i * 14, line * 20 + 106 + 34);
                }
            }
        }
        // Counts 15 to 19 in four frames, then stays at 19 and waits for a key.
        if (teachStep >= 15) {
            if (teachStep <= 18) {
                teachStep++;
            }
            drawAnim(teachAnims[2], 0, 0);
            drawAnim(teachAnims[3], 0, 0);
        }
        drawAnim(teachAnims[0], 0, 0);
        drawAnim(teachAnims[1], 0, 0);
        gfx.setClip(0, 0, 240, 320);
        // Strings 143 and 144 are the prompt lines shown from step 19 onward.
        if (teachStep >= 19) {
            for (int line = 0; line < 2; line++) {
                for (int i = 0; i < stringLengths[143 + line]; i++) {
                    drawGlyph(gfx, glyphs[stringOffsets[143 + line] + i], 20 + i * 14, line * 20 + 320 - 53 - 20);
                }
            }
        }
        // While the result or give-up dialog is open the screen is dimmed; once the dialog has
        // slid out, the give-up dialog answered with the lower choice returns to waiting (19), and
        // every other case goes to step 22.
        if (teachStep >= 20) {
            gfx.setClip(0, 0, 240, 320);
            gfx.drawRGB(overlay, 0, 240, 0, 0, 240, 320, true);
            drawDialog();
            if (dialogY < dialogOutY) {
                dialogClosing = false;
                overlay = null;
                dialogY = 0;
                if (choice != 0 && teachStep != 20) {
                    teachStep = 19;
                } else {
                    teachStep = 22;
                }
                choice = 1;
            }
        }
        // Fire during steps 1..19 jumps straight to 19 with every line fully revealed.
        if ((keys & ~keysPrev & 0x1010) != 0 && teachStep >= 1 && teachStep < 20) {
            teachStep = 19;
            textProgress[0] = stringLengths[127 + storyOrder[player1.stage - 1] * 2];
            textProgress[1] = stringLengths[128 + storyOrder[player1.stage - 1] * 2];
            textProgress[2] = stringLengths[111 + storyOrder[player1.stage - 1] * 2];
            textProgress[3] = stringLengths[112 + storyOrder[player1.stage - 1] * 2];
            return;
        }
        // From step 19: * stores skill k in player1.attrs[45] and # in attrs[46]; the left soft
        // key opens the give-up dialog; step 22 frees the lesson's sheets and starts loading the
        // next fight with a new random tip.
        if (teachStep >= 19) {
            if ((keys & ~keysPrev & 0x200000) == 0 && teachStep != 22) {
                if ((keys & ~keysPrev & 0x40000) != 0 && teachStep < 20) {
                    learnedStar = true;
                    teachStep = 20;
                    player1.attrs[45] = storyOrder[player1.stage - 1];
                } else if ((keys & ~keysPrev & 0x80000) != 0 && teachStep < 20) {
                    learnedStar = false;
                    teachStep = 20;
                    player1.attrs[46] = storyOrder[player1.stage - 1];
                }
            } else if (teachStep == 22) {
                fontSheet.release();
                teachSheet.release();
                textProgress = null;
                teachStep = 0;
                teachSlide = -200;
                loadingTip = randomInt(0, 16);
                state = 10;
            } else if (teachStep != 20) {
                teachStep = 21;
            }
            // The dim overlay is built once, when either dialog opens.
            if ((teachStep == 20 || teachStep == 21) && overlay == null) {
                overlay = new int[76800];
                for (int i = 0; i < overlay.length; i++) {
                    overlay[i] = 1694498816;
                }
            }
        }
    }

    /**
     * Ending in two pages. Page 0 types string 108 a glyph every three frames, then vertical
     * strips close over it and scene 12 loads. Page 1 opens the strips and scrolls strings 109 and
     * 110 up one pixel per frame. When the scroll ends, or on the left soft key from page 1, the
     * save prompt (state 22) follows.
     */
    private final void ending() {
        drawBackground();
        gfx.setClip(0, 0, 240, 290);
        offset++;
        if (endingPage == 0) {
            for (int i = 0; i < textProgress[0]; i++) {
                drawGlyph(gfx, glyphs[stringOffsets[108] + i], 12 + i * 16, 160);
            }
            // offset restarts at each new glyph and keeps counting after the last one; more than
            // 15 frames later the strips begin closing.
            if (offset % 3 == 0 && textProgress[0] < stringLengths[108]) {
                textProgress[0]++;
                offset = 0;
            }
        } else if (endingPage == 1) {
            // On page 1 curtain first counts down from 21 (or 20 after a skip) to open the strips,
            // then is set to -1 once so the scroll starts at offset 25.
            if (curtain > 0) {
                curtain--;
            } else {
                if (curtain == 0) {
                    curtain = -1;
                    offset = 25;
                }
                for (int line = 0; line < 2; line++) {
                    for (int i = 0; i < stringLengths[109 + line]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[109 + line] + i], 12 + i * 16, line * 20 + 320 - offset);
                    }
                }
                // The lines start near y 295 and rise until offset passes 320, by when they have
                // left the top.
                if (offset > 320) {
                    curtain = 0;
                    offset = 0;
                    endingPage = 0;
                    step = 0;
                    state = 22;
                }
            }
        }
        if (textProgress[0] >= stringLengths[108] && endingPage == 0 && offset > 15) {
            curtain++;
            if (curtain > 20) {
                loadScene(12, 0);
                endingPage = 1;
            }
        }
        gfx.setClip(0, 0, 240, 320);
        // Twelve vertical strips 20 pixels apart, each curtain pixels wide; a width of zero or
        // less draws nothing.
        for (int i = 0; i < 12; i++) {
            gfx.fillRect(i * 20, 0, curtain, 320);
        }
        drawSoftKeys(16);
        if ((keys & ~keysPrev & 0x200000) != 0) {
            if (endingPage == 0) {
                curtain = 20;
                loadScene(12, 0);
                endingPage = 1;
                return;
            }
            curtain = 0;
            offset = 0;
            endingPage = 0;
            step = 0;
            state = 22;
        }
    }

    /**
     * Tutorial script, run from drawFight every frame in mode 4. fight adds one to tutorialTimer
     * per frame while tutorialStep is under 5. Each step shows texts as the timer passes set
     * values; at its last value it unlocks the controls and subtracts one each frame, holding the
     * timer there until player1 reaches the wanted stateNo, which locks input, moves to the next
     * step and restarts the timer.
     */
    private final void tutorial() {
        if (tutorialStep == 0) {
            // Example: in step 0 the timer passes 40 and 80, showing texts 65 and 67, then reaches
            // 120 and holds there until player1.stateNo is 1020.
            if (tutorialTimer == 120) {
                inputLocked = false;
                drawTutorialText(70, 1);
                if (player1.stateNo == 1020) {
                    inputLocked = true;
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                tutorialTimer--;
                return;
            }
            if (tutorialTimer > 80) {
                inputLocked = true;
                drawTutorialText(67, 3);
                return;
            }
            if (tutorialTimer > 40) {
                drawTutorialText(65, 2);
                return;
            }
            // Before the first text, once the curtain is open and more than ten frames have
            // passed, the fight phase starts without the usual round text.
            if (curtain >= 160 && frameCount > 10) {
                timerRunning = true;
                readyToFight = false;
                player1.fightPhase = player2.fightPhase = 2;
                drawTutorialText(63, 2);
                return;
            }
        } else if (tutorialStep == 1) {
            if (tutorialTimer == 160) {
                inputLocked = false;
                drawTutorialText(78, 1);
                if (player1.stateNo == 2000) {
                    inputLocked = true;
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                tutorialTimer--;
                return;
            }
            if (tutorialTimer > 100) {
                drawTutorialText(75, 3);
                return;
            }
            if (tutorialTimer > 40) {
                drawTutorialText(72, 3);
                return;
            }
            if (tutorialTimer > 10) {
                drawTutorialText(71, 1);
                return;
            }
        } else if (tutorialStep == 2) {
            if (tutorialTimer == 110) {
                inputLocked = false;
                drawTutorialText(84, 2);
                if (player1.stateNo == 7100 || player1.stateNo == 3100) {
                    inputLocked = true;
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                tutorialTimer--;
                return;
            }
            if (tutorialTimer > 70) {
                drawTutorialText(82, 2);
                return;
            }
            if (tutorialTimer > 10) {
                drawTutorialText(79, 3);
                return;
            }
        } else if (tutorialStep == 3) {
            if (tutorialTimer == 170) {
                inputLocked = false;
                drawTutorialText(94, 1);
                if (player1.stateNo == 4100) {
                    inputLocked = true;
                    tutorialStep++;
                    tutorialTimer = 0;
                }
                tutorialTimer--;
                return;
            }
            if (tutorialTimer > 110) {
                drawTutorialText(91, 3);
                return;
            }
            if (tutorialTimer > 70) {
                drawTutorialText(89, 2);
                return;
            }
            if (tutorialTimer > 10) {
                // player1's power is set to 1000 while this step's texts are shown.
                drawTutorialText(86, 3);
                player1.power = 1000;
                return;
            }
        } else if (tutorialStep == 4) {
            if (tutorialTimer > 200) {
                drawTutorialText(106, 2);
                tutorialStep++;
                inputLocked = false;
                return;
            }
            if (tutorialTimer > 160) {
                drawTutorialText(104, 2);
                return;
            }
            if (tutorialTimer > 130) {
                drawTutorialText(101, 3);
                return;
            }
            if (tutorialTimer > 70) {
                drawTutorialText(98, 3);
                return;
            }
            if (tutorialTimer > 10) {
                drawTutorialText(95, 3);
                return;
            }
        } else if (tutorialStep == 5) {
            drawTutorialText(106, 2);
        }
    }

    final void drawTutorialText(int firstString, int lines) {
        gfx.setColor(0);
        gfx.fillRect(0, 80, 240, 22 * lines);
        gfx.setClip(0, 0, 240, 320);
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < stringLengths[firstString + line]; i++) {
                drawGlyph(gfx, glyphs[stringOffsets[firstString + line] + i], 12 + i * 16, line * 20 + 80 + 7);
            }
        }
    }

    /**
     * Resets both fighters and the HUD for a new round and enters the fight (state 11). In mode 3
     * leftover effects and projectiles are cleared as well, since practice rounds restart without
     * reloading.
     */
    private final void startRound() {
        if (gameMode == 3) {
            superPause = false;
            shakeTimer = 0;
            player1.hitCount = player2.hitCount = 0;
            // The loop runs over projActive's length and guards the other effect arrays by their
            // own lengths.
            for (int i = 0; i < player1.projActive.length; i++) {
                if (i < player1.hitFxActive.length) {
                    player1.hitFxActive[i] = 0;
                    player1.hurtFxActive[i] = 0;
                }
                if (i < player1.effectActive.length) {
                    player1.effectActive[i] = 0;
                }
                player1.projActive[i] = 0;
            }
        }
        // Mode 1 carries player1's health from fight to fight.
        if (gameMode != 1) {
            player1.hp = 100;
        }
        player2.hp = 100;
        player2.attrs[9] = 0;
        player1.attrs[7] = player2.attrs[7] = 0;
        lastSecond = now;
        // With the camera at -160 the fighters appear at screen x 64 and 176.
        sceneX = -160;
        sceneY = 84;
        player1.opponent = player2;
        player2.opponent = player1;
        player1.facing = 1;
        player2.facing = -1;
        player2.control = 2;
        player1.fightPhase = player2.fightPhase = 1;
        player1.timeUpFlag = player1.drawFlag = player1.perfectFlag = player1.koFlag = 0;
        player2.timeUpFlag = player2.drawFlag = player2.perfectFlag = player2.koFlag = 0;
        player1.introTimer = player2.introTimer = 190;
        player1.posX = 224;
        player2.posX = 336;
        player1.posY = player2.posY = 168;
        hpBar2 = 94;
        hpBar1 = 94;
        barSlide = 94;
        powerBar2 = 0;
        powerBar1 = 0;
        powerSlide = 71;
        // 60 seconds for time setting 0 and 99 otherwise; setting 2 never counts down.
        timeLeft = timeSetting > 0 ? 99 : 60;
        frameCount = 0;
        curtain = 0;
        player1.idleTime = player2.idleTime = 0;
        // Controls and clock stay off until fight sees the round text finish.
        inputLocked = true;
        timerRunning = false;
        readyToFight = false;
        showMatchup = false;
        // First round of a mode 0 fight, unless both fighters are character 5: each character owns
        // 18 strings from 149+18c in pairs, pair b+1 being its line against character b, and a
        // mirror match also uses pair 0. Example: 2 against 4 gives texts 195 and 227, and
        // matchups[2][4] is 1, so character 2's line comes first.
        if (gameMode == 0 && player1.round == 0 && (player1.charId != player2.charId || player1.charId != 5)) {
            loadStrings();
            textProgress = new int[2];
            showMatchup = true;
            matchupShown = false;
            if (player1.charId == player2.charId) {
                matchupText1 = 149 + player1.charId * 18;
                matchupText2 = 149 + player1.charId * 18 + (player2.charId + 1) * 2;
                if (player1.charId == 6) {
                    matchupFavour = false;
                } else {
                    matchupFavour = true;
                }
            } else {
                if (matchups[player1.charId][player2.charId] > 0) {
                    matchupFavour = true;
                } else {
                    matchupFavour = false;
                }
                matchupText1 = 149 + player1.charId * 18 + (player2.charId + 1) * 2;
                matchupText2 = 149 + player2.charId * 18 + (player1.charId + 1) * 2;
            }
        }
        // Round text: the round number for rounds 0..2 in the multi-round modes, and in modes 1
        // and 3 action 3 straight away, the action fight waits on before the round goes live.
        if (gameMode != 1 && gameMode != 3) {
            if (player1.round < 3) {
                textAnims[0].setAction(player1.round);
            }
        } else {
            textAnims[0].setAction(3);
        }
        state = 11;
    }

    /**
     * Help, about and in-fight help share this screen. From the pause menu it clears to black
     * instead of drawing the help scene; the left soft key pages, wrapping to page 1 (page 0 in
     * mode 5), and the right soft key returns to the pause menu or to menu setup.
     */
    private final void help() {
        if (prevState != 16) {
            drawBackground();
        } else {
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 320);
            gfx.fillRect(0, 0, 240, 320);
        }
        if (helpPages > 0) {
            if ((keys & ~keysPrev & 0x200000) != 0) {
                helpPage++;
                if (helpPage >= helpPages) {
                    helpPage = 1;
                    if (gameMode == 5) {
                        helpPage = 0;
                    }
                }
            }
            drawSoftKeys(12);
        } else {
            drawSoftKeys(2);
        }
        if ((keys & ~keysPrev & 0x400000) != 0) {
            step = 0;
            if (prevState == 16) {
                state = 16;
            } else {
                state = 4;
            }
        }
        gfx.setFont(font);
        gfx.setColor(16229385);
        // Mode 5 outside a fight shows aboutText; help mode and help from the pause menu show
        // helpPage, where page 0 draws a three-column grid labelled with keys.
        if (gameMode != 6 && prevState != 16) {
            if (gameMode == 5) {
                for (int i = 0; i < aboutText.length; i++) {
                    gfx.drawString(aboutText[i], 20, 40 + i * 25, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (helpPage == 0) {
            gfx.drawLine(0, 70, 240, 70);
            gfx.drawLine(0, 70, 240, 70);
            gfx.drawLine(0, 280, 240, 280);
            gfx.drawLine(0, 280, 240, 280);
            gfx.drawLine(80, 0, 80, 320);
            gfx.drawLine(160, 0, 160, 320);
            drawOutlined("\u89e6\u6478\u533a\u5e2e\u52a9", 16229385, 0, 120, 5, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 16229385, 0, 120, 200, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 16229385, 0, 120, 220, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("1\u952e", 16229385, 0, 40, 35, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("3\u952e", 16229385, 0, 200, 35, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("#\u952e", 16229385, 0, 120, 35, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("5\u952e", 16229385, 0, 40, 160, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("8\u952e", 16229385, 0, 200, 160, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("*\u952e", 16229385, 0, 120, 160, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("7\u952e", 16229385, 0, 48, 292, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("9\u952e", 16229385, 0, 192, 292, Graphics.TOP | Graphics.HCENTER);
            drawOutlined("0\u952e", 16229385, 0, 120, 292, Graphics.TOP | Graphics.HCENTER);
        } else {
            for (int i = 0; i < helpText[helpPage].length; i++) {
                gfx.drawString(helpText[helpPage][i], 20, 40 + i * 25, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Going back to the pause menu: rebuild a stage-size background and reload the stage that
        // the help scene replaced; in state 16 loadScene converts it as fight loading does.
        if (state == 16) {
            switch (sceneId) {
                case 5:
                    bgHeight = 97;
                    background = Image.createImage(600, bgHeight);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    bgHeight = 180;
                    background = Image.createImage(560, bgHeight);
                    break;
                default:
                    break;
            }
            loadScene(sceneId, 0);
        }
    }

    /**
     * Draws one fight frame, back to front: stage, lower flash, fighters and effects by layer, hit
     * sparks, upper flash. Outside the pause menu (state 16) it also updates both fighters, effect
     * lifetimes, flash timers and idle counters; the pause menu calls it only to draw.
     */
    private final void drawFight() {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        if (flashScreen) {
            gfx.setClip(0, 0, 240, 320);
            if (frameCount % 2 == 0) {
                gfx.setColor(248, 0, 0);
                gfx.fillRect(0, 0, 240, 320);
            } else {
                gfx.setColor(248, 248, 248);
                gfx.fillRect(0, 0, 240, 320);
            }
        } else {
            switch (sceneId) {
                case 5:
                    // Stage 5 floor, one row at a time with its own shift: the top row moves at
                    // 2/5 of the camera and lower rows approach 10/9 of it. Example: sceneX -160
                    // gives x -64 for row 0 and -64 + (96 x -113)/97 = -175 for row 96.
                    for (int row = 0; row < bgPixels.length; row++) {
                        drawClippedRGB(bgPixels[row], 0, 1, sceneX * 2 / 5 + row * -(sceneX * 2 / 5 - sceneX * 10 / 9) / 97, row + sceneY + 82,
                                bgPixels[row].length, 1, false);
                    }
                    stageAnims[0].drawFrame(gfx, 0, sceneY, 4);
                    drawAnim(stageAnims[0], sceneX * 2 / 5 + 80, sceneY + 59);
                    drawAnim(stageAnims[1], sceneX * 2 / 5 + 315, sceneY + 59);
                    stageAnims[0].drawFrame(gfx, sceneX * 2 / 5, sceneY, 5);
                    break;
                case 6:
                    drawBackground();
                    drawAnim(stageAnims[0], sceneX, sceneY);
                    break;
                case 7:
                    stageAnims[0].drawFrame(gfx, 0, sceneY, 6);
                    drawBackground();
                    drawAnim(stageAnims[0], sceneX, sceneY);
                    drawAnim(stageAnims[1], sceneX, sceneY);
                    drawAnim(stageAnims[2], sceneX, sceneY);
                    break;
                case 8:
                    drawBackground();
                    drawAnim(stageAnims[0], sceneX, sceneY);
                    break;
                case 9:
                    stageAnims[0].drawFrame(gfx, 0, sceneY, 3);
                    drawBackground();
                    drawAnim(stageAnims[0], sceneX, sceneY);
                    break;
                default:
                    break;
            }
        }
        gfx.setClip(0, 0, 240, 320);
        // flashLayer 1 paints the flash under the fighters.
        if (flashTimer > 0 && flashLayer == 1) {
            gfx.setColor(flashRed, flashGreen, flashBlue);
            gfx.fillRect(0, 0, 240, 320);
            if (state != 16) {
                flashTimer--;
            }
        }
        System.out.println(new StringBuffer().append("p1.stateNo  ").append(player1.stateNo).toString());
        System.out.println(new StringBuffer().append("p2.stateNo  ").append(player2.stateNo).toString());
        if (gameMode == 4 && state != 16) {
            tutorial();
        }
        // projCount is recounted by drawLayerEffects every frame.
        player1.projCount = player2.projCount = 0;
        // Each layer pass draws a fighter's shadow and body when its layer matches, then both
        // fighters' effects on that layer, so effects can sit in front of or behind either body.
        for (int layer = 0; layer < layers.length; layer++) {
            if (player1.layer == layers[layer]) {
                hudAnims[3].drawFrame(gfx, player1.posX + sceneX, shadowY, 56, false, 5);
                drawAnim(player1.body, player1.posX + sceneX, player1.posY + sceneY, player1.facing < 0);
            }
            if (player2.layer == layers[layer]) {
                hudAnims[3].drawFrame(gfx, player2.posX + sceneX, shadowY, 56, false, 5);
                drawAnim(player2.body, player2.posX + sceneX, player2.posY + sceneY, player2.facing < 0);
            }
            if (state != 16) {
                drawLayerEffects(player1, layer);
                drawLayerEffects(player2, layer);
            }
        }
        drawHitEffects(player1);
        drawHitEffects(player2);
        if (state != 16) {
            // Update order: if neither fighter is in action 13824, 14080 or 14336, player1 updates
            // and then player2. If just one is, that one updates first and the other waits while
            // its holdTime is above 0. If both are, neither updates.
            if (player1.actionInfo[1] != 13824 && player1.actionInfo[1] != 14080 && player1.actionInfo[1] != 14336
                    || player2.actionInfo[1] != 13824 && player2.actionInfo[1] != 14080 && player2.actionInfo[1] != 14336) {
                if (player2.actionInfo[1] != 13824 && player2.actionInfo[1] != 14080 && player2.actionInfo[1] != 14336) {
                    player1.updateMotion();
                    player1.updateAnimation();
                    if (player1.actionInfo[1] != 13824 && player1.actionInfo[1] != 14080 && player1.actionInfo[1] != 14336 || player1.holdTime <= 0) {
                        player2.updateMotion();
                        player2.updateAnimation();
                    }
                } else {
                    player2.updateMotion();
                    player2.updateAnimation();
                    if (player2.holdTime <= 0) {
                        player1.updateMotion();
                        player1.updateAnimation();
                    }
                }
            }
            // idleTime counts frames in which a fighter is in no hit stop, no stun and no super
            // pause.
            if (player1.hitStop <= 0 && player1.stunTime <= 0 && !superPause) {
                player1.idleTime++;
            }
            if (player2.hitStop <= 0 && player2.stunTime <= 0 && !superPause) {
                player2.idleTime++;
            }
        }
        // flashLayer 0 paints over everything.
        if (flashTimer > 0 && flashLayer == 0) {
            gfx.setClip(0, 0, 240, 320);
            gfx.setColor(flashRed, flashGreen, flashBlue);
            gfx.fillRect(0, 0, 240, 320);
            if (state != 16) {
                flashTimer--;
            }
        }
    }

    /**
     * One fight frame: clock, input and hits, freeze and shake, drawing, practice and tutorial
     * rules, the HUD, matchup lines or round text, the curtain, and the match result once the
     * curtain has closed.
     */
    private final void fight() {
        // The clock runs only while the round is live, the time setting is not 2, the mode is
        // neither 4 nor 3, and player1 is not in the round-over phase.
        if (secondTick && timerRunning && timeSetting != 2 && gameMode != 4 && gameMode != 3 && player1.fightPhase != 3) {
            timeLeft--;
            if (timeLeft <= 0) {
                timeLeft = 0;
            }
        }
        // During a super pause nobody reads input or checks hits. A held fighter is pinned to its
        // holder: the x offset follows the holder's facing, the y offset does not.
        if (!superPause) {
            player1.readInput();
            player2.readInput();
            player1.checkHits();
            if (player1.heldTime > 0) {
                player1.posX = player1.opponent.posX + player1.heldOffsetX * player1.opponent.facing;
                player1.posY = player1.opponent.posY + player1.heldOffsetY;
            }
            if (player2.heldTime > 0) {
                player2.posX = player2.opponent.posX + player2.heldOffsetX * player2.opponent.facing;
                player2.posY = player2.opponent.posY + player2.heldOffsetY;
            }
        }
        frameCount++;
        // Super pause and the screen flash last until both freezeTime counters have run out; until
        // then both are lowered together each frame.
        if (player1.freezeTime <= 0 && player2.freezeTime <= 0) {
            superPause = false;
            flashScreen = false;
        } else {
            player1.freezeTime--;
            player2.freezeTime--;
        }
        drawFight();
        if (stopMusicRequest) {
            stopSound();
            stopMusicRequest = false;
        }
        if (shakeTimer > 0) {
            if (frameCount % 2 == 0) {
                sceneY -= shakeAmount;
            } else {
                sceneY += shakeAmount;
            }
            shakeTimer--;
        } else {
            sceneY = 84;
        }
        // The tutorial keeps player2 at full health until its script ends.
        if (gameMode == 4 && tutorialStep < 5) {
            player2.hp = player2.maxHp;
            hpBar2 = 94;
            tutorialTimer++;
        } else if (gameMode == 3) {
            tick++;
            // practice mode refills health and power when they stop changing
            if (tick % 20 == 0 && player2.action != 1280) {
                if (player2.hp == lastHp) {
                    player2.hp = player2.maxHp;
                }
                lastHp = player2.hp;
            }
            if (tick % 35 == 0) {
                if (player1.power == lastPower) {
                    player1.power = player1.maxPower;
                }
                lastPower = player1.power;
            }
            // Player2 cannot be knocked out in practice: hp is lifted to 2 as soon as it reaches
            // zero.
            if (player2.hp <= 0) {
                player2.hp = 2;
            }
        }
        drawHud();
        // Matchup lines, once the curtain is open: the current speaker's two lines are typed a
        // glyph per frame. The first fire press switches to the other speaker; the second ends the
        // exchange and frees the font.
        if (showMatchup && curtain >= 160) {
            if (matchupFavour) {
                if (textProgress[0] < stringLengths[matchupText1]) {
                    textProgress[0]++;
                } else if (textProgress[1] < stringLengths[matchupText1 + 1]) {
                    textProgress[1]++;
                }
                arrows[1].drawFrame(gfx, 0, sceneY, 15);
                gfx.setClip(0, 0, 240, 320);
                for (int line = 0; line < 2; line++) {
                    for (int i = 0; i < textProgress[line]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[matchupText1 + line] + i], 12 + i * 14, line * 20 + 106);
                    }
                }
            } else {
                if (textProgress[0] < stringLengths[matchupText2]) {
                    textProgress[0]++;
                } else if (textProgress[1] < stringLengths[matchupText2 + 1]) {
                    textProgress[1]++;
                }
                arrows[1].drawFrame(gfx, 0, sceneY, 16);
                gfx.setClip(0, 0, 240, 320);
                for (int line = 0; line < 2; line++) {
                    for (int i = 0; i < textProgress[line]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[matchupText2 + line] + i], 70 + i * 14, line * 20 + 106);
                    }
                }
            }
            if ((keys & ~keysPrev & 0x1010) != 0) {
                if (matchupShown) {
                    showMatchup = false;
                    textProgress = null;
                    fontSheet.release();
                } else {
                    matchupShown = true;
                    matchupFavour = !matchupFavour;
                    textProgress[0] = textProgress[1] = 0;
                }
            }
        } else if (gameMode != 4) {
            // Round over: player2.attrs[9] is zeroed and input locked. While action 3 shows, a KO
            // switches the text to action 4; once a text finishes, perfect (6), time-up (7) or
            // draw (5) follows, each at most once.
            if (player1.fightPhase == 3) {
                player2.attrs[9] = 0;
                inputLocked = true;
                if (player1.koFlag == 1 && textAnims[0].action == 3) {
                    textAnims[0].setAction(4);
                } else if (textAnims[0].finished) {
                    if (player1.perfectFlag == 1 && textAnims[0].action != 6) {
                        textAnims[0].setAction(6);
                    } else if (player1.timeUpFlag == 1 && textAnims[0].action != 7) {
                        textAnims[0].setAction(7);
                    } else if (player1.drawFlag == 1 && textAnims[0].action != 5) {
                        textAnims[0].setAction(5);
                    }
                }
                drawAnim(textAnims[0], 120, 160);
            } else if (readyToFight && player1.stateNo == 0 && curtain >= 160) {
                // Round intro: when readyToFight holds, player1 is in stateNo 0 and the curtain is
                // open, action 3 plays. When it finishes, clock and controls start,
                // player2.attrs[9] becomes 25, 50 or 75 by difficulty (not in practice), assist
                // applies, and both fighters enter phase 2.
                if (textAnims[0].finished && textAnims[0].action == 3) {
                    timerRunning = true;
                    inputLocked = false;
                    readyToFight = false;
                    if (gameMode != 3) {
                        player2.attrs[9] = difficulty * 25 + 25;
                    }
                    if (assistOn) {
                        player1.attrs[7] = 1;
                    }
                    player1.fightPhase = player2.fightPhase = 2;
                    player1.introTimer = player2.introTimer = 0;
                } else if (textAnims[0].finished) {
                    textAnims[0].setAction(3);
                }
                drawAnim(textAnims[0], 120, 160);
            }
        }
        gfx.setClip(0, 0, 240, 320);
        // The curtain opens 8 px per frame from the middle over the first frames of the round, and
        // closes again once the round is decided, its text is shown (a perfect KO shows "perfect"
        // after "KO") and no fighter is busy.
        if (curtain <= 160 && frameCount < 25) {
            curtain += 8;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 160 - curtain);
            gfx.fillRect(0, 160 + curtain, 240, 160 - curtain);
            if (curtain >= 160) {
                slideFlag = true;
            }
        } else if ((textAnims[0].finished && (textAnims[0].action != 4 || player1.perfectFlag == 0) || gameMode == 4) && player1.fightPhase == 3
                && (player1.stateNo == 180 || player2.stateNo == 180 || player2.perfectFlag == 1)
                && !player1.busy && !player2.busy) {
            // Curtain closing, 8 pixels per frame from each edge, with input locked.
            inputLocked = true;
            if (curtain > 0) {
                curtain -= 8;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 160 - curtain);
                gfx.fillRect(0, 160 + curtain, 240, 160 - curtain);
            } else {
                // Curtain closed, so decide what follows. The tutorial returns to menu loading. In
                // modes 0 and 2 player2 takes the match once player1.round is at least 2 with
                // player2 on 2 wins, or at least 3 with player2 ahead; mode 1 is lost when player2
                // has more wins. Otherwise the next round starts unless player1 has won the same
                // way; mode 3 always starts another.
                gfx.fillRect(0, 0, 240, 320);
                if (gameMode == 4) {
                    step = 0;
                    state = 3;
                } else if ((gameMode != 0 && gameMode != 2 || (player1.round < 2 || player2.wins != 2) && (player1.round < 3 || player2.wins <= player1.wins))
                        && (gameMode != 1 || player2.wins <= player1.wins)) {
                    if ((gameMode != 0 && gameMode != 2 || (player1.round < 2 || player1.wins != 2) && (player1.round < 3 || player1.wins < player2.wins))
                            && (gameMode != 1 || player1.wins < player2.wins)) {
                        state = 13;
                    } else {
                        // Match won: player1.stage advances. Mode 2 returns to menu loading; mode
                        // 0 plays the ending once stage passes 6, after all seven opponents;
                        // otherwise the opponent is dropped, and mode 0 opens the skill lesson
                        // while the other modes load the next fight with a fresh tip.
                        player1.stage++;
                        stageReached = player1.stage;
                        curtain = 0;
                        offset = 0;
                        if (player1.stage > 0 && gameMode == 2) {
                            step = 0;
                            state = 3;
                        } else if (player1.stage > 6 && gameMode == 0) {
                            learnedSkill1 = player1.attrs[45];
                            learnedSkill2 = player1.attrs[46];
                            releaseFightData();
                            loadScene(11, 0);
                            textProgress = new int[4];
                            loadStrings();
                            sceneY = 0;
                            sceneX = 0;
                            playMusic(5, 99, 100);
                            state = 18;
                        } else {
                            p2Sheet.release();
                            stageSheet.release();
                            player2 = null;
                            player1.round = 0;
                            player1.wins = 0;
                            // Power carries over between fights only in mode 1.
                            if (gameMode != 1) {
                                player1.power = 0;
                            }
                            if (gameMode == 0) {
                                stageSheet.release();
                                selectSheet.release();
                                selectBgSheet.release();
                                System.gc();
                                sceneY = 0;
                                sceneX = 0;
                                textProgress = new int[6];
                                loadScene(10, 0);
                                loadStrings();
                                fontSheet.tint(-16777216, 0, 0);
                                teachSheet.load("/teach");
                                teachSheet.prepare(0, 20);
                                teachAnims[0] = new Animation(-1, -1, 9, 0, teachSheet, true);
                                teachAnims[1] = new Animation(-1, -1, 9, 1, teachSheet, true);
                                teachAnims[2] = new Animation(-1, -1, 9, 2, teachSheet, true);
                                teachAnims[3] = new Animation(-1, -1, 9, 3, teachSheet, true);
                                teachAnims[4] = new Animation(-1, -1, 9, -1, teachSheet, true);
                                playMusic(5, 99, 100);
                                state = 19;
                            } else {
                                step = 0;
                                loadingTip = randomInt(0, 16);
                                state = 10;
                            }
                        }
                    }
                } else if (gameMode == 2) {
                    // Match lost in mode 2: back to menu loading.
                    step = 0;
                    state = 3;
                } else {
                    // Match lost in modes 0 or 1: keep the progress, free the fight data and show
                    // the end screen (state 17) with the upper answer highlighted.
                    stageReached = player1.stage;
                    releaseFightData();
                    choice = 0;
                    state = 17;
                }
            }
        }
        // The left soft key pauses only once the curtain has fully opened (it ends at 168) and the
        // round is live: sound stops, the dim overlay is built and the pause menu starts at its
        // first row.
        if ((keys & ~keysPrev & 0x200000) != 0 && curtain > 160 && player1.fightPhase == 2) {
            stopSound();
            optionIndex = 0;
            pauseIndex = 0;
            overlay = new int[76800];
            for (int i = 0; i < overlay.length; i++) {
                overlay[i] = 1694498816;
            }
            state = 16;
        }
    }

    /**
     * Main menu: ten items, four visible. The cursor moves within the four rows; pushing past the
     * top or bottom row scrolls the list by one with wrapping and starts the four-frame scroll
     * animation.
     */
    private final void mainMenu() {
        drawMainMenu();
        drawSoftKeys(0);
        if ((keys & ~keysPrev & 0x201) != 0) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
            menuTop--;
            if (menuTop < 0) {
                menuTop = menuCount - 1;
            }
            menuUp = true;
            menuAnimStep = 0;
            return;
        }
        if ((keys & ~keysPrev & 0x8002) != 0) {
            if (menuCursor < 3) {
                menuCursor++;
                return;
            }
            menuTop++;
            if (menuTop > menuCount - 1) {
                menuTop = 0;
            }
            menuUp = false;
            menuAnimStep = 0;
            return;
        }
        // Left soft, fire or key 5 select item (menuTop + menuCursor) % 10, ignored while the
        // slide-in runs. Example: menuTop 8 with cursor 3 gives item 1. Items 0..3 pick a mode and
        // go to character select, 4 loads the tutorial, 5 opens the moreGames screen, 6 options, 7
        // help, 8 about, 9 the exit dialog.
        if ((keys & ~keysPrev & 0x201010) != 0 && !menuSliding) {
            step = (menuTop + menuCursor) % menuCount;
            if (step == 0) {
                gameMode = 0;
                state = 6;
                return;
            }
            if (step == 1) {
                gameMode = 1;
                state = 6;
                return;
            }
            if (step == 2) {
                gameMode = 2;
                state = 6;
                return;
            }
            if (step == 3) {
                gameMode = 3;
                state = 6;
                return;
            }
            if (step == 4) {
                step = 0;
                tutorialTimer = 0;
                tutorialStep = 0;
                gameMode = 4;
                state = 9;
                return;
            }
            if (step == 5) {
                state = 23;
                return;
            }
            if (step == 6) {
                optionIndex = 0;
                loadScene(2, 0);
                state = 14;
                return;
            }
            if (step == 7) {
                helpPage = 1;
                helpPages = helpText.length;
                gameMode = 6;
                loadScene(3, 0);
                state = 12;
                return;
            }
            if (step == 8) {
                helpPage = 0;
                helpPages = 0;
                gameMode = 5;
                loadScene(3, 0);
                state = 12;
                return;
            }
            if (step == 9) {
                choice = 1;
                overlay = new int[76800];
                for (int i = 0; i < overlay.length; i++) {
                    overlay[i] = 1694498816;
                }
                prevState = state;
                state = 20;
            }
        }
    }

    /**
     * Asks before leaving: the right soft key returns to the main menu, and the left soft key
     * makes a platform request and then ends the MIDlet; errors are printed.
     */
    private final void moreGames() {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        gfx.setFont(font);
        gfx.setColor(16777215);
        String[] lines = {"\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053",
                "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f"};
        for (int i = 0; i < lines.length; i++) {
            gfx.drawString(lines[i], 120, 80 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        gfx.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        gfx.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        if ((keys & ~keysPrev & 0x400000) != 0) {
            state = 5;
            return;
        }
        if ((keys & ~keysPrev & 0x200000) != 0) {
            try {
                CMIDlet.instance.platformRequest("http://games.example");
                CMIDlet.instance.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Final screen: loads /exit and draws it each frame with its text. The right soft key ends the
     * MIDlet; the left soft key first makes a platform request, as moreGames does.
     */
    private final void exitScreen() {
        gfx.setClip(0, 0, 240, 320);
        Image image = null;
        try {
            image = Image.createImage("/exit");
        } catch (Exception e) {
            e.printStackTrace();
        }
        gfx.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        gfx.setFont(font);
        gfx.setColor(16777215);
        String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example"};
        for (int i = 0; i < lines.length; i++) {
            gfx.drawString(lines[i], 120, 80 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        gfx.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        gfx.drawString("\u9000\u51fa", 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
        if ((keys & ~keysPrev & 0x400000) != 0) {
            CMIDlet.instance.notifyDestroyed();
            return;
        }
        if ((keys & ~keysPrev & 0x200000) != 0) {
            try {
                CMIDlet.instance.platformRequest("http://games.example");
                CMIDlet.instance.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the highlighted row's animation to the action for its current value: difficulty 1..3,
     * time 4..6, sound 7 on or 8 off, assist 9 on or 10 off.
     */
    private final void updateOptionAnim(int option) {
        switch (option) {
            case 0:
                optionAnims[1].setAction(1 + difficulty);
                return;
            case 1:
                optionAnims[1].setAction(4 + timeSetting);
                return;
            case 2:
                optionAnims[1].setAction(7 + (soundOn ? 0 : 1));
                return;
            case 3:
                optionAnims[1].setAction(9 + (assistOn ? 0 : 1));
                break;
            default:
                break;
        }
    }

    /**
     * Options screen. Up and down move the highlight; left and right step the value within its
     * range, fire cycles it, and row 4 opens the reset dialog. The left soft key saves and leaves,
     * the right soft key leaves and load restores the saved values. Rows that are not highlighted
     * are drawn as still frames of their values.
     */
    private final void options() {
        drawBackground();
        drawAnim(optionAnims[0], 0, optionIndex * 55);
        if (!confirming) {
            drawSoftKeys(8);
            if ((keys & ~keysPrev & 0x8002) != 0) {
                optionIndex = optionIndex + 1 > 4 ? 4 : optionIndex + 1;
                updateOptionAnim(optionIndex);
            } else if ((keys & ~keysPrev & 0x201) != 0) {
                // From the pause menu the highlight cannot go above row 2, so difficulty and time
                // cannot change mid-fight.
                if (prevState == 16) {
                    optionIndex = optionIndex - 1 < 2 ? 2 : optionIndex - 1;
                } else {
                    optionIndex = optionIndex - 1 < 0 ? 0 : optionIndex - 1;
                }
                updateOptionAnim(optionIndex);
            } else if ((keys & ~keysPrev & 0x804) != 0) {
                switch (optionIndex) {
                    case 0:
                        difficulty = difficulty - 1 < 0 ? 0 : difficulty - 1;
                        break;
                    case 1:
                        timeSetting = timeSetting - 1 < 0 ? 0 : timeSetting - 1;
                        break;
                    case 2:
                        soundOn = true;
                        break;
                    case 3:
                        assistOn = true;
                        break;
                    case 4:
                        confirming = true;
                        break;
                    default:
                        break;
                }
                updateOptionAnim(optionIndex);
            } else if ((keys & ~keysPrev & 0x2008) != 0) {
                switch (optionIndex) {
                    case 0:
                        difficulty = difficulty + 1 > 2 ? 2 : difficulty + 1;
                        break;
                    case 1:
                        timeSetting = timeSetting + 1 > 2 ? 2 : timeSetting + 1;
                        break;
                    case 2:
                        soundOn = false;
                        break;
                    case 3:
                        assistOn = false;
                        break;
                    case 4:
                        confirming = true;
                        break;
                    default:
                        break;
                }
                updateOptionAnim(optionIndex);
            } else if ((keys & ~keysPrev & 0x1010) != 0) {
                switch (optionIndex) {
                    case 0:
                        // Fire wraps: difficulty and time go from 2 back to 0.
                        difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
                        break;
                    case 1:
                        timeSetting = timeSetting + 1 > 2 ? 0 : timeSetting + 1;
                        break;
                    case 2:
                        soundOn = !soundOn;
                        break;
                    case 3:
                        assistOn = !assistOn;
                        break;
                    case 4:
                        confirming = true;
                        break;
                    default:
                        break;
                }
                updateOptionAnim(optionIndex);
            } else if ((keys & ~keysPrev & 0x200000) != 0) {
                // save writes the values and load reads them straight back, skill slots included.
                optionIndex = 0;
                save();
                load();
                step = 0;
                if (prevState == 16) {
                    state = 16;
                } else {
                    state = 4;
                }
            } else if ((keys & ~keysPrev & 0x400000) != 0) {
                load();
                optionIndex = 0;
                step = 0;
                if (prevState == 16) {
                    state = 16;
                } else {
                    state = 4;
                }
            }
        }
        if (optionIndex != 4) {
            drawAnim(optionAnims[1], 0, 0);
        }
        if (optionIndex != 0 || state != 15) {
            optionAnims[0].drawFrame(gfx, 0, 0, difficulty);
        }
        if (optionIndex != 1) {
            optionAnims[0].drawFrame(gfx, 0, 0, 3 + timeSetting);
        }
        if (optionIndex != 2) {
            optionAnims[0].drawFrame(gfx, 0, 0, 8 + (soundOn ? 0 : 1));
        }
        if (optionIndex != 3) {
            optionAnims[0].drawFrame(gfx, 0, 0, 6 + (assistOn ? 0 : 1));
        }
        // Reset dialog: the upper answer turns sound and assist off, and outside the pause menu
        // also sets difficulty 1 and time 0.
        if (confirming) {
            drawDialog();
            if (dialogY <= -200) {
                dialogClosing = false;
                confirming = false;
                dialogY = 0;
                if (choice == 0) {
                    if (prevState != 16) {
                        difficulty = 1;
                        timeSetting = 0;
                    }
                    soundOn = false;
                    assistOn = false;
                }
                choice = 1;
            }
        }
        // Leaving the screen frees the option sheet.
        if (state != 15) {
            optionSheet.release();
        }
        // Back to the pause menu: rebuild the stage background that the options scene replaced and
        // apply the assist setting at once.
        if (state == 16) {
            switch (sceneId) {
                case 5:
                    bgHeight = 97;
                    background = Image.createImage(600, bgHeight);
                    break;
                case 6:
                case 7:
                case 8:
                    bgHeight = 180;
                    background = Image.createImage(560, bgHeight);
                    break;
                default:
                    break;
            }
            loadScene(sceneId, 0);
            if (assistOn) {
                player1.attrs[7] = 1;
                return;
            }
            player1.attrs[7] = 0;
            return;
        }
        // Back to the main menu: start or stop the menu music to match the sound setting.
        if (state == 4) {
            if (soundOn) {
                playMusic(1, 99, 100);
                return;
            }
            stopSound();
        }
    }

    /**
     * Pause menu over the fight. drawFight and drawHud run with state 16, so they skip fighter
     * updates and bar changes. Most modes have four rows: resume, options, help, quit; mode 3 has
     * six: resume, options, restart round, character select, help, quit. The right soft key also
     * resumes.
     */
    private final void pauseMenu() {
        drawFight();
        drawHud();
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        gfx.drawRGB(overlay, 0, 240, 0, 0, 240, 320, true);
        if (gameMode == 3) {
            arrows[1].drawFrame(gfx, 120, 160, 14);
        } else {
            arrows[1].drawFrame(gfx, 120, 160, 0);
        }
        if (!confirming) {
            drawSoftKeys(14);
        }
        drawAnim(arrows[0], 120, 103 + pauseIndex * 23);
        // Quit dialog: the upper answer drops the overlay and goes to menu loading.
        if (confirming) {
            drawDialog();
            if (dialogY <= dialogOutY) {
                dialogClosing = false;
                confirming = false;
                dialogY = 0;
                if (choice == 0) {
                    step = 0;
                    overlay = null;
                    prevState = 11;
                    state = 3;
                }
                choice = 1;
                return;
            }
        } else {
            if ((keys & ~keysPrev & 0x400000) != 0) {
                pauseIndex = 0;
                overlay = null;
                if (soundOn) {
                    playMusic(bgmId, 99, 100);
                } else {
                    stopSound();
                }
                prevState = 11;
                state = 11;
                return;
            }
            if ((keys & ~keysPrev & 0x201010) != 0) {
                // prevState 16 tells options and help to come back here.
                prevState = 16;
                switch (pauseIndex) {
                    case 0:
                        overlay = null;
                        pauseIndex = 0;
                        // Resume re-reads the saved settings and restarts the stage music if sound
                        // is on, since pausing stopped it.
                        load();
                        if (soundOn) {
                            playMusic(bgmId, 99, 100);
                        } else {
                            stopSound();
                        }
                        prevState = 11;
                        state = 11;
                        break;
                    case 1:
                        {
                            state = 14;
                            optionIndex = 2;
                            background = null;
                            loadScene(2, 0);
                            break;
                        }
                    case 2:
                        {
                            if (gameMode == 3) {
                                overlay = null;
                                prevState = 11;
                                state = 13;
                                break;
                            }
                            helpPage = 1;
                            helpPages = helpText.length;
                            state = 12;
                            background = null;
                            loadScene(3, 0);
                            break;
                        }
                    case 3:
                        if (gameMode == 3) {
                            overlay = null;
                            prevState = 11;
                            state = 6;
                            break;
                        }
                        confirming = true;
                        break;
                    case 4:
                        {
                            helpPage = 1;
                            helpPages = helpText.length;
                            state = 12;
                            background = null;
                            loadScene(3, 0);
                            break;
                        }
                    case 5:
                        confirming = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            if ((keys & ~keysPrev & 0x201) != 0) {
                if (gameMode == 3) {
                    pauseIndex = pauseIndex - 1 < 0 ? 5 : pauseIndex - 1;
                    return;
                }
                pauseIndex = pauseIndex - 1 < 0 ? 3 : pauseIndex - 1;
                return;
            }
            if ((keys & ~keysPrev & 0x8002) != 0) {
                if (gameMode == 3) {
                    pauseIndex = pauseIndex + 1 > 5 ? 0 : pauseIndex + 1;
                    return;
                }
                pauseIndex = pauseIndex + 1 > 3 ? 0 : pauseIndex + 1;
            }
        }
    }

    // Scrolling perspective floor behind the main menu.
    private final void drawMenuFloor() {
        // The floor stops scrolling while the exit dialog is open.
        if (state != 20) {
            scrollOffset--;
        }
        // depth starts at 1430 and drops by 9 minus the 32-row band number on every row; only rows
        // 191..279 are drawn. Example: row 191 has depth 182, width 240 - 31 + 183 x 4 = 941,
        // height 6 and y 166 - 182 = -16; row 279 has depth -2, width 117, height 3 and y 256.
        int depth = 1430;
        if (-scrollOffset >= 320) {
            scrollOffset = 0;
        }
        for (int row = 0; row < bgPixels.length; row++) {
            int band = row / 32;
            depth -= 9 - band;
            if (row > 190 && row < 280) {
                // srcRow moves through bgPixels as scrollOffset falls and wraps past the end.
                int srcRow = row - scrollOffset;
                if (srcRow >= bgPixels.length - 1) {
                    srcRow %= bgPixels.length;
                }
                int width = 240 + (160 - row) + (depth + 1) * 4;
                drawScaledRow(bgPixels[srcRow], width, 11 - band, width, depth, row - 25);
            }
        }
    }

    private final void drawMainMenu() {
        drawMenuFloor();
        gfx.fillRect(0, 240, 240, 120);
        drawAnim(menuAnims[0], 0, 0);
        menuAnims[0].drawFrame(gfx, 0, 0, 10);
        drawAnim(menuAnims[2], 120, 170);
        drawAnim(menuAnims[3], 120, 285);
        // Slide-in: menuSlide closes a tenth of the gap to 120 per frame and stops at 0, even rows
        // entering from one side and odd rows from the other. From -200 it runs -168, -140, -114,
        // -91, -70, -51, -34, -19, -6, then clamps to 0.
        if (menuSliding) {
            menuSlide += (120 - menuSlide) / 10;
            if (menuSlide >= 0) {
                menuSlide = 0;
                menuSliding = false;
            }
            for (int i = 0; i < 4; i++) {
                int item = (menuTop + i) % menuCount;
                if (i % 2 == 0) {
                    menuAnims[4].drawFrame(gfx, 120 + menuSlide, menuY + i * menuSpacing, item);
                } else {
                    menuAnims[4].drawFrame(gfx, 120 - menuSlide, menuY + i * menuSpacing, item);
                }
            }
        } else {
            // The cursor is hidden while the exit dialog is open.
            if (state != 20) {
                drawAnim(menuAnims[1], 120, menuY + menuCursor * menuSpacing);
            }
            // Five items are drawn inside a clip around the menu window, so the item entering or
            // leaving is cut at the edge.
            menuAnims[4].setClip(57, 172, 130, 100);
            for (int i = 0; i < 5; i++) {
                if (menuAnimStep != menuSteps) {
                    int item;
                    int x;
                    int y;
                    // During a scroll each item moves from slot i by menuAnimStep/menuSteps of the
                    // 25-pixel gap: after an up press items slide down into their new places,
                    // after a down press they slide up. The item before 0 wraps to menuCount-1.
                    if (menuUp) {
                        item = (menuTop + 1 + i) % menuCount;
                        x = menuSlots[i][0] + (menuSlots[i + 1][0] - menuSlots[i][0]) * menuAnimStep / menuSteps;
                        y = menuSlots[i][1] + (menuSlots[i + 1][1] - menuSlots[i][1]) * menuAnimStep / menuSteps;
                    } else {
                        if ((item = (menuTop - 1 + i) % menuCount) < 0) {
                            item = menuCount - 1;
                        }
                        x = menuSlots[i][0] - (menuSlots[i + 1][0] - menuSlots[i][0]) * menuAnimStep / menuSteps;
                        y = menuSlots[i][1] - (menuSlots[i + 1][1] - menuSlots[i][1]) * menuAnimStep / menuSteps;
                    }
                    menuAnims[4].drawFrame(gfx, x, y, item);
                } else {
                    int item = (menuTop + i) % menuCount;
                    menuAnims[4].drawFrame(gfx, 120, menuY + i * menuSpacing, item);
                }
            }
            if (menuAnimStep < menuSteps) {
                menuAnimStep++;
            }
            menuAnims[4].setClip(0, 0, 240, 320);
        }
    }

    /**
     * Loading screen: a three-line tip chosen by loadingTip and a bar whose fill moves 240/steps
     * pixels per frame, for example 17 for the 14-frame fight loading. On its first frame it
     * reloads the strings, with a new font sheet, and any missing bar image.
     */
    private final void drawLoading(int steps) {
        if (loadFrame == 0) {
            loadStrings();
            if (loadFillImage == null || loadBarImage == null) {
                try {
                    loadBarImage = Image.createImage("/Load");
                    loadFillImage = Image.createImage("/LoadL");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        for (int line = 0; line < 3; line++) {
            for (int i = 0; i < stringLengths[loadingTip * 3 + 15 + line]; i++) {
                drawGlyph(gfx, glyphs[stringOffsets[loadingTip * 3 + 15 + line] + i], 15 + i * 16, line * 20 + 320 - 106);
            }
        }
        gfx.drawImage(loadBarImage, 0, 314, Graphics.BOTTOM | Graphics.LEFT);
        loadFrame++;
        gfx.drawImage(loadFillImage, 240 / steps * loadFrame, 318, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Intro: strings 0..14 scroll up 2 pixels per frame over the intro scene while a line blinks
     * at the bottom, hidden every sixth frame. Fire or key 5, or the scroll passing 640, starts 20
     * horizontal strips growing 2 pixels per frame; after ten frames menu loading begins with a
     * random tip.
     */
    private final void intro() {
        drawBackground();
        offset += 2;
        gfx.setClip(0, 0, 240, 290);
        for (int line = 0; line < 15; line++) {
            for (int i = 0; i < stringLengths[line]; i++) {
                drawGlyph(gfx, glyphs[stringOffsets[line] + i], 15 + i * 16, line * 20 + 320 - offset);
            }
        }
        gfx.setClip(0, 0, 240, 320);
        tick++;
        if (tick % 6 != 0) {
            gfx.setFont(font);
            drawOutlined("\u8bf7\u63095\u952e\u8df3\u8fc7\u52a8\u753b", 16777215, 255, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if ((keys & ~keysPrev & 0x1010) != 0) {
            slideFlag = true;
        }
        if (slideFlag || offset > 640) {
            gfx.setColor(0);
            curtain += 2;
            for (int i = 0; i < 20; i++) {
                gfx.fillRect(0, i * 20, 240, curtain);
            }
            if (curtain > 18) {
                tick = 0;
                curtain = 0;
                offset = 0;
                slideFlag = false;
                step = 0;
                loadingTip = randomInt(0, 16);
                state = 3;
            }
        }
    }

    /**
     * Colour and stage screen. The background scrolls left 1 pixel per frame from two copies 240
     * apart, and offset eases the panels in from -120 in three frames (-48, -12, 0). Up and down
     * pick colour set 0 or 1; in modes 2 and 3 left and right change stagePick 0..5 with wrapping,
     * and other modes fix it at 5. The right soft key returns to character select, the left starts
     * fight loading.
     */
    private final void colorSelect() {
        curtain--;
        if (-curtain > 240) {
            curtain = 0;
        }
        gfx.drawImage(background, sceneX + curtain, sceneY, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(background, sceneX + 240 + curtain, sceneY, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0);
        gfx.fillRect(0, 300, 240, 20);
        gfx.drawRGB(overlay, 0, 240, 0, 0, 240, 320, true);
        drawSoftKeys(14);
        if (offset < 0) {
            offset = offset + (24 - offset) / 2 > 0 ? 0 : offset + (24 - offset) / 2;
        }
        for (int line = 0; line < 2; line++) {
            for (int i = 0; i < stringLengths[145 + line]; i++) {
                drawGlyph(gfx, glyphs[stringOffsets[145 + line] + i], 160 + i * 14 - offset, line * 40 + 64);
            }
        }
        colorAnim.drawFrame(gfx, offset, 0, 12 + selectedChars[0] * 2 + colorChoice);
        colorAnim.drawFrame(gfx, -offset, 0, 7);
        if (prevStagePick != -1) {
            colorAnim.drawFrame(gfx, -240 * slideDir + stageSlide, 0, stagePick);
            colorAnim.drawFrame(gfx, stageSlide, 0, prevStagePick);
            // The preview slide halves its distance to 240 (or -240) each frame: 120, 180, 210,
            // 225, 232, 236, 238, 239, and ends at 239, the last value halving reaches.
            if (slideDir == 1) {
                stageSlide += (240 - stageSlide) / 2;
            } else {
                stageSlide -= (240 + stageSlide) / 2;
            }
            if (stageSlide * slideDir >= 239) {
                stageSlide = 0;
                prevStagePick = -1;
            }
        } else {
            colorAnim.drawFrame(gfx, 0, -offset, stagePick);
        }
        if (offset >= 0) {
            drawAnim(arrows[1], 145, 68 + colorChoice * 42);
            // Stage 5 is the random choice; its label is string 147 in modes 2 and 3 and string
            // 148 in modes 0 and 1.
            if (stagePick == 5 && prevStagePick == -1) {
                gfx.setClip(0, 0, 240, 320);
                if (gameMode != 1 && gameMode != 0) {
                    for (int i = 0; i < stringLengths[147]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[147] + i], 120 + (i - 2) * 14, 271);
                    }
                } else {
                    for (int i = 0; i < stringLengths[148]; i++) {
                        drawGlyph(gfx, glyphs[stringOffsets[148] + i], 120 + (i - 2) * 14, 271);
                    }
                }
            }
            if (gameMode != 2 && gameMode != 3) {
                stagePick = 5;
            } else {
                if ((keys & ~keysPrev & 0x804) != 0 && prevStagePick == -1) {
                    prevStagePick = stagePick;
                    slideDir = 1;
                    stagePick = stagePick + 1 > 5 ? 0 : stagePick + 1;
                } else if ((keys & ~keysPrev & 0x2008) != 0 && prevStagePick == -1) {
                    prevStagePick = stagePick;
                    slideDir = -1;
                    stagePick = stagePick - 1 < 0 ? 5 : stagePick - 1;
                }
                drawAnim(arrows[2], 2, 219);
            }
            if ((keys & ~keysPrev & 0x400000) != 0) {
                if (gameMode == 2 || gameMode == 3) {
                    selectAnims[0].setAction(0);
                    selectAnims[1].setAction(1);
                    pickingP2 = false;
                }
                offset = -100;
                panelY = -120;
                selectBgAnim.setAction(0);
                step = 0;
                state = 7;
                return;
            }
            if ((keys & ~keysPrev & 0x200000) != 0) {
                panelY = 0;
                curtain = 0;
                offset = 0;
                step = 0;
                loadingTip = randomInt(0, 16);
                state = 9;
                return;
            }
            if ((keys & ~keysPrev & 0x201) != 0) {
                colorChoice = colorChoice - 1 < 0 ? 0 : colorChoice - 1;
                return;
            }
            if ((keys & ~keysPrev & 0x8002) != 0) {
                colorChoice = colorChoice + 1 > 1 ? 1 : colorChoice + 1;
            }
        }
    }

    /**
     * Character select on a 4 x 2 grid held in step: left and right move within a row, down and up
     * between rows. Fire or key 5 confirms: in modes other than 2 and 3 that is the player's pick,
     * and mode 0 builds storyOrder; in modes 2 and 3 the first confirm picks player1 and moves the
     * cursor to character 3, the second picks the opponent. The right soft key backs out.
     */
    private final void charSelect() {
        boolean resetBars = false;
        drawCharSelect();
        drawSoftKeys(2);
        if ((keys & ~keysPrev & 0x400000) != 0 && offset >= 0) {
            step = 0;
            hoverChar = 0;
            if (gameMode != 2 && gameMode != 3 || !pickingP2) {
                panelY = 0;
                curtain = 0;
                offset = 0;
                state = 3;
            } else {
                resetBars = true;
                offset = -100;
                selectAnims[0].setAction(0);
                selectAnims[1].setAction(1);
                pickingP2 = false;
            }
        } else if ((keys & ~keysPrev & 0x2008) != 0) {
            // Moving right from cell 3 or left from cell 4 would cross rows, so the step is
            // undone.
            step++;
            if (step > 7) {
                step = 7;
            } else if (step == 4) {
                step = 3;
            }
        } else if ((keys & ~keysPrev & 0x804) != 0) {
            step--;
            if (step < 0) {
                step = 0;
            } else if (step == 3) {
                step = 4;
            }
        } else if ((keys & ~keysPrev & 0x8002) != 0) {
            if (step < 4) {
                step += 4;
            }
        } else if ((keys & ~keysPrev & 0x201) != 0 && step >= 4) {
            step -= 4;
        }
        // grid position to character index
        switch (step) {
            case 0:
                hoverChar = 0;
                break;
            case 1:
                hoverChar = 1;
                break;
            case 2:
                hoverChar = 2;
                break;
            case 3:
                hoverChar = 3;
                break;
            case 4:
                hoverChar = 6;
                break;
            case 5:
                hoverChar = 4;
                break;
            case 6:
                hoverChar = 5;
                break;
            case 7:
                hoverChar = 7;
                break;
            default:
                break;
        }
        if ((keys & ~keysPrev & 0x1010) != 0 && offset >= 0) {
            if (gameMode != 2 && gameMode != 3) {
                panelY = 0;
                curtain = 0;
                offset = 0;
                selectedChars[0] = hoverChar;
                if (gameMode == 0 && storyOrder == null) {
                    // story opponents: five random others, then fixed final two
                    storyOrder = new int[7];
                    storyOrder[5] = 3;
                    storyOrder[6] = 5;
                    // Candidates are randomInt(0, 6) with 3 mapped to 7 and 5 to 6, that is {0, 1,
                    // 2, 4, 6, 7}; a pick is drawn again while it equals the player's character or
                    // an earlier slot. Example: a player on 2 leaves exactly five candidates, so
                    // slots 0..4 get 0, 1, 4, 6, 7 in random order.
                    for (int slot = 0; slot < storyOrder.length - 2; slot++) {
                        boolean searching = true;
                        while (searching) {
                            int pick = randomInt(0, 6);
                            int k = 0;
                            if (pick == 3) {
                                pick = 7;
                            } else if (pick == 5) {
                                pick = 6;
                            }
                            if (slot != 0) {
                                for (k = slot - 1; k >= 0 && pick != storyOrder[k] && pick != selectedChars[0]; k--) {}
                            }
                            if (k >= 0 && (slot != 0 || pick == selectedChars[0])) {
                                continue;
                            }
                            searching = false;
                            storyOrder[slot] = pick;
                        }
                    }
                }
                leavingSelect = true;
            } else if (pickingP2) {
                panelY = 0;
                curtain = 0;
                offset = 0;
                selectedChars[1] = hoverChar;
                pickingP2 = false;
                leavingSelect = true;
            } else {
                resetBars = true;
                offset = -100;
                selectedChars[0] = hoverChar;
                // p1CursorX repeats the cursor x that drawCharSelect uses for the picked
                // character's group, so the marker stays on the chosen cell.
                if (selectedChars[0] != 0 && selectedChars[0] != 1 && selectedChars[0] != 4 && selectedChars[0] != 6) {
                    selectAnims[2].setAction(1);
                    p1CursorX = step % 2 * 51;
                } else {
                    selectAnims[2].setAction(0);
                    p1CursorX = step % 4 * 51;
                }
                step = 3;
                hoverChar = 3;
                selectAnims[0].setAction(2);
                selectAnims[1].setAction(3);
                pickingP2 = true;
            }
        }
        // Once drawCharSelect has moved to state 8, prepare the colour screen: panels off-screen,
        // colour 0, random stage, and a fresh font sheet tinted for that screen.
        if (state == 8) {
            offset = -120;
            colorChoice = 0;
            stagePick = 5;
            stageSlide = 0;
            prevStagePick = -1;
            fontSheet.release();
            loadStrings();
            fontSheet.tint(-547831, 0, 0);
        }
        // The stat bars restart from 0 when the cursor moves, when a pick changes, or when the
        // screen is left, so they grow again for the next character.
        if (lastCursor != step) {
            resetBars = true;
        }
        lastCursor = step;
        if (resetBars || state != 7) {
            for (int i = 0; i < statBars.length; i++) {
                statBars[i] = 0;
            }
        }
    }

    /**
     * Until selectBgAnim finishes only it plays. Then the panel slides 30 pixels per frame into
     * place, portraits slide 20 per frame, and stat bars grow 4 pixels per frame toward 53 x stat
     * / 100; a stat of 75 targets 39, so the bar stops at 40. After a final pick the panel slides
     * up, and past -120 the darker overlay is built and state 8 begins.
     */
    private final void drawCharSelect() {
        curtain--;
        if (-curtain > 240) {
            curtain = 0;
        }
        gfx.drawImage(background, sceneX + curtain, sceneY, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(background, sceneX + 240 + curtain, sceneY, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0);
        gfx.fillRect(0, 300, 240, 20);
        if (selectBgAnim.finished) {
            if (leavingSelect) {
                offset -= 20;
            } else if (offset < 0) {
                offset += 20;
            }
            gfx.setClip(0, 0, 240, 320);
            selectAnims[2].drawFrame(gfx, 0, panelY, 0);
            selectBgAnim.drawFrame(gfx, 0, panelY, 4);
            // Characters 6 and 7 take their portraits from the other sheet, frames hoverChar % 6
            // and hoverChar % 6 + 2.
            if (hoverChar != 7 && hoverChar != 6) {
                selectAnims[2].drawFrame(gfx, offset, 320, hoverChar + 9);
                selectAnims[2].drawFrame(gfx, -offset, 0, hoverChar + 15);
            } else {
                selectBgAnim.drawFrame(gfx, offset, 320, hoverChar % 6);
                selectBgAnim.drawFrame(gfx, -offset, 0, hoverChar % 6 + 2);
            }
            if (panelY >= 0) {
                selectAnims[2].drawFrame(gfx, 0, 0, 25);
                selectAnims[2].drawFrame(gfx, 0, 0, 21);
                for (int i = 0; i < 3; i++) {
                    if (statBars[i] < 53 * charStats[hoverChar][i] / 100) {
                        statBars[i] += 4;
                    }
                    selectAnims[2].setClip(174, 176 + i * 22, statBars[i], 8);
                    selectAnims[2].drawFrame(gfx, 0, 0, 22 + i);
                }
                selectAnims[2].setClip(0, 0, 240, 320);
                if ((gameMode == 2 || gameMode == 3) && pickingP2) {
                    drawAnim(selectAnims[2], p1CursorX, selectedChars[0] / 4 * 53);
                }
                // Cursor shape and x follow the character's group: characters 0, 1, 4, 6 use (step
                // % 4) x 51 and the rest (step % 2) x 51; y is row x 53.
                switch (hoverChar) {
                    case 0:
                    case 1:
                    case 4:
                    case 6:
                        drawAnim(selectAnims[0], step % 4 * 51, step / 4 * 53);
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        drawAnim(selectAnims[1], step % 2 * 51, step / 4 * 53);
                        break;
                    default:
                        break;
                }
            } else {
                selectAnims[0].drawFrame(gfx, -offset, 0, 25);
                selectAnims[0].drawFrame(gfx, -offset, 0, 21);
            }
            if (!leavingSelect) {
                panelY = panelY + 30 > 0 ? 0 : panelY + 30;
                return;
            }
            panelY -= 30;
            if (panelY < -120) {
                overlay = new int[76800];
                for (int i = 0; i < overlay.length; i++) {
                    overlay[i] = -1879048192;
                }
                leavingSelect = false;
                state = 8;
                return;
            }
        } else {
            drawAnim(selectBgAnim, 120, 160);
        }
    }

    /**
     * Fight and pause screens draw the background at the camera offset; every other screen draws
     * it at the origin.
     */
    private final void drawBackground() {
        System.out.println(new StringBuffer().append("s_sceneY   ").append(sceneY).toString());
        gfx.setClip(0, 0, 240, 320);
        if (state != 11 && state != 16) {
            gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        gfx.drawImage(background, sceneX, sceneY, Graphics.TOP | Graphics.LEFT);
    }

    // Health, power and timer bars.
    private final void drawHud() {
        hudAnims[3].drawFrame(gfx, 0, 0, 10);
        drawAnim(hudAnims[0], 0, 0);
        hudAnims[3].drawFrame(gfx, 0, 0, player1.charId + 11);
        hudAnims[3].drawFrame(gfx, 0, 0, player2.charId + 19);
        // barSlide falls by 4 per frame from 94 once slideFlag is set, widening the health bars'
        // clips so both bars grow into view.
        if (barSlide > 0 && slideFlag) {
            barSlide -= 4;
        } else {
            slideFlag = false;
        }
        if (state != 16) {
            // Displayed health follows 94 x hp / maxHp by 2 pixels per frame, or 1 when within 1.
            // Example: from 94 to hp 50 of 100, a target of 47, it takes 24 frames.
            offset = 94 * player1.hp / player1.maxHp;
            if (hpBar1 > offset) {
                hpBar1 -= hpBar1 - offset <= 1 ? 1 : 2;
            } else if (hpBar1 < offset) {
                hpBar1 += offset - hpBar1 <= 1 ? 1 : 2;
            }
        }
        // At exactly 1 hp the bar is forced to 2 pixels.
        if (player1.hp == 1) {
            hpBar1 = 2;
        }
        hudAnims[3].setClip(12, 65, hpBar1 - barSlide, 10);
        hudAnims[3].drawFrame(gfx, 0, 0, 32);
        if (state != 16) {
            offset = 94 * player2.hp / player2.maxHp;
            if (hpBar2 > offset) {
                hpBar2 -= hpBar2 - offset <= 1 ? 1 : 2;
            } else if (hpBar2 < offset) {
                hpBar2 += offset - hpBar2 <= 1 ? 1 : 2;
            }
        }
        if (player2.hp == 1) {
            hpBar2 = 2;
        }
        hudAnims[3].setClip(228 - hpBar2 + barSlide, 65, hpBar2, 10);
        hudAnims[3].drawFrame(gfx, 0, 0, 33);
        if (curtain >= 160 && state != 16) {
            // Power bars follow 96 x power / maxPower the same way, but only once the curtain has
            // opened.
            offset = 96 * player1.power / player1.maxPower;
            if (powerBar1 > offset) {
                powerBar1 -= powerBar1 - offset <= 1 ? 1 : 2;
            } else if (powerBar1 < offset) {
                powerBar1 += offset - powerBar1 <= 1 ? 1 : 2;
            }
        }
        hudAnims[3].setClip(13, 289, powerBar1, 10);
        hudAnims[3].drawFrame(gfx, 0, 0, 34);
        if (curtain >= 160 && state != 16) {
            offset = 96 * player2.power / player2.maxPower;
            if (powerBar2 > offset) {
                powerBar2 -= powerBar2 - offset <= 1 ? 1 : 2;
            } else if (powerBar2 < offset) {
                powerBar2 += offset - powerBar2 <= 1 ? 1 : 2;
            }
        }
        hudAnims[3].setClip(227 - powerBar2, 289, powerBar2, 10);
        hudAnims[3].drawFrame(gfx, 0, 0, 35);
        // Power stock markers: 32, 64 and 96 pixels select actions 1, 2, 3 for player1 and 4, 5, 6
        // for player2; below 32 none is drawn.
        if (powerBar1 >= 32) {
            if (powerBar1 >= 32 && powerBar1 < 64 && hudAnims[1].action != 1) {
                hudAnims[1].setAction(1);
            } else if (powerBar1 >= 64 && powerBar1 < 96 && hudAnims[1].action != 2) {
                hudAnims[1].setAction(2);
            } else if (powerBar1 >= 96 && hudAnims[1].action != 3) {
                hudAnims[1].setAction(3);
            }
            drawAnim(hudAnims[1], 0, 0);
        }
        if (powerBar2 >= 32) {
            if (powerBar2 >= 32 && powerBar2 < 64 && hudAnims[2].action != 4) {
                hudAnims[2].setAction(4);
            } else if (powerBar2 >= 64 && powerBar2 < 96 && hudAnims[2].action != 5) {
                hudAnims[2].setAction(5);
            } else if (powerBar2 >= 96 && hudAnims[2].action != 6) {
                hudAnims[2].setAction(6);
            }
            drawAnim(hudAnims[2], 0, 0);
        }
        if (powerSlide > 0 && slideFlag) {
            powerSlide = powerSlide - 4 > 0 ? powerSlide - 4 : 0;
        }
        // attrs[6] out of 100 scales to 71 pixels. Player1's bar is fixed at its right end and
        // player2's at its left, both shifted by powerSlide while it slides in.
        offset = 71 * player1.attrs[6] / 100;
        hudAnims[3].setClip(40 + (71 - offset) + powerSlide, 273, offset, 12);
        hudAnims[3].drawFrame(gfx, 0, 0, 36);
        offset = 71 * player2.attrs[6] / 100;
        hudAnims[3].setClip(129, 273, offset - powerSlide, 12);
        hudAnims[3].drawFrame(gfx, 0, 0, 37);
        if (gameMode != 4) {
            // Combo counters from 2 hits on: the tens digit appears only at 10 or more, the units
            // digit always.
            if (player1.combo >= 2) {
                drawAnim(textAnims[1], 80, 106);
                if (player1.combo / 10 > 0) {
                    textAnims[1].drawFrame(gfx, 16, 106, player1.combo / 10);
                }
                textAnims[1].drawFrame(gfx, 40, 106, player1.combo % 10);
            }
            if (player2.combo >= 2) {
                drawAnim(textAnims[1], 200, 106);
                if (player2.combo / 10 > 0) {
                    textAnims[1].drawFrame(gfx, 136, 106, player2.combo / 10);
                    textAnims[1].drawFrame(gfx, 160, 106, player2.combo % 10);
                } else {
                    textAnims[1].drawFrame(gfx, 160, 106, player2.combo % 10);
                }
            }
        }
        hudAnims[3].setClip(0, 0, 240, 320);
        if (player1.wins > 0) {
            hudAnims[3].drawFrame(gfx, 0, 0, 30);
        }
        if (player2.wins > 0) {
            hudAnims[3].drawFrame(gfx, 0, 0, 31);
        }
        // Two-digit clock, or frame 57 when the round is untimed (setting 2, tutorial or
        // practice).
        if (timeSetting != 2 && gameMode != 4 && gameMode != 3) {
            hudAnims[3].drawFrame(gfx, 106, 45, timeLeft / 10);
            hudAnims[3].drawFrame(gfx, 134, 45, timeLeft % 10);
        } else {
            hudAnims[3].drawFrame(gfx, 120, 45, 57);
        }
        gfx.setColor(16229385);
        gfx.fillTriangle(7, 309, 19, 309, 13, 318);
        gfx.setColor(0);
    }

    /**
     * Menu loading, one job per call: step 0 clears run data, stops sound and frees fight data, 1
     * loads the settings, 2 does nothing, 3 loads the menu sheet and 4 builds its animations.
     * Returns 1 for steps 0..4 and 0 after.
     */
    private final int loadMenuStep(int loadStep) {
        switch (loadStep) {
            case 0:
                textProgress = null;
                storyOrder = null;
                stageReached = 0;
                stopSound();
                releaseFightData();
                return 1;
            case 1:
                load();
                sceneX = 0;
                sceneY = 0;
                return 1;
            case 2:
                return 1;
            case 3:
                menuSheet.load("/mainmenu");
                menuSheet.prepare(0, 0);
                return 1;
            case 4:
                menuAnims[0] = new Animation(-1, -1, 1, 0, menuSheet, true);
                menuAnims[1] = new Animation(-1, -1, 1, 1, menuSheet, true);
                menuAnims[2] = new Animation(-1, -1, 1, 2, menuSheet, true);
                menuAnims[3] = new Animation(-1, -1, 1, 3, menuSheet, true);
                menuAnims[4] = new Animation(-1, -1, 1, -1, menuSheet, false);
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Startup loading, one job per call, returning -1 after steps 0..8. Step 1 creates fontSheet
     * through loadStrings before step 5 loads it again, step 7 must have read every sound before
     * playMusic can play one, and step 8 loads the record and on a first run sets difficulty 1 and
     * time 0.
     */
    private final int loadStartupStep(int loadStep) {
        switch (loadStep) {
            case 0:
                images = new Image[1];
                return 1;
            case 1:
                loadStrings();
                sceneX = 0;
                sceneY = 0;
                return 1;
            case 2:
                logoSheet.load("/BJAlogo");
                logoSheet.prepare(0, 20);
                logoAnim = new Animation(-1, -1, 0, 0, logoSheet, false);
                return 1;
            case 3:
                arrowSheet.load("/arrow");
                arrowSheet.prepare(0, 6);
                arrows[0] = new Animation(-1, -1, 2, 0, arrowSheet, true);
                arrows[1] = new Animation(-1, -1, 2, 1, arrowSheet, true);
                arrows[2] = new Animation(-1, -1, 2, 2, arrowSheet, true);
                return 1;
            case 4:
                return 1;
            case 5:
                fontSheet.load("/stringc");
                fontSheet.prepare(0, 300);
                return 1;
            case 6:
                try {
                    loadBarImage = Image.createImage("/Load");
                    loadFillImage = Image.createImage("/LoadL");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 1;
            case 7:
                loadSounds();
                return 1;
            case 8:
                load();
                if (firstRun) {
                    difficulty = 1;
                    timeSetting = 0;
                }
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Drops both fighters and every sheet used by the select and fight screens, then asks for a
     * collection.
     */
    private final void releaseFightData() {
        player1 = null;
        player2 = null;
        hudSheet.release();
        textSheet.release();
        stageSheet.release();
        selectSheet.release();
        selectBgSheet.release();
        colorSheet.release();
        p1Sheet.release();
        p2Sheet.release();
        effectSheet.release();
        System.gc();
    }

    // Loads the glyph strings: a count, the length of each string, then all glyph ids.
    static final void loadStrings() {
        // A new font sheet is made on every call, so code that released fontSheet can call this
        // again.
        fontSheet = new SpriteSheet();
        fontSheet.load("/stringc");
        fontSheet.prepare(0, 100);
        for (int i = 0; i < 64; i++) {
            glyphCache[i] = -1;
        }
        try {
            DataInputStream stream = new DataInputStream(openResource("".getClass(), "/Str_index"));
            stringCount = stream.readShort();
            stringLengths = new byte[stringCount];
            stringOffsets = new short[stringCount];
            stream.readFully(stringLengths);
            short total = 0;
            for (int i = 0; i < stringCount; i++) {
                stringOffsets[i] = total;
                total += stringLengths[i];
            }
            glyphs = new short[total];
            for (int i = 0; i < total; i++) {
                glyphs[i] = stream.readShort();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        fontSheet.drawModule(graphics, glyph, x, y, 0);
    }

    private final void drawSoftKeys(int index) {
        gfx.setClip(0, 300, 240, 20);
        gfx.setFont(font);
        drawOutlined(softKeys[index], 16777215, 2829099, 3, 318, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlined(softKeys[index + 1], 16777215, 2829099, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static final void drawOutlined(String text, int color, int outlineColor, int x, int y, int anchor) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(outlineColor);
        gfx.drawString(text, x + 1, y + 1, anchor);
        gfx.drawString(text, x + 1, y - 1, anchor);
        gfx.drawString(text, x - 1, y + 1, anchor);
        gfx.drawString(text, x - 1, y - 1, anchor);
        gfx.drawString(text, x + 1, y, anchor);
        gfx.drawString(text, x - 1, y, anchor);
        gfx.drawString(text, x, y + 1, anchor);
        gfx.drawString(text, x, y - 1, anchor);
        gfx.setColor(color);
        gfx.drawString(text, x, y, anchor);
    }

    public final void updateEffect(Fighter fighter, int index) {
        if (fighter.effectFrame[index] == 1) {
            fighter.effectFlip[index] = fighter.facing * fighter.effectDir[index] <= 0;
        }
        if (fighter.freezeTime <= 0 || fighter.effectIgnoresFreeze[index] == 1) {
            switch (fighter.effectMotion[index]) {
                case -1:
                    fighter.anchorEffect(fighter, fighter.effectPos, fighter.effectAnchor[index], fighter.effectOffset[index * 2], fighter.effectOffset[index * 2 + 1], index * 2);
                    break;
                case 0:
                    fighter.effectVel[index * 2] += fighter.effectAccel[index * 2];
                    fighter.effectVel[index * 2 + 1] += fighter.effectAccel[index * 2 + 1];
                    fighter.effectPos[index * 2] += fighter.effectVel[index * 2] * fighter.facing;
                    fighter.effectPos[index * 2 + 1] += fighter.effectVel[index * 2 + 1];
                    break;
                default:
                    fighter.anchorEffect(fighter, fighter.effectPos, fighter.effectAnchor[index], fighter.effectOffset[index * 2], fighter.effectOffset[index * 2 + 1], index * 2);
                    fighter.effectVel[index * 2] += fighter.effectAccel[index * 2];
                    fighter.effectVel[index * 2 + 1] += fighter.effectAccel[index * 2 + 1];
                    fighter.effectMotion[index]--;
                    break;
            }
        }
        drawAnim(fighter.effectAnim[index], fighter.effectPos[index * 2] + sceneX, fighter.effectPos[index * 2 + 1] + sceneY, fighter.effectFlip[index]);
    }

    public final void drawHitEffects(Fighter fighter) {
        gfx.setClip(0, 0, 240, 320);
        for (int i = 0; i < fighter.hurtFxActive.length; i++) {
            if (fighter.hurtFxActive[i] != 0) {
                fighter.hurtFxFrame[i]++;
                drawAnim(fighter.hurtFxAnim[i], fighter.hurtFxPos[i * 2] + sceneX, fighter.hurtFxPos[i * 2 + 1] + sceneY, fighter.hurtFxFlip[i]);
                if (fighter.hurtFxAnim[i].finished) {
                    fighter.hurtFxActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.hitFxActive.length; i++) {
            if (fighter.hitFxActive[i] != 0) {
                fighter.hitFxFrame[i]++;
                drawAnim(fighter.hitFxAnim[i], fighter.hitFxPos[i * 2] + sceneX, fighter.hitFxPos[i * 2 + 1] + sceneY, fighter.hitFxFlip[i]);
                if (fighter.hitFxAnim[i].finished) {
                    fighter.hitFxActive[i] = 0;
                }
            }
        }
    }

    public final void drawLayerEffects(Fighter fighter, int layer) {
        gfx.setClip(0, 0, 240, 320);
        for (int i = 0; i < fighter.effectActive.length; i++) {
            if (fighter.effectActive[i] != 0 && fighter.effectLayer[i] == layers[layer]) {
                fighter.effectFrame[i]++;
                switch (fighter.effectLife[i]) {
                    case -2:
                        updateEffect(fighter, i);
                        if (fighter.effectAnim[i].finished) {
                            fighter.effectActive[i] = 0;
                        }
                        break;
                    case -1:
                        updateEffect(fighter, i);
                        break;
                    case 0:
                        fighter.effectActive[i] = 0;
                        break;
                    default:
                        updateEffect(fighter, i);
                        fighter.effectLife[i]--;
                        break;
                }
                if (fighter.effectEndsOnHit[i] != 0 && fighter.action == 1280) {
                    fighter.effectActive[i] = 0;
                }
            }
        }
        for (int i = 0; i < fighter.projActive.length; i++) {
            if (fighter.projActive[i] != 0 && fighter.projLayer[i] == layers[layer]) {
                if (fighter.projDelay[i] == 0) {
                    if (fighter.projNextAction[i] != -1) {
                        fighter.projAnim[i].setAction(fighter.projNextAction[i]);
                    } else {
                        fighter.projActive[i] = 0;
                        fighter.projBoxes[i] = null;
                        fighter.projAttack[i] = null;
                    }
                    fighter.projVel[i * 2] = 0;
                    fighter.projVel[i * 2 + 1] = 0;
                    fighter.projAccel[i * 2] = 0;
                    fighter.projAccel[i * 2 + 1] = 0;
                    fighter.projDelay[i]--;
                } else if (fighter.projDelay[i] > 0 && fighter.freezeTime <= 0) {
                    fighter.projDelay[i]--;
                }
                fighter.projCount++;
                fighter.projFrame[i]++;
                drawAnim(fighter.projAnim[i], fighter.projPos[i * 2] + sceneX, fighter.projPos[i * 2 + 1] + sceneY, fighter.projFlip[i]);
                if (fighter.projHold[i] <= 0 && fighter.freezeTime <= 0) {
                    fighter.projVel[i * 2] += fighter.projAccel[i * 2];
                    fighter.projVel[i * 2 + 1] += fighter.projAccel[i * 2 + 1];
                    fighter.projPos[i * 2] += fighter.projVel[i * 2];
                    fighter.projPos[i * 2 + 1] += fighter.projVel[i * 2 + 1];
                }
                if (fighter.projPos[i * 2] + sceneX < -40 || fighter.projPos[i * 2] + sceneX > 280 || fighter.projPos[i * 2 + 1] + sceneY < -40
                        || fighter.projPos[i * 2 + 1] + sceneY > 360 || fighter.projAnim[i].finished) {
                    fighter.projActive[i] = 0;
                    fighter.projBoxes[i] = null;
                    fighter.projAttack[i] = null;
                }
            }
        }
    }

    static final int randomInt(int min, int max) {
        if (max != min) {
            return min + (random.nextInt() >>> 1) % (max - min);
        }
        return max;
    }

    public final void keyPressed(int keyCode) {
        keysDown |= keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keysUp |= keyMask(keyCode);
    }

    // Maps a key code to the game's key bit.
    private static final int keyMask(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                keysDown |= keyMask(KEY_NUM1);
            }
            if (x > 80 && x < 160) {
                keysDown |= keyMask(KEY_POUND);
            }
            if (x > 160 && x < 240) {
                keysDown |= keyMask(KEY_NUM3);
                return;
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                keysDown |= keyMask(KEY_NUM5);
            }
            if (x > 80 && x < 160) {
                keysDown |= keyMask(KEY_STAR);
            }
            if (x > 160 && x < 240) {
                keysDown |= keyMask(KEY_NUM8);
                return;
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                keysDown |= keyMask(KEY_NUM7);
            }
            if (x > 160 && x < 240) {
                keysDown |= keyMask(KEY_NUM9);
                return;
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                keysDown |= keyMask(6);
            }
            if (x > 80 && x < 160) {
                keysDown |= keyMask(KEY_NUM0);
            }
            if (x > 190 && x < 240) {
                keysDown |= keyMask(7);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (y >= 0 && y <= 70) {
            if (x >= 0 && x < 80) {
                keysUp |= keyMask(KEY_NUM1);
            }
            if (x > 80 && x < 160) {
                keysUp |= keyMask(KEY_POUND);
            }
            if (x > 160 && x < 240) {
                keysUp |= keyMask(KEY_NUM3);
                return;
            }
        } else if (y > 70 && y < 200) {
            if (x >= 0 && x < 80) {
                keysUp |= keyMask(KEY_NUM5);
            }
            if (x > 80 && x < 160) {
                keysUp |= keyMask(KEY_STAR);
            }
            if (x > 160 && x < 240) {
                keysUp |= keyMask(KEY_NUM8);
                return;
            }
        } else if (y > 200 && y < 300) {
            if (x >= 0 && x < 80) {
                keysUp |= keyMask(KEY_NUM7);
            }
            if (x > 160 && x < 240) {
                keysUp |= keyMask(KEY_NUM9);
                return;
            }
        } else if (y > 300 && y < 320) {
            if (x >= 0 && x < 50) {
                keysUp |= keyMask(6);
            }
            if (x > 80 && x < 160) {
                keysUp |= keyMask(KEY_NUM0);
            }
            if (x > 190 && x < 240) {
                keysUp |= keyMask(7);
            }
        }
    }

    private static final void updateKeys() {
        keysPrev = keys;
        keys &= ~keysUp;
        keys &= ~keysTapped;
        // keys pressed and released within one frame stay down for that frame
        keysTapped = keysDown & keysUp;
        keys |= keysDown;
        keysDown = 0;
        keysUp = 0;
    }

    static final void clearKeys() {
        keys = 0;
        keysPrev = 0;
        keysTapped = 0;
    }

    final void loadAnimations() {
        try {
            DataInputStream stream = new DataInputStream(openResource("".getClass(), "/anim.bin"));
            Animation.actionData = new short[24][];
            Animation.frameData = new short[24][];
            Animation.boxData = new short[24][];
            Animation.frameOffsets = new short[24][];
            Animation.moduleOffsets = new short[24][];
            Animation.moduleImage = new byte[24][];
            Animation.moduleFlags = new byte[24][];
            Animation.moduleSize = new byte[24][];
            while (readAnimation(stream)) {}
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final boolean readAnimation(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }
            int id = readValue(stream, 3);
            System.out.println(new StringBuffer().append("id: ").append(id).toString());
            if (id == 255) {
                return false;
            }
            int actionCount = readValue(stream, 4);
            Animation.actionData[id] = new short[5 * actionCount];
            for (int i = 0; i < 5 * actionCount; i++) {
                Animation.actionData[id][i] = stream.readShort();
            }
            int frames = readValue(stream, 3);
            Animation.frameOffsets[id] = new short[frames + 1];
            int frameTotal = 0;
            for (int i = 1; i <= frames; i++) {
                frameTotal += readValue(stream, 3) * 4;
                Animation.frameOffsets[id][i] = (short) frameTotal;
            }
            Animation.frameData[id] = new short[frameTotal];
            for (int i = 0; i < frameTotal; i++) {
                Animation.frameData[id][i] = stream.readShort();
            }
            // only character animations keep their collision boxes
            if (id >= 15) {
                Animation.boxData[id] = new short[12 * frames];
                for (int i = 0; i < 12 * frames; i++) {
                    Animation.boxData[id][i] = stream.readShort();
                }
            } else {
                for (int i = 0; i < 12 * frames; i++) {
                    stream.readShort();
                }
            }
            System.gc();
            int modules = readValue(stream, 3);
            Animation.moduleOffsets[id] = new short[modules + 1];
            int moduleTotal = 0;
            for (int i = 1; i <= modules; i++) {
                moduleTotal += readValue(stream, 3);
                Animation.moduleOffsets[id][i] = (short) moduleTotal;
            }
            Animation.moduleImage[id] = readBytes(stream, moduleTotal);
            Animation.moduleFlags[id] = readBytes(stream, moduleTotal);
            Animation.moduleSize[id] = readBytes(stream, moduleTotal << 1);
            if (state == 10) {
                Animation.frameData[0] = null;
                Animation.frameData[1] = null;
                Animation.frameData[5] = null;
                Animation.frameData[7] = null;
                Animation.actionData[0] = null;
                Animation.actionData[1] = null;
                Animation.actionData[5] = null;
                Animation.actionData[7] = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final int readValue(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            }
            if (type == 1) {
                return stream.readShort();
            }
            if (type == 2) {
                return stream.readInt();
            }
            if (type == 3) {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final byte[] readBytes(DataInputStream stream, int length) {
        byte[] bytes = new byte[length];
        try {
            stream.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public final void drawAnim(Animation anim, int x, int y) {
        drawAnim(anim, x, y, false, false);
    }

    public final void drawAnim(Animation anim, int x, int y, boolean flipX) {
        drawAnim(anim, x, y, flipX, false);
    }

    public final void drawAnim(Animation anim, int x, int y, boolean flipX, boolean flipY) {
        anim.setPosition(x, y);
        anim.update();
        anim.draw(gfx, flipY, flipX);
    }

    final int loadScene(int entry, int frame) {
        bgPixels = null;
        loadPackImage("/TILESET1.pak", 0, entry, frame, 0);
        if ((state == 16 || state == 9 || state == 10) && sceneId != 6 && sceneId != 8) {
            int width = background.getWidth();
            int height = background.getHeight();
            int[] pixels = new int[width * height];
            background.getRGB(pixels, 0, width, 0, 0, width, height);
            background = null;
            if (sceneId != 7 && sceneId != 9) {
                if (sceneId == 5) {
                    bgPixels = new int[height][width];
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            bgPixels[row][col] = pixels[col + width * row];
                        }
                    }
                }
            } else {
                // magenta is the transparent colour
                for (int i = 0; i < pixels.length; i++) {
                    if (pixels[i] == -65281) {
                        pixels[i] = 0;
                    }
                }
                background = Image.createRGBImage(pixels, 560, bgHeight, true);
            }
        }
        System.gc();
        return 1;
    }

    // Opens a pack file and skips to the start of the given entry.
    static final void openPack(String name, int entry) {
        try {
            packStream = openResource(name.getClass(), name);
            int skip = 0;
            if (name != packName) {
                packName = name;
                packEntries = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
                packHeaderSize = 2 + (packEntries << 2);
                int index = 0;
                if (name.equals("/SFX.pak")) {
                    index = entry;
                    packEntries += entry;
                }
                for (; index < packEntries; index++) {
                    packOffsets[index] = packStream.read() & 0xff | (packStream.read() & 0xff) << 8
                            | ((packStream.read() & 0xff) << 16 | (packStream.read() & 0xff) << 24);
                    if (index != 0) {
                        packSizes[index - 1] = packOffsets[index] - packOffsets[index - 1];
                    }
                }
            } else {
                skip = packHeaderSize;
            }
            int remaining = skip + packOffsets[entry];
            byte[] buffer = new byte[1024];
            for (; remaining > 1024; remaining -= 1024) {
                packStream.read(buffer, 0, 1024);
            }
            if (remaining > 0) {
                packStream.read(buffer, 0, remaining);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void closePack() {
        try {
            packStream.close();
            packStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // Builds an image from a pack entry: a shared head and tail around the chosen frame's data.
    final int loadPackImage(String path, int slot, int entry, int frame, int flags) {
        byte[] buffer = new byte[25600];
        int headLength;
        int tailLength;
        int frameLength;
        try {
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }
            openPack(path, entry >= 13 ? entry - 13 : entry);
            headLength = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            tailLength = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            frameLength = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            if (packStream.read(buffer, 0, headLength) != headLength) {
                return -1;
            }
            if (packStream.read(buffer, headLength + frameLength, tailLength) != tailLength) {
                return -1;
            }
            int frames = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
            if (frames < frame) {
                return -1;
            }
            if (frame != 0) {
                packStream.skip(frame * frameLength);
            }
            if (packStream.read(buffer, headLength, frameLength) != frameLength) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Every return above, early or not, closes the pack.
            closePack();
        }
        try {
            background = Image.createImage(buffer, 0, headLength + frameLength + tailLength);
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    static final void loadSound(int id) {
        if (id >= 0 && id <= 18) {
            try {
                if (id < 8) {
                    openPack("/BGM.pak", id);
                } else {
                    openPack("/SFX.pak", id);
                }
                byte[] data = new byte[packSizes[id]];
                packStream.read(data);
                sounds[id] = data;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closePack();
            }
        }
    }

    static final void playMusic(int id, int loops, int volume) {
        if (soundOn && id >= 0 && id <= 8) {
            try {
                stopPlayers(true, false);
                music = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
                System.gc();
                music.realize();
                music.prefetch();
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
                music.setLoopCount(loops);
                music.start();
                musicId = id;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static final boolean isPlaying(int id, boolean isMusic) {
        boolean playing = false;
        if (music != null && isMusic) {
            if (music.getState() == Player.STARTED && musicId == id) {
                playing = true;
            }
        } else if (sfx.getState() == Player.STARTED && sfx != null && !isMusic && sfxId == id) {
            playing = true;
        }
        return playing;
    }

    static final void stopSound() {
        stopPlayers(true, true);
    }

    static final void stopPlayers(boolean stopMusic, boolean stopSfx) {
        try {
            if (stopSfx && stopMusic) {
                if (music != null) {
                    music.stop();
                    music.deallocate();
                    music.close();
                    music = null;
                }
                if (sfx != null) {
                    sfx.stop();
                    sfx.deallocate();
                    sfx.close();
                    sfx = null;
                }
            } else if (stopMusic) {
                if (music != null && musicId <= 8 && isPlaying(musicId, true)) {
                    music.stop();
                    music.deallocate();
                    music.close();
                    music = null;
                }
            } else if (stopSfx && sfx != null && sfxId >= 8 && isPlaying(sfxId, false)) {
                sfx.stop();
                sfx.deallocate();
                sfx.close();
                sfx = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadSounds() {
        sounds = new byte[19][];
        for (int i = 0; i < 19; i++) {
            loadSound(i);
        }
    }

    static final void releaseSounds() {
        try {
            stopSound();
            for (int i = 0; i < 19; i++) {
                sounds[i] = null;
            }
            sounds = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final void save() {
        try {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("FTG4", true);
            saveData[index++] = (byte) difficulty;
            saveData[index++] = (byte) timeSetting;
            saveData[index++] = assistOn ? (byte) 1 : (byte) 0;
            saveData[index++] = soundOn ? (byte) 1 : (byte) 0;
            saveData[index++] = soundChosen ? (byte) 1 : (byte) 0;
            for (int charIndex = 0; charIndex < savedSkills.length; charIndex++) {
                for (int slot = 0; slot < 2; slot++) {
                    saveData[index++] = (byte) (savedSkills[charIndex][slot] >> 24 & 0xff);
                    saveData[index++] = (byte) (savedSkills[charIndex][slot] >> 16 & 0xff);
                    saveData[index++] = (byte) (savedSkills[charIndex][slot] >> 8 & 0xff);
                    saveData[index++] = (byte) (savedSkills[charIndex][slot] & 0xff);
                }
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("e").append(e.toString()).toString());
        }
        System.gc();
    }

    final void load() {
        try {
            int index = 0;
            RecordStore store = RecordStore.openRecordStore("FTG4", true);
            if (store.getNumRecords() == 0) {
                firstRun = true;
                store.closeRecordStore();
                return;
            }
            firstRun = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            difficulty = record[index++];
            timeSetting = record[index++];
            assistOn = record[index++] == 1;
            soundOn = record[index++] == 1;
            soundChosen = record[index++] == 1;
            for (int charIndex = 0; charIndex < savedSkills.length; charIndex++) {
                for (int slot = 0; slot < 2; slot++) {
                    savedSkills[charIndex][slot] = (record[index++] & 0xff) << 24 | (record[index++] & 0xff) << 16 | (record[index++] & 0xff) << 8
                            | record[index++] & 0xff;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    public final void showNotify() {
        frameStart = currentTime();
        clearKeys();
        if (state != 11 && state != 16) {
            if (state != 0) {
                choice = 0;
                state = 21;
            }
        } else {
            overlay = new int[76800];
            for (int i = 0; i < overlay.length; i++) {
                overlay[i] = 1694498816;
            }
            state = 16;
        }
        resume();
    }

    public final void resume() {
        if (paused) {
            paused = false;
        }
        repaint();
    }

    public final void pause() {
        paused = true;
    }

    public final void hideNotify() {
        if (splashStage == 1) {
            splashStage++;
            return;
        }
        if (state != 21) {
            resumeState = state;
        }
        pause();
        stopSound();
        clearKeys();
    }

    public final void run() {
        if (splashStage < 1) {
            while (splashElapsed < splashDuration) {
                if (isShown()) {
                    long start = System.currentTimeMillis();
                    splashTick();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    if (elapsed < frameTime) {
                        try {
                            Thread.sleep(frameTime - elapsed);
                        } catch (Exception e) {}
                        splashElapsed += (long) frameTime;
                        continue;
                    }
                    splashElapsed += (long) frameTime;
                }
            }
            advanceStage();
            try {
                finishSplash();
            } catch (Exception e) {}
            return;
        }
        while (true) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            while (System.currentTimeMillis() - frameStart < 66L) {
                Thread.yield();
            }
        }
    }

    public final void grabPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        background = null;
        bgPixels = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                bgPixels[row][col] = pixels[row * width + col];
            }
        }
    }

    // Stretches one source row to the given size and draws it centred.
    public static final void drawScaledRow(int[] src, int dstWidth, int dstHeight, int centerWidth, int lift, int y) {
        int srcWidth = src.length;
        int[] rowMap = new int[dstHeight];
        int[] colMap = new int[dstWidth];
        int srcRow = 0;
        int dstRow = 0;
        int rowError = 0;
        int dstRowError = 0;
        int rowSteps = 1 > dstHeight ? 1 : dstHeight;
        for (int n = 0; n <= rowSteps; n++) {
            rowMap[dstRow] = srcRow;
            rowError++;
            dstRowError += dstHeight;
            if (rowError > rowSteps) {
                rowError -= rowSteps;
                srcRow++;
            }
            if (dstRowError > rowSteps) {
                dstRowError -= rowSteps;
                dstRow++;
            }
        }
        int srcCol = 0;
        int dstCol = 0;
        int srcColError = 0;
        int dstColError = 0;
        int colSteps = srcWidth > dstWidth ? srcWidth : dstWidth;
        for (int n = 0; n <= colSteps; n++) {
            colMap[dstCol] = srcCol;
            srcColError += srcWidth;
            dstColError += dstWidth;
            if (srcColError > colSteps) {
                srcColError -= colSteps;
                srcCol++;
            }
            if (dstColError > colSteps) {
                dstColError -= colSteps;
                dstCol++;
            }
        }
        int[] pixels = new int[dstWidth * dstHeight];
        int dstPos = 0;
        int srcPos = 0;
        int lastRow = -1;
        for (int row = 0; row < dstHeight; row++) {
            if (lastRow == rowMap[row]) {
                System.arraycopy(pixels, dstPos - dstWidth, pixels, dstPos, dstWidth);
            } else {
                for (int col = 0; col < dstWidth; col++) {
                    pixels[dstPos + col] = src[srcPos + colMap[col]];
                }
                srcPos += (rowMap[row] - lastRow) * srcWidth;
            }
            lastRow = rowMap[row];
            dstPos += dstWidth;
        }
        drawClippedRGB(pixels, 0, pixels.length / dstHeight, (240 - centerWidth) / 2, y - lift, dstWidth, dstHeight, false);
    }

    // MicroEmulator's drawRGB writes past the screen instead of clipping, so the area is cut to
    // the screen first.
    static final void drawClippedRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
        if (x < 0) {
            offset -= x;
            width += x;
            x = 0;
        }
        if (y < 0) {
            offset -= y * scan;
            height += y;
            y = 0;
        }
        width = x + width > 240 ? 240 - x : width;
        height = y + height > 320 ? 320 - y : height;
        if (width > 0 && height > 0) {
            gfx.drawRGB(rgb, offset, scan, x, y, width, height, alpha);
        }
    }

    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (splashStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class owner, String name) {
        if (splashStage >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void shaReset() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = 0;
        shaBits = 0L;
        shaBufferLength = 0;
        h4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block.
    private void shaBlock(byte[] block, int offset) {
        int[] w = shaWords;
        int n = 0;
        while (n < 16) {
            w[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            n++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        shaBits += 512L;
    }

    private final void shaFinish(byte[] out, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int count = shaBufferLength;
            long bits = shaBits + (count << 3);
            buffer[count++] = (byte) -128;
            if (count > 56) {
                while (count < 64) {
                    buffer[count++] = (byte) 0;
                }
                shaBlock(buffer, 0);
                count = 0;
            }
            while (count < 56) {
                buffer[count++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bits >> 32));
            putInt(buffer, 60, (int) bits);
            shaBlock(buffer, 0);
            shaBuffer = null;
            shaWords = null;
        }
        putInt(out, offset, h0);
        putInt(out, offset + 4, h1);
        putInt(out, offset + 8, h2);
        putInt(out, offset + 12, h3);
        putInt(out, offset + 16, h4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    private final void shaUpdate(byte[] input, int offset, int length) {
        if (shaBufferLength > 0) {
            int room = 64 - shaBufferLength;
            if (length >= room) {
                System.arraycopy(input, offset, shaBuffer, shaBufferLength, room);
                shaBlock(shaBuffer, 0);
                shaBufferLength = 0;
                offset += room;
                length -= room;
            }
        }
        for (; length >= 64; length -= 64) {
            shaBlock(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : splashStage < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void advanceStage() {
        splashStage++;
    }

    private static int getInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    // Decrypts a version-tagged RC4 blob and checks its SHA-1 trailer.
    private byte[] decrypt(byte[] key, byte[] input) {
        int length = input.length;
        if (length >= 36 && input[0] == formatVersion) {
            shaReset();
            shaUpdate(input, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            shaReset();
            shaUpdate(input, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = getInt(plain, 0);
            int marker = getInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptSplash() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d7b<bee6").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("5c;3>5d?").getBytes(), 0, key, 8, 8);
            return decrypt(key, splashData);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            splashData = decryptSplash();
            int offset = 0;
            for (int i = 0; i < checkValues.length; i++) {
                checkValues[i] = new StringBuffer().append("")
                        .append((splashData[offset] & 0xff) << 24 | (splashData[offset + 1] & 0xff) << 16 | (splashData[offset + 2] & 0xff) << 8
                        | splashData[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(splashData, 80, splashData.length - 80);
            splashData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            splashData = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void finishSplash() throws Exception {
        ((CMIDlet) midlet).prepareGame();
        ((CMIDlet) midlet).startGame();
    }

    private void splashTick() {}

    public GameCanvas(MIDlet owner) {
        frameTime = 64;
        splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = owner;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void start() {
        new Thread(this).start();
    }

    public static boolean tamperCheck17() {
        return checksum17 != hashString(checkValues[17]) - splashElapsed;
    }

    public static boolean tamperCheck10() {
        return checksum10 != hashString(checkValues[10]) - splashElapsed;
    }

    public static boolean tamperCheck7() {
        return checksum7 != hashString(checkValues[7]) - splashElapsed;
    }
}
