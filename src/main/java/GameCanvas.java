/*
 * Runs a full-screen lane game on an MIDP canvas. The constructor starts one thread whose run
 * loop, about every 60 ms while the canvas is shown, applies the single key held in pendingKey,
 * advances the current state and asks for a repaint; paint then draws whatever that state needs.
 * Key and pointer callbacks only turn input into pendingKey values or button presses, and busy
 * makes both them and the loop drop input during transitions. State 0 hands its work to
 * ScreenManager, 1 is play, 4 is the game-over screen and 5 shows a loading screen before play;
 * setState does the work of each change and requests a new ad. During play, four obstacle kinds
 * live in parallel per-slot arrays where an angle of -1 marks a free slot: free slots respawn
 * above the lane, active ones slide down and then fan out along a table-based sine, and hitting
 * the player sprite changes lives or fuel until either reaches zero and ends the run.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements AdListener, Runnable {

    /**
     * The owning MIDlet, used here for vibration, sound effects chosen by index, and as the
     * context of the ad request.
     */
    SpeedUpMidlet midlet;
    private TextRenderer textRenderer;
    ScreenManager screenManager;
    /**
     * run keeps looping only while this field refers to the thread executing it; it is assigned
     * once, in the constructor.
     */
    private Thread gameThread = null;
    /**
     * Holds the frame's start time and is then overwritten with the frame's elapsed time, which
     * run uses to pad each frame to 60 ms.
     */
    private long lastFrameTime;
    /**
     * Fixed layout size used by all game and game-over drawing, set to 400 by 240 in the
     * constructor whatever the real canvas size is; width and height hold the real size.
     */
    private static int screenWidth, screenHeight;
    /**
     * Values used are 0, where input, ticking and painting go to ScreenManager, 1 for play, 4 for
     * game over and 5 for the loading screen; paint also draws 2 like 1.
     */
    int state;                               //current state
    /**
     * One-slot input buffer written by the key and pointer callbacks and read once per frame by
     * run. In play a movement key is not cleared by run, so it keeps acting every frame until
     * keyReleased or pointerReleased sets it to 0.
     */
    int pendingKey = 0;
    /**
     * keyPressed stores these for codes whose absolute value is 6 or 21 (left) and 7 or 22
     * (right); releases on the game-over and back buttons post them too, so touch and soft keys
     * share one path in run.
     */
    int leftSoftKey = 6;                     //soft key codes
    int rightSoftKey = 7;
    /**
     * Frame counter that many events reset to 0, which turns it into a timer: hitFlash ends after
     * 3 frames, the game-over buttons answer after 10, and at 500 it restarts from 1 after an ad
     * request.
     */
    int tick;
    /**
     * Real canvas size, read after full-screen mode is set; used for the background fill, the clip
     * in paint and the back button position.
     */
    int width, height;
    private static Random random;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    Image backgroundImage;
    Image fadeInImage, fadeOutImage;
    private Image menuBackground, distanceImage, newRecordImage;
    /**
     * Time of the finished run, copied from minutes and seconds when setState(4) runs and drawn on
     * the game-over screen.
     */
    private int scoreMinutes, scoreSeconds;
    /**
     * Best time so far, compared minutes first and then seconds; saveSettings on ScreenManager is
     * called whenever setState(4) replaces it.
     */
    int highScoreMinutes, highScoreSeconds;
    int unusedCounter;
    int level;
    /**
     * While true, key and pointer presses are ignored, run clears pendingKey every frame, and
     * paint stops drawing once tick passes 3.
     */
    boolean busy;
    /**
     * hitFlash shakes the player image for the frames after a hit; newRecord picks the game-over
     * layout and the play-again button height.
     */
    private boolean hitFlash, newRecord;
    private Button playAgainButton;
    Button backButton;
    /**
     * scrollX is the lane's left edge and moves with the player up to 65 pixels either side of
     * baseX, its value from initLevel; laneY is the lane top; obstacle angles are kept between
     * minAngle and maxAngle degrees.
     */
    private int scrollX, baseX, laneY, laneWidth, maxAngle, minAngle;
    Image[] duckImages;
    Image[] kiteImages;
    Image[] planeImages;
    Image[] ballImages;
    Image[] explosionImages;
    Image[] puffImages;
    Image playerImage;
    Sprite playerSprite;
    /**
     * One obstacle per index across these arrays: angle -1 means free; X and Y are the drawn
     * position; offsetX is X relative to scrollX so the slot follows the lane; baseY is where the
     * angled descent starts; speed is distance travelled along the angle; frame is the image
     * index.
     */
    private int[] duckX, duckY, duckAngle, duckFrame, duckOffsetX, duckBaseY, duckSpeed;
    /**
     * Number of duck slots in use, starting at 3 and later set to 2 + minutes / 4, never above the
     * array length of 15.
     */
    private byte duckCount;
    private int[] kiteX, kiteY, kiteAngle, kiteFrame, kiteOffsetX, kiteBaseY, kiteSpeed;
    private int[] planeX, planeY, planeAngle, planeFrame, planeOffsetX, planeBaseY, planeSpeed;
    private int[] ballX, ballY, ballAngle, ballFrame, ballOffsetX, ballBaseY, ballSpeed;
    /**
     * Short effect animations: a frame of -1 marks an idle slot; run advances each active frame by
     * one per tick and frees the slot after the last image.
     */
    private int[] puffX, puffY, explodeX, explodeY;
    private byte[] puffFrame, explodeFrame;
    /**
     * Top-left of the player image; the collision sprite is placed 20 pixels right of and 30 below
     * it.
     */
    private int playerX, playerY;
    /**
     * dragSpeed grows by scrollSpeed for every frame a move key is held, is capped at 100 and goes
     * back to 0 on any release; scrollSpeed stays in 2..5; frameDivisor sets how often the run
     * timer counts.
     */
    private byte dragSpeed, scrollSpeed, frameDivisor;
    Image timeIcon, lifeIcon, emptyHeart, fullHeart;
    /**
     * fuel ranges 0..40 and lives 0..20; either reaching 0 ends the run, and the HUD shows each as
     * a row of 20 hearts, fuel at two units per heart.
     */
    private byte fuel, lives;
    Image scoreLabel, colonImage;
    private Image kmImage;
    /**
     * Run timer: seconds counts up to 999 and then carries into minutes, so despite the names it
     * is not clock time; both drive difficulty and the shown score.
     */
    private int minutes;
    private String timeText;
    private int seconds;
    /**
     * Flipped every 25 timer minutes; on each fifth minute it decides whether scrollSpeed rises or
     * falls.
     */
    private boolean speedingUp;
    Image[] leftArrowImages;
    Image[] rightArrowImages;
    /**
     * Alternates 0 and 1 every second frame and selects which arrow image is drawn beside the
     * lane.
     */
    private byte flickerFrame;
    Image[] ropeImages;
    /**
     * Rope and wheel animation indices, both stepped every 6 - scrollSpeed frames, so faster play
     * animates them faster.
     */
    private byte ropeFrame;
    private byte wheelFrame;
    Image[] wheelImages;
    /**
     * Current ad loader; startAd replaces it on each call, and onAdReceived ignores images from
     * any earlier one.
     */
    private AdLoader adLoader;
    /**
     * Created from the first image ad; images[0] is the ad and images[1] the same picture with a
     * red border, the pressed look.
     */
    Button adBanner;
    private String[] storeUrls = {"http://store.ovi.mobi/content/250717",
        "http://store.ovi.mobi/content/260452",
        "http://store.ovi.mobi/content/252616"};
    private boolean adPending;
    /**
     * Read by sin() for whole-degree angles 0 to 90; the last entry is 16384, which is why
     * movement code multiplies a distance by a result and shifts right by 14.
     */
    private static short[] sinTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997,
        2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334,
        5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438,
        8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963,
        11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911,
        13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466,
        14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582,
        15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225,
        16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};

    static {
        // tangent table for 0..45 degrees scaled by 1024; not used
        short[] tanTable = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333,
            353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829,
            859, 890, 922, 955, 989, 1024};
    }

    /**
     * Sets up the text renderer and ScreenManager, shows the first ScreenManager screen, starts
     * the game thread and sends an ad request.
     */
    public GameCanvas(SpeedUpMidlet midlet) {
        super();
        // Full-screen mode is set before getWidth and getHeight are read, so they report the
        // full-screen size.
        setFullScreenMode(true);
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        // Layout constants, independent of the real size held in width and height.
        screenWidth = 400;
        screenHeight = 240;                  //default is 400 x 240

        if (screenManager == null) {
            if (textRenderer == null) {
                textRenderer = new TextRenderer();
            }
            screenManager = new ScreenManager(this, textRenderer);
        }

        random = new Random();

        // The state field is still 0 here, so the first frames of run hand input and ticking to
        // this screen.
        screenManager.setScreen(0);

        // The loop starts at once but only acts while the canvas is shown; until then it sleeps 60
        // ms per pass.
        gameThread = new Thread(this);
        gameThread.start();

        // A fresh property table goes with the request, and the AdRequest object is not kept.
        Hashtable adProperties = new Hashtable();
        adProperties.put("appId", "YOUR_APP_ID");
        new AdRequest(midlet, adProperties);
    }

    /**
     * Recomputes the banner position, then replaces adLoader with a new one and starts loading.
     * setState calls it on every state change and run every 500 ticks, so replies from older
     * loaders are dropped by the source check in onAdReceived.
     */
    public final void startAd() {
        refreshAdLayout();
        adLoader = new AdLoader(this);
        adLoader.load();
    }

    /**
     * Builds the pressed look of the banner: a copy of the ad image with a 1 px red border in
     * images[1]. The banner is created once and sized from the first image received; a later ad
     * replaces its image.
     */
    public final void onAdReceived(Object source) {
        System.out.println("==========vservAdReceived==========");
        // Only the current loader counts; a reply from an earlier loader still reaches the layout
        // refresh at the end.
        if (source == adLoader) {
            if (((AdLoader) source).getType().equals("image")) {
                Image image = (Image) ((AdLoader) source).getAd();
                if (adBanner == null) {
                    // The first banner sits at the bottom-left of the layout, flush with its lower
                    // edge; later ads only swap its image.
                    adBanner = new Button(0, screenHeight - image.getHeight(), image, null);
                } else {
                    adBanner.images[0] = image;
                }
                // The pressed image is rebuilt for every ad, so it always matches images[0].
                Image img = Image.createImage(adBanner.width, adBanner.height);
                Graphics g = img.getGraphics();
                g.drawImage(adBanner.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xff0000);
                // The rectangle is width - 1 by height - 1 because drawRect covers one pixel more
                // than its size; this keeps the border inside the image.
                g.drawRect(0, 0, adBanner.width - 1, adBanner.height - 1);
                adBanner.images[1] = img;
                adPending = false;
            } else if (((AdLoader) source).getType().equals("text")) {
                ((AdLoader) source).getAd();
            }
        }
        // Runs for every callback, so a newly made banner moves to the top position when the
        // current state allows it.
        refreshAdLayout();
    }

    public final void onAdFailed() {
        System.out.println("==========vservAdFailed==========");
    }

    /**
     * Moves the banner only in the listed states; otherwise it keeps its last position, which for
     * a new banner is the bottom-left corner.
     */
    public final void refreshAdLayout() {
        if (adBanner != null) {
            if (!(screenManager.state == 1 || state == 4
                    || screenManager.state == 3
                    || screenManager.state == 4
                    || screenManager.state == 5)) {
                return;
            }

            // Centres the banner in the layout width minus 55 pixels, one pixel from the top: a
            // 200-pixel banner gets x = (400 - 255) >> 1 = 72.
            adBanner.setPosition((screenWidth - (adBanner.width + 55)) >> 1, 1);
        }
    }

    /**
     * Returns true when the banner takes the release, and then calls pollAd; pointerReleased calls
     * it only when no other button took the release and play is not running.
     */
    private boolean clickAd(int x, int y) {
        boolean ret = false;

        if (adBanner != null && (ret = adBanner.handleRelease(x, y))) {
            pollAd();
        }
        return ret;
    }

    /**
     * Destroys the current loader once it reports loaded; any exception is printed and swallowed.
     */
    public final void pollAd() {
        try {
            if (adLoader != null && adLoader.loaded) {
                adLoader.destroy();
            }

            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Enters the loading screen through setState(5), which sets busy and starts GameLoopTask.
     */
    public final void showIntro() {
        setState(5);
    }

    /**
     * Returns the sine of a whole-degree angle, scaled so that 90 degrees gives 16384, by folding
     * every quadrant onto the 0..90 table. Callers pass 90 - angle for the X part, so angles
     * 25..155 become -65..65.
     */
    private static int sin(int angle) {
        if (angle < 0) {
            // The Java remainder keeps the dividend's sign, so -30 % 360 is -30 and adding 360
            // gives 330, which takes the last branch and returns -sinTable[30].
            angle = angle % 360 + 360;
        } else if (angle > 360) {
            // Exactly 360 is not reduced; it reaches the last branch as -sinTable[0], which is 0.
            angle = angle % 360;
        }
        if (angle < 91) {
            return sinTable[angle];
        } else if (angle < 181) {
            return sinTable[180 - angle];
        } else if (angle < 271) {
            // 181..270 negate the mirrored first-quadrant value.
            return -sinTable[angle - 180];
        } else {
            return -sinTable[360 - angle];
        }
    }

    /**
     * Drops the references to every play-screen image so the garbage collector can reclaim them
     * before other images load. It reads the length of each image array with no null check, so it
     * may only run while those arrays are loaded; afterwards the null checks in run and paint skip
     * all play movement and drawing.
     */
    private void releaseImages() {
        backgroundImage = null;
        scoreLabel = null;
        colonImage = null;
        kmImage = null;
        fadeInImage = null;
        fadeOutImage = null;
        // Collects once after the large single images are dropped and again at the end.
        System.gc();
        menuBackground = null;
        if (playAgainButton != null) {
            playAgainButton.images[0] = null;
            playAgainButton.images[1] = null;
            playAgainButton = null;
        }
        timeIcon = null;
        lifeIcon = null;
        emptyHeart = null;
        fullHeart = null;
        playerImage = null;
        playerSprite = null;
        // Each element is cleared as well as the array, so the images are freed even where the
        // array itself is still referenced.
        for (byte idx = 0; idx < duckImages.length; idx++) {
            duckImages[idx] = null;
        }
        duckImages = null;
        for (byte idx = 0; idx < ballImages.length; idx++) {
            ballImages[idx] = null;
        }
        ballImages = null;
        for (byte idx = 0; idx < kiteImages.length; idx++) {
            kiteImages[idx] = null;
        }
        kiteImages = null;
        for (byte idx = 0; idx < planeImages.length; idx++) {
            planeImages[idx] = null;
        }
        planeImages = null;
        for (byte idx = 0; idx < explosionImages.length; idx++) {
            explosionImages[idx] = null;
        }
        explosionImages = null;
        for (byte idx = 0; idx < puffImages.length; idx++) {
            puffImages[idx] = null;
        }
        puffImages = null;
        leftArrowImages[0] = null;
        leftArrowImages[1] = null;
        leftArrowImages = null;
        rightArrowImages[0] = null;
        rightArrowImages[1] = null;
        rightArrowImages = null;
        for (byte idx = 0; idx < ropeImages.length; idx++) {
            ropeImages[idx] = null;
        }
        ropeImages = null;
        wheelImages[0] = null;
        wheelImages[1] = null;
        System.gc();
    }

    /**
     * Moves the back button to the top-right corner of the real canvas and starts GameLoopTask on
     * its own thread, which then runs beside the main loop.
     */
    private void launchGameLoop() {
        if (backButton != null) {
            backButton.setPosition(width - 51, 0);
        }
        new Thread(new GameLoopTask(this)).start();
    }

    /**
     * Does the work for entering a state, then stores it and requests a new ad. The field is
     * written only after the switch, so code inside still sees the old state; for 4 the play
     * images are released while state is still 1, and paint relies on its backgroundImage check to
     * draw nothing meanwhile.
     */
    private void setState(int state) {
        switch (state) {
            case 0:
                // Shows ScreenManager screen 1 and clears any queued key so it is not replayed on
                // the menu.
                screenManager.setScreen(1);
                pendingKey = 0;
                break;
            case 4:
                // Play images go first, so their memory is free for the game-over images loaded
                // below.
                releaseImages();
                // tick restarts so the game-over buttons ignore input for the next 10 frames.
                tick = 0;
                scoreMinutes = minutes;
                scoreSeconds = seconds;
                screenManager.onGameOver();
                System.out.println("highScore1:" + highScoreMinutes);
                System.out.println("highScore2:" + highScoreSeconds);
                // The longer time wins by minutes first; on equal minutes seconds decide, and an
                // exact tie is no record. Example: 3 minutes 200 against a best of 3 minutes 150
                // becomes the new best and is saved.
                if (scoreMinutes > highScoreMinutes) {
                    highScoreMinutes = scoreMinutes;
                    highScoreSeconds = scoreSeconds;
                    newRecord = true;
                    screenManager.saveSettings();
                } else if (scoreMinutes == highScoreMinutes) {
                    if (scoreSeconds > highScoreSeconds) {
                        highScoreMinutes = scoreMinutes;
                        highScoreSeconds = scoreSeconds;
                        newRecord = true;
                        screenManager.saveSettings();
                    } else {
                        newRecord = false;
                    }
                } else {
                    newRecord = false;
                }
                try {
                    // The menu background is kept across rounds once loaded; the other three
                    // images are loaded each time.
                    if (menuBackground == null) {
                        menuBackground = Image.createImage("/res/menu/menuBg.jpg");
                    }
                    distanceImage = Image.createImage("/res/distanceCovered.png");
                    newRecordImage = Image.createImage("/res/new_record.png");
                    kmImage = Image.createImage("/res/kms1.png");
                    midlet.vibrate();
                    if (newRecord) {
                        // The play-again button sits 56 pixels above the bottom after a record and
                        // 76 otherwise; it is only created when missing, so an existing one keeps
                        // its earlier position.
                        if (playAgainButton == null) {
                            playAgainButton = new Button(screenWidth - 193, (screenHeight - 56), "/res/playagain0.png", "/res/playagain1.png");
                        }
                        if (backButton != null) {
                            backButton.state = 0;
                        }
                    } else {
                        if (playAgainButton == null) {
                            playAgainButton = new Button(screenWidth - 193, (screenHeight - 76), "/res/playagain0.png", "/res/playagain1.png");
                        }
                        if (backButton != null) {
                            backButton.state = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingKey = 0;
                break;
            case 5:
                // busy blocks input, and after 3 frames painting, while launchGameLoop starts the
                // loading task.
                busy = true;
                pendingKey = 0;
                tick = 0;

                launchGameLoop();
                break;
        }
        this.state = state;
        // Every change of state asks for a fresh ad.
        startAd();
    }

    /**
     * Resets a run: lane geometry, full fuel and lives, speed 2, three ducks, timer zero, and
     * every obstacle and effect slot free. playerImage must be loaded before the call, since the
     * player start position uses its size.
     */
    public final void initLevel(int level) {
        laneWidth = 134;
        // Centres the 134-pixel lane in the 400-pixel layout and moves it 10 left: ((400 - 134) >>
        // 1) - 10 = 123, which also becomes baseX.
        scrollX = ((screenWidth - laneWidth) >> 1) - 10;
        laneY = 58;
        maxAngle = 155;
        minAngle = 25;
        baseX = scrollX;
        fuel = 40;
        lives = 20;
        scrollSpeed = 2;
        hitFlash = false;
        duckCount = 3;
        minutes = 0;
        seconds = 0;
        newRecord = false;
        speedingUp = true;
        // The player starts centred horizontally, 20 pixels above the bottom edge.
        playerX = (screenWidth >> 1) - (playerImage.getWidth() >> 1);
        playerY = screenHeight - playerImage.getHeight() - 20;
        // Obstacle arrays are made on the first call and reused after; only angle and frame are
        // reset, because an angle of -1 alone tells run the slot is free to respawn on the next
        // frame.
        if (duckX == null) {
            duckX = new int[15];
            duckY = new int[duckX.length];
            duckAngle = new int[duckX.length];
            duckFrame = new int[duckX.length];
            duckOffsetX = new int[duckX.length];
            duckBaseY = new int[duckY.length];
            duckSpeed = new int[duckY.length];
        }
        for (byte idx = 0; idx < duckAngle.length; idx++) {
            duckAngle[idx] = -1;
            duckFrame[idx] = -1;
        }
        if (kiteX == null) {
            kiteX = new int[3];
            kiteY = new int[kiteX.length];
            kiteAngle = new int[kiteX.length];
            kiteFrame = new int[kiteX.length];
            kiteOffsetX = new int[kiteX.length];
            kiteBaseY = new int[kiteX.length];
            kiteSpeed = new int[kiteX.length];
        }
        if (planeX == null) {
            planeX = new int[3];
            planeY = new int[planeX.length];
            planeAngle = new int[planeX.length];
            planeFrame = new int[planeX.length];
            planeOffsetX = new int[planeX.length];
            planeBaseY = new int[planeX.length];
            planeSpeed = new int[planeX.length];
        }
        if (ballX == null) {
            ballX = new int[2];
            ballY = new int[ballX.length];
            ballAngle = new int[ballX.length];
            ballFrame = new int[ballX.length];
            ballOffsetX = new int[ballX.length];
            ballBaseY = new int[ballX.length];
            ballSpeed = new int[ballX.length];
        }
        // One loop covers kites and planes, both 3 long, plus the 2 ball slots behind the index
        // check.
        for (byte idx = 0; idx < kiteAngle.length; idx++) {
            kiteAngle[idx] = -1;
            kiteFrame[idx] = -1;
            planeAngle[idx] = -1;
            planeFrame[idx] = -1;
            if (idx < ballAngle.length) {
                ballAngle[idx] = -1;
                ballFrame[idx] = -1;
            }
        }
        // Effect arrays are made anew on each call, and all their slots start idle at -1.
        puffX = new int[3];
        puffY = new int[puffX.length];
        puffFrame = new byte[puffX.length];
        explodeX = new int[3];
        explodeY = new int[explodeX.length];
        explodeFrame = new byte[explodeX.length];
        for (byte idx = 0; idx < explodeFrame.length; idx++) {
            explodeFrame[idx] = -1;
            if (idx < puffFrame.length) {
                puffFrame[idx] = -1;
            }
        }
        this.level = level;
    }

    /**
     * Main loop, one pass per frame of at least 60 ms: input first, then movement, spawning,
     * collisions, timer and difficulty for the current state, then a repaint request.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            // Start of the frame, turned into its elapsed time before the sleep.
            lastFrameTime = System.currentTimeMillis();
            try {
                if (isShown()) {
                    tick++;
                    // Every 500 frames a new ad is requested and the counter restarts at 1, not 0,
                    // so the next request is another 499 frames away; events that reset tick to 0
                    // push it further.
                    if (tick % 500 == 0) {
                        startAd();
                        tick = 1;
                    }
                    // Input arriving during a transition is dropped, not kept for later.
                    if (busy) {
                        pendingKey = 0;
                    } else {
                        switch (state) {
                            case 0:
                                // pendingKey is passed on without being cleared here.
                                screenManager.handleKey(pendingKey);
                                break;
                            case 1:
                                if (pendingKey == leftSoftKey) {
                                    pendingKey = 0;
                                } else if (pendingKey == rightSoftKey) {
                                    busy = true;
                                    releaseImages();
                                    screenManager.screenX = 0;
                                    screenManager.continueEnabled = true;
                                    screenManager.setScreen(1);
                                    setState(0);
                                    busy = false;
                                    pendingKey = 0;
                                } else if (pendingKey == Canvas.KEY_NUM1) {
                                    scrollX--;
                                } else if (pendingKey == Canvas.KEY_NUM4) {

                                    // Moves the player by 2 + dragSpeed and then raises dragSpeed,
                                    // so holding the key accelerates: at scrollSpeed 2 the steps
                                    // are 2, 4, 6, 8 pixels. Once the player's centre is left of
                                    // the layout centre the lane slides right by dragSpeed, up to
                                    // baseX + 65.
                                    if (playerImage != null) {
                                        playerX -= 2 + dragSpeed;
                                        if (playerX < 0) {
                                            playerX = 0;
                                        }
                                        dragSpeed += scrollSpeed;
                                        // The cap of 100 keeps the byte well below its 127 limit,
                                        // since at most 5 is added per frame.
                                        if (dragSpeed > 100) {
                                            dragSpeed = 100;
                                        }
                                        if ((playerX + (playerImage.getWidth() >> 1)) < (screenWidth >> 1)) {
                                            if (scrollX < baseX + 65) {
                                                scrollX += dragSpeed;
                                                if (scrollX > baseX + 65) {
                                                    scrollX = baseX + 65;
                                                }
                                            }
                                        }
                                    }
                                } else if (pendingKey == Canvas.KEY_NUM3) {
                                    scrollX++;
                                } else if (pendingKey == Canvas.KEY_NUM6) {
                                    // Mirror of the left move: clamped at the right edge, and once
                                    // the player's centre is right of the layout centre the lane
                                    // slides left by dragSpeed, down to baseX - 65.
                                    if (playerImage != null) {
                                        playerX += 2 + dragSpeed;
                                        if ((playerX + playerImage.getWidth()) > screenWidth) {
                                            playerX = screenWidth - playerImage.getWidth();
                                        }
                                        dragSpeed += scrollSpeed;
                                        if (dragSpeed > 100) {
                                            dragSpeed = 100;
                                        }
                                        if ((playerX + (playerImage.getWidth() >> 1)) > (screenWidth >> 1)) {
                                            if (scrollX > baseX - 65) {
                                                scrollX -= dragSpeed;
                                                if (scrollX < baseX - 65) {
                                                    scrollX = baseX - 65;
                                                }
                                            }
                                        }
                                    }
                                } else if (pendingKey == Canvas.KEY_NUM2) {
                                    pendingKey = 0;
                                } else if (pendingKey == Canvas.KEY_NUM5) {
                                    pendingKey = 0;
                                }
                                break;

                            case 4:
                                // tick was reset to 0 on entering game over, so the buttons act
                                // only from the 11th frame on.
                                if (tick > 10) {
                                    if (pendingKey == leftSoftKey) {
                                        // Play again: busy is set and a paint is forced at once
                                        // with tick 0, so paint still draws and shows the logo in
                                        // place of the buttons; tick is then set to 10, so later
                                        // paints stop while loading runs.
                                        screenManager.fadeComplete = true;
                                        busy = true;
                                        pendingKey = 0;
                                        tick = 0;
                                        repaint();
                                        serviceRepaints();
                                        try {
                                            Thread.sleep(10);
                                        } catch (Exception ex) {
                                        }
                                        tick = 10;
                                        // Game-over images are dropped before the next round loads
                                        // its own.
                                        menuBackground = null;
                                        distanceImage = null;
                                        newRecordImage = null;
                                        if (playAgainButton != null) {
                                            playAgainButton.images[0] = null;
                                            playAgainButton.images[1] = null;
                                            playAgainButton = null;
                                        }

                                        level = 1;
                                        launchGameLoop();
                                    } else if (pendingKey == rightSoftKey) {
                                        menuBackground = null;
                                        distanceImage = null;
                                        newRecordImage = null;
                                        if (playAgainButton != null) {
                                            playAgainButton.images[0] = null;
                                            playAgainButton.images[1] = null;
                                            playAgainButton = null;
                                        }
                                        System.gc();

                                        screenManager.continueEnabled = false;
                                        setState(0);
                                    }
                                }
                                // Any other key on the game-over screen is discarded.
                                pendingKey = 0;
                                break;
                            case 5: {
                                // Key 5, also posted by any pointer release on this screen,
                                // switches straight to play without going through setState.
                                if (pendingKey == KEY_NUM5) {
                                    state = 1;
                                }
                                pendingKey = 0;
                            }
                            break;
                        }
                    }

                    switch (state) {
                        case 0:
                            // Menu screens get one tick per frame.
                            screenManager.onTick();
                            break;
                        case 1:
                            // Ducks update only while their images are loaded; releaseImages
                            // clears them, which stops this block at once.
                            if (duckImages != null) {
                                for (byte idx = 0; idx < duckCount; idx++) {
                                    if (duckAngle[idx] >= 0) {
                                        // Phase one: above laneY - 40 the slot tracks the lane
                                        // sideways through its offset and falls scrollSpeed pixels
                                        // per frame.
                                        if (duckY[idx] < laneY - 40) {
                                            duckX[idx] = duckOffsetX[idx] + scrollX;
                                            duckY[idx] += scrollSpeed;
                                        } else {
                                            // Phase two: speed grows every frame by scrollSpeed,
                                            // by |angle - 90| / 40 (integer, so 0 within 40
                                            // degrees of vertical and at most 1 within the clamp),
                                            // and by half the image index, so obstacles speed up
                                            // as they come down.
                                            duckSpeed[idx] += scrollSpeed + Math.abs((duckAngle[idx] - 90) / 40) + (duckFrame[idx] >> 1);
                                            // Position is the phase-two start plus speed along the
                                            // angle, scaled back by >> 14; angles under 90 give a
                                            // positive sin(90 - angle) and drift right, angles
                                            // over 90 drift left. At angle 90 and speed 2 the step
                                            // is (2 * 16384) >> 14 = 2 pixels straight down.
                                            duckX[idx] = duckOffsetX[idx] + scrollX + ((duckSpeed[idx] * sin(90 - duckAngle[idx])) >> 14);
                                            duckY[idx] = duckBaseY[idx] + ((duckSpeed[idx] * sin(duckAngle[idx])) >> 14);
                                            // The image index grows with depth: the 240 - 40 - 58
                                            // = 142-pixel band is split evenly among the images.
                                            // With 4 images each covers 35 pixels, and Y = 108
                                            // gives (108 + 20 - 58) / 35 = 2; the result is
                                            // clamped to the array.
                                            duckFrame[idx] = (duckY[idx] + 20 - laneY) / ((screenHeight - 40 - laneY) / duckImages.length);
                                            if (duckFrame[idx] > duckImages.length - 1) {
                                                duckFrame[idx] = duckImages.length - 1;
                                            } else if (duckFrame[idx] < 0) {
                                                duckFrame[idx] = 0;
                                            }
                                            // A slot that leaves the bottom or either side is
                                            // freed and respawns on the next frame.
                                            if (duckY[idx] > screenHeight || ((duckX[idx] + (duckImages[duckFrame[idx]]).getWidth()) < 0) || duckX[idx] > screenWidth) {
                                                duckAngle[idx] = -1;
                                            }
                                        }
                                    } else {
                                        // Respawn at a random X inside the lane, at least 10
                                        // pixels in from its left edge; Math.abs of the remainder
                                        // gives 0 up to the divisor minus one.
                                        duckX[idx] = scrollX + 10 + Math.abs(random.nextInt() % (laneWidth - 20 - ((duckImages[0]).getWidth() >> 2)));
                                        duckY[idx] = laneY - 40;
                                        duckAngle[idx] = 90;
                                        duckFrame[idx] = 0;
                                        // Offset and base Y are taken before the spacing loop
                                        // moves Y, so phase two always starts from the laneY - 40
                                        // line.
                                        duckOffsetX[idx] = duckX[idx] - scrollX;
                                        duckBaseY[idx] = duckY[idx];
                                        duckSpeed[idx] = 0;

                                        boolean spaced;
                                        // Pushes the new duck above any active duck or ball closer
                                        // than 20 + 5 * scrollSpeed pixels vertically (30 at speed
                                        // 2), and checks again until none is. Each move puts Y the
                                        // gap above the other slot, always higher than before, so
                                        // the loop ends.
                                        do {
                                            spaced = true;
                                            for (byte idx2 = 0; idx2 < duckCount; idx2++) {
                                                if (idx2 != idx && duckAngle[idx2] >= 0) {
                                                    if (Math.abs(duckY[idx] - duckY[idx2]) < 20 + scrollSpeed * 5) {
                                                        duckY[idx] = duckY[idx2] - (20 + scrollSpeed * 5);
                                                        spaced = false;
                                                    }
                                                }
                                            }
                                            for (byte idx2 = 0; idx2 < ballAngle.length; idx2++) {
                                                if (ballAngle[idx2] >= 0) {
                                                    if (Math.abs(duckY[idx] - ballY[idx2]) < 20 + scrollSpeed * 5) {
                                                        duckY[idx] = ballY[idx2] - (20 + scrollSpeed * 5);
                                                        spaced = false;
                                                    }
                                                }
                                            }
                                        } while (!spaced);

                                        // Turns the starting angle of 90 away from the lane centre
                                        // by one degree per pixel of distance, so obstacles fan
                                        // outward: with the centre at scrollX + 67, a duck at
                                        // scrollX + 30 gets 127 and drifts left, one at scrollX +
                                        // 110 gets 47 and drifts right. The clamp keeps 25..155.
                                        if (duckX[idx] < scrollX + (laneWidth >> 1)) {
                                            duckAngle[idx] += Math.abs(duckX[idx] - (scrollX + (laneWidth >> 1)));
                                        } else {
                                            duckAngle[idx] -= Math.abs(duckX[idx] - (scrollX + (laneWidth >> 1)));
                                        }
                                        if (duckAngle[idx] > maxAngle) {
                                            duckAngle[idx] = maxAngle;
                                        } else if (duckAngle[idx] < minAngle) {
                                            duckAngle[idx] = minAngle;
                                        }
                                    }
                                }
                            }
                            // Kites move like ducks but switch phase at laneY - 45 and use Y + 40
                            // for the image index.
                            if (kiteImages != null) {
                                for (byte idx = 0; idx < kiteAngle.length; idx++) {
                                    if (kiteAngle[idx] >= 0) {
                                        if (kiteY[idx] < laneY - 45) {
                                            kiteY[idx] += scrollSpeed;
                                            kiteX[idx] = kiteOffsetX[idx] + scrollX;
                                        } else {
                                            kiteSpeed[idx] += scrollSpeed + Math.abs((kiteAngle[idx] - 90) / 40) + (kiteFrame[idx] >> 1);
                                            kiteX[idx] = kiteOffsetX[idx] + scrollX + ((kiteSpeed[idx] * sin(90 - kiteAngle[idx])) >> 14);
                                            kiteY[idx] = kiteBaseY[idx] + ((kiteSpeed[idx] * sin(kiteAngle[idx])) >> 14);
                                            kiteFrame[idx] = (kiteY[idx] + 40 - laneY) / ((screenHeight - 40 - laneY) / kiteImages.length);
                                            if (kiteFrame[idx] > kiteImages.length - 1) {
                                                kiteFrame[idx] = kiteImages.length - 1;
                                            } else if (kiteFrame[idx] < 0) {
                                                kiteFrame[idx] = 0;
                                            }
                                            if (kiteY[idx] > screenHeight || ((kiteX[idx] + (kiteImages[kiteFrame[idx]]).getWidth()) < 0) || kiteX[idx] > screenWidth) {
                                                kiteAngle[idx] = -1;
                                            }
                                        }
                                    } else if ((minutes > 15 || fuel < 20 || Math.abs(random.nextInt() % 500) == 5)
                                            && (Math.abs(random.nextInt() % 50) < 5 || fuel < 10)) {
                                        kiteX[idx] = scrollX + 10 + Math.abs(random.nextInt() % (laneWidth - 25 - ((kiteImages[0]).getWidth() >> 2)));
                                        kiteY[idx] = laneY - 45;
                                        kiteAngle[idx] = 90;
                                        kiteFrame[idx] = 0;
                                        kiteOffsetX[idx] = kiteX[idx] - scrollX;
                                        kiteBaseY[idx] = kiteY[idx];
                                        kiteSpeed[idx] = 0;

                                        // The kite starts up to 399 pixels above the lane line, so
                                        // it stays hidden for a random time before it appears.
                                        kiteY[idx] -= Math.abs(random.nextInt() % 400);

                                        // A single pass moves the kite above nearby ducks (gap 50
                                        // + 5 * scrollSpeed) and balls (gap 40 + 5 * scrollSpeed);
                                        // unlike a duck it is not rechecked after a move.
                                        for (byte idx2 = 0; idx2 < duckCount; idx2++) {
                                            if (duckAngle[idx2] >= 0) {
                                                if (Math.abs(kiteY[idx] - duckY[idx2]) < 50 + scrollSpeed * 5) {
                                                    kiteY[idx] = duckY[idx2] - (50 + scrollSpeed * 5);
                                                }
                                            }
                                        }
                                        for (byte idx2 = 0; idx2 < ballAngle.length; idx2++) {
                                            if (ballAngle[idx2] >= 0) {
                                                if (Math.abs(kiteY[idx] - ballY[idx2]) < 40 + scrollSpeed * 5) {
                                                    kiteY[idx] = ballY[idx2] - (40 + scrollSpeed * 5);
                                                }
                                            }
                                        }

                                        if (kiteX[idx] < scrollX + (laneWidth >> 1)) {
                                            kiteAngle[idx] += Math.abs(kiteX[idx] - (scrollX + (laneWidth >> 1)));
                                        } else {
                                            kiteAngle[idx] -= Math.abs(kiteX[idx] - (scrollX + (laneWidth >> 1)));
                                        }
                                        if (kiteAngle[idx] > maxAngle) {
                                            kiteAngle[idx] = maxAngle;
                                        } else if (kiteAngle[idx] < minAngle) {
                                            kiteAngle[idx] = minAngle;
                                        }
                                    }
                                }
                            }
                            // Planes move like kites.
                            if (planeImages != null) {
                                for (byte idx = 0; idx < planeAngle.length; idx++) {
                                    if (planeAngle[idx] >= 0) {
                                        if (planeY[idx] < laneY - 45) {
                                            planeY[idx] += scrollSpeed;
                                            planeX[idx] = planeOffsetX[idx] + scrollX;
                                        } else {
                                            planeSpeed[idx] += scrollSpeed + Math.abs((planeAngle[idx] - 90) / 40) + (planeFrame[idx] >> 1);
                                            planeX[idx] = planeOffsetX[idx] + scrollX + ((planeSpeed[idx] * sin(90 - planeAngle[idx])) >> 14);
                                            planeY[idx] = planeBaseY[idx] + ((planeSpeed[idx] * sin(planeAngle[idx])) >> 14);
                                            planeFrame[idx] = (planeY[idx] + 40 - laneY) / ((screenHeight - 40 - laneY) / planeImages.length);
                                            if (planeFrame[idx] > planeImages.length - 1) {
                                                planeFrame[idx] = planeImages.length - 1;
                                            } else if (planeFrame[idx] < 0) {
                                                planeFrame[idx] = 0;
                                            }
                                            if (planeY[idx] > screenHeight || ((planeX[idx] + (planeImages[planeFrame[idx]]).getWidth()) < 0) || planeX[idx] > screenWidth) {
                                                planeAngle[idx] = -1;
                                            }
                                        }
                                    } else if ((minutes > 15 || lives < 20 || Math.abs(random.nextInt() % 800) == 5)
                                            && (Math.abs(random.nextInt() % 50) < 10 || lives < 10)) {
                                        planeX[idx] = scrollX + 10 + Math.abs(random.nextInt() % (laneWidth - 25 - ((planeImages[0]).getWidth() >> 2)));
                                        planeY[idx] = laneY - 45;
                                        planeAngle[idx] = 90;
                                        planeFrame[idx] = 0;
                                        planeOffsetX[idx] = planeX[idx] - scrollX;
                                        planeBaseY[idx] = planeY[idx];
                                        planeSpeed[idx] = 0;

                                        // Starts up to 599 pixels above the lane line, with no
                                        // spacing checks.
                                        planeY[idx] -= Math.abs(random.nextInt() % 600);
                                        if (planeX[idx] < scrollX + (laneWidth >> 1)) {
                                            planeAngle[idx] += Math.abs(planeX[idx] - (scrollX + (laneWidth >> 1)));
                                        } else {
                                            planeAngle[idx] -= Math.abs(planeX[idx] - (scrollX + (laneWidth >> 1)));
                                        }
                                        if (planeAngle[idx] > maxAngle) {
                                            planeAngle[idx] = maxAngle;
                                        } else if (planeAngle[idx] < minAngle) {
                                            planeAngle[idx] = minAngle;
                                        }
                                    }
                                }
                            }
                            // Balls appear only after minute 4 and then move like ducks.
                            if (minutes > 4 && ballImages != null) {
                                for (byte idx = 0; idx < ballAngle.length; idx++) {
                                    if (ballAngle[idx] >= 0) {
                                        if (ballY[idx] < laneY - 40) {
                                            ballX[idx] = ballOffsetX[idx] + scrollX;
                                            ballY[idx] += scrollSpeed;
                                        } else {
                                            ballSpeed[idx] += scrollSpeed + Math.abs((ballAngle[idx] - 90) / 40) + (ballFrame[idx] >> 1);
                                            ballX[idx] = ballOffsetX[idx] + scrollX + ((ballSpeed[idx] * sin(90 - ballAngle[idx])) >> 14);
                                            ballY[idx] = ballBaseY[idx] + ((ballSpeed[idx] * sin(ballAngle[idx])) >> 14);
                                            ballFrame[idx] = (ballY[idx] + 20 - laneY) / ((screenHeight - 40 - laneY) / ballImages.length);
                                            if (ballFrame[idx] > ballImages.length - 1) {
                                                ballFrame[idx] = ballImages.length - 1;
                                            } else if (ballFrame[idx] < 0) {
                                                ballFrame[idx] = 0;
                                            }
                                            if (ballY[idx] > screenHeight || ((ballX[idx] + (ballImages[ballFrame[idx]]).getWidth()) < 0) || ballX[idx] > screenWidth) {
                                                ballAngle[idx] = -1;
                                            }
                                        }
                                    } else {
                                        ballX[idx] = scrollX + 10 + Math.abs(random.nextInt() % (laneWidth - 20 - ((ballImages[0]).getWidth() >> 2)));
                                        ballY[idx] = laneY - 40;
                                        ballAngle[idx] = 90;
                                        ballFrame[idx] = 0;
                                        ballOffsetX[idx] = ballX[idx] - scrollX;
                                        ballBaseY[idx] = ballY[idx];
                                        ballSpeed[idx] = 0;

                                        // Starts up to 199 pixels above the lane line; one pass
                                        // then spaces it 40 + 5 * scrollSpeed pixels above nearby
                                        // ducks and other balls.
                                        ballY[idx] -= Math.abs(random.nextInt() % 200);

                                        for (byte idx2 = 0; idx2 < duckCount; idx2++) {
                                            if (duckAngle[idx2] >= 0) {
                                                if (Math.abs(ballY[idx] - duckY[idx2]) < 40 + scrollSpeed * 5) {
                                                    ballY[idx] = duckY[idx2] - (40 + scrollSpeed * 5);
                                                }
                                            }
                                        }
                                        for (byte idx2 = 0; idx2 < ballAngle.length; idx2++) {
                                            if (idx2 != idx && ballAngle[idx2] >= 0) {
                                                if (Math.abs(ballY[idx] - ballY[idx2]) < 40 + scrollSpeed * 5) {
                                                    ballY[idx] = ballY[idx2] - (40 + scrollSpeed * 5);
                                                }
                                            }
                                        }

                                        if (ballX[idx] < scrollX + (laneWidth >> 1)) {
                                            ballAngle[idx] += Math.abs(ballX[idx] - (scrollX + (laneWidth >> 1)));
                                        } else {
                                            ballAngle[idx] -= Math.abs(ballX[idx] - (scrollX + (laneWidth >> 1)));
                                        }
                                        if (ballAngle[idx] > maxAngle) {
                                            ballAngle[idx] = maxAngle;
                                        } else if (ballAngle[idx] < minAngle) {
                                            ballAngle[idx] = minAngle;
                                        }
                                    }
                                }
                            }
                            // Effects advance one image per frame and free their slot after the
                            // last image.
                            if (explosionImages != null) {
                                for (byte idx = 0; idx < explodeFrame.length; idx++) {
                                    if (explodeFrame[idx] >= 0) {
                                        explodeFrame[idx]++;
                                        if (explodeFrame[idx] >= explosionImages.length) {
                                            explodeFrame[idx] = -1;
                                        }
                                    }
                                }
                            }
                            if (puffImages != null) {
                                for (byte idx = 0; idx < puffFrame.length; idx++) {
                                    if (puffFrame[idx] >= 0) {
                                        puffFrame[idx]++;
                                        if (puffFrame[idx] >= puffImages.length) {
                                            puffFrame[idx] = -1;
                                        }
                                    }
                                }
                            }
                            // The arrow flicker swaps every second frame.
                            if ((tick % 2) == 0) {
                                if (flickerFrame == 0) {
                                    flickerFrame = 1;
                                } else {
                                    flickerFrame = 0;
                                }
                            }
                            // 6 - scrollSpeed is 4 at speed 2 and 1 at speed 5, never 0, since
                            // scrollSpeed stays at most 5.
                            if (ropeImages != null && tick % (6 - scrollSpeed) == 0) {
                                ropeFrame++;
                                if (ropeFrame >= ropeImages.length) {
                                    ropeFrame = 0;
                                }
                                if (wheelFrame == 0) {
                                    wheelFrame = 1;
                                } else {
                                    wheelFrame = 0;
                                }
                            }
                            // Collisions use pixel-level tests against each obstacle's current
                            // image; each kind handles at most one hit per frame because of the
                            // break after a hit.
                            if (playerSprite != null) {
                                if (duckImages != null) {
                                    // The sprite is placed offset from the drawn player image, and
                                    // placed again before each kind.
                                    playerSprite.setPosition(playerX + 20, playerY + 30);
                                    for (byte idx = 0; idx < duckCount; idx++) {
                                        if (duckAngle[idx] >= 0) {
                                            if (playerSprite.collidesWith(duckImages[duckFrame[idx]], duckX[idx], duckY[idx], true)) {
                                                duckAngle[idx] = -1;
                                                // A duck hit costs a life, shakes the player and
                                                // restarts tick, so hitFlash lasts three frames.
                                                lives--;
                                                hitFlash = true;
                                                midlet.playSound(0);
                                                midlet.vibrate();
                                                tick = 0;
                                                // Reaching zero lives switches to game over inside
                                                // this frame. The rest of the frame still runs; it
                                                // skips the images that setState(4) has just
                                                // released, and the fuel drop.
                                                if (lives <= 0) {
                                                    lives = 0;
                                                    setState(4);
                                                    refreshAdLayout();
                                                }
                                                // The puff takes the first idle slot; with all three
                                                // busy no puff is shown.
                                                for (byte idx2 = 0; idx2 < puffFrame.length; idx2++) {
                                                    if (puffFrame[idx2] == -1) {
                                                        puffX[idx2] = duckX[idx] - 30;
                                                        puffY[idx2] = duckY[idx];
                                                        puffFrame[idx2] = 0;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (kiteImages != null) {
                                    playerSprite.setPosition(playerX + 20, playerY + 30);
                                    for (byte idx = 0; idx < kiteAngle.length; idx++) {
                                        if (kiteAngle[idx] >= 0) {
                                            if (playerSprite.collidesWith(kiteImages[kiteFrame[idx]], kiteX[idx], kiteY[idx], true)) {
                                                kiteAngle[idx] = -1;
                                                // A kite adds 4 fuel, capped at 40: 38 becomes 42
                                                // and is cut to 40.
                                                fuel += 4;
                                                midlet.playSound(1);
                                                if (fuel > 40) {
                                                    fuel = 40;
                                                }
                                                for (byte idx2 = 0; idx2 < explodeFrame.length; idx2++) {
                                                    if (explodeFrame[idx2] == -1) {
                                                        explodeX[idx2] = kiteX[idx];
                                                        explodeY[idx2] = kiteY[idx];
                                                        explodeFrame[idx2] = 0;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (planeImages != null) {
                                    playerSprite.setPosition(playerX + 20, playerY + 30);
                                    for (byte idx = 0; idx < planeAngle.length; idx++) {
                                        if (planeAngle[idx] >= 0) {
                                            if (playerSprite.collidesWith(planeImages[planeFrame[idx]], planeX[idx], planeY[idx], true)) {
                                                planeAngle[idx] = -1;
                                                // A plane adds a life, capped at 20.
                                                lives++;
                                                midlet.playSound(1);
                                                if (lives > 20) {
                                                    lives = 20;
                                                }
                                                for (byte idx2 = 0; idx2 < explodeFrame.length; idx2++) {
                                                    if (explodeFrame[idx2] == -1) {
                                                        explodeX[idx2] = planeX[idx];
                                                        explodeY[idx2] = planeY[idx];
                                                        explodeFrame[idx2] = 0;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (ballImages != null) {
                                    playerSprite.setPosition(playerX + 20, playerY + 30);
                                    for (byte idx = 0; idx < ballAngle.length; idx++) {
                                        if (ballAngle[idx] >= 0) {
                                            if (playerSprite.collidesWith(ballImages[ballFrame[idx]], ballX[idx], ballY[idx], true)) {
                                                ballAngle[idx] = -1;
                                                // A ball hit works like a duck hit, with the puff
                                                // placed 30 pixels right of it instead of 30 left.
                                                lives--;
                                                hitFlash = true;
                                                midlet.playSound(0);
                                                midlet.vibrate();
                                                tick = 0;
                                                if (lives <= 0) {
                                                    lives = 0;
                                                    setState(4);
                                                    refreshAdLayout();
                                                }
                                                for (byte idx2 = 0; idx2 < puffFrame.length; idx2++) {
                                                    if (puffFrame[idx2] == -1) {
                                                        puffX[idx2] = ballX[idx] + 30;
                                                        puffY[idx2] = ballY[idx];
                                                        puffFrame[idx2] = 0;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Fuel drops by 1 every 64 ticks while the run goes on; a hit that
                            // ended it this frame has set tick to 0 too. With 60 ms frames, the
                            // full 40 lasts about 40 * 64 * 60 ms, roughly 154 s, without pickups.
                            if (state == 1 && (tick & 63) == 0) {
                                fuel--;
                                if (fuel <= 0) {
                                    fuel = 0;
                                    setState(4);
                                    refreshAdLayout();
                                }
                            }
                            // Three frames after the last hit reset tick, the shake ends.
                            if (tick > 3) {
                                hitFlash = false;
                            }
                            // Sets how often the run timer counts: at speed 2 or 3 on even frames,
                            // at 4 and 5 every frame (modulo 1 and the 0 case behave alike). With
                            // 60 ms frames, 1000 counts take about 120 s at the slow speeds and
                            // about 60 s at the fast ones.
                            if (scrollSpeed <= 3) {
                                frameDivisor = 2;
                            } else if (scrollSpeed == 4) {
                                frameDivisor = 1;
                            } else {
                                frameDivisor = 0;
                            }
                            if (frameDivisor == 0 || (frameDivisor > 0 && tick % frameDivisor == 0)) {
                                // A carry into minutes raises the duck count (2 + minutes / 4, so
                                // 7 at minute 20, capped at 15) and adjusts speed. From speed 2:
                                // minutes 5, 10, 15 give 3, 4, 5; minute 20 stays 5; minute 25
                                // flips direction first and drops to 4; 30 and 35 reach 3 and 2;
                                // minute 50 flips back and climbs again.
                                seconds++;
                                if (seconds >= 1000) {
                                    seconds = 0;
                                    minutes++;
                                    duckCount = (byte) (2 + (minutes / 4));
                                    if (duckCount > duckAngle.length) {
                                        duckCount = (byte) duckAngle.length;
                                    }
                                    if (minutes % 25 == 0) {
                                        speedingUp = !speedingUp;
                                    }
                                    if (minutes % 5 == 0) {
                                        if (speedingUp) {
                                            if (scrollSpeed < 5) {
                                                scrollSpeed++;
                                            }
                                        } else if (scrollSpeed > 2) {
                                            scrollSpeed--;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // Painting happens asynchronously; the loop only requests it.
                    repaint();
                    lastFrameTime = System.currentTimeMillis() - lastFrameTime;
                    // Sleeps the rest of the 60 ms; a frame that took longer goes straight on.
                    if (lastFrameTime < 60) {
                        Thread.sleep(60 - lastFrameTime);
                    }
                } else {
                    // Hidden: wait a frame before asking again. Without it the loop spins and, once
                    // compiled, may never see the canvas become current.
                    Thread.sleep(60);
                }
            } catch (Exception e) {
                // A failed frame is printed and the loop carries on; that pass skips its sleep.
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the screen for the current state from fields written by run; each branch checks the
     * images it needs, since run and setState release and load them while paint may be called.
     */
    public final void paint(Graphics g) {
        // While busy, drawing happens only while tick is 3 or less; on the loading screen the
        // ScreenManager background is dropped at that point to free memory.
        if (busy && tick > 3) {
            if (state == 5 && screenManager.menuBackground != null) {
                screenManager.menuBackground = null;
                System.gc();
            }
            return;
        }
        // The sky colour fills the whole real canvas before any state draws.
        g.setClip(0, 0, width, height);
        g.setColor(0x489DD6);
        g.fillRect(0, 0, width, height);
        switch (state) {
            case 0:
                screenManager.paint(g);
                // The banner shows over every menu screen except ScreenManager's state 0.
                if (adBanner != null && screenManager.state != 0) {
                    adBanner.draw(g);
                }
                break;

            case 5:
                if (busy) {
                    g.drawImage(screenManager.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The logo's centre is at x = 200 + (200 - logo width) / 2 + 20, so a
                    // 100-pixel logo is centred at 270, and it is vertically centred.
                    g.drawImage(screenManager.logoImage, ((screenWidth - 200) + ((200 - screenManager.logoImage.getWidth()) >> 1)) + 20,
                            screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                // not busy: draws the game screen below
            case 1:
            case 2:
                g.setFont(font);
                // Play drawing is clipped to the 400 by 240 layout.
                g.setClip(0, 0, screenWidth, screenHeight);
                // All play drawing, the back button included, depends on backgroundImage, which is
                // null while play images are not loaded.
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The wheel is drawn at the lane's shift from its start position, so it moves
                    // in step with the lane.
                    g.drawImage(wheelImages[wheelFrame], scrollX - baseX, laneY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(leftArrowImages[flickerFrame], scrollX - (leftArrowImages[0]).getWidth() + 20, laneY,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawImage(rightArrowImages[flickerFrame], scrollX + laneWidth + 5, laneY, Graphics.TOP | Graphics.LEFT);
                    if (duckImages != null) {
                        // Draws slot 0 of every kind, then slot 1, and so on, stopping at the
                        // first index no array covers; within an index, balls, ducks, kites,
                        // planes, puffs and explosions are drawn in that order. The limit of 50
                        // only bounds the loop.
                        for (byte idx = 0; idx < 50; idx++) {
                            boolean found = false;
                            // Balls draw only after minute 4, matching their update; slots still
                            // queued above the lane top stay hidden.
                            if (minutes > 4 && idx < ballAngle.length) {
                                if (ballAngle[idx] >= 0 && (ballFrame[idx]) >= 0 && ballY[idx] >= laneY - 45) {
                                    g.drawImage(ballImages[ballFrame[idx]], ballX[idx], ballY[idx], Graphics.TOP
                                            | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (idx < duckCount) {
                                // Ducks become visible at laneY - 30, 10 pixels below their spawn
                                // line; the other kinds at laneY - 45.
                                if (duckAngle[idx] >= 0 && (duckFrame[idx]) >= 0 && duckY[idx] >= laneY - 30) {
                                    g.drawImage(duckImages[duckFrame[idx]], duckX[idx], duckY[idx],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (idx < kiteAngle.length) {
                                if (kiteAngle[idx] >= 0 && (kiteFrame[idx]) >= 0 && kiteY[idx] >= laneY - 45) {
                                    g.drawImage(kiteImages[kiteFrame[idx]], kiteX[idx], kiteY[idx], Graphics.TOP
                                            | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (idx < planeAngle.length) {
                                if (planeAngle[idx] >= 0 && (planeFrame[idx]) >= 0 && planeY[idx] >= laneY - 45) {
                                    g.drawImage(planeImages[planeFrame[idx]], planeX[idx], planeY[idx],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (idx < puffFrame.length) {
                                if (puffFrame[idx] >= 0) {
                                    g.drawImage(puffImages[puffFrame[idx]], puffX[idx], puffY[idx],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (idx < explodeFrame.length) {
                                if (explodeFrame[idx] >= 0) {
                                    g.drawImage(explosionImages[explodeFrame[idx]], explodeX[idx], explodeY[idx],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                found = true;
                            }
                            if (!found) {
                                break;
                            }
                        }
                    }
                    if (playerImage != null) {
                        // During a hit the player is drawn up to 4 pixels off either way at
                        // random, since the remainder keeps the sign of nextInt.
                        if (hitFlash && state == 1) {
                            g.drawImage(playerImage, playerX
                                    - (random.nextInt() % 5), playerY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(playerImage, playerX, playerY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (ropeImages != null) {
                        g.drawImage(ropeImages[ropeFrame], playerX - 37, playerY + 22, Graphics.TOP | Graphics.LEFT);
                    }

                    if (scoreLabel != null) {
                        g.drawImage(lifeIcon, 2, 2, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(timeIcon, 2, 2 + lifeIcon.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                        // Below 3 lives the row is drawn only on even frames, so it blinks; 20
                        // heart slots are placed 4 pixels apart from x = 38.
                        if (lives < 3) {
                            if ((tick & 1) == 0) {
                                for (byte q = 0; q < 20; q++) {
                                    if (q < lives) {
                                        g.drawImage(fullHeart, 38 + (q << 2), 4, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.drawImage(emptyHeart, 38 + (q << 2), 4, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        } else {
                            for (byte q = 0; q < 20; q++) {
                                if (q < lives) {
                                    g.drawImage(fullHeart, 38 + (q << 2), 4, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(emptyHeart, 38 + (q << 2), 4, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        // Below 3 fuel this row blinks like the lives row.
                        if (fuel < 3) {
                            if ((tick & 1) == 0) {
                                for (byte q = 0; q < 20; q++) {
                                    // Each fuel heart stands for 2 units: 40 fuel fills all 20, 7
                                    // fuel fills 3.
                                    if (q < fuel >> 1) {
                                        g.drawImage(fullHeart, 38 + (q << 2), 2 + lifeIcon.getHeight() + 2 + 2, Graphics.TOP
                                                | Graphics.LEFT);
                                    } else {
                                        g.drawImage(emptyHeart, 38 + (q << 2), 2 + lifeIcon.getHeight() + 2 + 2, Graphics.TOP
                                                | Graphics.LEFT);
                                    }
                                }
                            }
                        } else {
                            for (byte q = 0; q < 20; q++) {
                                if (q < fuel >> 1) {
                                    g.drawImage(fullHeart, 38 + (q << 2), 2 + lifeIcon.getHeight() + 2 + 2, Graphics.TOP
                                            | Graphics.LEFT);
                                } else {
                                    g.drawImage(emptyHeart, 38 + (q << 2), 2 + lifeIcon.getHeight() + 2 + 2, Graphics.TOP
                                            | Graphics.LEFT);
                                }
                            }
                        }
                        g.drawImage(scoreLabel, (screenWidth - scoreLabel.getWidth()) >> 1, 9,
                                Graphics.TOP | Graphics.LEFT);
                        // Minutes get a leading zero below 10; seconds only get one below 10, so a
                        // count of 5 shows as 05 and 250 as 250, as in 03:250.
                        if (minutes < 10) {
                            timeText = "0" + minutes + ":";
                        } else {
                            timeText = "" + minutes + ":";
                        }
                        if (seconds < 10) {
                            timeText += "0" + seconds;
                        } else {
                            timeText += "" + seconds;
                        }
                        // The time is centred 16 pixels left of the layout centre, and colonImage
                        // goes after it using 9 pixels per character: 03:250 has 6 characters, so
                        // x = 200 - 14 + 27 = 213.
                        textRenderer.draw(timeText, g, (screenWidth
                                >> 1) - 16, 13, Graphics.HCENTER);
                        g.drawImage(colonImage, (screenWidth
                                >> 1) - 14 + ((timeText.length()
                                * 9) >> 1), 13, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // On the loading screen, once not busy, one of two overlay images is drawn
                    // over the game, picked by fadeComplete.
                    if (state == 5) {
                        if (!screenManager.fadeComplete) {
                            g.drawImage(fadeOutImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            g.drawImage(fadeInImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    backButton.draw(g);
                }
                break;

            case 4:
                // Game-over drawing waits for the images that setState(4) loads.
                if (menuBackground != null) {
                    if (scoreMinutes < 10) {
                        timeText = "0" + scoreMinutes + ":";
                    } else {
                        timeText = "" + scoreMinutes + ":";
                    }
                    if (scoreSeconds < 10) {
                        timeText += "0" + scoreSeconds;
                    } else {
                        timeText += "" + scoreSeconds;
                    }
                    g.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    // A record uses a higher layout with the record image; otherwise distance and
                    // time sit lower.
                    if (newRecord) {
                        g.drawImage(distanceImage, 187, 60, Graphics.TOP | Graphics.LEFT);
                        textRenderer.drawCentered(timeText, g, screenWidth - 120 - (kmImage.getWidth() >> 1), 93,
                                Graphics.HCENTER);
                        // kmImage follows the centred time using 11 pixels per character: for
                        // 03:250 it starts (6 * 11) / 2 + 2 = 35 pixels right of the text centre.
                        g.drawImage(kmImage, screenWidth - 120 - (kmImage.getWidth()
                                >> 1) + (timeText.length() * 11) / 2 + 2, 93, Graphics.TOP
                                | Graphics.LEFT);
                        g.drawImage(newRecordImage, screenWidth - 200, 117, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(distanceImage, 187, 71, Graphics.TOP | Graphics.LEFT);
                        textRenderer.drawCentered(timeText, g, screenWidth - 120 - (kmImage.getWidth() >> 1), 123,
                                Graphics.HCENTER);
                        g.drawImage(kmImage, screenWidth - 120 - (kmImage.getWidth()
                                >> 1) + (timeText.length() * 11) / 2 + 2, 123, Graphics.TOP
                                | Graphics.LEFT);
                    }
                    // After play again is chosen, the logo replaces the buttons at the play-again
                    // position; otherwise the buttons show only from the 11th frame after game
                    // over, matching when run accepts them.
                    if (busy) {
                        g.drawImage(screenManager.logoImage, playAgainButton.x + 30,
                                playAgainButton.y, Graphics.TOP | Graphics.LEFT);
                    } else if (tick > 10) {
                        playAgainButton.draw(g);
                        backButton.draw(g);
                    }
                }
                break;
        }

        // On game over the banner is drawn last, over the result screen.
        if (adBanner != null && state == 4) {
            adBanner.draw(g);
        }
    }

    /**
     * Turns a raw key code into pendingKey, which run reads on its next frame; codes that are
     * neither soft keys nor listed number keys fall back to their game action, replayed as the
     * matching number key.
     */
    protected final void keyPressed(int keyCode) {
        if (busy) {
            return;
        }
        // soft key codes
        if (Math.abs(keyCode) == leftSoftKey || Math.abs(keyCode) == 21) {
            pendingKey = leftSoftKey;
        } else if (Math.abs(keyCode) == rightSoftKey || Math.abs(keyCode) == 22) {
            pendingKey = rightSoftKey;
        } else if (keyCode == Canvas.KEY_NUM1) {
            pendingKey = Canvas.KEY_NUM1;
        } else if (keyCode == Canvas.KEY_NUM3) {
            pendingKey = Canvas.KEY_NUM3;
        } else if (keyCode == Canvas.KEY_NUM5) {
            pendingKey = Canvas.KEY_NUM5;
        } else if (keyCode == Canvas.KEY_NUM4) {
            pendingKey = Canvas.KEY_NUM4;
        } else if (keyCode == Canvas.KEY_NUM6) {
            pendingKey = Canvas.KEY_NUM6;
        } else if (keyCode == Canvas.KEY_NUM2) {
            pendingKey = Canvas.KEY_NUM2;
        } else if (keyCode == Canvas.KEY_NUM8) {
            pendingKey = Canvas.KEY_NUM8;
        } else if (keyCode == Canvas.KEY_STAR) {
            pendingKey = Canvas.KEY_STAR;
        } else if (keyCode == Canvas.KEY_POUND) {
            pendingKey = Canvas.KEY_POUND;
        } else {
            // Each game action re-enters with a number key code that the branches above catch, so
            // the recursion is one level deep; keys with no action leave pendingKey as it was.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    keyPressed(KEY_NUM2);
                    break;
                case Canvas.DOWN:
                    keyPressed(KEY_NUM8);
                    break;
                case Canvas.LEFT:
                    keyPressed(KEY_NUM4);
                    break;
                case Canvas.RIGHT:
                    keyPressed(KEY_NUM6);
                    break;
                case Canvas.FIRE:
                    keyPressed(KEY_NUM5);
                    break;
            }
        }
    }

    /**
     * Any key release ends movement and its acceleration, even if another key is still held.
     */
    protected final void keyReleased(int keyCode) {
        dragSpeed = 0;
        pendingKey = 0;
    }

    /**
     * Repeats are handled exactly like fresh presses.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Routes a touch to the control under it for the current state; outside play, a press that no
     * button took gives the banner its pressed look.
     */
    protected final void pointerPressed(int x, int y) {
        if (busy) {
            return;
        }
        boolean consumed = false;
        switch (state) {
            case 0:
                screenManager.onPress(x, y);
                break;
            case 1:
                // In play, a touch off the back button steers toward the touched side of the
                // player's centre and holds until release; a touch exactly on the centre column
                // does nothing.
                if (!(consumed = backButton.handlePress(x, y))) {
                    if (playerImage != null) {
                        if (x < playerX + (playerImage.getWidth() >> 1)) {
                            pendingKey = Canvas.KEY_NUM4;
                        } else if (x > playerX + (playerImage.getWidth() >> 1)) {
                            pendingKey = Canvas.KEY_NUM6;
                        }
                    }
                }
                break;
            case 4:

                // On game over the play-again button is tried first, then back.
                if (!(consumed = playAgainButton.handlePress(x, y))) {
                    consumed = backButton.handlePress(x, y);
                }
                break;
        }
        if (!consumed && state != 1) {
            if (adBanner != null) {
                adBanner.handlePress(x, y);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        // dragSpeed is reset before the busy check, so acceleration always ends on release.
        dragSpeed = 0;
        if (busy) {
            return;
        }
        boolean consumed = false;
        switch (state) {
            case 0:
                screenManager.handlePointer(x, y);
                break;
            case 1:
                // Lifting the finger stops movement; a release on the back button posts the right
                // soft key, which run turns into a return to the menu.
                pendingKey = 0;
                dragSpeed = 0;
                if (consumed = backButton.handleRelease(x, y)) {
                    pendingKey = rightSoftKey;
                }
                break;
            case 4:
                // These post the same keys as the soft keys, so run applies the same 10-frame wait
                // before acting.
                if (consumed = playAgainButton.handleRelease(x, y)) {
                    pendingKey = leftSoftKey;
                } else if (consumed = backButton.handleRelease(x, y)) {
                    pendingKey = rightSoftKey;
                }
                break;
            case 5:
                // Any release on the loading screen posts key 5, which starts play once not busy.
                pendingKey = KEY_NUM5;
                break;
        }
        // Outside play, a release that no button took may open the banner through clickAd.
        if (!consumed && state != 1) {
            clickAd(x, y);
        }
    }

    /**
     * Drags are passed only to ScreenManager; play steers from presses.
     */
    protected final void pointerDragged(int x, int y) {
        if (busy) {
            return;
        }
        switch (state) {
            case 0:
                screenManager.onDrag(x, y);
                break;
        }
    }

    /**
     * When the canvas is hidden during play, settings are saved and the run is abandoned to the
     * menu with continue enabled, by the same steps run takes for the right soft key.
     */
    protected final void hideNotify() {
        if (state == 1) {
            screenManager.saveSettings();
            busy = true;
            releaseImages();
            screenManager.screenX = 0;
            screenManager.continueEnabled = true;
            screenManager.setScreen(1);
            setState(0);
            busy = false;
        }
    }
}
