/*
 * Every screen built on this class takes the whole display, with no title or command bar.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The base of every screen. Full screen mode gives the whole 176x220 display to the fixed
 * layouts, and the soft keys then arrive in keyPressed as -6 (left) and -7 (right).
 */
public abstract class BaseCanvas extends Canvas {
    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
