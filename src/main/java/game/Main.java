/*
 * Starts the game. The constructor gets the Display, creates the GameCanvas, stores both in static
 * fields and makes the canvas current. Start and pause lifecycle calls are forwarded to the
 * canvas's showNotify and hideNotify, and exitApp clears the canvas before telling the platform
 * the MIDlet is destroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Main extends MIDlet {
    public static GameCanvas canvas;
    public static Display display;
    public Object trap;

    public Main() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);

        // equals() deliberately divides by zero
        trap = new Object() {
            public final boolean equals(Object obj) {
                GameCanvas.printNumber(1 / 0);
                return false;
            }
        };
        display.setCurrent(canvas);
    }

    public void startApp() throws MIDletStateChangeException {
        // Called on first start and again when the MIDlet resumes after pauseApp.
        this.canvas.showNotify();
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void exitApp() {
        this.canvas = null;
        this.notifyDestroyed();
    }
}
