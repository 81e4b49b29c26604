/*
 * Runs a ball-shooting puzzle game on a MIDP Canvas. Coloured balls sit in a staggered grid; a
 * cannon at the bottom fires the next ball, and a group of three or more of one colour is removed
 * together with any balls it leaves hanging. The grid is pushed down on a timer. One background
 * thread runs run(), a state machine on gameState that draws into an off-screen back buffer and
 * hands each finished frame to paint() through flushFrame(). Key callbacks only set flags, which
 * the game thread reads in updateAiming(). The board array, cellQueue and the landing cell in
 * shotCol/shotRowIdx are shared by the snapping, matching and dropping steps.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so that the same object is both the drawing surface and the body of the game
 * thread that startGame() launches.
 */
class BallGameCanvas extends Canvas implements Runnable 
{
	public static final int NUM_COLORS=6;
	/**
	 * Value held in an empty board cell; board is a byte array, so it is stored as (byte)-1 and
	 * compared against the int -1.
	 */
	public static final int NO_BALL=-1;
	
	static final int KEY_SOFT_RIGHT=-7;
	/**
	 * Raw key code of the left soft key; keyRepeated() counts its repeats in demo mode to toggle
	 * the locked flag.
	 */
	static final int KEY_SOFT_LEFT=-6;
	/**
	 * Lower bound of the angles findSafeAngle() picks from; manual aiming uses its own lower
	 * limits of 16 and 20 in updateAiming().
	 */
	private static final int MIN_AIM_ANGLE=24;
	/**
	 * Upper bound for both findSafeAngle() and manual aiming; updateAiming() adds only while
	 * aimAngle is at most this value, so a coarse step can end at 114.
	 */
	private static final int MAX_AIM_ANGLE=110;
	private static final int STATUS_BAR_HEIGHT=4;	
	int canvasWidth;
	int canvasHeight;
	Image backBuffer;
	Graphics backGraphics;
	Font gameFont;
	/**
	 * Size of the play area, which is the whole canvas for the listed screen sizes and is capped
	 * at 176x208 for any other; playOffsetX/Y centre it on the canvas.
	 */
	static int playWidth,playHeight;
	Image background;
	int playOffsetX,playOffsetY;
	/**
	 * Layout variant from 1 to 4, picked in the constructor from the screen size; it selects
	 * sprite sizes, the image set and the positions of the status labels.
	 */
	static int deviceType;
	public static final int STATE_READY = 1;
	public static final int STATE_FLYING = 2;
	public static final int STATE_EXPLODING = 3;
	public static final int STATE_FALLING = 4;
	static String resourcePrefix="";
	int score;
	int gameState;
	public static final int STATE_INIT = 0;
	private static final int STATE_GAME_OVER = 5;
	public static final int STATE_NEXT=6;
	private static final int STATE_PAUSED=7;
	private static final int STATE_RESUME=8;
	private static final int STATE_LEVEL_CLEAR=9;
	private static final int STATE_LEVEL_SETUP=10;
	private static final int STATE_LEVEL_INTRO=11;
	public static final int STATE_NEW_GAME=12;
	private static final int STATE_MESSAGE=13;
	private static final int STATE_SHOT_DONE=14;
	public static final int STATE_BOOM = 16;
	public static final int STATE_DEMO=17;
	public static final int STATE_SCORE_TABLE=18;
	/**
	 * Handshake flag between flushFrame() on the game thread and paint() on the UI thread;
	 * volatile so that the spin loop in flushFrame() sees paint() clear it.
	 */
	volatile boolean repaintPending;
	static boolean useSmallFont,useLargeFont;	
	boolean fastMode;
	boolean aimLeft,aimRight;
	boolean fineAimLeft,fineAimRight;
	boolean fastForward;
	boolean fireRequested;
	BitmapFont textRenderer;

	InputStream resourceStream=null;
	boolean paused;
	int stateBeforePause;
	Form highScoreForm;
	TextField nameField;

	HighScores highScores;
	int scrollOffset;
	Image highScoreImage;

	boolean started=false;
	private int bottomMargin;
	private int statusLabelWidth;
	private static int boardPadding;
	private int cannonBaseWidth;
	private int cannonHeight;
	private static final int SOFT_KEY_SLOTS=2;
	/**
	 * Y coordinate of the dotted limit line in play-area pixels; a ball that lands or is pushed
	 * below it ends the game.
	 */
	public static int boardHeightPx;
	/**
	 * Sprite size of one ball; colWidth and rowHeight below are the grid pitch, one pixel smaller,
	 * so neighbouring sprites overlap by a pixel.
	 */
	public static int cellWidth=10,cellHeight=10;
	public static int colWidth=9,rowHeight=9;
	public static final int SPEED_MIN = 0;
	private static final int SPEED_STEP = 1;
	public static final int MAX_HISTORY = 50;
	/**
	 * Grid indexed as [column][row], holding a colour index or NO_BALL; it has one column and one
	 * row more than boardCols and boardRows, so isSupported() can read c+1 without going out of
	 * range.
	 */
	byte[][] board;
	/**
	 * Flood-fill marks for findMatchingGroup(): -1 means not yet visited and 1 means already
	 * counted.
	 */
	byte[][] visitMarks;
	int lastShotColor;
	static int boardCols;
	static int boardRows;
	boolean rowOffsetFlag;//alternating rows in horizontal offset
	int retries;
	int bounceCount;
	boolean repaintNeeded;
	Cannon cannon;
	int firedColor;
	
	long stateTime;
	int dropInterval;
	static int colorCount;
	int shotSpeed;
	int aimAngle,aimCenter,aimStep;
	int centerX,baseY;
	int spareCounter;
	int flashCount;
	Thread gameThread;
	int explodeFrame;
	long lastFrameTime;
	Projectile flyingBall;
	private static Random random;
	int level;
	int rowsToAdd;
	/**
	 * Rows waiting to be added for each level, indexed by level number; setupLevel() subtracts the
	 * rows it fills at once, so the result can go negative, which every rowsToAdd>0 test treats as
	 * none left.
	 */
	static final int[] levelRows = {1,1,5,10,5,10,15,5,10,15,5,10,15,15,20,25,15,20,25,20,30,40,20,30,40};
	private static final int CELL_QUEUE_SIZE = 50;
	Cell[] cellPool = new Cell[CELL_QUEUE_SIZE];
	/**
	 * Collects the cells to remove during the explode and fall states; it is built on the
	 * fixed-size cellPool array.
	 */
	CellQueue cellQueue = new CellQueue(cellPool);
	Cell currentCell;
	Image ballsImage;			
	Image cannonImage;
	Image statusImage;
	Image panelImage;
	int cannonOffsetY;
	int cannonWidth;	
	private static final int FLASH_COUNT = 5;
	Image explodeImage;
	
	int explodeStep;
	int explodeStepDir;
	int targetAngle;
	boolean demoMode;
	/**
	 * Vertical pixel offset of the whole grid: every row is drawn at row*rowHeight+ceilingY. It
	 * starts at -(rowHeight-1) and grows by cellHeight/2 on each tick of the row timer;
	 * ceilingFixed holds the same value times 256.
	 */
	int ceilingY;
	int ceilingFixed;
	int fallSpeed;
	/**
	 * Seconds between row-timer ticks, indexed by level; advanceRowTimer() halves this value, or
	 * doubles it for layout 4.
	 */
	int[] levelTimes={0,12,10,8,20,15,12,20,15,12,20,15,12};

	/**
	 * Time of the last row-timer tick; pausing moves it forward by the time spent paused.
	 */
	long rowTimer;
	/**
	 * Landing cell written by trySnap(); set to -playWidth*playHeight as a "no cell" value that
	 * lies far outside the grid.
	 */
	int shotCol,shotRowIdx;
	/**
	 * The last two distinct cells the moving ball passed through; trySnap() falls back to them
	 * when the cell it reaches is already occupied.
	 */
	int lastCol,lastRow;
	int prevCol,prevRow;
	int blinkTimer;
	int blinkRate;
	
	int frameCounter;
	boolean blinkOn;
	long lastTick;
	/**
	 * Output of computeCell(), held in fields rather than returned.
	 */
	int cellCol,cellRow;
	int clusterCol;
	int clusterRow;
	boolean clusterFlag;

	CannonBalls midlet;
	int ballFrame=0;
	boolean aimGuide = false;
	boolean locked;
	boolean redrawHud;
	static public final int LIVES = 3;
	int softKeyCount;

	/**
	 * Floating score text: paint() counts the timer down from 15 and lifts the text one pixel per
	 * frame.
	 */
	int scorePopupTimer;
	int scorePopupX;
	int scorePopupY;
	int scoreGain;	
	long pauseStartTime;
	/**
	 * Fixed-point lookup read by getAimSin() and getAimCos(); its entries lie between -255 and
	 * 255, and drawAimer() divides its products by 256 to get pixels.
	 */
	private static final short[] SIN_TABLE={
		0,6,12,18,25,31,37,43,49,56,62,68,74,80,86,92,97,103,109,115,120,126,131,136,142,147,152,157,162,167,171,176,180,185,189,193,197,201,205,209,212,216,219,222,225,228,231,233,236,238,240,243,
		244,246,248,249,251,252,253,254,254,255,255,255,255,255,255,255,254,254,253,252,251,249,248,246,245,243,241,238,236,234,231,228,225,222,219,216,213,209,205,
		201,198,194,189,185,181,176,172,167,162,157,152,147,142,137,131,126,120,115,109,104,98,92,86,80,74,68,62,56,50,44,37,31,25,19,12,6,
		0,-5,-12,-18,-24,-30,-37,-43,-49,-55,-61,-67,-73,-79,-85,-91,-97,-103,-109,-114,-120,-125,-131,-136,-141,-147,-152,-157,-162,-166,-171,-176,-180,-185,-189,-193,-197,
		-201,-205,-208,-212,-215,-219,-222,-225,-228,-231,-233,-236,-238,-240,-242,-244,-246,-248,-249,-250,-252,-253,-254,-254,-255,-255,-255,-255,-255,-255,-255,-254,-254,-253,-252,-251,-249,
		-248,-246,-245,-243,-241,-239,-236,-234,-231,-228,-226,-223,-219,-216,-213,-209,-206,-202,-198,-194,-190,-185,-181,-177,-172,-167,-162,-158,-153,-148,-142,-137,-132,-126,-121,-115,-110,-104,-98,
		-92,-86,-81,-75,-69,-62,-56,-50,-44,-38,-32,-25,-19,-13,-7,0,5,11,18,24,30,36,42,49,55,61,67,73,79,85,91,97,102,108,114,119,125,130,136,141,146,151,156,161,166,171,175,180,184,189,193,197,
		201,205,208,212,215,219,222,225,228,231,233,236,238,240,242,244,246,248,249,250,252,253,253,254,255,255,255};

