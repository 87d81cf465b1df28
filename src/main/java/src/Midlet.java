package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {

	public static boolean running = true;
	public static boolean soundOn = true;

	public Midlet() {

		// The canvas is built and shown here, so startApp and pauseApp have nothing to do.
		Display.getDisplay(this).setCurrent(new GameCanvas(this));

	}
	public final void startApp() throws MIDletStateChangeException {
	}
	public final void pauseApp() {
	}
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.notifyDestroyed();
	}

}
