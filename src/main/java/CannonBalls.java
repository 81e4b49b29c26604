/*
 * Runs the game as a MIDlet. The first start builds the game canvas, attaches the New game, Demo
 * and Exit commands and starts the game, and each later start only shows the canvas again. Every
 * command arrives in commandAction. That method resets the canvas and sets its flags and state for
 * a normal or a self-playing game, returns from the name form to the score table, or exits.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CannonBalls extends MIDlet implements CommandListener
{
	Display display;
	Command gameCommand = new Command("New game", Command.SCREEN, 1);
	Command demoCommand = new Command("Demo", Command.SCREEN, 2);
	Command exitCommand = new Command("Exit", Command.EXIT, 3);
	Command formCommand = new Command("OK", Command.OK, 1);
	BallGameCanvas canvas;

	public void startApp() {
		// startApp runs again after a pause, so the canvas and its game are made only once.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new BallGameCanvas(this);
			canvas.addCommand(gameCommand);
			canvas.addCommand(demoCommand);
			canvas.addCommand(exitCommand);
			canvas.setCommandListener(this);
			canvas.startGame();
		}
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == gameCommand) {
			canvas.resetGame();
			canvas.gameState = BallGameCanvas.STATE_NEW_GAME;
		} else if (c == demoCommand) {
			// the self-playing mode, set up as the game-over screen starts it
			canvas.resetGame();
			canvas.demoMode = true;
			canvas.aimGuide = true;
			canvas.redrawHud = true;
			canvas.targetAngle = -1;
			canvas.gameState = BallGameCanvas.STATE_NEW_GAME;
		} else if (c == formCommand) {
			display.setCurrent(canvas);
			canvas.addCommand(gameCommand);
			canvas.showHighScores();
		} else if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/**
	 * The device vibrates for 300 ms when a game ends.
	 */
	public void onGameOver() {
		display.vibrate(300);
	}
}
