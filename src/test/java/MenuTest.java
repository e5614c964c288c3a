/*
 * Drives the main menu, options, help and about screens through the canvas's key and pointer
 * handlers, and checks menu.state, the selected item and the saved settings after each step. Every
 * test that moves through screens first calls setScreen(1), because all tests in the class share
 * one running MIDlet. The help tests also check TextUtil's wrapping and the scroll limits of
 * helpPanel. The last test starts a banner ad and reads the canvas's private adLoader to see when
 * the ad is dropped.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTest {

	@Test
	public void startHandsOverFromTheAdToTheOpeningThenTheMenu() {
		assertTrue(openingSeen);
		assertEquals(0, canvas.state);
		assertEquals(1, menu.state);
	}

	@Test
	public void mainMenuByKeysLandsOnShownItemsAndWraps() {
		menu.setScreen(1);
		assertFalse(menu.continueEnabled);
		key(canvas.getKeyCode(Canvas.DOWN));
		assertEquals("the first key skips the hidden Continue", 1, menu.selectedItem);
		menu.setScreen(1);
		// From item 0, up wraps to the last shown item.
		key(Canvas.KEY_NUM2);
		// The ad banner adds a sixth item when present, so the last index is 6 with a banner and 5
		// without.
		int last = canvas.adBanner != null ? 6 : 5;
		assertEquals(last, menu.selectedItem);
		// Down from the last item wraps past the hidden Continue at 0 to item 1.
		key(Canvas.KEY_NUM8);
		assertEquals(1, menu.selectedItem);
		key(Canvas.KEY_NUM8);
		// Item 2 with fire is expected to open the options screen, state 3.
		key(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(3, menu.state);
		key(-7);
		assertEquals(1, menu.state);
	}

	@Test
	public void optionsByKeysAndTapsAreSavedAndReadAtTheNextStart() {
		menu.setScreen(1);
		tap(menu.optionsButton);
		assertEquals(3, menu.state);
		boolean sound = menu.soundEnabled;
		boolean vibration = menu.vibrationEnabled;
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(!sound, menu.soundEnabled);
		tap(vibration ? menu.vibrateOnButton : menu.vibrateOffButton);
		assertEquals(!vibration, menu.vibrationEnabled);
		tap(menu.homeButton);
		assertEquals(1, menu.state);
		// A fresh ScreenManager reads the stored settings, so these asserts prove the changes were
		// saved and not only kept in memory.
		ScreenManager next = new ScreenManager(canvas, null);
		assertEquals(!sound, next.soundEnabled);
		assertEquals(!vibration, next.vibrationEnabled);
	}

	@Test
	public void helpWrapsItsTextAndHelpAndAboutGoBack() {
		menu.setScreen(1);
		tap(menu.helpButton);
		assertEquals(4, menu.state);
		Button panel = menu.helpPanel;
		assertTrue("the long paragraph wraps", menu.helpTextHeight > 3);
		// The panel scrolls exactly when the wrapped lines are taller than the panel.
		assertEquals(menu.helpTextHeight * TextUtil.lineHeight > panel.height, panel.scrollable);
		key(Canvas.KEY_POUND);
		assertEquals(1, menu.state);
		tap(menu.aboutButton);
		assertEquals(5, menu.state);
		tap(menu.homeButton);
		assertEquals(1, menu.state);
	}

	@Test
	public void textWrapsWordsToTheWidthAndBreaksAtNewlines() {
		// This width fits "one two" exactly, so it is one line; one pixel less pushes "two" onto a
		// second line.
		int width = TextUtil.font.stringWidth("one two");
		assertEquals(1, TextUtil.countLines("one two", TextUtil.font, width));
		assertEquals(2, TextUtil.countLines("one two", TextUtil.font, width - 1));
		// The empty line between the two newlines counts as a line of its own.
		assertEquals(3, TextUtil.countLines("one\n\ntwo", TextUtil.font, width));
		assertEquals("a word wider than the panel stands alone", 2,
				TextUtil.countLines("one two", TextUtil.font, 1));
	}

	@Test
	public void helpScrollsByKeysAndDragWithinItsText() {
		menu.setScreen(1);
		tap(menu.helpButton);
		Button panel = menu.helpPanel;
		// Forces the text to be three lines taller than the panel, so there is room to scroll.
		menu.helpTextHeight = panel.height / TextUtil.lineHeight + 3;
		panel.scrollable = true;
		// Lowest allowed scrollY: the panel top minus the overflow. With a 100 px panel and 20 px
		// lines, the text is 8 lines (160 px), so bottom is panel.y - 60.
		int bottom = panel.y - (menu.helpTextHeight * TextUtil.lineHeight - panel.height);
		key(Canvas.KEY_NUM8);
		assertEquals(panel.y - TextUtil.lineHeight, panel.scrollY);
		// Two steps up from one line down stop at the top, panel.y, not above it.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM2);
		assertEquals(panel.y, panel.scrollY);
		canvas.pointerPressed(200, 200);
		canvas.pointerDragged(200, 190);
		assertEquals(panel.y - 10, panel.scrollY);
		// A drag far past the text clamps at the bottom, and the drag back down clamps at the top.
		canvas.pointerDragged(200, 0);
		assertEquals(bottom, panel.scrollY);
		canvas.pointerDragged(200, 239);
		assertEquals(panel.y, panel.scrollY);
		canvas.pointerReleased(200, 239);
		key(-7);
	}

	@Test
	public void adBannerIsMenuItemSixAndOptionsRowTwoAndATapPollsIt() {
		menu.setScreen(1);
		canvas.startAd();
		assertNotNull(canvas.adBanner);
		assertTrue(loader().loaded);
		key(Canvas.KEY_NUM2);
		assertEquals(6, menu.selectedItem);
		key(Canvas.KEY_NUM5);
		assertFalse(loader().loaded);

		canvas.startAd();
		tap(canvas.adBanner);
		assertFalse(loader().loaded);

		canvas.startAd();
		tap(menu.optionsButton);
		boolean vibration = menu.vibrationEnabled;
		key(Canvas.KEY_NUM2);
		assertEquals(2, menu.optionIndex);
		key(Canvas.KEY_NUM5);
		assertFalse(loader().loaded);
		assertEquals("fire on the ad row leaves vibration alone", vibration, menu.vibrationEnabled);
		key(-7);
	}

	/**
	 * adLoader is private to the canvas, so it is read by reflection.
	 */
	private static AdLoader loader() {
		return (AdLoader) get("adLoader");
	}
}
