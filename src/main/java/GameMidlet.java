import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // The canvas is made once; a resumed MIDlet shows the same game again.
        if(canvas == null) {
            canvas = new GameCanvas(this);
        }

        // The canvas is shown again on every start, including after a pause.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the main loop, which then shuts the engine down.
        GameCanvas.running = false;
    }
}
