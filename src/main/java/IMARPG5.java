/*
 * MIDlet entry point that builds one game canvas, shows it and runs it on its own thread at start,
 * and sets the canvas hidden flag when paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG5 extends MIDlet implements UiConstants {
	static IMARPG5 instance	= null;
	static GameCanvas game	= null;

	static Display display;

	public IMARPG5( )  {
		instance = this;
		game = new GameCanvas( );
		display = Display.getDisplay( this );
	}

	public void startApp( ) {
		Display.getDisplay( this ).setCurrent( game );
		new Thread( game ).start( );
	}

	public void pauseApp( ) {
		GameCanvas.hidden = true;
		notifyPaused( );
	}

	public void destroyApp( boolean unconditional ) {
		notifyDestroyed( );
	}
}
