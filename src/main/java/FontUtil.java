import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final byte height = (byte) font.getHeight();
    public static final byte halfWidth = (byte) font.charWidth('0');
    public static final byte fullWidth = (byte) font.charWidth('W');
    // Space above the first line of a text panel.
    public static final byte lineGap = 4;

    public static final short stringWidth(String s) {
        return (short) font.stringWidth(s);
    }

    public static final byte charWidth(char c) {
        return (byte) font.charWidth(c);
    }

    // The colour is RGB; a top alpha byte is ignored. A vertical-centre anchor, which MIDP text
    // does not take, is turned into a top anchor half a line higher.
    public static final void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
        if((anchor & Graphics.VCENTER) != 0) {
            // For example, a height of 14 moves the text up 7 pixels.
            y -= height >> 1;
            // & binds before |, so this removes VCENTER and then adds TOP.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        // 16777215 keeps the low 24 bits, which are the RGB.
        g.setColor(color & 16777215);
        g.drawString(s, x, y, anchor);
    }

    public static final void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        // Four copies offset by 1 pixel form the outline. The main colour is drawn last so it lies
        // on top.
        drawString(g, s, x - 1, y, anchor, outlineColor);
        drawString(g, s, x + 1, y, anchor, outlineColor);
        drawString(g, s, x, y - 1, anchor, outlineColor);
        drawString(g, s, x, y + 1, anchor, outlineColor);
        drawString(g, s, x, y, anchor, color);
    }
}
