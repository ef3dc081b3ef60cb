import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas full-screen and starts the game loop; the loop ends it.
public final class RadikalSnowboard extends MIDlet {
    static RadikalSnowboard instance;
    static Display display;
    private GameState canvas;

    public RadikalSnowboard() {
        instance = this;
    }

    protected void startApp() {
        // A resume after pauseApp finds the canvas already set and starts no second loop.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameState();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only a flag: the loop thread leaves its loop and calls notifyDestroyed.
        GameState.exitRequested = true;
    }
}
