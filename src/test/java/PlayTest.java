/*
 * Plays through runs by keys, taps and writes to the canvas's private fields, checking lives,
 * fuel, time and state at each step. startRun and toMenu bring the shared canvas from whatever
 * state the last test left to a fresh run, so tests can run in any order. place and endRun set up
 * collisions and game over directly instead of waiting for them in play. The canvas states used
 * are 0 for the menu, 5 for the intro, 1 for play and 4 for game over.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTest {

	@Test
	public void playShowsTheIntroAndFireStartsTheRun() {
		toMenu();
		tap(menu.playButton);
		// State 5 is already set while GameLoopTask is still loading, so the intro shows before
		// busy clears.
		assertEquals(5, canvas.state);
		waitFor("the level loaded", () -> !canvas.busy);
		assertEquals(5, canvas.state);
		assertNotNull(canvas.fadeOutImage);
		// A new run starts with 20 lives and 40 fuel.
		assertEquals((byte) 20, get("lives"));
		assertEquals((byte) 40, get("fuel"));
		key(Canvas.KEY_NUM5);
		assertEquals(1, canvas.state);
	}

	@Test
	public void steeringMovesWhileHeldAndSpeedsUp() {
		startRun();
		int x = (Integer) get("playerX");
		canvas.keyPressed(Canvas.KEY_NUM6);
		pause(200);
		assertTrue((Byte) get("dragSpeed") > 0);
		canvas.keyReleased(Canvas.KEY_NUM6);
		assertEquals((byte) 0, get("dragSpeed"));
		int moved = (Integer) get("playerX");
		// The car moved more than 6 px while the key was held.
		assertTrue("held right moves more than 2 px a frame", moved - x > 2 * 3);
		pause(150);
		assertEquals("release stops", moved, get("playerX"));

		// A press 10 px left of the car's x steers left until release.
		canvas.pointerPressed(moved - 10, 150);
		pause(150);
		canvas.pointerReleased(moved - 10, 150);
		assertTrue("a tap left of the car steers left", (Integer) get("playerX") < moved);

		int lane = (Integer) get("scrollX");
		// Keys 1 and 3 shift the lane by moving scrollX down and up.
		key(Canvas.KEY_NUM1);
		assertTrue((Integer) get("scrollX") < lane);
		lane = (Integer) get("scrollX");
		key(Canvas.KEY_NUM3);
		assertTrue((Integer) get("scrollX") > lane);
	}

	@Test
	public void ducksCostALifeKitesAddFuelPlanesAddALifeAndTheMinutesSpeedUp() {
		// With duckCount at 1, the duck placed on the car takes lives from 20 to 19 and starts a
		// puff.
		startRun();
		set("duckCount", (byte) 1);
		place("duck");
		waitFor("a duck hit and its puff", () -> (Byte) get("lives") == 19 && active((byte[]) get("puffFrame")));

		set("duckCount", (byte) 0);
		set("fuel", (byte) 30);
		// duckCount is cleared and fuel lowered to 30 before the kite is placed, and the catch
		// must raise fuel to at least 33.
		place("kite");
		waitFor("a kite caught and its explosion", () -> (Byte) get("fuel") >= 33 && active((byte[]) get("explodeFrame")));

		place("plane");
		// The plane gives back the life the duck took.
		waitFor("a plane caught", () -> (Byte) get("lives") == 20);

		byte fuel = (Byte) get("fuel");
		// tick at 62 makes the next frame drain one fuel, as endRun relies on.
		canvas.tick = 62;
		waitFor("fuel drained", () -> (Byte) get("fuel") == fuel - 1);

		set("seconds", 998);
		set("minutes", 4);
		// With the clock at 4 minutes and 998 seconds, the test waits for minute 5 and then
		// expects scroll speed and duck count of 3.
		waitFor("minute 5", () -> (Integer) get("minutes") == 5);
		assertEquals((byte) 3, get("scrollSpeed"));
		assertEquals((byte) 3, get("duckCount"));
	}

	@Test
	public void gameOverShowsTheResultAndSavesANewRecord() {
		startRun();
		// A zero high score makes any finished run a new record.
		canvas.highScoreMinutes = 0;
		canvas.highScoreSeconds = 0;
		set("minutes", 1);
		set("lives", (byte) 1);
		set("fuel", (byte) 1);
		// Last life, last fuel and a duck on the car can all end the run in the same frame; the
		// run must still end only once.
		canvas.tick = 1;
		place("duck");
		// Waiting until tick passes 1 lets at least one game-over frame run.
		waitFor("game over", () -> canvas.state == 4 && canvas.tick > 1);
		assertNotNull("the hit that ends the run with the last fuel ends it once", get("playAgainButton"));
		assertTrue((Boolean) get("newRecord"));
		assertEquals(1, canvas.highScoreMinutes);
		// The in-memory value is overwritten so that only a read from storage can bring back 1.
		canvas.highScoreMinutes = 99;
		new ScreenManager(canvas, null);
		assertEquals("read at the next start", 1, canvas.highScoreMinutes);
	}

	@Test
	public void playAgainStartsAFreshRunAndBackReturnsWithoutContinue() {
		startRun();
		endRun(3, 0);
		// Game over input is awaited until tick passes 10.
		waitFor("game over input", () -> canvas.tick > 10);
		key(-6);
		waitFor("the intro loaded", () -> canvas.state == 5 && !canvas.busy);
		assertTrue(menu.fadeComplete);
		// Play again resets lives to 20 and the clock to 0.
		assertEquals((byte) 20, get("lives"));
		assertEquals(0, get("minutes"));
		tap(200, 120);
		assertEquals(1, canvas.state);

		endRun(0, 0);
		waitFor("game over input", () -> canvas.tick > 10);
		// Back from game over returns to the menu without offering Continue.
		tap(canvas.backButton);
		waitFor("the menu", () -> canvas.state == 0);
		assertFalse(menu.continueEnabled);
	}

	@Test
	public void leavingARunOffersContinueWhichResumesIt() {
		startRun();
		set("lives", (byte) 7);
		// Leaving with key -7 and hiding the canvas both return to the menu with Continue offered.
		key(-7);
		assertEquals(0, canvas.state);
		assertTrue(menu.continueEnabled);
		resumes();
		key(Canvas.KEY_NUM5);

		canvas.hideNotify();
		assertEquals(0, canvas.state);
		assertTrue(menu.continueEnabled);
		resumes();
	}

	/** Continue brings back the run as it was left: lives, time and fuel. */
	private static void resumes() {
		// Snapshot taken before Continue, to compare with the run after the intro reloads.
		Object[] run = { get("lives"), get("seconds"), get("fuel") };
		tap(menu.continueButton);
		waitFor("the intro loaded", () -> canvas.state == 5 && !canvas.busy);
		assertEquals(run[0], get("lives"));
		assertEquals(run[1], get("seconds"));
		assertEquals(run[2], get("fuel"));
	}

	@Test
	public void aContinuedRunThatEndsIsNotOfferedAgainAndPlayAgainStartsFresh() {
		startRun();
		key(-7);
		tap(menu.continueButton);
		waitFor("the intro loaded", () -> canvas.state == 5 && !canvas.busy);
		key(Canvas.KEY_NUM5);
		set("lives", (byte) 7);
		endRun(0, 0);
		// A continued run that ends is no longer offered.
		assertFalse(menu.continueEnabled);
		waitFor("game over input", () -> canvas.tick > 10);
		key(-6);
		waitFor("the intro loaded", () -> canvas.state == 5 && !canvas.busy);
		assertEquals((byte) 20, get("lives"));
	}

	@Test
	public void theHighScoreComparesMinutesThenSeconds() {
		// Each row is high minutes, high seconds, run minutes, run seconds, and 1 if a record is
		// expected. 2:500 against 2:600 is a record; 2:400 is not; 2:900 against 3:0 is not, since
		// minutes are compared first.
		int[][] cases = { { 2, 500, 2, 600, 1 }, { 2, 500, 2, 400, 0 }, { 3, 0, 2, 900, 0 } };
		for (int[] c : cases) {
			startRun();
			canvas.highScoreMinutes = c[0];
			canvas.highScoreSeconds = c[1];
			endRun(c[2], c[3]);
			assertEquals(c[4] == 1, get("newRecord"));
		}
	}

	/** From wherever the last test left the game, back to the main menu. */
	static void toMenu() {
		// An intro must finish loading before key 5 can start play and key -7 can leave.
		if (canvas.state == 5) {
			waitFor("the intro loaded", () -> !canvas.busy);
			key(Canvas.KEY_NUM5);
		}
		if (canvas.state == 4) {
			waitFor("game over input", () -> canvas.tick > 10);
		}
		if (canvas.state != 0) {
			key(-7);
		}
		waitFor("the menu", () -> canvas.state == 0 && menu.state == 1);
	}

	static void startRun() {
		toMenu();
		tap(menu.playButton);
		waitFor("the intro loaded", () -> canvas.state == 5 && !canvas.busy);
		key(Canvas.KEY_NUM5);
		assertEquals(1, canvas.state);
	}

	/** Runs the fuel out on the next frame after setting the time. */
	static void endRun(int minutes, int seconds) {
		set("minutes", minutes);
		set("seconds", seconds);
		set("fuel", (byte) 1);
		// tick at 62 makes the next frame drain the last fuel, so the run ends with the clock as
		// set.
		canvas.tick = 62;
		waitFor("game over", () -> canvas.state == 4);
	}

	/** Puts a falling object of the kind in slot 0, right on the car. */
	static void place(String kind) {
		// (20, 30) is where the car's collision sprite starts, so the object lands inside it;
		// speed 0 keeps it there.
		int x = (Integer) get("playerX") + 20;
		int y = (Integer) get("playerY") + 30;
		((int[]) get(kind + "Angle"))[0] = 90;
		((int[]) get(kind + "X"))[0] = x;
		((int[]) get(kind + "Y"))[0] = y;
		((int[]) get(kind + "OffsetX"))[0] = x - (Integer) get("scrollX");
		((int[]) get(kind + "BaseY"))[0] = y;
		((int[]) get(kind + "Speed"))[0] = 0;
		((int[]) get(kind + "Frame"))[0] = 0;
	}

	/**
	 * Any non-negative frame is taken as an animation still running.
	 */
	private static boolean active(byte[] frames) {
		for (byte frame : frames) {
			if (frame >= 0) {
				return true;
			}
		}
		return false;
	}
}
