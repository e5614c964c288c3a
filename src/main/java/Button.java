import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch button drawn from a normal and a pressed image (state 0 up, 1 pressed), or, with text, a
 * panel that draws its text wrapped to its width from scrollX/scrollY, clipped to itself.
 */
public final class Button {
	int x, y, width, height;
	Image[] images;
	int state;
	String text;
	boolean scrollable;
	int scrollX, scrollY;

	/**
	 * Loads both images; a failed load is printed and leaves the button without images.
	 */
	public Button(int x, int y, String normalPath, String pressedPath) {
		// Chaining first makes images a two-slot array of nulls, which the loads below fill in.
		this(x, y, (Image) null, null);
		try {
			images[0] = Image.createImage(normalPath);
			images[1] = Image.createImage(pressedPath);
			// If either load throws, width and height stay 0, so hitTest never matches.
			width = images[0].getWidth();
			height = images[0].getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The size comes from the normal image; the pressed one may be filled in later.
	 */
	public Button(int x, int y, Image normal, Image pressed) {
		this.x = x;
		this.y = y;
		images = new Image[] { normal, pressed };
		if (normal != null) {
			width = normal.getWidth();
			height = normal.getHeight();
		}
	}

	/**
	 * A panel of the given size; its one caller passes -1 for both images, so it has none.
	 */
	public Button(int x, int y, int width, int height, int normalImage, int pressedImage) {
		// images stays null here, so without text draw shows nothing.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final boolean hitTest(int px, int py) {
		// Right and bottom edges are exclusive: a 51 px button at x 349 covers 349 to 399.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public final boolean handlePress(int px, int py) {
		boolean hit = hitTest(px, py);
		if (hit) {
			state = 1;
		}
		return hit;
	}

	/**
	 * True when a press on this button is released over it; the button is up again either way.
	 */
	public final boolean handleRelease(int px, int py) {
		// Only a press that landed on this button and set state 1 can complete a click.
		boolean hit = state == 1 && hitTest(px, py);
		state = 0;
		return hit;
	}

	public final void draw(Graphics g) {
		if (text != null) {
			// The clip is saved and restored, so drawing after the panel is not confined to it.
			int clipX = g.getClipX(), clipY = g.getClipY();
			int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			g.clipRect(x, y, width, height);
			g.setColor(0x000000);
			// scrollX and scrollY are screen coordinates of the first line, not offsets from the
			// panel.
			TextUtil.drawLines(text, TextUtil.font, width, g, scrollX, scrollY);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else if (images != null) {
			// A missing pressed image falls back to the normal one.
			Image image = images[state] != null ? images[state] : images[0];
			if (image != null) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