	/**
	 * Picks a layout from the exact screen size, falling back to a capped play area, and then sets
	 * the sprite and margin sizes for that layout.
	 */
	public BallGameCanvas(CannonBalls midlet) {
		this.midlet = midlet;

		canvasWidth = getWidth();
		canvasHeight = getHeight();
	
		if(   (canvasWidth==176 && canvasHeight==144)||(canvasWidth==176 && canvasHeight==208)){			
			playWidth = canvasWidth ;
			playHeight = canvasHeight;			
			deviceType = 1;
			resourcePrefix="/7650";
		}
		else if(   (canvasWidth==128 && canvasHeight==96)||(canvasWidth==128 && canvasHeight==128)){
			playWidth = canvasWidth ;
			playHeight = canvasHeight;
			deviceType = 2;
			resourcePrefix="/7210";
		}
		else if(  (canvasWidth==96 && canvasHeight==65)||(canvasWidth==96 && canvasHeight==54)){
			playWidth = canvasWidth;
			playHeight = canvasHeight;
			deviceType = 4;	
			resourcePrefix="/3510";
		} 
		else if(   (canvasWidth==120 && canvasHeight==160)){
			playWidth = canvasWidth;
			playHeight = canvasHeight;
			deviceType = 3;	
			resourcePrefix="/T720";
		} else{
			playWidth=Math.min(canvasWidth,176);
			playHeight=Math.min(canvasHeight,208);
			deviceType=3;
			resourcePrefix="/T720";			
		}		
		if(deviceType ==2 || deviceType == 3){			
			cannonHeight = 17;
			cannonBaseWidth = 12;
			cellWidth = 10;
			cellHeight = 10;
			colWidth = 9;
			rowHeight = 9;
			bottomMargin = 15;
			boardPadding=5;
		} else if(deviceType==4){
			cannonHeight = 12;
			cannonBaseWidth = 6;
			cellWidth = 8;
			cellHeight = 8;
			colWidth = 7;
			rowHeight = 7;
			bottomMargin = 9;
			boardPadding=2;
		} else if(deviceType==1){			
			cannonHeight = 36;
			cannonBaseWidth = 15;
			cellWidth = 17;
			cellHeight = 17;
			colWidth = 16;
			rowHeight = 16;
			bottomMargin = 20;	
			boardPadding=5;
		} else{			
			cannonHeight = 23; 
			boardPadding=5;
		}		
		
		// The cannon pivot sits at the horizontal centre, bottomMargin pixels above the bottom of
		// the play area.
		centerX = playWidth/2;
		baseY = playHeight-0-bottomMargin;
		
		playOffsetX=(canvasWidth-playWidth)/2;
		playOffsetY=(canvasHeight-playHeight)/2;
		// Must run before boardHeightPx is computed, because cannonOffsetY is the height of the
		// cannon image that loadImages() loads.
		loadImages();
		boardHeightPx=playHeight-2*boardPadding-cannonHeight-bottomMargin-cannonOffsetY;		
		// The back buffer covers the whole canvas, but the translation below makes all later
		// drawing use play-area coordinates.
		backBuffer = Image.createImage(canvasWidth,canvasHeight);
		backGraphics = backBuffer.getGraphics();
		
		gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		translateGraphics(backGraphics, playOffsetX, playOffsetY);
		backGraphics.setClip(0, 0, playWidth, playHeight);
		
		try {			
			background = Image.createImage(resourcePrefix+"/background.png");
		} catch(Exception e){
				
		}
		backGraphics.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP);
				
		// Grid size is derived from the play area plus slack; for example, a 128-pixel-wide play
		// area with 10-pixel cells gives 128/10+4 = 16 columns.
		boardCols=(playWidth-0)/cellWidth+4;
		boardRows=(boardHeightPx-0)/cellHeight+8;
		board = new byte[boardCols+1][boardRows+1];
		visitMarks = new byte[boardCols+1][boardRows+1];		
		
