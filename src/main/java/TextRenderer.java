import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the time: in play with a medium font (about 9 px a character), on game over with a large
 * one (about 11 px). The anchor gives the horizontal placement; text hangs from y.
 */
public final class TextRenderer {
	private Font timeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font resultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public final void draw(String text, Graphics g, int x, int y, int anchor) {
		draw(text, g, x, y, anchor, timeFont);
	}

	/**
	 * Only the font differs from draw; the horizontal placement still comes from anchor.
	 */
	public final void drawCentered(String text, Graphics g, int x, int y, int anchor) {
		draw(text, g, x, y, anchor, resultFont);
	}

	private void draw(String text, Graphics g, int x, int y, int anchor, Font font) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// TOP is always added, so callers pass only a horizontal anchor. A vertical bit as well
		// makes drawString throw IllegalArgumentException.
		g.drawString(text, x, y, anchor | Graphics.TOP);
	}
}
