/*
 * Plays the game in MicroEmulator's headless runner. The MIDlet is started once for the whole
 * class, and the tests then press keys and issue commands on its canvas while the game thread
 * runs. Helpers start a new game, empty the board, fire a ball of a chosen colour and hold a key
 * until a condition holds. Each helper waits by polling the canvas state. All tests share one
 * MIDlet and canvas, so most of them first start a new game.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/** Plays CannonBalls inside MicroEmulator's headless runner, as a player would through its keys and commands. */
public class CannonBallsTest
{
	static final int NO = BallGameCanvas.NO_BALL;
	static CannonBalls midlet;
	static BallGameCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		// midlet is static, so a second call keeps the running MIDlet.
		if (midlet == null) {
			EventDispatcher.maxFps = 20;
			Headless.main(new String[]{"--usesystemclassloader", "CannonBalls"});
			midlet = (CannonBalls)MIDletBridge.getCurrentMIDlet();
			canvas = midlet.canvas;
		}
	}

	/**
	 * It polls every 10 ms and fails the test once 20 seconds pass without the condition.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis()+20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void newGame() throws Exception {
		midlet.commandAction(midlet.gameCommand, canvas);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_READY && canvas.level == 1);
		// This sets the row timer to now, so timing counts from the end of setup.
		canvas.rowTimer = System.currentTimeMillis();
	}

	static void clearBoard() {
		for (int c=0;c<canvas.board.length;c++)
			for (int r=0;r<canvas.board[c].length;r++) canvas.board[c][r] = NO;
	}

	static void fire(int color) throws Exception {
		canvas.cannon.color = color;
		canvas.keyPressed(Canvas.KEY_NUM5);
		// The first wait sees the game thread take the request, and the second sees the ball land
		// and the game return to ready.
		waitFor(() -> !canvas.fireRequested);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_READY && canvas.flyingBall == null);
	}

	static int ballCount() {
		int n = 0;
		for (int c=0;c<BallGameCanvas.boardCols;c++)
			for (int r=0;r<BallGameCanvas.boardRows;r++) if (canvas.board[c][r] != NO) n++;
		return n;
	}

	/**
	 * The key stays pressed until the condition holds, so held-key behaviour runs in the meantime.
	 */
	static void hold(int key, Callable<Boolean> until) throws Exception {
		canvas.keyPressed(key);
		waitFor(until);
		canvas.keyReleased(key);
	}

	@Test
	public void newGameFillsTheBoardAtLevelOne() throws Exception {
		newGame();
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		assertEquals(0, canvas.score);
		int rows = 0;
		// Rows are counted down the first column until an empty cell, and every counted row must
		// hold colours 0 to 3 in all 18 columns.
		while (canvas.board[0][rows] != NO) {
			for (int c=0;c<18;c++) assertTrue(canvas.board[c][rows] >= 0 && canvas.board[c][rows] < 4);
			rows++;
		}
		assertTrue(rows > 1);
		assertEquals(BallGameCanvas.levelRows[1]-rows, canvas.rowsToAdd);
	}

	@Test
	public void aimTurnsCoarselyAndFinelyWithinItsStops() throws Exception {
		newGame();
		// Key 4 turns the aim to 112 and no further, and the sleep checks that it stays at that
		// stop.
		hold(Canvas.KEY_NUM4, () -> canvas.aimAngle == 112);
		Thread.sleep(200);
		assertEquals(112, canvas.aimAngle);
		// Key 9 turns in small steps, so on release the angle is just below 112 and still above
		// 108.
		hold(Canvas.KEY_NUM9, () -> canvas.aimAngle < 112);
		assertTrue(canvas.aimAngle > 108);
		hold(Canvas.KEY_NUM6, () -> canvas.aimAngle < 40);
	}

	@Test
	public void aimGuideShowsWhereAShotLandsAfterAWallBounce() throws Exception {
		newGame();
		clearBoard();
		canvas.keyPressed(Canvas.KEY_STAR);
		assertTrue(canvas.aimGuide);
		// From 31, one fine step to 30 aims to the right, and the sleep lets the guide work out
		// the landing cell before the shot.
		canvas.aimAngle = 31;
		hold(Canvas.KEY_NUM9, () -> canvas.aimAngle == 30);
		Thread.sleep(200);
		int col = canvas.shotCol, row = canvas.shotRowIdx;
		fire(2);
		assertEquals(0, row);
		// fired to the right, it comes back off the right wall to stick left of the cannon at the ceiling
		assertTrue(col*BallGameCanvas.colWidth < canvas.cannon.x);
		assertEquals(2, canvas.board[col][row]);
		assertEquals(1, ballCount());
	}

	@Test
	public void shotSticksBesideABall() throws Exception {
		newGame();
		clearBoard();
		// The shot lands under the ball at column 9 and, being another colour, clears nothing.
		canvas.board[9][0] = 1;
		fire(0);
		assertEquals(0, canvas.board[9][1]);
		assertEquals(2, ballCount());
		assertEquals(0, canvas.score);
	}

	@Test
	public void threeOfAColourClearAndHangingBallsFall() throws Exception {
		newGame();
		clearBoard();
		// The colour-0 shot at [9][1] makes three colour-0 balls with [8][0] and [9][0], and they
		// clear. The colour-1 ball at [8][1] loses its support and falls, while [0][0] stays. Four
		// balls at five points each give 20.
		canvas.board[0][0] = 3;
		canvas.board[8][0] = 0;
		canvas.board[9][0] = 0;
		canvas.board[8][1] = 1;   // hangs from the group only
		fire(0);
		assertEquals(NO, canvas.board[9][1]);
		assertEquals(NO, canvas.board[8][0]);
		assertEquals(NO, canvas.board[8][1]);
		assertEquals(1, ballCount());
		assertEquals(4*5, canvas.score);
		// two of a colour stay
		canvas.board[9][0] = 0;
		fire(0);
		assertEquals(0, canvas.board[9][1]);
		assertEquals(4*5, canvas.score);
	}

	@Test
	public void hurriedTimerPushesRowsThenLowersTheCeiling() throws Exception {
		newGame();
		int ceiling = canvas.ceilingY;
		hold(Canvas.KEY_NUM8, () -> canvas.ceilingY != ceiling);
		assertEquals(ceiling+BallGameCanvas.cellHeight/2, canvas.ceilingY);
		// With two rows waiting, the next push moves the board down one row. The count drops to 1,
		// the ceiling returns to its start and the old top ball moves to row 1.
		canvas.rowsToAdd = 2;
		boolean flag = canvas.rowOffsetFlag;
		byte oldTop = canvas.board[0][0];
		// the flag turns last in shiftRowsDown, after the count and the copy
		hold(Canvas.KEY_NUM8, () -> canvas.rowOffsetFlag != flag);
		assertEquals(1, canvas.rowsToAdd);
		assertEquals(ceiling, canvas.ceilingY);
		assertEquals(oldTop, canvas.board[0][1]);
	}

	@Test
	public void clearedBoardPaysTheRowBonusAndStartsTheNextLevel() throws Exception {
		newGame();
		clearBoard();
		canvas.board[8][0] = 0;
		canvas.board[9][0] = 0;
		canvas.rowsToAdd = 2;
		// Clearing the three colour-0 balls gives 3*5 and empties the board. The expected bonus
		// term is built from the two rows still waiting.
		canvas.cannon.color = 0;
		canvas.keyPressed(Canvas.KEY_NUM5);
		// a pause taken during the bonus holds the level there until it is resumed
		waitFor(() -> canvas.score > 0);
		Thread.sleep(1000);
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_INIT);
		assertEquals(1, canvas.level);
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> canvas.level == 2 && canvas.gameState == BallGameCanvas.STATE_READY);
		assertEquals(3*5+2*BallGameCanvas.boardCols*2*5, canvas.score);
		assertTrue(ballCount() > 0);
	}

	@Test
	public void zeroPausesAndResumes() throws Exception {
		newGame();
		// While the game is paused the row timer must not move, and on resume it is pushed on by
		// at least the paused 500 ms.
		long timer = canvas.rowTimer;
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_INIT);
		Thread.sleep(500);
		assertEquals(timer, canvas.rowTimer);
		canvas.keyPressed(Canvas.KEY_NUM0);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_READY);
		assertTrue(canvas.rowTimer >= timer+500);
	}

	@Test
	public void demoPlaysByItself() throws Exception {
		midlet.commandAction(midlet.demoCommand, canvas);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_DEMO);
		int balls = ballCount();
		waitFor(() -> canvas.flyingBall != null);
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_DEMO && ballCount() != balls);
		assertTrue(canvas.demoMode);
		// its game over starts the next demo game
		canvas.score = 501;
		waitFor(() -> canvas.gameState == BallGameCanvas.STATE_DEMO && canvas.score == 0);
		assertTrue(canvas.aimGuide);
		newGame();
	}

	/** Ends a game with the given score by a ball past the red line, and enters the name when the table asks. */
	static void gameOver(int score, String name) throws Exception {
		newGame();
		// A column of 17 balls alternating colours 0 and 1 reaches past the red line without three
		// in a row, so the game ends once the hurried timer moves on.
		for (int r=0;r<17;r++) canvas.board[0][r] = (byte)(r%2);
		canvas.score = score;
		hold(Canvas.KEY_NUM8, () -> canvas.gameState != BallGameCanvas.STATE_READY);
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas.highScoreForm);
		canvas.nameField.setString(name);
		midlet.commandAction(midlet.formCommand, canvas.highScoreForm);
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
		// the table scrolls in and the game waits for a command
		waitFor(() -> canvas.scrollOffset <= 0 && canvas.gameState == BallGameCanvas.STATE_INIT);
	}

	@Test
	public void gameOverAsksForANameAndKeepsTheTableInOrder() throws Exception {
		HighScores before = new HighScores();
		gameOver(before.scores[0]+1, "TOP");
		assertEquals("TOP", canvas.highScores.names[0]);
		assertEquals(before.scores[0]+1, canvas.highScores.scores[0]);
		assertEquals(before.names[0], canvas.highScores.names[1]);
		String[] names = canvas.highScores.names.clone();
		// A higher score entered with an empty name must leave the names as they were.
		gameOver(before.scores[0]+2, "");
		assertArrayEquals(names, canvas.highScores.names);
	}

	@Test
	public void highScoresQualifyAboveTheFifthAndAreReadBack() {
		HighScores table = new HighScores();
		int base = table.scores[0];
		table.add(base+3, "C");
		table.add(base+5, "E");
		table.add(base+1, "A");
		table.add(base+4, "D");
		table.add(base+2, "B");
		// After the five adds the table holds base+5 down to base+1. base+1 only ties the fifth,
		// but base+2 beats it.
		assertFalse(table.qualifies(base+1));
		assertTrue(table.qualifies(base+2));
		// base is below the fifth, so it is ignored, and a fresh read from the store gives the
		// same order.
		table.add(base, "X");
		HighScores saved = new HighScores();
		assertArrayEquals(new String[]{"E","D","C","B","A"}, saved.names);
		assertArrayEquals(new int[]{base+5,base+4,base+3,base+2,base+1}, saved.scores);
	}
}
