import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that shows the game canvas and maps the Start and Exit commands to it.
 */
public class Invaders extends MIDlet implements CommandListener{

	private Command CmdExit = new Command("Exit", Command.SCREEN, 1);
	private Command CmdStart = new Command("Start", Command.SCREEN, 1);
	private Display display;

//Add Image Canvas
	private ImageCanvas icanvas;

	public Invaders()
	{

		display = Display.getDisplay(this);
		// The canvas starts its game thread in its constructor, so the loop is already running on
		// the title screen before startApp is called.
		icanvas = new ImageCanvas();
}

	public void startApp()  {
		// adds the command to the base screen
		icanvas.addCommand(CmdStart);
		icanvas.addCommand(CmdExit);
		icanvas.setCommandListener(this);
		//display the canvas on the screen (paint() will be called)
		display.setCurrent(icanvas);
   }

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		// ends the canvas's game thread
		icanvas.RUNNING = false;
	}

	public void commandAction(Command c, Displayable s) {
		if (c == CmdExit) {
			//exits the application
			destroyApp(false);
			notifyDestroyed();
		} else if (c == CmdStart) {
			// starts the game. changes the value of GAME_STATE from
			// Splash/Title to "Starting".
			icanvas.GAME_STATE = 1;
		}
	}
}
