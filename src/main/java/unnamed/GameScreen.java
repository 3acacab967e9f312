package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: handles key and pointer input, queues cursor movement
 * and paints the board together with the soft keys.
 */
public final class GameScreen extends Painter implements Layout
{

	// switches for queued cursor movement and a held direction key
	public static boolean actionPending, inputQueued;
	// true requests repainting of the status overlay
	private static boolean fullRepaint = false;
	/**
	 * Set when the board must be painted in full instead of only its pending cells; paint() clears
	 * it after use.
	 */
	public static boolean needsRepaint;

	//Canvas variable declarations
	private static Image backBuffer = null;
	private static boolean paintRequested = false;
	private static GameLogic game = null;
	private static boolean blinking = false;
	/**
	 * Ticks left before a held direction repeats; handleKey sets it to 3, so the first repeat
	 * comes on the fourth tick.
	 */
	private static int repeatDelay;
	private static long lastInputTime;
	// queue of direction keys processed by the update thread
	private static int[] keyQueue;
	/**
	 * keyQueue[queueHead..queueSize) holds unread keys; both go back to 0 once the queue drains,
	 * so there is no wraparound.
	 */
	private static int queueHead, queueSize;
	// blink animation counter
	private static int frame;
	public static SpriteSheet softKeys = null;

	public GameScreen(GameLogic game)
	{
		// The soft key sprite's width and height fix the hit areas in handlePointer and the clip
		// rectangles in paint().
		softKeys = Resources.getSprite( 3 );
		GameScreen.game = game;
		inputQueued = false;
		actionPending = false;
		paintRequested = false;
		needsRepaint = true;

		queueHead = 0;
		queueSize = 0;
		frame = 0;
		keyQueue = new int[ 15 ];

		// if doublebuffering not supported, create backbuffer
		if ( !GameLogic.mainCanvas.isDoubleBuffered() ) {
			// Same 128x128 size as the board image made in buildIntroImage; paint() draws into it
			// and copies it to the screen.
			backBuffer = Image.createImage( 128, 128 );
		}
		SoundManager.stopAll();
	}

	public final void tick()
	{
		if( blinking ) {
			// Counts 0..15; paint() hides the left soft key while frame < 8, so it blinks with a
			// period of 16 ticks.
			frame = ++frame % 16;
		}

		if( inputQueued ) {
			// Sends -1 when there is nothing to hand over or the board has not yet used the last
			// step.
			Cursor.step( queueSize > 0 && !Cursor.moved ? dequeueKey() : -1 );
		}

		// repeat the last direction while the key is held
		if( actionPending && !Cursor.moved && repeatDelay-- == 0 ) {
			queueKey( Cursor.lastDir );
			repeatDelay = 0;
		}

		// Phase 4 seems to mean no transition is running; during any other phase each tick
		// repaints.
		if( GameScreen.needsRepaint || GameScreen.fullRepaint || GameLogic.activeField.dirty || GameScreen.paintRequested || Transition.getPhase() != 4 || blinking ) {
			GameLogic.mainCanvas.repaint();
			GameLogic.mainCanvas.serviceRepaints();
		}
	}

	/** This method is called to reset the whole object if the user starts a new game. */
	public final void reset()
	{
		clearAndRedraw();
	}

