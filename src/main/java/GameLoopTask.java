import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Asset loading and level start for GameCanvas.launchGameLoop, on a thread of its own. Loads every
 * image that play draws, creates the back button, preloads the sounds and starts the level when a
 * new run begins (not on Continue), then shows the intro (state 5) and ends busy.
 */
public final class GameLoopTask implements Runnable {
	private GameCanvas game;

	public GameLoopTask(GameCanvas game) {
		this.game = game;
	}

	public final void run() {
		try {
			// Any failed load skips the rest of this block. The steps after the catch still run,
			// so the intro still shows and busy is cleared.
			game.backgroundImage = Image.createImage("/res/bg.png");
			// wheel and arrows alternate two frames (wheelFrame, flickerFrame); the ducks scale
			// through 5 frames on their way down, and so do kites, planes and balls.
			game.wheelImages = loadFrames("wheel", 2);
			game.leftArrowImages = loadFrames("leftArrow", 2);
			game.rightArrowImages = loadFrames("rightArrow", 2);
			game.duckImages = loadFrames("duck", 5);
			game.kiteImages = loadFrames("kite", 5);
			game.planeImages = loadFrames("plane", 5);
			game.ballImages = loadFrames("ball", 5);
			game.explosionImages = loadFrames("explosion", 4);
			game.puffImages = loadFrames("puff", 4);
			game.ropeImages = loadFrames("rope", 3);
			game.playerImage = Image.createImage("/res/game/car.png");
			// Collisions use the part of the car from (20, 30) on, less 20 px on the right.
			game.playerSprite = new Sprite(Image.createImage(game.playerImage, 20, 30,
					game.playerImage.getWidth() - 40, game.playerImage.getHeight() - 30, Sprite.TRANS_NONE));
			game.lifeIcon = Image.createImage("/res/game/life.png");
			game.timeIcon = Image.createImage("/res/game/time.png");
			game.fullHeart = Image.createImage("/res/game/fullHeart.png");
			game.emptyHeart = Image.createImage("/res/game/emptyHeart.png");
			game.scoreLabel = Image.createImage("/res/game/score.png");
			game.colonImage = Image.createImage("/res/game/colon.png");
			game.fadeInImage = Image.createImage("/res/game/fadeIn.png");
			game.fadeOutImage = Image.createImage("/res/game/fadeOut.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The back button is built once and kept across runs.
		if (game.backButton == null) {
			game.backButton = new Button(game.width - 51, 0, "/res/game/back0.png", "/res/game/back1.png");
		}
		game.midlet.loadSounds();
		// Play and Play again set gameStarted; Continue clears it and keeps the run as it was.
		if (game.screenManager.gameStarted) {
			game.initLevel(game.level);
		}
		// The state is set before busy is cleared, so anyone waiting on busy already sees the
		// intro.
		game.state = 5;
		game.busy = false;
	}

	/**
	 * Throws on the first frame that does not load, leaving the array unassigned.
	 */
	private static Image[] loadFrames(String name, int count) throws java.io.IOException {
		Image[] frames = new Image[count];
		for (int idx = 0; idx < count; idx++) {
			// Frames are numbered from 0; duck with a count of 5 loads duck0.png to duck4.png.
			frames[idx] = Image.createImage("/res/game/" + name + idx + ".png");
		}
		return frames;
	}
}
