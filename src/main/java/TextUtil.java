import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text layout for the help panel: lines break at '\n' and words wrap to the panel width.
 */
public final class TextUtil {
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Lines are spaced by this height even when drawLines is given another font.
	 */
	static int lineHeight = font.getHeight();

	public static int countLines(String text, Font font, int width) {
		return drawLines(text, font, width, null, 0, 0);
	}

	/**
	 * Wraps text to width and returns the number of lines; with a Graphics, also draws them one
	 * lineHeight apart from (x, y). A word wider than the width stands on a line of its own.
	 */
	static int drawLines(String text, Font font, int width, Graphics g, int x, int y) {
		if (g != null) {
			g.setFont(font);
		}
		int lines = 0;
		// The test is <=, so a final empty line still counts: "" gives 1 and "a\n" gives 2.
		for (int start = 0; start <= text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			for (int pos = start; pos < end;) {
				int space = text.indexOf(' ', pos);
				// A space past the newline belongs to a later line, so the word stops at the
				// line's end.
				if (space < 0 || space > end) {
					space = end;
				}
				String word = text.substring(pos, space);
				// The first word always goes on the line, however wide, so a word wider than the
				// width stands alone.
				if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
					if (g != null) {
						g.drawString(line, x, y + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
					}
					lines++;
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
				// Consecutive spaces give empty words, which join with an extra space.
				pos = space + 1;
			}
			if (g != null) {
				g.drawString(line, x, y + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			lines++;
			start = end + 1;
		}
		return lines;
	}
}
