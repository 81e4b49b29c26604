import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class BitmapFont
{
	// there is no font picture: the cells are filled from the small monospace system font
	static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int charWidth = font.charWidth('W');
	static int charHeight = font.getHeight();

	public void draw(Graphics g, String text, int x, int y, int color) {
		Font previous = g.getFont();
		g.setFont(font);
		g.setColor(color);
		for (int i=0;i<text.length();i++)
			g.drawChar(text.charAt(i), x+i*charWidth, y, Graphics.LEFT|Graphics.TOP);
		g.setFont(previous);
	}
}