	/**
	 * @param keyCode the key code of the pressed key
	 */
	public final void handleKey( int keyCode )
	{
		// make a debug screen
		if( keyCode == '*' ) {
			Thread th = new Thread()
			{

				public final void run()
				{
					new ErrorAlert( GameLogic.getDisplay(), "\ngameState = " + GameLogic.getState() + "\n userState = " + GameLogic.getSubState(), false );
				}
			};

			th.start();
		}

		long curtime = System.currentTimeMillis();

		//prevent repeated processing of event
		if( ( curtime - lastInputTime ) < 200 ) {
			return;
		}
		lastInputTime = curtime;
		// During a transition a key only closes it and is not passed on.
		if( Transition.getPhase() != 4 ) {
			Transition.beginClose();
			return;
		}
		repeatDelay = 3;
		if( handleSoftKey( keyCode ) ) {
			return;
		}
		// In state 4, while the user's own field is shown, any key switches back to the enemy
		// field and resumes the board.
		if( GameLogic.getState() == 4 && GameLogic.activeField == GameLogic.userField ) {
			GameLogic.setActiveField( GameLogic.enemyField );
			Cursor.resume();
			return;
		}

		switch( GameLogic.getSubState() ) {
			case 0:
				if( keyCode == '0' && GameLogic.getState() != 3 ) {
					GameLogic.handleTouch();
				}
				return;
			case 2:
				GameLogic.activeField.fgColor = 0xFFFFFF;
				break;
			case 4:
				if( GameLogic.getState() == 15 ) {
					PromptScreen.showPrompt( 3, Strings.get( "loose" ) );
				}
				return;
		}

		switch( keyCode ) {
			case '0':
				GameLogic.handleTouch();
				break;
			case '1':
				if( GameLogic.getState() == 2 ) {
					if( GameLogic.getSubState() == 2 ) {
						break;
					}
					GameLogic.activeField.clearGrid();
					// Switches to state 1 just for the fleet placement, then returns to state 2 so
					// the harbour screen stays active.
					GameLogic.setState( 1 );
					GameLogic.activeField.placeFleet( 0 );
					GameLogic.setState( 2 );
					clearAndRedraw();
					break;
				}
				GameLogic.activeField.markCell( Cursor.gridX, Cursor.gridY );
				break;
			case '2':
				queueKey( 0 );
				actionPending = true;
				break;
			case '4':
				queueKey( 3 );
				actionPending = true;
				break;
			case '5': {
				// Run on a separate thread so the key event returns at once; performAction may
				// send a move over the network.
				Thread t = new Thread()
				{

					public final void run()
					{
						performAction();
					}
				};

				t.start();
				break;
			}
			case '6':
				queueKey( 1 );
				actionPending = true;
				break;
			case '8':
				queueKey( 2 );
				actionPending = true;
				break;
			default:
				try {
					// getGameAction throws IllegalArgumentException for an invalid key code; that
					// key is then ignored.
					switch( GameLogic.mainCanvas.getGameAction( keyCode ) ) {
						case Canvas.UP:
							queueKey( 0 );
							actionPending = true;
							break;
						case Canvas.RIGHT:
							queueKey( 1 );
							actionPending = true;
							break;
						case Canvas.DOWN:
							queueKey( 2 );
							actionPending = true;
							break;
						case Canvas.LEFT:
							queueKey( 3 );
							actionPending = true;
							break;
						case Canvas.FIRE: {
							Thread t = new Thread()
							{

								public final void run()
								{
									performAction();
								}
							};

							t.start();
							break;
						}
					}
				} catch( IllegalArgumentException e ) {
				}
				break;
		}// end switch
	}

	public final void releaseAction()
	{
		actionPending = false;
	}

	private boolean handleSoftKey( int keyCode )
	{
		switch( keyCode ) {
			case -6:
				commandAction();
				return true;
			case -7:
				backAction();
				return true;
		}
		return false;
	}

	public final void handlePointer( int x, int y )
	{
		// The board area; taps here select that cell and act on it at once.
		if( x >= 19 && x <= 110 && y >= 14 && y <= 105 ) {
			if( GameLogic.getSubState() == 0 || GameLogic.getSubState() == 4 ) {
				return;
			}
			Cursor.refreshArea( Cursor.gridX, Cursor.gridY );
			//vyber bunku
			GameLogic.activeField.queueCell( Cursor.gridX, Cursor.gridY );
			// The old cell is queued for redraw before the cursor moves, so both old and new cells
			// get repainted.
			Cursor.gridX = GameField.cellX( x );
			Cursor.gridY = GameField.cellY( y );
			Cursor.curX = Cursor.gridX;
			Cursor.curY = Cursor.gridY;
			inputQueued = true;
			performAction();
		} else if( y >= 117 && x < 4 + softKeys.width ) {
			commandAction();
		} else if( y >= 117 && x > 109 && x < 109 + softKeys.width ) {
			backAction();
		}
	}