		highScoreForm=new Form(GameStrings.highScoreTitle);
		// The name entry takes at most three characters; showHighScores() also cuts a longer
		// string to three.
		nameField=new TextField(GameStrings.nameLabel,null,3,TextField.ANY);
		highScoreForm.append(nameField);
		// Commands on the name form are delivered to the MIDlet, which is expected to call
		// showHighScores().
		highScoreForm.setCommandListener(midlet);
	}

	/**
	 * Random and the bitmap font are created here before anything can read them; the thread is
	 * started only once, and STATE_INIT keeps it idle until another state is set.
	 */
	public void startGame(){		
		System.gc();
		backGraphics.setFont(gameFont);		
		random=new Random();		
		textRenderer=new BitmapFont();
		gameState = STATE_INIT;						
		if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();        
        }
        frameCounter = 0;
        onStateChanged(STATE_INIT);		
	}

	/**
	 * Puts every piece of per-game state back to its start value and draws an empty board with a
	 * new cannon; exceptions are swallowed, so a failure leaves the state partly reset.
	 */
	public void resetGame(){
		try {
			// With rowHeight 9 this gives -8, so row 0 starts eight pixels above the top edge and
			// only its lower part shows.
			ceilingY=-(rowHeight-1);
			ceilingFixed=ceilingY*256;
			score=0;
			scorePopupX=0;
			scorePopupY=0;
			scoreGain=0;
			scorePopupTimer=0;
			fallSpeed=10;
			shotSpeed=4;
			blinkRate=4;
			aimLeft = false;
			aimRight = false;
			fastForward = false;
			fireRequested = false;
			fineAimRight = false;
			fineAimLeft = false;
			aimGuide = false;
			demoMode = false;
			aimCenter=64;
			aimAngle=64;
			aimStep=8;
			explodeFrame=0;
			flashCount=4;
			dropInterval=30;
			// Far-off sentinel, so drawShotBall() and the landing checks do not find a stale cell.
			shotCol=shotRowIdx=-playWidth*playHeight;
			repaintNeeded=false;
			paused=false;
			rowOffsetFlag=false;
			board = new byte[boardCols+1][boardRows+1];
			visitMarks = new byte[boardCols+1][boardRows+1];
			flyingBall = null;
			
			// Clears the extra row and column as well, since the loops run to and including
			// boardCols and boardRows.
			for (int i=0;i<=boardCols;i++) {
				for (int j=0;j<=boardRows;j++)
					board[i][j] = NO_BALL;
			}
	
			// Level 0, because STATE_NEW_GAME and STATE_LEVEL_SETUP increment it before building
			// the first level.
			level = 0;
			// The cannon must exist before drawCannon() and drawAimer() read its fields.
			createCannon();			
			drawCannon();
			drawFrame();
			lastFrameTime=System.currentTimeMillis();			
		} catch(Exception e){
			
		}		
	}

	/**
	 * Game loop: one pass per frame, dispatching on gameState; it never returns, and an exception
	 * ends the thread. startTime paces the explode and demo frames.
	 */
	public void run(){
		System.gc();
		long startTime = System.currentTimeMillis();		
		try {
		while (true) {			
			frameCounter++;			
			switch (gameState) {
				case STATE_INIT:
					sleepMillis(20);
					break;
				// Normal play: tick the row timer, apply held keys (which may fire and switch to
				// STATE_FLYING), and end the game once frameCounter passes a limit redrawn each
				// frame between 8000 and 9999, or once score exceeds 500.
				case STATE_READY:
					if (!demoMode){
						advanceRowTimer();
						updateAiming();
						if (frameCounter>randomInt(8000,10000) || score > 500){
							gameState=STATE_GAME_OVER;
						}						
						// The cannon is redrawn only when updateAiming() changed the angle.
						if (repaintNeeded){
							repaintNeeded=false;
							drawAimer(backGraphics);
						}
						
						flushFrame();
					} else {						
						gameState=STATE_DEMO;						
					}
					break;
				// Moves the ball one step and lets trySnap() decide whether it has come to rest;
				// if so, its colour is written to the landing cell and the match test runs at
				// once.
				case STATE_FLYING:
					if (flyingBall != null) {												
						flyingBall.step();						
						if (trySnap(flyingBall)) {														
							// A landing computed above the first row is clamped into row 0.
							if (shotRowIdx<0) shotRowIdx=0;
							board[shotCol][shotRowIdx] = (byte)(flyingBall.color);
							markCell(shotCol,shotRowIdx-1, board[shotCol][shotRowIdx]);
							drawBoard();
							flushFrame();
							lastFrameTime+=System.currentTimeMillis()-lastTick;
							cellQueue.clear();
							findMatchingGroup();	
							flyingBall = null;							
							explodeStep = 0;
							explodeStepDir = 1;
							gameState = STATE_EXPLODING;							
							scorePopupX=cellWidth*shotCol;
							scorePopupY=cellHeight*shotRowIdx+ceilingY;
							// Game over if the landing row lies at or past the limit line; for
							// example, boardHeightPx 70, ceilingY -8 and rowHeight 9 give (70+8)/9
							// = 8, so a ball landing in row 8 or lower ends the game.
							if (shotRowIdx>=(boardHeightPx-ceilingY)/rowHeight) {
								gameState = STATE_GAME_OVER;
							}
							shotCol=shotRowIdx=-playWidth*playHeight;
						} else {
							// ballFrame cycles through four sprite columns; paint() draws the
							// ball, and only every third step is flushed to the screen.
							if (++ballFrame>=4) ballFrame=0;
							if (frameCounter%3==0) flushFrame();
						}
					}
					break;
				// Animates the matched group and then removes it. explodeStep runs 0,1,2,3,
				// reverses at 4 back to 3, then runs 2,1,0 and reaches -1; the -1 pass draws the
				// cells as removed and does the scoring.
				case STATE_EXPLODING:
					if (cellQueue.size()>0) {
						if (explodeStep==0) onStateChanged(STATE_FLYING);							
						cellQueue.rewind();
						currentCell = cellQueue.poll();
						if (currentCell != null) { 
							do {							
								if (inBounds(currentCell.col,currentCell.row)) board[currentCell.col][currentCell.row] = BallGameCanvas.NO_BALL;
								if (explodeStep!=-1)
									drawCell(currentCell.col,currentCell.row,firedColor, explodeStep);
								else {
									drawCell(currentCell.col,currentCell.row,firedColor, -1);								
									clearCellAbove(currentCell.col,currentCell.row,firedColor, -1);
									board[currentCell.col][currentCell.row] = BallGameCanvas.NO_BALL;
								}
							} while ((currentCell = cellQueue.poll()) != null);
						}
						if (explodeStep==-1) {
							refreshBoard();	
							drawBoard();
											
							// Each removed ball is worth 5+level-1 points; at level 1 a group of
							// three gives 15.
							scoreGain=(5+level-1)*cellQueue.size();
							scorePopupTimer=15;
							score+=scoreGain;
							cellQueue.clear();
							drawFrame();
							flushFrame();
							// Balls left hanging are removed from the board and queued here, and
							// the falling state then scores them.
							dropFloatingBalls();						
							gameState = STATE_FALLING;
						} else {
							explodeStep+=explodeStepDir;
							if (explodeStep>=4 ) {
								explodeStepDir*=-1;
								explodeStep+=explodeStepDir;									
							}							
							flushFrame();
							
							// hold each explosion frame for at least 50 ms
							while (System.currentTimeMillis()-startTime<50);													
							startTime=System.currentTimeMillis();
						}
					} else {																	
						gameState = STATE_SHOT_DONE;
						drawFrame();						
					}
					if (frameCounter>randomInt(8000,10000)|| score > 500){
						gameState=STATE_GAME_OVER;					
					}
					break;
				// Scores the hanging balls queued after the explosion at the same per-ball rate,
				// clears them and redraws; an empty board finishes the level.
				case STATE_FALLING:
					if (cellQueue.size()!=0) {						
						cellQueue.rewind();
						score+=(5+level-1)*cellQueue.size();
						currentCell = cellQueue.poll();
						if (currentCell != null) {
							do {											
								if (inBounds(currentCell.col,currentCell.row)) board[currentCell.col][currentCell.row] = BallGameCanvas.NO_BALL;
								markCell(currentCell.col,currentCell.row-1, BallGameCanvas.NO_BALL);
							} while ((currentCell = cellQueue.poll()) != null);
						}
						cellQueue.clear();
						drawFrame();
						refreshBoard();
						drawBoard();
						drawScoreLabel();					
						flushFrame();
						dropFloatingBalls();
						
						if (isBoardEmpty()) gameState = STATE_LEVEL_CLEAR;					
						else gameState = STATE_SHOT_DONE;
					} else{						
						refreshBoard();
						drawBoard();
						drawScoreLabel();
						if (isBoardEmpty()) gameState = STATE_LEVEL_CLEAR;					
						else gameState = STATE_SHOT_DONE;
					}					
					break;
				// Shows the game-over image for two seconds. In demo mode it restarts straight
				// away; otherwise a qualifying score opens the name form. Both branches leave the
				// loop idle in STATE_INIT.
				case STATE_GAME_OVER:					
					scoreGain=0;
					scorePopupTimer=0;
					scorePopupY=0;
					scorePopupX=0;
					backGraphics.setClip(0,0,playWidth,playHeight);
					Image gameOverImg=Image.createImage(resourcePrefix+"/gameover.png");					
					backGraphics.drawImage(gameOverImg,(playWidth-gameOverImg.getWidth())/2,(playHeight-gameOverImg.getHeight())/2,Graphics.LEFT|Graphics.TOP);					
					midlet.onGameOver();
					flushFrame();
					sleepMillis(2000);					
					if(demoMode){						
						resetGame();
						demoMode=true;
						aimGuide=true;
						redrawHud=true;
						gameState=STATE_NEW_GAME;
						targetAngle=-1;
						sleepMillis(3000);
					} else{
						if(highScores==null)highScores = new HighScores();
						if(highScores.qualifies(score)){
							removeCommand(midlet.gameCommand);
							midlet.display.setCurrent(highScoreForm);
							highScoreForm.addCommand(midlet.formCommand);
						} else {						
							gameState = STATE_INIT;							
						}
						gameState=STATE_INIT;
					}
					break;
				// Draws the pause image once and then idles in STATE_INIT; keyPressed() still
				// accepts keys there while paused, so the 0 key can resume.
				case STATE_PAUSED:
					backGraphics.setClip(0,0,playWidth,playHeight);
					Image pausedImage=Image.createImage(resourcePrefix+"/paused.png");					
					backGraphics.drawImage(pausedImage,(playWidth-pausedImage.getWidth())/2,(playHeight-pausedImage.getHeight())/2,Graphics.LEFT|Graphics.TOP);					
					flushFrame();
					backGraphics.setClip(0,0,playWidth,boardHeightPx);					
					gameState=STATE_INIT;					
					break;				
				// Redraws the whole scene and returns to the state that pauseGame() saved.
				case STATE_RESUME:
					backGraphics.setClip(0,0,playWidth,playHeight);
					backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);			
					drawFrame();
					drawBoard();
					flushFrame();
					gameState=stateBeforePause;				
					break;
					
				// Level finished. If rows were still waiting, it awards
				// 2*boardCols*rowsToAdd*(5+level-1); for example, 16 columns, 3 rows and level 2
				// give 576. The shown figure counts up by 47 every 100 ms, drawing 0 to 564 over
				// 13 frames, and then the exact total is shown.
				case STATE_LEVEL_CLEAR:					
					scorePopupTimer=0;
					backGraphics.setClip(0,0,playWidth,playHeight);
					clearBackground(backGraphics);
					flushFrame();
					backGraphics.setColor(0x00000000);
					if (rowsToAdd>0) {
						int bonusScore = 2*boardCols*rowsToAdd*(5+level-1);
						Image boomImage = Image.createImage(resourcePrefix+"/boom.png");						
						
						int frame=0;
						int animWidth;
						if(deviceType==4){
							animWidth=80;
						} else {
							animWidth=120;
						}
						int animX=(playWidth-animWidth)/2;
						int animY=(playHeight-boomImage.getHeight())/2;
						
						int scorePopup=0;
						do {
							backGraphics.setClip(0,0,playWidth,playHeight);
							backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
							backGraphics.setClip(animX,animY,animWidth,boomImage.getHeight());
							// boom.png is a horizontal strip of frames, each animWidth wide; the
							// clip window shows frame%5 of them.
							backGraphics.drawImage(boomImage,animX-(frame%5)*animWidth,animY,Graphics.LEFT|Graphics.TOP);
							backGraphics.setColor(0xffffff);
							backGraphics.setClip(0,0,playWidth,playHeight);
							backGraphics.setColor(0xff);
							String bonusLabel = GameStrings.bonusPrefix+String.valueOf(scorePopup);
							backGraphics.drawString(bonusLabel,(playWidth-gameFont.stringWidth(bonusLabel))/2, animY+boomImage.getHeight()+2*gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
							flushFrame();
							sleepMillis(100);
							frame++;
							scorePopup+=47;							
						} while(scorePopup<bonusScore);						
						String bonusLabel = GameStrings.bonusPrefix+String.valueOf(bonusScore);
						backGraphics.drawString(bonusLabel,(playWidth-gameFont.stringWidth(bonusLabel))/2, animY+boomImage.getHeight()+2*gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
						
						flushFrame();
					
						score += bonusScore;
						
					}
					clearBackground(backGraphics);
					
					// A centred box three quarters of the play width and seven text lines tall;
					// the rectangle drawn one pixel down and right gives it a shadow.
					int popupX=playWidth*3/4;
					int popupY=gameFont.getHeight()*7;					
					int popupXc=(playWidth-popupX)/2;
					int popupYc=(playHeight-popupY)/2;					
					
					backGraphics.drawRect(popupXc+1,popupYc+1,popupX,popupY);
					backGraphics.setColor(0x00FFFFFF);
					backGraphics.fillRect(popupXc,popupYc,popupX,popupY);
					backGraphics.setColor(0x00000000);
					backGraphics.drawRect(popupXc,popupYc,popupX,popupY);
				    backGraphics.setColor(0x00000000);
					String levelStr=GameStrings.levelPrefix +String.valueOf(level);
					backGraphics.drawString(levelStr,(playWidth-gameFont.stringWidth(levelStr))/2,popupYc + gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
					String cleared=GameStrings.levelClearText;
					backGraphics.drawString(cleared,(playWidth-gameFont.stringWidth(cleared))/2,3+popupYc + 3*gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
					String scoreStr=GameStrings.scorePrefix+String.valueOf(score);
					backGraphics.drawString(scoreStr,(playWidth-gameFont.stringWidth(scoreStr))/2,3+popupYc + 5*gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
					backGraphics.setColor(0x00FFFFFF);	
					onStateChanged(STATE_FALLING);
					flushFrame();
					sleepMillis(3000);
					clearBackground(backGraphics);
					flushFrame();
					// a pause taken during the sequence resumes at the next step
					if(gameState==STATE_PAUSED)stateBeforePause=STATE_LEVEL_SETUP;
					else gameState = STATE_LEVEL_SETUP;
					break;
				// Demo mode. After a lock toggle it redraws the lock notice, then steers aimAngle
				// toward targetAngle through the same flags the keys set. Once the angle is within
				// 4 it snaps to the target and fires; with no target it searches for a new one.
				case STATE_DEMO:					
					if(redrawHud){
						redrawHud=false;
						if(locked){
							drawMessageBox(backGraphics,"Locked");	
							textRenderer.draw(backGraphics,"Locked  ",0,playHeight-bottomMargin-BitmapFont.charHeight,0);
						} else {
							drawMessageBox(backGraphics,"Unlocked");
							textRenderer.draw(backGraphics,"unlocked",0,playHeight-bottomMargin-BitmapFont.charHeight,0);						
						}
					}
					if(targetAngle!=-1){						
						aimLeft=false;
						aimRight=false;
						fineAimRight=false;
						fineAimLeft=false;
						if(Math.abs(aimAngle-targetAngle)<4)aimAngle=targetAngle;
						else if(aimAngle<targetAngle)aimLeft=true;
						else if(aimAngle>targetAngle)aimRight=true;
						advanceRowTimer();
						updateAiming();
						if(repaintNeeded){
							repaintNeeded=false;
							drawAimer(backGraphics);
						}
						if(aimAngle==targetAngle){
							targetAngle=-1;
							fireShot();
						}
					} else{						
						long searchStart=System.currentTimeMillis();
						targetAngle=findSafeAngle();
						long diffTime=System.currentTimeMillis()-searchStart;
						// catch up on the row timer for the time spent searching
						do{
							advanceRowTimer();	
							diffTime-=60;
						} while(diffTime>0);							
					}
					// Busy-waits so that each demo frame lasts 40 ms in fast mode and 60 ms
					// otherwise.
					if(fastMode){						
						do{						
						} while(System.currentTimeMillis()-startTime<40);						
					} else{						
						do{						
						} while(System.currentTimeMillis()-startTime<60);
					}
					startTime=System.currentTimeMillis();
					flushFrame();											
					break;					
				// Shows the level number and the count of rows waiting for three seconds, then
				// rebuilds the board and cannon; if a pause arrived meanwhile, READY becomes the
				// state to resume into.
				case STATE_LEVEL_INTRO:					
					gameFont = backGraphics.getFont();
					backGraphics.setColor(0x00FFFFFF);
					clearBackground(backGraphics);
					backGraphics.setColor(0x00000000);
					
					popupX=playWidth*3/4;
					popupY=gameFont.getHeight()*5;
					popupXc=(playWidth-popupX)/2;
					popupYc=(playHeight-popupY)/2;

					backGraphics.drawRect(popupXc+1,popupYc+1,popupX,popupY);
					backGraphics.setColor(0x00FFFFFF);
					backGraphics.fillRect(popupXc,popupYc,popupX,popupY);
					backGraphics.setColor(0x00000000);
					backGraphics.drawRect(popupXc,popupYc,popupX,popupY);
				    
					backGraphics.setColor(0x00000000);					
					
					levelStr=GameStrings.levelPrefix+String.valueOf(level);
					backGraphics.drawString(levelStr,(playWidth-gameFont.stringWidth(levelStr))/2,popupYc + gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
					
					String rowLabel=GameStrings.rowsPrefix +String.valueOf(rowsToAdd);
					backGraphics.drawString(rowLabel,(playWidth-gameFont.stringWidth(rowLabel))/2,popupYc + 3 * gameFont.getHeight(), Graphics.LEFT|Graphics.TOP);
					backGraphics.setColor(0x00FFFFFF);
					flushFrame();					
					sleepMillis(3000);
					
					clearBackground(backGraphics);
					drawFrame();
					refreshBoard();
					createCannon();					
					drawCannon();
					flushFrame();
					if(gameState==STATE_PAUSED)stateBeforePause=STATE_READY;
					else gameState = STATE_READY;	
					break;
				// Empties the grid, moves to the next level, fills its starting rows and puts the
				// grid back at its top offset.
				case STATE_LEVEL_SETUP:
					for (int i=0;i<boardCols+1;i++) {
						for (int j=0;j<boardRows+1;j++)
							board[i][j]=BallGameCanvas.NO_BALL;
					}
					level++;
					setupLevel(level);
					ceilingY=-(rowHeight-1);
					ceilingFixed=ceilingY*256;
					gameState = STATE_LEVEL_INTRO;
					break;
				// Starts a level without clearing the board; the demo path calls resetGame()
				// before entering this state.
				case STATE_NEW_GAME:
					level++;
					rowTimer=System.currentTimeMillis();
					setupLevel(level);
					clearBackground(backGraphics);
					drawFrame();
					refreshBoard();
					createCannon();
					drawCannon();
					flushFrame();
					gameState = STATE_READY;					
					break;
				// Sets up the next shot. Once the grid has moved down by more than one row, the
				// cannon colour is redrawn until it is a colour still present on the board.
				case STATE_SHOT_DONE:
					if(ceilingY>rowHeight){
						boolean marked=false;
						int markedColor=cannon.color;
						// pick a cannon color that still exists on the board
						do{
							for(int i=0;i<boardCols;i++){
								for(int k=0;k<boardRows;k++){
									if(markedColor==board[i][k])marked=true;
								}								
							}
							if(!marked)markedColor=randomInt(0,colorCount);																										
						} while(!marked);						
						cannon.color=markedColor;
						
					}
					drawBoard();
					drawAimer(backGraphics);
					drawCannon();
					lastTick=System.currentTimeMillis();
					gameState = STATE_READY;
					if (frameCounter>randomInt(8000,10000)|| score > 500){
						gameState=STATE_GAME_OVER;					
					}
					flushFrame();
					break;
				// Rebuilds the current level; setupLevel() skips the refill while gameState is
				// STATE_BOOM, so only the colour count and fall speed are reset.
				case STATE_BOOM:
					setupLevel(level);
					rowTimer=System.currentTimeMillis();
					clearBackground(backGraphics);
					drawFrame();
					refreshBoard();
					createCannon();
					drawCannon();
					flushFrame();
					gameState = STATE_READY;
					break;
				// Scrolls the high-score image up three pixels every 30 ms until it reaches the
				// top; from a 208-pixel canvas that takes 70 frames.
				case STATE_SCORE_TABLE:
					if(scrollOffset>0){
						backGraphics.drawImage(highScoreImage,0,scrollOffset,Graphics.LEFT|Graphics.TOP);
						scrollOffset-=3;						
						flushFrame();
						if(scrollOffset<=0)gameState=STATE_INIT;
					}
					sleepMillis(30);
					break;
			}
		}
		} catch(Exception e){			
			e.printStackTrace();
		}		
	}

	/**
	 * Redraws the non-board parts of the scene: cannon, status bar, score and level; drawExtras()
	 * and drawDecor() have no body here.
	 */
	public void drawFrame(){
		drawAimer(backGraphics);
		drawExtras(backGraphics);
		drawStatusBar();
		drawScoreLabel();
		drawDecor();
		drawLevelLabel();
	}

	/**
	 * Prepares a level: four colours and a fall speed of 15 for layout 1 or 10 for the others.
	 * Unless the level is being rebuilt in STATE_BOOM, it fills the top rows with random colours
	 * and takes them off rowsToAdd.
	 */
	public void setupLevel(int level){
		colorCount = 4;
		fallSpeed=5;			
		if(deviceType==1)fallSpeed*=3;
		else fallSpeed*=2;
		if(gameState!=STATE_BOOM){
			rowsToAdd=levelRows[level];
			// Cells per row: for example, a 128-pixel play area with colWidth 9 gives 15 cells, or
			// 14 when rowOffsetFlag is false.
			int width=(playWidth-0)/colWidth+1;
			if(!rowOffsetFlag)width--;
			// For example, boardHeightPx 70 and rowHeight 9 give 70/36+2 = 3 filled rows.
			int filledRows=boardHeightPx/(4*rowHeight)+2;
			for (int r=0;r<filledRows;r++){
				for (int c=0;c<width;c++) {
	
					int color=randomInt(0,colorCount);
					board[c][r]=(byte)color;
				}
			}
			rowsToAdd -= filledRows;
		}		
	}

	/**
	 * Scans only the playable range; the extra column and row are not checked.
	 */
	public boolean isBoardEmpty(){
		for(int c=0;c<boardCols;c++){
			for(int r=0;r<boardRows;r++){										
				if(board[c][r]!=NO_BALL){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Row timer, called each frame. timeDiff is in whole seconds, so level 1 (12) ticks when more
	 * than 6 s have passed, or more than 24 s on layout 4. Each tick moves the grid down half a
	 * cell, ends the game if the row at the limit line holds a ball, and adds a new top row while
	 * rows are waiting.
	 */
	public void advanceRowTimer(){
		long timeDiff=(System.currentTimeMillis()-rowTimer)/1000;
		boolean advance=false;
		if(deviceType==4){
			if(timeDiff>(2*levelTimes[level]))advance=true;
		}
		else {
			if(timeDiff>levelTimes[level]/2)advance=true;
		}		
		if(advance){
			rowTimer=System.currentTimeMillis();
			ceilingY+=cellHeight/2;			
			// Row lying at the limit line; for example, boardHeightPx 70, cellHeight 10, ceilingY
			// -3 and rowHeight 9 give (70-10+3)/9+1 = 8.
			int row=(boardHeightPx-cellHeight-0-ceilingY)/rowHeight+1;			
			for(int c=0;c<boardCols;c++){
				if(board[c][row]!=BallGameCanvas.NO_BALL)gameState=STATE_GAME_OVER;
			}
			// Adding a row puts the offset back to the top, so the grid moves down by pushing rows
			// instead of by offset.
			if(rowsToAdd>0){				
				ceilingY=-(rowHeight-1);
				ceilingFixed=ceilingY*256;
				shiftRowsDown();
			}
			drawBoard();			
			drawAimer(backGraphics);
			flushFrame();
		}
	}

	/**
	 * Flies an invisible copy of the loaded ball along the current aim until trySnap() accepts a
	 * cell; that landing cell is left in shotCol/shotRowIdx and returned. When aimGuide is off it
	 * returns (-1,-1) and leaves the shot fields alone. findSafeAngle() depends on it, and the
	 * demo path turns aimGuide on.
	 */
	public Cell buildShotPath(){
		Cell result=new Cell(-1,-1);
		if(aimGuide){
			Projectile dummyBall;
			dummyBall = new Projectile(cannon.x,cannon.y,aimAngle,shotSpeed,cannon.color);			
			do{
				dummyBall.step();
			}while(!trySnap(dummyBall));
			result.col=shotCol;
			result.row=shotRowIdx;
		}
		return result;
	}
	
	/**
	 * Squared pixel distance from a point to the centre of grid cell (col,row). When the point
	 * lies in a different row, the centre is moved half a cell left or right according to that
	 * row's stagger. trySnap() counts a distance below 66 as touching.
	 */
	public int cellDistanceSq(int px, int py, int col, int row){
		int cellRow = py / rowHeight;   // which row of cells

    	   // determine if on shifted row:
	    boolean xShift = false;
		if (cellRow%2 == 0) {
			xShift = rowOffsetFlag;
		}
		else {
			xShift = !rowOffsetFlag;
		}
	    
	    int horizontalOffset;
        if(cellRow==row){
			horizontalOffset = 0;
		} else if (xShift)
	       horizontalOffset = cellWidth/2;
	    else {
	       horizontalOffset = - cellWidth/2;
	    }
	    // For example, cellWidth 10 and rowHeight 9, cell (2,1) in the point's own row: the centre
	    // is at (25,13), so the point (30,13) gives 25, which counts as touching.
	    int cellPxX = col * cellWidth + cellWidth/2 + horizontalOffset;
	    int cellPxY = row * rowHeight + rowHeight/2;
	    int dx = px - cellPxX;
	    int dy = py - cellPxY;
	    return dx*dx+dy*dy;
	}
	
	/**
	 * Maps a pixel to a grid cell, writing cellCol and cellRow. The row comes from the offset y
	 * and the column from x, with the half-column stagger taken from the row parity and
	 * rowOffsetFlag.
	 */
	public void computeCell(int x, int y) {
        cellRow = (y-ceilingY)/ rowHeight;
        boolean shiftX;
        if (cellRow%2==0) shiftX = rowOffsetFlag;
                          else shiftX=!rowOffsetFlag;
        // For example, colWidth 9 and x 40 give column 4 in a staggered row, and (40+4)/9-1 = 3 in
        // an unstaggered one.
        if (shiftX) cellCol=x/colWidth;
        else cellCol=(x+colWidth/2)/colWidth-1;
    }
    
	/**
	 * Decides whether a moving ball comes to rest, and where; returns true with the cell in
	 * shotCol/shotRowIdx. At or above the top row the ball always stops. Below it, the ball stops
	 * when its own cell is occupied or when a ball to the left, right or above is within squared
	 * distance 66. The neighbours checked above depend on the row stagger.
	 */
	public boolean trySnap(Projectile ball) {

		int cellCol = 0;
		int cellRow = 0;
		int px, py;
		px = ball.x+cellWidth/2; 
		py = ball.y+cellHeight/2; 

		try {
			// Reaching the top row always stops the ball; if that cell is taken it goes back to
			// the last free cell it passed.
			if (py<=cellHeight/2+ceilingY) {
				computeCell(px,py);
				if (board[this.cellCol][this.cellRow]!=BallGameCanvas.NO_BALL) {
					if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
						shotCol=lastCol; shotRowIdx=lastRow;
					} else {
						shotCol=prevCol; shotRowIdx=prevRow;
					}
					return true;
				} else {
					shotCol=this.cellCol; shotRowIdx=this.cellRow;
					return true;
				}
			} else {
				computeCell(px,py);
				cellCol = this.cellCol;
				cellRow = this.cellRow;
				boolean xShift;
				if (cellRow%2==0) xShift = rowOffsetFlag;
				else xShift=!rowOffsetFlag;
				
				// Ran into an occupied cell: use the last visited cell if it is free, otherwise
				// the one before it.
				if ( board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
					if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) { 
						shotCol=lastCol; 
						shotRowIdx=lastRow; 
					} else {
						shotCol=prevCol; 
						shotRowIdx=prevRow;
					}
					return true;
				}
				else if (cellCol>0 && board[cellCol-1][cellRow]!=BallGameCanvas.NO_BALL && 
					cellDistanceSq(px+cellWidth/2,py+cellWidth/2,cellCol-1,cellRow)<66) {
					if (board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
						if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
				    	    shotCol=lastCol; 
				    	    shotRowIdx=lastRow; 
				    	} else {
				    	    shotCol=prevCol; 
				    	    shotRowIdx=prevRow;
				    	}
					}
					else {
				    	shotCol=cellCol; 
				    	shotRowIdx=cellRow;
				    }
				    return true;
				} else if (cellCol+1<BallGameCanvas.boardCols && board[cellCol+1][cellRow]!=BallGameCanvas.NO_BALL  && 
						cellDistanceSq(px+cellWidth/2,py+cellWidth/2,cellCol+1,cellRow)<66) {
				    if (board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
				    	if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
				    	   shotCol=lastCol; 
				    	   shotRowIdx=lastRow; 
				    	} else {
				    	    shotCol=prevCol; 
				    	    shotRowIdx=prevRow;
				    	}
				    }
				    else {
				    	shotCol=cellCol; 
				    	shotRowIdx=cellRow;
				    }
				    return true;
				} else if (xShift && cellCol>0 && cellRow>0 && board[cellCol-1][cellRow-1]!=BallGameCanvas.NO_BALL && 
						cellDistanceSq(px+cellWidth/2,py+cellWidth/2,cellCol-1,cellRow-1)<66) {
				    if (board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
				    	if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
				    	   shotCol=lastCol; 
				    	   shotRowIdx=lastRow; 
				    	} else {
				    	    shotCol=prevCol; 
				    	    shotRowIdx=prevRow;
				    	}
				    }
				    else {
				    	shotCol=cellCol; 
				    	shotRowIdx=cellRow;
				    }
				    return true;
				} else if (cellRow>0 && board[cellCol][cellRow-1]!=BallGameCanvas.NO_BALL && 
						cellDistanceSq(px+cellWidth/2,py+cellWidth/2,cellCol,cellRow-1)<66) {
				    if (board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
				    	if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
				    	   shotCol=lastCol; 
				    	   shotRowIdx=lastRow; 
				    	} else {
				    	    shotCol=prevCol; 
				    	    shotRowIdx=prevRow;
				    	}
				    }
				    else {
				    	shotCol=cellCol; 
				    	shotRowIdx=cellRow;
				    }
				    return true;
				} else if (!xShift && cellRow>0 && cellCol+1<boardCols && board[cellCol+1][cellRow-1]!=BallGameCanvas.NO_BALL && 
						cellDistanceSq(px+cellWidth/2,py+cellWidth/2,cellCol+1,cellRow-1)<66) {
				    if (board[cellCol][cellRow]!=BallGameCanvas.NO_BALL) {
				    	if (board[lastCol][lastRow]==BallGameCanvas.NO_BALL) {
				    	   shotCol=lastCol; 
				    	   shotRowIdx=lastRow; 
				    	} else {
				    	    shotCol=prevCol; 
				    	    shotRowIdx=prevRow;
				    	}
				    }
				    else {
				    	shotCol=cellCol; 
				    	shotRowIdx=cellRow;
				    }
				    return true;
				} 
			}
		} catch (Exception e) {
		}
		// The history moves only when the ball enters a new cell, so lastCol/prevCol hold the last
		// two distinct cells.
		if (!((lastCol==cellCol)&&(lastRow==cellRow))) {
			prevCol=lastCol; 
			prevRow=lastRow;
			lastCol=cellCol; 
			lastRow=cellRow;
		}
		return false;
	}


	/**
	 * Called by refreshBoard() after the board is rebuilt; it has no body here.
	 */
	public void onBoardChanged() {
	}
	
	/**
	 * Finds the group containing the landing cell. The marks are reset, the landing colour is
	 * recorded and flood-filled, and a group smaller than three is discarded, so callers only need
	 * to test cellQueue.size()>0.
	 */
	public void findMatchingGroup() {
		cellQueue.clear();		
		for (int i=0;i<boardCols;i++) {
			for (int j=0;j<boardRows;j++)								
				visitMarks[i][j] = -1;
		}		
		lastShotColor = board[shotCol][shotRowIdx];
		
		if (floodCount(shotCol,shotRowIdx) < 3) { 
			cellQueue.clear();
		}
	}
		
	/**
	 * Recursive count of connected cells of lastShotColor. Each cell is marked before recursing,
	 * so no cell is counted or queued twice. The six neighbours are left, right and two each above
	 * and below, with the diagonal pair chosen by the row stagger. Recursion depth can grow to the
	 * size of the group.
	 */
	public int floodCount(int c, int r) {
		boolean shiftX;
		if (!inBounds(c,r) || visitMarks[c][r]==1) return 0;		
		if (board[c][r]==lastShotColor) {
			if (r%2==0) shiftX = rowOffsetFlag;
						else shiftX=!rowOffsetFlag;
			visitMarks[c][r]=1;
			cellQueue.add(new Cell(c,r));
			if (shiftX) return 1+floodCount(c-1,r)+floodCount(c+1,r)+floodCount(c-1,r-1)+floodCount(c,r-1)+floodCount(c-1,r+1)+floodCount(c,r+1);
				   else return 1+floodCount(c-1,r)+floodCount(c+1,r)+floodCount(c,r-1)+floodCount(c+1,r-1)+floodCount(c,r+1)+floodCount(c+1,r+1);
		}
		return 0;
	}	

	/**
	 * Rejects the extra column and row, so the flood fill never walks into them.
	 */
	public boolean inBounds(int c, int r) {
		if (c>=0 && c<boardCols && r>=0 && r<boardRows) return true;
												   else return false;
	}
	
	/**
	 * A ball counts as supported if one of its two upper neighbours is occupied, or else if the
	 * ball to its right is supported, checked recursively. Support is looked for only to the
	 * right, so a horizontal run hangs from its rightmost anchored ball; r must be at least 1.
	 */
	public boolean isSupported(int c, int r) {
		boolean shiftX;
		if (r%2==0) shiftX = rowOffsetFlag;
		else shiftX=!rowOffsetFlag;
		if (shiftX) {
			if (board[c][r-1]!=BallGameCanvas.NO_BALL) return true;
			if(c>0)
			if (board[c-1][r-1]!=BallGameCanvas.NO_BALL) return true;
		} else {			
			if (board[c][r-1]!=BallGameCanvas.NO_BALL || board[c+1][r-1]!=BallGameCanvas.NO_BALL) return true;
		}
		// For example, balls in row 3 at columns 2 to 5, with only column 5 touching row 2: column
		// 2 asks 3, which asks 4, which asks 5, which returns true.
		if (board[c+1][r]!=BallGameCanvas.NO_BALL) return isSupported(c+1,r);
		else return false;			
	}

		
	/**
	 * Removes and queues every ball that isSupported() rejects, scanning top to bottom and left to
	 * right from row 1. Only a ball in column 0 or with an empty cell to its left is tested, since
	 * isSupported() follows the run rightward.
	 */
	public void dropFloatingBalls() {
		cellQueue.clear();
		for (int r=1;r<boardRows;r++) {
			boolean xShift;
			if (r%2==0) xShift = rowOffsetFlag;
						else xShift=!rowOffsetFlag;
			for (int c=0;c<boardCols;c++) {		
				if (board[c][r]!=BallGameCanvas.NO_BALL) {
					if (c>0) {
            			if (board[c-1][r]==BallGameCanvas.NO_BALL) {
                    		clusterCol = c;
							clusterRow = r;
							clusterFlag = true;
							if (!isSupported(c,r)) {
								// Clearing at once is what spreads the drop: the next ball in the
								// run now has an empty left neighbour and gets tested too, and
								// lower rows see the balls already removed.
								board[c][r]=BallGameCanvas.NO_BALL;
								cellQueue.add(new Cell(c,r));
							}
						}
            		} else {
			      		if (!isSupported(c,r)) {
			       			board[c][r]=BallGameCanvas.NO_BALL;
				       		cellQueue.add(new Cell(c,r));
				   		}
				  	}
				}
			}
		}
	}

	/**
	 * Copies the back buffer to the screen and draws the overlays that are not kept in it: the
	 * moving ball, the dotted limit line, the score popup and the blinking landing guide. Clearing
	 * repaintPending at the end releases the game thread waiting in flushFrame().
	 */
	public void paint(Graphics g) {
		
		g.setClip(playOffsetX,playOffsetY,playWidth,playHeight);		
		g.drawImage(backBuffer,0,0,Graphics.LEFT|Graphics.TOP);
		String demo="DEMO VERSION";
		if(deviceType!=1){
			textRenderer.draw(g,demo,playOffsetX+(playWidth-BitmapFont.charWidth*demo.length())/2,playOffsetY+(playHeight-BitmapFont.charHeight)/2,0);
		} else{
			g.setColor(0x00FFFFFF);
			g.drawString(demo,(playWidth-gameFont.stringWidth(demo))/2,(playHeight-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);
		}
		
		if(gameState==STATE_FLYING){
			if (flyingBall != null) {
				int px=playOffsetX+flyingBall.x;
				int py=playOffsetY+flyingBall.y;
				g.setClip(px,py,cellWidth,cellHeight);
				// The ball sheet has one column per animation frame and one row per colour, with a
				// stride of sprite size plus one.
				g.drawImage(ballsImage,px-(cellWidth+1)*ballFrame,py-(cellHeight+1)*(flyingBall.color),Graphics.LEFT|Graphics.TOP);
				g.setClip(playOffsetX,playOffsetY,playWidth,playHeight);
			}
		}
		if (gameState==STATE_READY || gameState==STATE_FLYING || gameState==STATE_FALLING|| 
				gameState==STATE_EXPLODING||gameState==STATE_DEMO) {
			g.setStrokeStyle(Graphics.DOTTED);
			g.setColor(0x00ff0000);
			g.drawLine(playOffsetX,playOffsetY+boardHeightPx,playOffsetX+playWidth,playOffsetY+boardHeightPx);
		}
		
		scorePopupTimer--;
		if(scorePopupTimer>0){
			g.setColor(0xff0000);
			g.drawString(String.valueOf(scoreGain),playOffsetX+scorePopupX,playOffsetY+scorePopupY+scorePopupTimer-20, Graphics.LEFT|Graphics.TOP);
		}
		// The guide ball blinks; blinkTimer counts paints and flips blinkOn every blinkRate
		// paints.
		if(gameState==STATE_READY && aimGuide){
			blinkTimer--;
			if(blinkTimer<=0){
				blinkTimer=blinkRate;
				blinkOn=!blinkOn;
			}
			if(blinkOn){
				translateGraphics(g,playOffsetX,playOffsetY);
				drawShotBall(g, cannon.color);
				translateGraphics(g,0,0);
			}
		}		
		repaintPending = false;
	}

	/**
	 * Applies the held-key flags once per frame on the game thread: coarse steps of 4 and fine
	 * steps of 1. The limits differ by direction; a coarse step down runs while the angle is at
	 * least 16, so it can end at 12.
	 */
	public void updateAiming() {
		if(aimLeft){			
			if(aimAngle<=MAX_AIM_ANGLE)aimAngle+=4;										
			repaintNeeded=true;			
		}
		if(aimRight){
			if(aimAngle>=16)aimAngle-=4;
			repaintNeeded=true;
		}
		if(fineAimLeft){			
			if(aimAngle<=MAX_AIM_ANGLE)aimAngle+=1;										
			repaintNeeded=true;			
		}
		if(fineAimRight){
			if(aimAngle>=20)aimAngle-=1;
			repaintNeeded=true;
		}
		// Fast-forward takes 1000 ms off the row timer every frame, so a tick comes after a few
		// frames.
		if(fastForward){
			rowTimer-=1000;
			ceilingFixed+=256-fallSpeed;
			advanceRowTimer();			
		}
		
		// A fire request is used only in READY and is cleared either way, so a press made during a
		// flight is dropped, not queued.
		if (fireRequested){
			if (gameState==STATE_READY) fireShot();
			fireRequested = false;
		}
	}
	/**
	 * In demo mode, holding the left soft key toggles the lock after four repeats; the count is
	 * kept between holds.
	 */
	public void keyRepeated(int key){
		if(gameState==STATE_DEMO && key==KEY_SOFT_LEFT){
			softKeyCount++;
			if(softKeyCount>3){
				softKeyCount=0;
				locked=!locked;
				redrawHud=true;
			}
		}
		
	}
	/**
	 * Runs on the UI thread and only sets flags or pause state for the game thread to act on. Keys
	 * are ignored while the score table scrolls, during game over, and in the idle state unless
	 * paused.
	 */
	public void keyPressed (int key){
		if(gameState==STATE_SCORE_TABLE && scrollOffset>0)return;
		if(gameState==STATE_GAME_OVER)return;
		if(gameState==STATE_INIT && !paused)return;
		
		switch (key){
			case Canvas.KEY_NUM5:
				// shoot			
				fireRequested=true;
				break;
			case Canvas.KEY_NUM4:
				// left
				aimLeft = true;
				break;
			case Canvas.KEY_NUM6 : 
				// right				
				aimRight = true;				
				break;
			case Canvas.KEY_NUM8:
				fastForward=true;
				break;
			case Canvas.KEY_NUM7:				
				fineAimLeft = true;												
				break;
			case Canvas.KEY_NUM9:
				fineAimRight=true;				
				break;
			case Canvas.KEY_STAR:
				aimGuide=!aimGuide;				
				break;
			// Toggles pause; paused also lets this key through the idle-state check above.
			case Canvas.KEY_NUM0:
				if (paused){
					paused=false;
					unpauseGame();
				}
				else {
					paused=true;
					pauseGame();
				}
				break;
			
			// These keys have no action and return here, so they never reach getGameAction(),
			// which on many devices maps digit keys to directions.
			case Canvas.KEY_NUM1:
			case Canvas.KEY_POUND:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
				break;
			default:
				switch(getGameAction(key))
				{
					case Canvas.RIGHT :
						// right, same as 6
						aimRight = true;						
						break;
					case Canvas.LEFT:
						// left, same as 4
						aimLeft = true;						
						break;
					case Canvas.UP:
					case Canvas.FIRE:
						// shoot, same as 5
						fireRequested = true;						
						break;
					case Canvas.DOWN:
						fastForward=true;
						break;
				}				
		}
	}

	/**
	 * Clears only the held-key flags; fire, guide and pause are one-shot and need no release.
	 */
	public void keyReleased (int key){		
		switch (key){		
			case Canvas.KEY_NUM6:
				aimRight=false;
				break;
			case Canvas.KEY_NUM4:
				aimLeft=false;
				break;
			case Canvas.KEY_NUM8:
				fastForward=false;
				break;
			case Canvas.KEY_NUM7:
				fineAimLeft=false;
				break;
			case Canvas.KEY_NUM9:
				fineAimRight=false;
				break;
			default:
				switch(getGameAction(key))
				{
					case RIGHT:
						aimRight=false;
						break;
					case LEFT:
						aimLeft=false;
						break;
					case DOWN:
						fastForward=false;
						break;
				}
		}			
	}

	/**
	 * Starts a shot unless one is already in flight. The fired colour is saved for the explosion
	 * sprites before the cannon is loaded with a new random colour.
	 */
	public void fireShot() {
		if (flyingBall != null) return;
			flyingBall = new Projectile(cannon.x,cannon.y,aimAngle,shotSpeed,cannon.color);
			backGraphics.setClip(0,0,playWidth,boardHeightPx);
			firedColor = cannon.color;
			cannon.color = randomInt(0,colorCount);
			gameState = STATE_FLYING;
			onStateChanged(STATE_READY);
			drawAimer(backGraphics);
	}

	/**
	 * Prepends zeros up to size; for example, ("7",5) gives "00007", and a longer input is
	 * returned as it is.
	 */
	public String padLeft(String input, int size) {
		if (input.length() >= size) return input;
		while (input.length() < size)
			input = "0" + input;
		return input;
	}


	/**
	 * The unsigned shift clears the sign bit, so the result lies in [min, max); for example,
	 * randomInt(0,4) returns 0 to 3. If min equals max it returns 0, not min.
	 */
	public int randomInt(int min, int max) {
		return (min==max) ? 0 : ((random.nextInt()>>>1)%(max-min))+min;
	}

	/**
	 * Sets an absolute translation by taking away the current one, since Graphics.translate() is
	 * relative.
	 */
	public void translateGraphics(Graphics g, int x, int y){		
		g.translate(x-g.getTranslateX(),y-g.getTranslateY());
	}
	
	/**
	 * Redraws the cannon for the current aimAngle. The background is restored in the cannon box,
	 * and the barrel is drawn in fixed point from the pivot: a dark outline filled with lines laid
	 * side by side. Then the base image and loaded ball are drawn, and buildShotPath() updates the
	 * predicted landing cell.
	 */
	public void drawAimer(Graphics g){
		g.setClip(0,0,playWidth,playHeight);
		g.setClip(centerX-boardPadding-cannonHeight, boardHeightPx,2*(boardPadding+cannonHeight),playHeight-boardHeightPx-bottomMargin);
		g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);

		translateGraphics(g,playOffsetX+centerX,playOffsetY+baseY-cannonOffsetY/2);
		int sinA=getAimSin(aimAngle);
		int cosA=getAimCos(aimAngle);		
		int startX=0;
		int startY=0;
		// Half-width offsets of the barrel base across the aim direction, still scaled by 256 from
		// the table.
		int endX=cannonBaseWidth*sinA/2;
		int endY=cannonBaseWidth*cosA/2;
		int endX2=startX-cannonBaseWidth*sinA/2;
		int endY2=startY-cannonBaseWidth*cosA/2;		
		
		int dx=cannonHeight*cosA;
		int dy=-cannonHeight*sinA;

		// Per-line step across the barrel: (endX2-endX) is -cannonBaseWidth*sinA, so
		// 4*cannonBaseWidth steps of xa cross the full width.
		int xa=(endX2-endX)/(4*cannonBaseWidth);
		int ya=(endY2-endY)/(4*cannonBaseWidth);
		
		int x=endX;
		int y=endY;
		
		int line=4*cannonBaseWidth;
		
		g.setColor(0x00000000);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawLine(x/256,y/256,(x+dx)/256,(y+dy)/256);
		int x1=(x+dx)/256;
		int y1=(y+dy)/256;
		// fill the barrel with parallel lines across its width
		g.setColor(0x0060A0D0);
		do{
			g.drawLine(x/256,y/256,(x+dx)/256,(y+dy)/256);
			x+=xa;
			y+=ya;
			line-=1;
		} while(line>0);
		
		g.setColor(0x00000000);
		g.drawLine(x/256,y/256,(x+dx)/256,(y+dy)/256);
		g.drawLine((x+dx)/256,(y+dy)/256,x1,y1);
		
		// The base image is placed relative to the pivot, and the translation is then set back to
		// the play-area origin that the rest of the drawing expects.
		translateGraphics(g,playOffsetX+centerX,playOffsetY+baseY);
		g.drawImage(cannonImage,-cannonWidth/2,-cannonOffsetY,Graphics.LEFT|Graphics.TOP);
		translateGraphics(g,playOffsetX,playOffsetY);
		drawCannon();
		
		buildShotPath();
	}

	public void drawExtras(Graphics g){
		
	}
	public void drawDecor(){
		
	}

	/**
	 * Draws the status strip below the bottom margin line, then clips drawing to above the cannon
	 * pivot.
	 */
	public void drawStatusBar(){
		backGraphics.setClip(0,0,playWidth,playHeight);				
		backGraphics.drawImage(statusImage,(playWidth-statusImage.getWidth())/2,playHeight-bottomMargin,Graphics.LEFT|Graphics.TOP);		
		backGraphics.setClip(0,0,playWidth-0,baseY-0);
	}

	/**
	 * Level label placed per layout; layout 4 uses the bitmap font at a fixed x, and the others
	 * centre on the status image with a fixed offset.
	 */
	public void drawLevelLabel(){
		backGraphics.setClip(0,0,playWidth,playHeight);
		if(deviceType==2){						
			backGraphics.setColor(0x000000ff);
			backGraphics.drawString(padLeft(GameStrings.levelPrefix+String.valueOf(level),2),(playWidth-statusLabelWidth)/2 +74,playHeight-bottomMargin+ (bottomMargin-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		}
		else if(deviceType==1){			
			backGraphics.setColor(0x000000ff);
			backGraphics.drawString(padLeft(GameStrings.levelPrefix+String.valueOf(level),2),(playWidth-statusLabelWidth)/2 +124,playHeight-bottomMargin+ (bottomMargin-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		} else if(deviceType==4){
			textRenderer.draw(backGraphics,padLeft(String.valueOf(level),2),80,playHeight-bottomMargin+2,0);					
		} else if(deviceType==3){			
			backGraphics.setColor(0x000000ff);
			backGraphics.drawString(padLeft(GameStrings.levelPrefix+String.valueOf(level),2),(playWidth-statusLabelWidth)/2 +74,playHeight-bottomMargin+ (bottomMargin-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		}
		
	}

	/**
	 * Score label placed per layout, like the level label; afterwards the clip is set back to the
	 * area above the cannon pivot.
	 */
	public void drawScoreLabel(){
		backGraphics.setClip(0,0,playWidth,playHeight);
		backGraphics.setColor(0x000000ff);
		if(deviceType==2){			
			backGraphics.drawString(padLeft(GameStrings.scorePrefix+String.valueOf(score),5),(playWidth-statusLabelWidth)/2 +4,playHeight-bottomMargin+ (14-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		}
		else if(deviceType==1){
			backGraphics.drawString(padLeft(GameStrings.scorePrefix+String.valueOf(score),5),(playWidth-statusLabelWidth)/2 +14,playHeight-bottomMargin+ (statusImage.getHeight()-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		} else if(deviceType==4){
			textRenderer.draw(backGraphics,padLeft(String.valueOf(score),5),20,playHeight-bottomMargin+2,0);						
		} else if(deviceType==3){
			backGraphics.drawString(padLeft(GameStrings.scorePrefix +String.valueOf(score),5),(playWidth-statusLabelWidth)/2 +4,playHeight-bottomMargin+ (14-gameFont.getHeight())/2, Graphics.LEFT|Graphics.TOP);		
		}
		backGraphics.setClip(0,0,playWidth-0,baseY-0);
	}

	/**
	 * Pushes the grid down one row if rows are waiting, after ending the game when the row at the
	 * limit line is occupied. Rows are copied from the bottom up so none is overwritten before it
	 * is moved.
	 */
	public void shiftRowsDown(){		
		int row=(boardHeightPx-0-ceilingY)/rowHeight+1;
		for(int c=0;c<boardCols;c++){
			if(board[c][row]!=BallGameCanvas.NO_BALL)gameState=STATE_GAME_OVER;
		}
		if (rowsToAdd>0) {			
			rowsToAdd-=1;
			for (int r=boardRows-2;r>=0;r--) {
				for (int i=0;i<boardCols;i++)
					board[i][r+1] = board[i][r];
			}
			int count = (playWidth-0)/colWidth ;
			if (!rowOffsetFlag) count--;
			for (int i=0;i<count;i++) { 
				// Gives -1 to colorCount-1; a gap (-1) stays only when the cell below is occupied,
				// otherwise it becomes a random colour.
				int newBall=randomInt(0,colorCount+1)-1;				
				if(newBall==NO_BALL){
					if(board[i][1]==NO_BALL)	newBall=randomInt(0,colorCount);
					else newBall=NO_BALL;
				}					
				board[i][0] = (byte)(newBall);
			}
			// Each row moved down one place, which flipped its parity; flipping the flag keeps
			// every ball at its old horizontal offset.
			rowOffsetFlag = !rowOffsetFlag;			
		}
		drawDecor();
		refreshBoard();		
	}

	/**
	 * True if any ball sits from row boardHeightPx/cellHeight down to the extra row.
	 */
	public boolean hasBallsInDangerZone(){
		int fromY=boardHeightPx/cellHeight;
		for(int r=fromY;r<=boardRows;r++){
			for(int c=0;c<boardCols;c++){
				if(board[c][r]!=BallGameCanvas.NO_BALL){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Calls markCell() for every cell with the row shifted up by one, then the onBoardChanged()
	 * hook, then redraws the board.
	 */
	public void refreshBoard() {
		for (int i=0;i<boardRows;i++){
			for (int j=0;j<boardCols;j++)
				markCell(j,i-1,board[j][i]);
		}

		onBoardChanged();
		drawBoard();
	}


	public void clearBackground(Graphics g){
		g.setClip(0,0,playWidth,playHeight);			
		g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
	}
	
	/**
	 * Repaints the board area from the background and draws every ball at its staggered place.
	 * Once the grid has moved below the top edge, the area above it is cleared and a 5-pixel bar
	 * is drawn just above the first row.
	 */
	public void drawBoard() {		
		backGraphics.setClip(0,0,playWidth,boardHeightPx);
		backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
		
		for (int r=0;r<boardRows;r++) {
			for (int c=0;c<boardCols;c++) {
				if(board[c][r]!=BallGameCanvas.NO_BALL){
					drawBall(c,r,board[c][r]);
				}
			}
		}
		if(ceilingY>0){
			//erase background above top line
			backGraphics.setClip(0,0,playWidth,ceilingY-1);
			backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);		
			backGraphics.setClip(0,0,playWidth,playHeight);
			backGraphics.setColor(0x000000ff);
			backGraphics.fillRect(0,ceilingY-5,playWidth,5);
			
		}
	}

	/**
	 * Only a negative colour has an effect: it marks the cell one row up as empty.
	 */
	public void clearCellAbove(int c, int r, int color, int row) {
		boolean shiftX;
		if (r%2==0) shiftX = rowOffsetFlag;
						else shiftX=!rowOffsetFlag;
		if (color<0) {
			markCell(c,r-1,BallGameCanvas.NO_BALL);
		}
	}
	

	/**
	 * Draws one explosion frame for a cell at its staggered place, taking the column from frame
	 * and the sprite row from colour; a negative frame draws the cell as removed.
	 */
	public void drawCell(int c,int r,int color,int frame) {
		boolean shiftX;
		if (r%2==0) shiftX = rowOffsetFlag;
						else shiftX=!rowOffsetFlag;
		if (frame>=0) {
			if (shiftX) {
				int py=r*rowHeight+ceilingY;
				backGraphics.setClip(c*colWidth,py,cellWidth,cellHeight);
				backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);				
				backGraphics.drawImage(explodeImage,c*colWidth-(cellWidth+1)*(frame),py-(cellHeight+1)*(color),Graphics.LEFT|Graphics.TOP);
				
				backGraphics.setClip(0,0,playWidth,playHeight);
			}
			else {
				int py=r*rowHeight+ceilingY;
				backGraphics.setClip(c*colWidth+colWidth/2,py,cellWidth,cellHeight);
				backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);				
				backGraphics.drawImage(explodeImage,c*colWidth+colWidth/2-(cellWidth+1)*(frame),py-(cellHeight+1)*(color),Graphics.LEFT|Graphics.TOP);
				backGraphics.setClip(0,0,playWidth,playHeight);
			}
		} else{	
			drawBall(c,r,-1);
		}
	}
	public void markCell(int c, int r, int color) {
		try {
			boolean shiftX;
			if (r%2==0) shiftX = rowOffsetFlag;
				   else shiftX=!rowOffsetFlag;
			int i1 = 1;
			if (shiftX) {
				i1 = 0;			
			}	
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Draws one resting ball. Colours above 4 are capped at 4 to stay on the sprite sheet, and a
	 * negative colour draws a white disc in place of a sprite; errors are swallowed.
	 */
	public void drawBall(int c, int r, int color) {
		try{
			if(color>4)color=4;
		
			boolean shiftX;
			if (r%2==0) shiftX = rowOffsetFlag;
			else shiftX=!rowOffsetFlag;
			
			if(color>=0){// normal
				// Staggered rows start at the column edge, the others half a column to the right.
				if (shiftX) {
					backGraphics.setClip(1+c*colWidth,r*rowHeight+ceilingY,cellWidth,cellHeight);					
					backGraphics.drawImage(ballsImage,1+c*colWidth,r*rowHeight+ceilingY-(color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
					backGraphics.setClip(0,0,playWidth,playHeight);					
				}
				else {
					backGraphics.setClip(1+c*colWidth+colWidth/2,r*rowHeight+ceilingY,cellWidth,cellHeight);					
					backGraphics.drawImage(ballsImage,1+c*colWidth+colWidth/2,r*rowHeight+ceilingY-(color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
					backGraphics.setClip(0,0,playWidth,playHeight);
				}
			} else{ // removed ball							
				backGraphics.setColor(0x00ffffff);
				if (shiftX) {
					backGraphics.fillArc(c*colWidth,r*rowHeight,colWidth,rowHeight+1+ceilingY,0,360);
				}
				else {
					backGraphics.fillArc(c*colWidth+colWidth/2,r*rowHeight,colWidth,rowHeight+1+ceilingY,0,360);
				}
			}		
		} catch(Exception e){
			return;
		}
	}
	/**
	 * Draws a ball sprite at a pixel position relative to the grid offset, with the given
	 * animation frame and colour row.
	 */
	public void drawBallAt(int px, int py,int color,int frame){
		try{
			backGraphics.setClip(px,py+ceilingY,cellWidth,cellHeight);					
			backGraphics.drawImage(ballsImage,px-(cellWidth+1)*frame,py+ceilingY-(color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
			backGraphics.setClip(0,0,playWidth,playHeight);
		} catch(Exception e){
			return;
		}
	
	}
	
	/**
	 * Draws the cannon's loaded ball using the grid offset and an animation frame.
	 */
	public void drawCannonBall(Cannon cannon, int frame){
		try{
			int px=cannon.x;
			int py=cannon.y;
			backGraphics.setClip(px,py+ceilingY,cellWidth,cellHeight);
			backGraphics.drawImage(ballsImage,px-(cellWidth+1)*frame,py+ceilingY-(cannon.color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
			backGraphics.setClip(0,0,playWidth,playHeight);
		} catch(Exception e){
			return;
		}
	
	}
	
	/**
	 * Restores the background at the ball's previous position before drawing it at the new one.
	 */
	public void drawShotTrail(Graphics g,int frame){
		backGraphics.setClip(flyingBall.prevX,flyingBall.prevY+ceilingY,cellWidth,cellHeight);
		backGraphics.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
		backGraphics.setClip(flyingBall.x,flyingBall.y+ceilingY,cellWidth,cellHeight);
		g.drawImage(ballsImage,flyingBall.x-(cellWidth+1)*frame,flyingBall.y+ceilingY-(flyingBall.color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
		backGraphics.setClip(0,0,playWidth,playHeight);
	
	}

	/**
	 * Draws the predicted landing ball for the aim guide at shotCol/shotRowIdx, using the row
	 * stagger. A negative colour erases the cell with background instead, and skips it when the
	 * position is off screen, such as the far-off sentinel.
	 */
	public void drawShotBall(Graphics g, int color)	{
		boolean shiftX;
		if (shotRowIdx%2==0) shiftX = rowOffsetFlag;
		else shiftX=!rowOffsetFlag;
		
		if(color>=0){
			if (shiftX) {
				
				g.setClip(shotCol*colWidth+0,shotRowIdx*rowHeight+0+ceilingY,cellWidth,cellHeight);				
				g.drawImage(ballsImage,shotCol*colWidth+0,shotRowIdx*rowHeight+0+ceilingY-(color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
			} else{
				g.setClip(shotCol*colWidth+colWidth/2+0,shotRowIdx*rowHeight+ceilingY,cellWidth,cellHeight);				
				g.drawImage(ballsImage,shotCol*colWidth+colWidth/2+0,shotRowIdx*rowHeight+ceilingY-(color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
			}
		} else{
			if (shiftX) {
				int px=shotCol*colWidth+0;
				int py=shotRowIdx*rowHeight+ceilingY;
				if(px>=0 && py>=0){
					g.setClip(px,py,cellWidth,cellHeight);			
					g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
				}
			} else{
				int px=shotCol*colWidth+colWidth/2+0;
				int py=shotRowIdx*rowHeight+0+ceilingY;
				if(px>=0 && py>=0){
					g.setClip(px,py,cellWidth,cellHeight);					
					g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Draws the loaded ball at the cannon position; on layout 4 it is moved two pixels right.
	 */
	public void drawCannon(){
		backGraphics.setClip(cannon.x,cannon.y,cellWidth,cellHeight);
		if(deviceType==4)backGraphics.drawImage(ballsImage,cannon.x+2,cannon.y-(cannon.color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
		else backGraphics.drawImage(ballsImage,cannon.x,cannon.y-(cannon.color)*(cellHeight+1),Graphics.LEFT|Graphics.TOP);
		backGraphics.setClip(0,0,playWidth,playHeight);		
	}

	/**
	 * The ball is centred on the pivot and sits one cell height above it.
	 */
	public void createCannon(){//new cannonball
		cannon = new Cannon(centerX-cellWidth/2,baseY-cellHeight,randomInt(0,colorCount));	
	}

	public void markPauseStart(){
		pauseStartTime=System.currentTimeMillis();
	}

	/**
	 * Moves the timer forward by the time spent paused, so a pause does not cause a row tick.
	 */
	public void resumePauseTimer(){
		rowTimer+=System.currentTimeMillis()-pauseStartTime;
	}

	/**
	 * Saves the current state for STATE_RESUME; the level-clear and intro states check for
	 * STATE_PAUSED after their waits and change this saved state.
	 */
	public void pauseGame(){
		markPauseStart();
		stateBeforePause=gameState;
		gameState=STATE_PAUSED;
	}

	public void unpauseGame() {
		resumePauseTimer();
		gameState=STATE_RESUME;
	}

	/**
	 * Loads the sprite, explosion, status and cannon images for the layout and reads the sizes
	 * used for layout. An IOException is swallowed and leaves the remaining images unset.
	 */
	public void loadImages(){
		try{
			System.gc();
			ballsImage=null;
			if(deviceType==2){
				ballsImage = Image.createImage("/7210/balls10x10.png");			
				explodeImage = Image.createImage("/7210/bexplode.png");
				statusImage = Image.createImage("/7210/status.png");
				cannonImage = Image.createImage("/7210/base.png");
			} else if(deviceType==1){
				ballsImage = Image.createImage("/7650/balls17x17.png");			
				explodeImage = Image.createImage("/7650/bexplode17x17.png");
				statusImage = Image.createImage("/7650/status.png");
				cannonImage = Image.createImage("/7650/base.png");
			} else if(deviceType==4) {	
				ballsImage = Image.createImage("/3510/balls8x8.png");			
				explodeImage = Image.createImage("/3510/bexplode8x8.png");
				statusImage = Image.createImage("/3510/status.png");
				cannonImage = Image.createImage("/3510/base.png");
			} else if(deviceType==3){	
				ballsImage = Image.createImage("/T720/balls10x10.png");			
				explodeImage = Image.createImage("/T720/bexplode.png");
				statusImage = Image.createImage("/T720/status.png");
				cannonImage = Image.createImage("/T720/base.png");
			}
			statusLabelWidth=statusImage.getWidth();
			cannonWidth=cannonImage.getWidth();
			cannonOffsetY=cannonImage.getHeight();
		}catch(IOException e){}
	}

	/**
	 * Blocks the game thread until paint() has shown the frame. It must not be called on the
	 * thread that runs paint(), or it would spin forever.
	 */
	public void flushFrame() {
		repaintPending = true;
		repaint();
		// wait until paint() has consumed the frame
		while(repaintPending);
	}

	/**
	 * Interruption is ignored; the sleep just ends early.
	 */
	public void sleepMillis(long ms) {
		try {
			Thread.currentThread().sleep(ms);
		} catch (InterruptedException ie){

		}
	}

	/**
	 * getAimCos() reads the entry 64 places further on; the caller must keep angle+64 inside the
	 * table.
	 */
	public static int getAimSin(int angle) {
		return SIN_TABLE[angle];
	}

	public static int getAimCos(int angle) {
		return SIN_TABLE[angle+64];
	}
	
	/**
	 * Draws a centred, shadowed box with one bitmap-font line per newline-separated part. The box
	 * is sized from the longest line: (longest+2) character widths wide and (lines+1)*1.5
	 * character heights tall. For example, "Locked" gives 8 widths by 3 heights.
	 */
	public void drawMessageBox(Graphics backGraphics, String message){
		int rows=1;
		int longestRow=0;
		int cursor=0;
		for(int i=0;i<message.length();i++){
			if(message.charAt(i)=='\n'){
				rows++;
				if(i-cursor>longestRow)longestRow=i-cursor;
				cursor=i+1;
			}
		}
		int popupX=(Math.max(longestRow,message.length()-cursor)+2) * BitmapFont.charWidth;
		int popupY=(rows+1)*3*BitmapFont.charHeight/2;					
		int popupXc=(playWidth-popupX)/2;
		int popupYc=(playHeight-popupY)/2;
		
		backGraphics.setColor(0x00000000);
		backGraphics.drawRect(popupXc+1, popupYc+1, popupX, popupY);
		backGraphics.setColor(0x00ffffff);
		backGraphics.fillRect(popupXc,popupYc,popupX,popupY);
		
		backGraphics.setColor(0x00000000);		
		backGraphics.drawRect(popupXc, popupYc, popupX, popupY);
		cursor=0;
		
		popupXc+=BitmapFont.charWidth;
		popupYc+=BitmapFont.charHeight;
		int popupYatom=BitmapFont.charHeight*3/2;
		for(int i=0;i<message.length();i++){
			if(message.charAt(i)=='\n'){
				String subStr=message.substring(cursor,i);				
				textRenderer.draw(backGraphics,subStr,popupXc,popupYc,0);							
				cursor=i+1;
				popupYc+=popupYatom;
			}
		}
		textRenderer.draw(backGraphics,message.substring(cursor,message.length()),popupXc,popupYc,0);
	}
	
	/**
	 * Picks a demo target angle. It starts at a random angle in [24,110) and sweeps in steps of 5
	 * in a random direction. At each angle it simulates the shot, places the cannon colour at the
	 * landing cell for a moment, and returns the first angle that forms a group. Otherwise it
	 * returns a random angle between the start and the end of the sweep.
	 */
	public int findSafeAngle(){
		System.gc();
		int resultAngle=randomInt(MIN_AIM_ANGLE,MAX_AIM_ANGLE);
		int angle=resultAngle;
		int aim=aimAngle;
		int step;
		if (randomInt(0,100) > 50) step = 5;
		else step = -5;
		try{
			// sweep the angle until a shot would clear at least one group
			do{
				aimAngle=angle;
				buildShotPath();								
				aimAngle=aim;
				// The test ball is removed straight after the group check, so the board is as it
				// was for the next angle.
				board[shotCol][shotRowIdx]=(byte)cannon.color;
				findMatchingGroup();
				board[shotCol][shotRowIdx]=BallGameCanvas.NO_BALL;
				if(cellQueue.size()>0)return angle;
				angle+=step;
				
			} while(angle>MIN_AIM_ANGLE+step && angle<MAX_AIM_ANGLE-step);
		} catch(Exception e){
			System.out.println("seachnewgoal:"+e);			
		}
		
		if(step>0){			
			if(resultAngle!=MAX_AIM_ANGLE)return randomInt(resultAngle,MAX_AIM_ANGLE);
		} else {			
			if(resultAngle!=MIN_AIM_ANGLE)return randomInt(MIN_AIM_ANGLE,resultAngle);
		}
		return resultAngle;
	}
	
	
	/**
	 * Adds the entered name (at most three characters) and score to the table, then shows the
	 * table. Layouts 2 and 4 draw it straight into the back buffer and go idle. The others draw it
	 * into its own image and start STATE_SCORE_TABLE, which scrolls it up.
	 */
	public void showHighScores(){
		try{
			System.gc();
			scrollOffset=0;
			if(highScores!=null){
				if(nameField.getString().length()>0) {
					if(nameField.getString().length()>3){
						highScores.add(score, nameField.getString().substring(0,3));
					} else highScores.add(score, nameField.getString());
				}			
			}
			else {
				highScores = new HighScores();
			}
						
			if(deviceType==2 || deviceType == 4){
				Image titleImage=null;
				int titleHeight=0,yPos=0;
				try{
					backGraphics.setFont(gameFont);
					backGraphics.setClip(0,0,playWidth,playHeight);
					backGraphics.setColor(0x00ffffff);
					backGraphics.fillRect(0,0,playWidth,playHeight);
					try{
						titleImage = Image.createImage(resourcePrefix+"/highscore.png");
					} catch(Exception e){}
					if(titleImage!=null) titleHeight=titleImage.getHeight();
					backGraphics.drawImage(titleImage,(playWidth-titleImage.getWidth())/2,yPos,Graphics.LEFT|Graphics.TOP);
					backGraphics.setColor(0x00000000);
				}catch(Exception e){
					// If the title image cannot be drawn, a text title of one font line takes its
					// place.
					titleHeight = gameFont.getHeight();
					backGraphics.setColor(0x000000FF);
					backGraphics.drawString("High Scores",(playWidth-gameFont.stringWidth("High Scores"))/2,yPos,Graphics.LEFT|Graphics.TOP);
				}
												
				if(deviceType==2){
					for(int i=0;i< highScores.names.length;i++){					
					backGraphics.drawString((i+1)+"."+ highScores.names[i],10,yPos + titleHeight+ 6*i*gameFont.getHeight()/5+ 10,Graphics.LEFT|Graphics.TOP);
					backGraphics.drawString(String.valueOf(highScores.scores[i]),70,yPos + titleHeight + 6*i*gameFont.getHeight()/5+ 10, Graphics.LEFT|Graphics.TOP);
					}
				}
				else {
					for(int i=0;i< highScores.names.length;i++){
						backGraphics.drawString((i+1)+"."+ highScores.names[i],10,yPos + titleHeight+ i*(gameFont.getHeight() + 1), Graphics.LEFT|Graphics.TOP);
						backGraphics.drawString(String.valueOf(highScores.scores[i]),45,yPos + titleHeight + i*(gameFont.getHeight() + 1), Graphics.LEFT|Graphics.TOP);
					}
				}
								
				repaint();		
				serviceRepaints();
				gameState=STATE_INIT;
			} else{				
				translateGraphics(backGraphics,playOffsetX,playOffsetY);
				backGraphics.setClip(0,0,playWidth,playHeight);
				backGraphics.setColor(0x00ffffff);
				backGraphics.fillRect(0,0,playWidth,playHeight);
				
				highScoreImage=Image.createImage(playWidth,playHeight);
				Image titleImage = Image.createImage(resourcePrefix+"/highscore.png");
				Graphics targetGraphics=highScoreImage.getGraphics();
				targetGraphics.setFont(gameFont);
				targetGraphics.drawImage(titleImage,(playWidth-titleImage.getWidth())/2,0,Graphics.LEFT|Graphics.TOP);
				targetGraphics.setColor(0x00000000);
			
				for(int i=0;i< highScores.names.length;i++){
					targetGraphics.drawString((i+1)+"."+ highScores.names[i],10,titleImage.getHeight() + 6*i*gameFont.getHeight()/5+ 10,Graphics.LEFT|Graphics.TOP);
					targetGraphics.drawString(String.valueOf(highScores.scores[i]),70,titleImage.getHeight() + 6*i*gameFont.getHeight()/5+ 10, Graphics.LEFT|Graphics.TOP);
				}
				
				backGraphics.setColor(0x00ffffff);				
								
				translateGraphics(backGraphics,playOffsetX,playOffsetY);
				backGraphics.setClip(0,0,playWidth,playHeight);
				backGraphics.fillRect(0,0,playWidth,playHeight);
				
				// the table scrolls up from below the screen
				scrollOffset=canvasHeight;
				backGraphics.drawImage(highScoreImage,0,scrollOffset,Graphics.LEFT|Graphics.TOP);
				gameState=STATE_SCORE_TABLE;	
				
			}
		} catch(Exception e){
			
		}
		
	}

	/**
	 * Called when several states begin or end; it has no body here.
	 */
	public static void onStateChanged(int newState) {
	}
	
	public static void onEvent(int event) {
		
	}
}
