import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts MicroEmulator's window with its paint rate capped at a phone's,
 * as the game loop is paced by the display (flushFrame waits for paint).
 */
public class CannonBallsEmulator
{
	public static void main(String[] args) {
		EventDispatcher.maxFps = 20;
		Main.main(args);
	}
}