	/** Requests repainting of the status overlay on the next paint. */
	public static synchronized void requestFullRepaint()
	{
		fullRepaint = true;
	}

	public static synchronized void requestPaint()
	{
		paintRequested = true;
	}

	public static synchronized void clearAndRedraw()
	{
		if( GameLogic.activeField != null ) {
			// Pending partial redraws are dropped, since the full repaint requested here covers
			// them.
			GameLogic.activeField.pending.removeAllElements();
		}
		GameScreen.needsRepaint = true;
		GameScreen.requestFullRepaint();
	}

	public static void performAction()
	{
		try {

			actionPending = false;

			Point pos;

			switch( GameLogic.getSubState() ) {
				case 1:

					// try to take piece from selected cell. If it is not fleet "field" do nothing
					if( ( pos = GameLogic.userField.takePiece( Cursor.gridX, Cursor.gridY ) ) != null ) {
						// change movement values
						Cursor.setRange( GameLogic.userField.getSpanY(), GameLogic.userField.getSpanX() );
						Cursor.refreshArea( pos.col, pos.row );
						// change substate
						GameLogic.setSubState( 2 );
						GameLogic.activeField.fgColor = 0xFFFFFF;
						inputQueued = true;
						break;
					}
					// no fleet was selected, do nothing
					return;
				// user is holding placed ship - he may place it or not - more checking in placeHeld()
				case 2:

					if( GameLogic.userField.placeHeld( Cursor.gridX, Cursor.gridY ) ) {
						GameLogic.setSubState( 1 );
						Cursor.resetRange(); // return movement values to one-cell move
						inputQueued = true;
						needsRepaint = true;
					} else {
						GameLogic.activeField.fgColor = 0xFF0000;
					}
					break;
				case 3:

					// if he could be placed on that place and actual board is opponents
					if( GameLogic.activeField == GameLogic.enemyField && GameLogic.activeField.canPlace( Cursor.gridX, Cursor.gridY, false ) ) {

						byte pdu[] = new byte[ 3 ];

						// Move packet: type byte 13, then column and row; coordinates are cut to
						// one byte each.
						pdu[ 0 ] = 13;
						pdu[ 1 ] = ( byte )Cursor.gridX;
						pdu[ 2 ] = ( byte )Cursor.gridY;

						GameLogic.enemyField.selX = Cursor.gridX;
						GameLogic.enemyField.selY = Cursor.gridY;
						GameLogic.activeField.commitMoving();
						GameLogic.protocol.read( pdu );

						// Waits for the opponent: substate 0 disables board taps and the action
						// key.
						GameLogic.setSubState( 0 );
						Cursor.pause();
					} else {
						// nothing to do here
						break;
					}
					break;
				default:
					//neocekavany stav
					System.err.println( "handleAction(): Wrong game state!" );
					ErrorAlert.show( "handleAction(): Wrong game state!" );
					break;
			}
		} catch( Exception e ) {
			System.err.println( "handleAction failed! :-(" );
			ErrorAlert.show( "handleAction failed! :-(" );
			e.printStackTrace();
		}
	}

	/**
	 * 	Adds a keystroke to the input queue. If there is no space left,
	 *  do nothing.
	 *
	 *  @param d keystroke
	 */
	private static synchronized void queueKey( int d )
	{
		inputQueued = true;
		// When 15 keys are queued, further keys are lost, but inputQueued is still set.
		if( queueSize < 15 ) {
			keyQueue[ queueSize++ ] = d;
		}
	}

	/**
	 * Takes next keystroke from queue.
	 * @return next keystroke
	 */
	private static synchronized int dequeueKey()
	{
		int ret = keyQueue[ queueHead++ ];
		// Once the last queued key is read, head and size return to 0 together.
		if( queueHead == queueSize ) {
			queueSize = 0;
			queueHead = 0;
		}
		return ret;
	}

