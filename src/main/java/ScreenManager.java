/*
 * Runs the game's menu side: an opening sequence of three images, the main menu, and the options,
 * help and about screens, switching among them through the integer state that paint,
 * handlePointer, handleKey and the press and drag handlers all branch on. Images and buttons are
 * loaded lazily when a screen is entered and dropped by releaseResources when a run starts, after
 * which showMainMenu rebuilds them. The sound and vibration flags and three GameCanvas score
 * fields live in one record of an RMS record store, read at construction and rewritten on going
 * back to the menu by key, or from options by the home button. Menu and options selections are
 * item numbers shared by keys, pointer and painting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScreenManager {
	GameCanvas game;
	/**
	 * Screen number: 0 opening images, 1 main menu, 3 options, 4 help, 5 about; set by setScreen,
	 * or directly to 1 when leaving a sub-screen.
	 */
	int state;
	int screenWidth ;
	int screenHeight;

	Image loadingImage;
	Image logoImage;
	Image splashImage;
	Image menuBackground;
	Image aboutScreenImage;
	Image upArrowImage;
	Image downArrowImage;
	Font font ;
	
	/**
	 * Set when play is chosen and cleared by onGameOver; it shows the Continue button and switches
	 * the menu to its six-row layout.
	 */
	boolean continueEnabled;
	/**
	 * Persisted in the settings record; the midlet reads this flag and vibrationEnabled before
	 * playing a sound or vibrating.
	 */
	boolean soundEnabled = true;
	boolean vibrationEnabled = true;
	
	Button continueButton;
	Button playButton;
	Button optionsButton;
	Button helpButton;
	Button aboutButton;
	Button exitButton;
	Button soundOnButton;
	Button soundOffButton;
	Button vibrateOnButton;
	Button vibrateOffButton;
	Button helpPanel;
	Button homeButton;
	
	Image helpHeadingImage;
	Image optionsHeadingImage;
	Image aboutHeadingImage;
	
	int helpTextHeight;
	/**
	 * Menu item number: 0 continue, 1 play, 2 options, 3 help, 4 about, 5 exit, 6 the ad banner,
	 * -1 none.
	 */
	int selectedItem = 1;
	/**
	 * Options row: 0 sound, 1 vibration, 2 the ad banner, -1 none.
	 */
	byte optionIndex;

	/**
	 * True when the chosen entry starts a new run (play, or after game over), false after
	 * Continue.
	 */
	boolean gameStarted;
	boolean fadeComplete;
	int screenX;
	/**
	 * Counts opening-screen ticks; only onTick changes it, so the sequence plays once.
	 */
	private int openingTicks;
	/**
	 * Pointer y at the last press or drag on help, so each drag moves the text by the distance
	 * since the previous event.
	 */
	private int dragY;
	
	Image menuBoxImage;
	Image optionsBoxImage;
	Image helpBoxImage;
	Image backgroundImage;
	Image aboutBoxImage;
	
	private RecordStore settingsStore;
	
	/**
	 * Settings are loaded here so the flags and score fields hold stored values, and record 1
	 * exists, before any screen or saveSettings uses them.
	 */
	public ScreenManager(GameCanvas canvas,TextRenderer textRenderer) {
		this.font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.game=canvas;
		this.screenWidth = game.width;
		this.screenHeight = game.height;
		
		loadSettings();
	}
	
	/**
	 * Record layout, in order: sound flag, vibration flag, then the ints highScoreMinutes,
	 * highScoreSeconds and unusedCounter from GameCanvas, 14 bytes in all; saveSettings writes the
	 * same order, so both must change together.
	 */
	public final void loadSettings() {
		try
		{
			settingsStore = RecordStore.openRecordStore("setting", true);
			// An empty store means first run: defaults are written as the first record, which gets
			// id 1, the id every later read and write uses.
			if (settingsStore.getNumRecords() == 0) {
				ByteArrayOutputStream bas = new ByteArrayOutputStream(
						15 * 4);
				DataOutputStream ds = new DataOutputStream(bas);
				soundEnabled = true;
				vibrationEnabled = true;

				ds.writeBoolean(soundEnabled);
				ds.writeBoolean(vibrationEnabled);

				ds.writeInt(game.highScoreMinutes);
				ds.writeInt(game.highScoreSeconds);
				ds.writeInt(game.unusedCounter);

				ds.flush();
				ds.close();
				byte data[] = bas.toByteArray();

				bas.close();
				settingsStore.addRecord(data, 0, data.length);
			} else {
				// Fields are read back in the order written; if the record is short, the exception
				// is printed, fields read before the failure keep their new values and the rest
				// keep their old ones.
				byte recBuffer[] = settingsStore.getRecord(1);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(recBuffer, 0, recBuffer.length));

				soundEnabled = dis.readBoolean();
				vibrationEnabled = dis.readBoolean();

				game.highScoreMinutes = dis.readInt();
				game.highScoreSeconds = dis.readInt();

				game.unusedCounter = dis.readInt();

				dis.close();
			}
			settingsStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(" ERROR  :" + ex);
		}
	}
	
	/**
	 * Overwrites record 1 with the current flags and GameCanvas fields in loadSettings' layout;
	 * any exception is swallowed with no message.
	 */
	public final void saveSettings() {
		try {
			
			settingsStore = RecordStore.openRecordStore("setting", true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream(15 * 4);
			DataOutputStream ds = new DataOutputStream(bas);

			ds.writeBoolean(soundEnabled);
			ds.writeBoolean(vibrationEnabled);

			ds.writeInt(game.highScoreMinutes);
			ds.writeInt(game.highScoreSeconds);
			ds.writeInt(game.unusedCounter);
			ds.flush();
			ds.close();
			byte[] data = bas.toByteArray();
			bas.close();
			settingsStore.setRecord(1, data, 0, data.length);
			settingsStore.closeRecordStore();

		} catch (Exception ex) {

		}
	}
	
	/**
	 * Loads the three images the opening screen cycles through and enters state 0; a failed load
	 * leaves the later images unloaded but still enters the state.
	 */
	public final void loadMenuImages() {
		try {
			loadingImage = Image.createImage("/res/menu/loading.png");
			logoImage = Image.createImage("/res/menu/logo.png");
			splashImage = Image.createImage("/res/menu/splash.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 0;
	}
	
	/**
	 * Enters the main menu: frees the canvas's back button, loads the background and box once,
	 * builds every button on first entry or after releaseResources, lays out the menu column and
	 * clears both selections.
	 */
	public final void showMainMenu() {
		// The back button's two images and the canvas's reference to it are dropped so they can be
		// collected while the menu is shown.
		if (game.backButton != null){
			game.backButton.images[0] = null;
			game.backButton.images[1] = null;
			game.backButton = null;
		}
		if (menuBackground == null) {
			try {
				menuBackground = Image.createImage("/res/menu/menuBg.jpg");
			} catch (Exception e) {
			}
		}
		if (menuBoxImage == null) {
			try {
				menuBoxImage = Image.createImage("/res/menu/menubox.png");
			} catch (Exception e) {
			}
		}
		// continueButton stands for the whole set: releaseResources nulls all buttons together, so
		// this one check decides whether to rebuild them all.
		if (continueButton == null) {
			continueButton = new Button(0, 0, "/res/menu/continue0.png","/res/menu/continue1.png");
			playButton = new Button(0, 0, "/res/menu/play0.png",
					"/res/menu/play1.png");
			optionsButton = new Button(0, 0, "/res/menu/option0.png",
					"/res/menu/option1.png");
			helpButton = new Button(0, 0, "/res/menu/help0.png",
					"/res/menu/help1.png");
			aboutButton = new Button(0, 0, "/res/menu/about0.png",
					"/res/menu/about1.png");
			// Exit's starting position is replaced by the column layout below before the menu is
			// shown.
			exitButton = new Button(screenWidth - 45, 10,
					"/res/menu/exit0.png", "/res/menu/exit1.png");

			// Options buttons sit at x = screenWidth - 173; each on/off pair shares a position and
			// only the one matching its flag is drawn. Vibration sits 36 pixels below sound.
			soundOnButton = new Button(screenWidth - 195 + 12 + 10, 118,
					"/res/menu/soundon0.png", "/res/menu/soundon1.png");
			soundOffButton = new Button(screenWidth - 195 + 12 + 10,
					soundOnButton.y, "/res/menu/soundoff0.png",
					"/res/menu/soundoff1.png");
			vibrateOnButton = new Button(screenWidth - 195 + 12 + 10,
					soundOnButton.y + 36, "/res/menu/vibrateon0.png",
					"/res/menu/vibrateon1.png");
			vibrateOffButton = new Button(screenWidth - 195 + 12 + 10,
					vibrateOnButton.y, "/res/menu/vibrateoff0.png",
					"/res/menu/vibrateoff1.png");

			homeButton = new Button(screenWidth - 51, 0,
					"/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
		}
		
		// buttons are centred in a 137 pixel wide column at the right
		if (continueEnabled) {
			// Shift binds looser than minus, so x = screenWidth - 166 + ((137 - width) >> 1); on a
			// 320-wide screen a 101-wide button gets 154 + 18 = 172. Rows step 29 pixels from y
			// 62, six in all.
			continueButton.setPosition(screenWidth - 166 + (137 - continueButton.width >> 1),62);
			playButton.setPosition(screenWidth - 166 + (137 - playButton.width >> 1),
					continueButton.y + 29);
			optionsButton.setPosition(screenWidth - 166 + (137 - optionsButton.width >> 1),
					playButton.y + 29);
			helpButton.setPosition(screenWidth - 166 + (137 - helpButton.width >> 1),
					optionsButton.y + 29);
			aboutButton.setPosition(screenWidth - 166 + (137 - aboutButton.width >> 1),
					helpButton.y + 29);
			exitButton.setPosition(screenWidth - 166 + (137 - exitButton.width >> 1),
					aboutButton.y + 29);
		} else {
			// Without Continue, five rows start at y 74 and step 30.
			playButton.setPosition(screenWidth - 166 + (137 - playButton.width >> 1),
					60 + 14);
			optionsButton.setPosition(screenWidth - 166 + (137 - optionsButton.width >> 1),
					playButton.y + 30);
			helpButton.setPosition(screenWidth - 166 + (137 - helpButton.width >> 1),
					optionsButton.y + 30);
			aboutButton.setPosition(screenWidth - 166 + (137 - aboutButton.width >> 1),
					helpButton.y + 30);
			exitButton.setPosition(screenWidth - 166 + (137 - exitButton.width >> 1),
					aboutButton.y + 30);
		}
		// Both selections start empty so no key or pointer highlight carries over from an earlier
		// visit.
		state = 1;
		selectedItem = -1;
		optionIndex = -1;
	}
	
	/**
	 * Loads what the target screen needs, stores the state for any value, including ones with no
	 * case, and asks the canvas to lay out its ad again. Cases 0 and 1 already set the state
	 * themselves, so the final assignment repeats it.
	 */
	public final void setScreen(int state) {
		switch (state) {
		case 0:
			loadMenuImages();
			break;
		case 1:
			showMainMenu();
			break;
		case 3:
			if (optionsHeadingImage == null) {
				try {
					optionsHeadingImage = Image
							.createImage("/res/menu/optionsHeading.png");
					optionsBoxImage = Image
							.createImage("/res/menu/optionsbox.png");
				} catch (Exception e) {
				}
			}
			// Loads the box when the block above skipped it because the heading existed, or failed
			// before reaching it.
			if (optionsBoxImage == null) {
				try {
					optionsBoxImage = Image
							.createImage("/res/menu/optionsbox.png");
				} catch (Exception e) {
				}
			}
			break;

		case 4:
			// The help panel is built once and kept until releaseResources; the inner null check
			// repeats the outer one.
			if (helpPanel == null) {
				try {
					if (helpPanel == null) {
						helpPanel = new Button(50, 115, screenWidth - 100,
								100, -1, -1);
						helpPanel.scrollable = true;
						helpPanel.scrollX = helpPanel.x;
						helpPanel.scrollY = helpPanel.y;

						helpPanel.text = "Tap left or right to control your car.\n\nAvoid hurdles and ensure to collect fuel to keep going and the tools to control the damage.";

						// helpTextHeight is a count of lines, not pixels; pixel heights multiply
						// it by TextUtil.lineHeight.
						helpTextHeight = TextUtil.countLines(
								helpPanel.text, TextUtil.font,
								helpPanel.width);

						// no scrolling when the text fits in the panel
						if ((helpTextHeight * TextUtil.lineHeight)
								- helpPanel.height < 0) {
							// Text exactly as tall as the panel, say 5 lines of 20 pixels in 100,
							// keeps scrolling on with a scroll range of 0.
							helpPanel.scrollable = false;
						}
						try {
							upArrowImage = Image
									.createImage("/res/menu/upArrow.png");
							downArrowImage = Image
									.createImage("/res/menu/downArrow.png");
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
			// backgroundImage gates all three images because the back key clears all three
			// together; they are then loaded again on each later help visit.
			if (backgroundImage == null) {
				try {
					helpHeadingImage = Image
							.createImage("/res/menu/helpHeading.png");
					helpBoxImage = Image
							.createImage("/res/menu/helpbox.png");
					backgroundImage = Image
							.createImage("/res/bg.png");
				} catch (Exception e) {
				}
			}
			// Each visit opens the help text at the top.
			helpPanel.scrollY = helpPanel.y;
			break;

		case 5:
			if (aboutScreenImage == null) {
				try {
					aboutScreenImage = Image
							.createImage("/res/menu/aboutScreen.png");
					aboutHeadingImage = Image
							.createImage("/res/menu/aboutHeading.png");
				} catch (Exception e) {
				}
			}
			if (aboutBoxImage == null) {
				try {
					aboutBoxImage = Image
							.createImage("/res/menu/aboutusbox.png");
				} catch (Exception e) {
				}
			}
			break;

		}
		this.state = state;

		game.refreshAdLayout();
	}
	
	/**
	 * Acts on a pointer release at (x, y) for the current screen: the menu runs the item hit,
	 * options flips the shown toggle or goes home, help passes the tap to home or the panel, and
	 * about answers only home.
	 */
	protected final void handlePointer(int x, int y) {
		switch (state) {
		case 1:
			boolean hit = true;
			// Once a button is hit, the remaining tests are skipped. Exit is checked first, continue
			// only while it is enabled.
			if (hit = exitButton.hitTest(x, y)) {
				selectedItem = 5;
				activateSelection();

			} else {
				if (continueEnabled) {
					if (hit = continueButton.hitTest(x, y)) {
						selectedItem = 0;
						activateSelection();
					}
				}
				// Continue and play call releaseResources, which nulls every button; hit being set
				// keeps the later tests from touching them.
				if (!hit) {
					if (hit = playButton.hitTest(x, y)) {
						selectedItem = 1;
						activateSelection();
					} else if (hit = optionsButton.hitTest(x, y)) {
						selectedItem = 2;
						activateSelection();
					} else if (hit = helpButton.hitTest(x, y)) {
						selectedItem = 3;
						activateSelection();
					} else if (hit = aboutButton.hitTest(x, y)) {
						selectedItem = 4;
						activateSelection();
					}
				}
			}

			// Clears the highlight set by onPress, whether or not an item was hit.
			selectedItem = -1;
			break;

		case 3:

			// Only the button currently shown for each flag is tested, since both of a pair share
			// one position.
			if (soundEnabled) {
				if (hit = soundOnButton.hitTest(x, y)) {
					soundEnabled = false;
				}
			} else {
				if (hit = soundOffButton.hitTest(x, y)) {
					soundEnabled = true;
				}
			}

			if (vibrationEnabled) {
				if (hit = vibrateOnButton.hitTest(x, y)) {
					vibrationEnabled = false;
				}
			} else {
				if (hit = vibrateOffButton.hitTest(x, y)) {
					vibrationEnabled = true;
				}
			}
			// hit holds only the vibration test's result here, so home is tested whenever the
			// vibration row was missed.
			if (!hit) {
				if (hit = homeButton.hitTest(x, y)) {
					// Returns to the menu by setting state directly, so showMainMenu does not run;
					// the settings are saved as on leaving by key.
					state = 1;
					saveSettings();
				}
			}

			// Clears the row highlight set by onPress.
			optionIndex = -1;
			break;

		case 4:

			// Home from help keeps the help images and does not save settings, unlike the back
			// key.
			if (hit = homeButton.hitTest(x, y)) {
				state = 1;

			} else {
				// Any other tap goes to the panel's own hit test; pointer scrolling is handled by
				// onDrag.
				helpPanel.hitTest(x, y);
			}
			break;

		case 5:

			if (hit = homeButton.hitTest(x, y)) {
				state = 1;
			}
			break;

		case 0:
			break;

		default:
			break;
		}
	}
	
	/**
	 * Runs the item in selectedItem by the numbering on that field; -1 or any other value does
	 * nothing.
	 */
	private void activateSelection() {
		switch (selectedItem) {
		case 1:
			// Play frees the menu's images first, marks a new run and turns on Continue for the
			// next return to the menu.
			releaseResources();
			gameStarted = true;
			game.showIntro();
			continueEnabled = true;
			break;
			
		case 0:
			releaseResources();
			// Continue frees the same resources but clears gameStarted, the opposite of what play
			// and onGameOver set.
			gameStarted = false;
			game.showIntro();
			break;
			
		case 2:
			setScreen(3);
			break;
			
		case 3:
			setScreen(4);
			break;
			
		case 4:
			setScreen(5);
			break;
			
		case 5:
			game.midlet.exit();
			break;
			
		case 6:
			game.pollAd();
			break;
		}
	}
	
	/**
	 * Drops references to the sub-screen images and every button, clearing each button's two image
	 * slots too, then hints the collector; the menu background and opening images stay. It expects
	 * all buttons to exist, which showMainMenu ensures before any item can be chosen, and
	 * showMainMenu rebuilds them afterwards.
	 */
	private void releaseResources() {
		aboutScreenImage = null;
		aboutHeadingImage = null;
		upArrowImage = null;
		downArrowImage = null;
		if (helpPanel != null) {
			if (helpPanel.images != null) {
				helpPanel.images[0] = null;
				helpPanel.images[1] = null;
			}
			helpPanel.images = null;
			helpPanel.text = null;
			helpPanel = null;
		}
		continueButton.images[0] = null;
		continueButton.images[1] = null;
		continueButton = null;
		playButton.images[0] = null;
		playButton.images[1] = null;
		playButton = null;
		optionsButton.images[0] = null;
		optionsButton.images[1] = null;
		optionsButton = null;
		helpButton.images[0] = null;
		helpButton.images[1] = null;
		helpButton = null;
		aboutButton.images[0] = null;
		aboutButton.images[1] = null;
		aboutButton = null;
		exitButton.images[0] = null;
		exitButton.images[1] = null;
		exitButton = null;
		soundOnButton.images[0] = null;
		soundOnButton.images[1] = null;
		soundOnButton = null;
		soundOffButton.images[0] = null;
		soundOffButton.images[1] = null;
		soundOffButton = null;
		vibrateOnButton.images[0] = null;
		vibrateOnButton.images[1] = null;
		vibrateOnButton = null;
		vibrateOffButton.images[0] = null;
		vibrateOffButton.images[1] = null;
		vibrateOffButton = null;
		homeButton.images[0] = null;
		homeButton.images[1] = null;
		homeButton = null;

		optionsHeadingImage = null;
		optionsBoxImage = null;

		helpHeadingImage = null;
		helpBoxImage = null;
		backgroundImage = null;

		aboutBoxImage = null;

		menuBoxImage = null;

		System.gc();
	}
	
	/**
	 * Maps keys: left soft or star only clears the pending key; right soft or pound goes back from
	 * options, help or about; 2 and 8 move up and down; 5 activates. Every path ends by clearing
	 * game.pendingKey.
	 */
	public final void handleKey(int key) {
		if (key == game.leftSoftKey ||  key == GameCanvas.KEY_STAR) {
			game.pendingKey = 0;
		} else if (key == game.rightSoftKey ||  key == GameCanvas.KEY_POUND) {
			switch (state) {
			case 4:
			case 3:
			case 5:
				// Back drops the help images, which setScreen(4) reloads, and saves settings from
				// any of the three screens; state is set directly, so the layout from the last
				// showMainMenu stays.
				backgroundImage = null;
				helpHeadingImage = null;
				helpBoxImage = null;
				state = 1;
				saveSettings();
				break;
			}
		} else if (key == GameCanvas.KEY_NUM2) {
			switch (state) {
			case 1:
				// the ad banner, when shown, counts as one more menu entry
				if (continueEnabled) {
					// With continue the items run 0 to 5, or 0 to 6 with the ad banner; adding
					// count - 1 modulo count steps back one and wraps. With the ad, 0 becomes (0 +
					// 6) % 7 = 6. Without continue the items run 1 to 5 (or 6), and 0 wraps to the
					// last, as -1 (no selection) does.
					selectedItem = (selectedItem + ((game.adBanner != null) ? 6
							: 5))
							% ((game.adBanner != null) ? 7 : 6);
				} else {
					selectedItem--;
					if (selectedItem <= 0) {
						selectedItem = (game.adBanner != null ? 6 : 5);
					}
				}
				break;
			case 3:
				// Stepping up from row 0, or from -1, wraps to the last row: 2 with the ad banner,
				// else 1.
				if (optionIndex > 0) {
					optionIndex--;
				} else {
					optionIndex = (byte) (game.adBanner != null ? 2 : 1);
				}
				break;
			case 4:
				// Key 2 moves the text down one line, raising scrollY back toward helpPanel.y, the
				// top limit.
				if (helpPanel.scrollable) {
					helpPanel.scrollY += TextUtil.lineHeight;
					if (helpPanel.scrollY > helpPanel.y) {
						helpPanel.scrollY = helpPanel.y;
					}
				}
				break;
			}
			game.pendingKey = 0;
		} else if (key == GameCanvas.KEY_NUM8) {
			switch (state) {
			case 1:
				if (continueEnabled) {
					// With Continue shown, -1 steps to 0 and the last item wraps to 0.
					selectedItem = (selectedItem + 1)
							% (game.adBanner != null ? 7 : 6);
				} else {
					// From -1 (no selection) the first item shown is 1: continue is hidden.
					selectedItem++;
					if (selectedItem == 0 || selectedItem == (game.adBanner != null ? 7 : 6))
						selectedItem = 1;
				}
				break;
			case 3:
				// From -1 the first press selects row 0; the last row wraps to 0.
				if (optionIndex < (game.adBanner != null ? 2 : 1)) {
					optionIndex++;
				} else {
					optionIndex = 0;
				}
				break;
			case 4:
				if (helpPanel.scrollable) {
					// Key 8 lifts the text one line; scrollY stops at helpPanel.y minus the
					// overflow. With 8 lines of 20 pixels in a 100-pixel panel at y 115, scrollY
					// stays within 55 to 115.
					helpPanel.scrollY -= TextUtil.lineHeight;
					if (helpPanel.scrollY - helpPanel.y < -((helpTextHeight * TextUtil.lineHeight) - helpPanel.height))
						helpPanel.scrollY = helpPanel.y
								- ((helpTextHeight * TextUtil.lineHeight) - helpPanel.height);
				}
				break;
			}
		} else if (key == GameCanvas.KEY_NUM5) {
			switch (state) {
			case 1:
				// With no selection (-1) activateSelection does nothing.
				activateSelection();
				game.pendingKey = 0;
				break;
			case 3:
				// The ad row acts on the ad as menu item 6 does; any other index but 0 toggles
				// vibration.
				if (optionIndex == 0) {
					// Toggles take effect at once but are stored only when leaving the screen.
					soundEnabled = !soundEnabled;
				} else if (optionIndex == 2) {
					game.pollAd();
				} else {
					vibrationEnabled = !vibrationEnabled;
				}
				break;
			}
		}
		game.pendingKey = 0;
	}

	/**
	 * On the opening screen the loading image, the logo and the splash stand 20 ticks each, then
	 * the main menu follows.
	 */
	public final void onTick() {
		// The pre-increment counts this tick, so the menu appears on the sixtieth tick.
		if (state == 0 && ++openingTicks >= 60) {
			setScreen(1);
		}
	}

	/**
	 * Draws the current screen; GameCanvas draws the ad banner over it. The selected menu item or
	 * options row shows its pressed look, the banner too when it is the selection.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			g.drawImage(openingTicks < 20 ? loadingImage : openingTicks < 40 ? logoImage : splashImage,
					screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 1:
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The box shares its x with the button column laid out by showMainMenu.
			g.drawImage(menuBoxImage, screenWidth - 166, 56, Graphics.TOP | Graphics.LEFT);
			Button[] items = menuItems();
			// Item 0 is skipped while Continue is hidden; selectedItem 6 matches no button here
			// and shows on the banner below.
			for (int idx = continueEnabled ? 0 : 1; idx < items.length; idx++) {
				drawItem(g, items[idx], selectedItem == idx);
			}
			break;
		case 3:
			g.drawImage(optionsHeadingImage, screenWidth - 105, 60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(optionsBoxImage, screenWidth - 195, 104, Graphics.TOP | Graphics.LEFT);
			// Only the button matching each flag is drawn, with its pressed look while its row is
			// selected.
			drawItem(g, soundEnabled ? soundOnButton : soundOffButton, optionIndex == 0);
			drawItem(g, vibrationEnabled ? vibrateOnButton : vibrateOffButton, optionIndex == 1);
			homeButton.draw(g);
			break;
		case 4:
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(helpHeadingImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(helpBoxImage, helpPanel.x - 10, helpPanel.y - 10, Graphics.TOP | Graphics.LEFT);
			helpPanel.draw(g);
			// Arrows appear beside the panel's right edge only when the text overflows it.
			if (helpPanel.scrollable) {
				g.drawImage(upArrowImage, helpPanel.x + helpPanel.width, helpPanel.y, Graphics.TOP | Graphics.LEFT);
				g.drawImage(downArrowImage, helpPanel.x + helpPanel.width, helpPanel.y + helpPanel.height,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			homeButton.draw(g);
			break;
		case 5:
			g.drawImage(aboutScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(aboutHeadingImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(aboutBoxImage, 40, 105, Graphics.TOP | Graphics.LEFT);
			homeButton.draw(g);
			break;
		}
		// Only a selection made here sets the banner's look; otherwise its own press does.
		if (game.adBanner != null) {
			if (state == 1 && selectedItem >= 0) {
				// Banner state 1 is its selected look, 0 its normal one.
				game.adBanner.state = selectedItem == 6 ? 1 : 0;
			} else if (state == 3 && optionIndex >= 0) {
				game.adBanner.state = optionIndex == 2 ? 1 : 0;
			}
		}
	}

	/**
	 * Draws the button's second image when selected and its first otherwise, at the button's
	 * top-left corner.
	 */
	private static void drawItem(Graphics g, Button button, boolean selected) {
		g.drawImage(button.images[selected ? 1 : 0], button.x, button.y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The main menu's buttons indexed by item number.
	 */
	private Button[] menuItems() {
		return new Button[] { continueButton, playButton, optionsButton, helpButton, aboutButton, exitButton };
	}

	/**
	 * Highlights the menu item or options row under the pointer (handlePointer clears it on
	 * release); on help it marks where a drag starts.
	 */
	public final void onPress(int x, int y) {
		switch (state) {
		case 1:
			selectedItem = -1;
			Button[] items = menuItems();
			// When buttons overlap, the last one hit wins; Continue is not tested while hidden.
			for (int idx = continueEnabled ? 0 : 1; idx < items.length; idx++) {
				if (items[idx].hitTest(x, y)) {
					selectedItem = idx;
				}
			}
			break;
		case 3:
			optionIndex = -1;
			// Only the shown button of each pair is tested, the same ones handlePointer uses.
			if ((soundEnabled ? soundOnButton : soundOffButton).hitTest(x, y)) {
				optionIndex = 0;
			} else if ((vibrationEnabled ? vibrateOnButton : vibrateOffButton).hitTest(x, y)) {
				optionIndex = 1;
			}
			break;
		case 4:
			dragY = y;
			break;
		}
	}

	/**
	 * Scrolls the help text with the pointer, within the bounds keys 2 and 8 keep.
	 */
	public final void onDrag(int x, int y) {
		if (state == 4 && helpPanel.scrollable) {
			// Adding the delta makes the text follow the pointer: dragging down 12 pixels raises
			// scrollY by 12.
			helpPanel.scrollY += y - dragY;
			dragY = y;
			// lowerBound is helpPanel.y minus the text's overflow in pixels; for 8 lines of 20 in
			// a 100-high panel at y 115 it is 55.
			int lowerBound = helpPanel.y - ((helpTextHeight * TextUtil.lineHeight) - helpPanel.height);
			if (helpPanel.scrollY > helpPanel.y) {
				helpPanel.scrollY = helpPanel.y;
			} else if (helpPanel.scrollY < lowerBound) {
				helpPanel.scrollY = lowerBound;
			}
		}
	}

	/**
	 * Game over ends the run on the menu side: the next launch starts a fresh level and the menu
	 * offers no Continue.
	 */
	public final void onGameOver() {
		gameStarted = true;
		continueEnabled = false;
	}
}