	/**
	 * Clears the input flag once the key queue is empty.
	 */
	public static void flushInput()
	{
		if( queueSize == 0 ) {
			inputQueued = false;
		}
	}

	/**
	 * Handles the left soft key: in the harbor it confirms the placement or shows
	 * a hint, otherwise it opens the inbox or the message screen.
	 */
	private static void commandAction()
	{
		if( GameLogic.getState() == 2 ) {
			if( GameLogic.getSubState() == 1 ) {
				game.confirmPlacement();
			} else {
				Transition.start( Strings.get( "putship" ), true );
			}
		} else {
			// Only reacts when the protocol is not at stage 7 or the connection state is 3.
			if( GameLogic.protocol.available() != 7 || GameConnection.state == 3 ) {
				if( GameLogic.running ) {
					Painter.setBackground( buildIntroImage() );
				}
				if( GameLogic.protocol.available() == 7 ) {
					MessageScreens.openInbox();
				} else {
					MessageScreen.show();
				}
			}
		}
	}

	private static void backAction()
	{
		game.showMenu();
	}

	public static void beginBlink()
	{
		blinking = true;
	}

	public static void endBlink()
	{
		blinking = false;
	}

	public static void releaseResources()
	{
		backBuffer = null;
		keyQueue = null;
		softKeys = null;
	}

	public static Image buildIntroImage()
	{
		if( GameLogic.running ) {

			Image i = Image.createImage( 128, 128 );
			GameLogic.activeField.paint( i.getGraphics(), false );
			return i;
		}
		try {
			return Resources.loadSprite( "intro_2" );
		} catch( IOException e ) {
			e.printStackTrace();
			return null;
		}
	}

	public final void paint( Graphics g )
	{

		try {

			Graphics screenGraphics = null;
			// Without native double buffering, drawing goes to backBuffer and is copied to the
			// screen at the end.
			if( backBuffer != null ) {
				screenGraphics = g;
				g = backBuffer.getGraphics();
			}
			// Only pending cells are redrawn unless a full repaint was asked for.
			if( !GameScreen.needsRepaint && !GameScreen.paintRequested ) {
				GameLogic.activeField.paintPending( g );
			} else {
				GameScreen.needsRepaint = false;
				GameLogic.activeField.paint( g, GameScreen.paintRequested );
				GameScreen.paintRequested = false;
			}
			switch( GameLogic.getState() ) {
				case 0:
				case 2:
				case 4:
					Cursor.paint( g );
					break;
			}

			// While a ship is held (substate 2) the overlay is painted on every frame.
			if( fullRepaint || GameLogic.getSubState() == 2 ) {
				fullRepaint = false;
				StatusOverlay.paint( g );
			}
			if( Transition.getPhase() != 4 ) {
				Transition.draw( g );
			}
			// Each soft key area is first cleared with the background image inside its clip, then
			// its sprite frame is drawn.
			g.setClip( 4, 117, softKeys.width, softKeys.height );
			g.drawImage( Painter.background, 0, 0, Graphics.TOP | Graphics.LEFT );
			softKeys.setFrame( ( GameLogic.getState() == 2 ? 2 : 0 ) );
			softKeys.paint( g, 4, 117 );
			//BACK KEY
			g.setClip( 109, 117, softKeys.width, softKeys.height );
			g.drawImage( Painter.background, 0, 0, Graphics.TOP | Graphics.LEFT );
			softKeys.setFrame( 6 );
			softKeys.paint( g, 109, 117 );

			if( blinking && GameLogic.getState() != 2 && frame < 8 ) {
				g.setClip( 4, 117, softKeys.width, softKeys.height );
				g.drawImage( Painter.background, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
			if( screenGraphics != null ) {
				screenGraphics.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
			// Draws a single pixel off screen, so nothing visible changes.
			g.drawLine( -1, -1, -1, -1 );
		} catch( Exception e ) {
			ErrorAlert.show( "Paint(): " + e.toString() );
			System.err.println( "Paint():\n" + e.toString() );
			e.printStackTrace();
		}//end try{}
	}
}
