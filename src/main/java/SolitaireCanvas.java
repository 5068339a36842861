/*
 * Runs a Klondike-style solitaire table with Vegas scoring on a full-screen MIDP canvas. The deal
 * puts 28 cards on seven stacks, stack n having n-1 face-down cards, and 24 in the stock; cards
 * are turned three at a time, a new game stakes 52 and each card that reaches a foundation earns
 * 5. Key and pointer handlers turn input into a selected stack (cardSelectedX) and card row
 * (cardSelectedY), then call moveToStack, playToFoundation, playToFoundationFrom or recycleWaste,
 * which edit the shared pile fields and fill the undo fields that pushUndo serialises into
 * undoHistory for undo to replay. paint dispatches on the integer gameState to draw the table,
 * menus, lists and message boxes, with savedState and previousState giving a two-level return path
 * between screens, while a background thread blinks the chosen stack and coordinates with paint
 * through the volatile anim fields and animPaused.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Stack numbers used across the class: 1 to 7 are the tableau columns, 8 the stock, 9 the waste,
 * 10 to 13 the foundations from left to right, and 0 means nothing is selected; the tableau arrays
 * are indexed by that number minus one. Runnable lets the canvas itself be the body of the blink
 * thread, and Fonts supplies smallFont, mediumFontAlt, messageFont and plainFont.
 */
public final class SolitaireCanvas extends Canvas implements Fonts, Runnable {

	/** Parent midlet */
	private final Solitaire midlet;
	
	/** Game deck */
	protected Deck deck;

	/** Currently selected stack */
	protected int cardSelectedX = 8;

	/** Currently selected card */
	protected int cardSelectedY = 0;
	
	/** Message to display */
	protected String message = null;

	/** Message title to display */
	protected String messageTitle = null; 

	/** Text shown in the message state */
	protected String pendingText = null; 

	/** Information text */
	protected String infoText = null; 

	/** Cleared when a new game starts */
	protected boolean dirty = false;

	/** Current game difficulty level */
	public int difficulty = 3;
    
	/** Menu background image */
	Image menuBackground = null;
	
	/** Generic game state */
	protected int gameState = 1;
	
	/** State to return to */
	int savedState = 0;
    
	/** State before the saved state */
	int previousState = 0;
    
	/** Loading text */
	public String loadingText = "";

	/** Table of back card stacks */
	protected Vector[][] backStacks = new Vector[7][7];
	/** Table of playable card stacks */
	protected Vector[][] stacks = new Vector[7][13];
        
	/** Piles */
	protected Vector wasteCards = new Vector(3);
	/**
	 * Face-down stock; holds 24 cards right after a deal, drawFromStock takes up to three from its
	 * front and recycleWaste appends the draw pile and then the waste to its end.
	 */
	protected Vector stockCards = new Vector(24);
	/**
	 * Cards turned earlier that were pushed under the current waste; when the waste runs empty,
	 * drawWaste pulls the last of these back onto it.
	 */
	protected Vector drawPile = new Vector(21);
	/**
	 * Each entry stays null until an ace lands there; element 0 is then the suit name string and
	 * the cards follow in rising rank, so a size of 2 means only the ace is on it.
	 */
	protected Vector[] foundations = new Vector[4];
	/**
	 * Templates that hold only the suit name after newGame; playToFoundation copies one into a
	 * fresh foundation when an ace of that suit is played.
	 */
	private Vector spadeCards = new Vector(13);
	private Vector clubCards = new Vector(13);
	private Vector diamondCards = new Vector(13);
	private Vector heartCards = new Vector(13);
	/**
	 * Maps the suit string returned by Deck.getSuit to the matching template vector; filled again
	 * by every newGame.
	 */
	private Hashtable suitPiles = new Hashtable(4); 
	
	/** Flag indicating whether pointer dragging is accepted. */
	private boolean inputEnabled = true;
	
	/** Drag flag */
	private boolean dragging = false;
	
	/** Pointer pressed coordinates */
	int pressX = 0;
	/**
	 * Recorded by pressAt; pointerDragged only starts a drag once the pointer moves away from this
	 * exact point.
	 */
	int pressY = 0;

	/** Pointer dragged coordinates */
	int dragX = 0;
	/**
	 * Last pointer position during a drag; drawTable and drawWaste draw the carried cards relative
	 * to it.
	 */
	int dragY = 0;
	
	/** Flag for the focus of the menu */
	private boolean menuFocused = false;

	/** Soft key press flags used to draw the pressed buttons */
	private boolean rightKeyDown = false;
	/**
	 * These flags are set only for the 200 ms pause around a soft key tap so drawFooter shows the
	 * pressed button image, then cleared.
	 */
	private boolean leftKeyDown = false;
	
	/** Hint display flag */
	private boolean hintShown = false;
	
	/** Highscores */
	public Vector highscores = new Vector();
	
	/** Highscore dates */
	public Vector highscoreNames = new Vector();

	/** Bank reset flag */
	public boolean bankReset = false;
	
	/** Statistics */
	public int gamesWon = 0;
	/**
	 * Counters shown in state 91; a loss is counted when a game is abandoned or the bank is reset,
	 * a win in checkWin.
	 */
	public int gamesLost = 0;
	public int winStreak = 0;
	public int bestWinStreak = 0;
	/**
	 * Index in highscores of the entry recorded for the current bank, or 5 when none; newGame,
	 * checkWin and the bank reset remove that entry before recording the new score.
	 */
	public int highscoreSlot = 5;
  	
	/** Theme */
	public Image backImage = null;
	/**
	 * Face-down card image of the current theme, drawn for the stock and the back card stacks; it
	 * is null until a theme is applied from the menu or the game list.
	 */
	public Image cardImage = null;
	/**
	 * Alternate stock image, used only when the stock is selected on a device without pointer
	 * events.
	 */
	public Image cardImageAlt = null;
	
	/** Vegas bank balance */
	public static int vegasBank = 150;

	/** Overlay used to highlight a card */
	public static Image colorOverlay = null;

	/** Aces background image */
	public static Image acesBackground = null;

	/** Empty sink image */
	public static Image emptySink = null;
	
	/** Selected empty sink image */
	public static Image emptySinkSelected = null;
	
	/** Bottom band */
	public static Image footer = null;
	
	/** Yes button */
	public static Image yesButton = null;
	
	/** No button */
	public static Image noButton = null;
	
	/** Select button */
	public static Image selectButton = null;
	
	/** Exit button */
	public static Image exitButton = null;
	
	/** Back button */
	public static Image backButton = null;
	
	/** Help button */
	public static Image helpButton = null;
	
	/** Menu button */
	public static Image menuButton = null;
	
	/** Undo button */
	public static Image undoButton = null;

	/** Yes button - selected */
	public static Image yesSelectedButton = null;
	
	/** No button - selected */
	public static Image noSelectedButton = null;
	
	/** Select button - selected */
	public static Image selectSelectedButton = null;
	
	/** Exit button - selected */
	public static Image exitSelectedButton = null;
	
	/** Back button - selected */
	public static Image backSelectedButton = null;
	
	/** Help button - selected */
	public static Image helpSelectedButton = null;
	
	/** Menu button - selected */
	public static Image menuSelectedButton = null;
	
	/** Undo button - selected */
	public static Image undoSelectedButton = null;

	/** OK button - selected */
	public static Image okSelectedButton = null;

	/** OK button */	
	public static Image okButton = null;

	/** Scroller */
	public static Image scrollBar = null;

	/** Up arrow */
	public static Image scrollUpArrow = null;

	/** Down arrow */
	public static Image scrollDownArrow = null;
	
	/** The currently selected menu item */
	public int menuSelection = 0; 

	/** Menu items */
	public Vector menuItems = new Vector(6);
  
	/** Number of themes available */
	public static int themeCount = 13;
	
	/** The currently selected theme */
	public static int themeIndex = 0;

	/** Theme names */
	public String[] themeNames = null;
    
	/** Theme icons */
	public Image[] themeIcons = null;
	
	/** Theme cursor */
	public int themeSelection = 0; 
    
	/** List scroll Y */
	public int themeScroll = 0;
	
	/** Flag for animation */
	private boolean animating = false;
	
	/** Animation Thread */
	private volatile Thread animThread = null;
	
	/** The stack highlighted in the current animation frame */
	private volatile int animShownStack = 0;
	
	/** The stack selected */
	private volatile int animStack = 0;
	
	/** Card position */
	private volatile int animCard = 0;
	
	/** Flag for selected card being a king */
	protected boolean selectedIsKing = false;
	
	/** Flag for whether a move has been recorded */
	protected boolean moveRecorded = false;
	
	/** Flag for a repaint requested from the animation thread */
	private boolean repaintRequested = false;
	
	/** Pause flag */
	private boolean animPaused = false;	
	
	/** Game won */
	public boolean gameWon = false;

	/** Undo type */
	protected int undoType = 0;
	
	/** Undo stack */
	protected int undoStack = 0;

	/** Undo card position */
	protected int undoCard = 0;
	
	/** Undo target stack */
	protected int undoTarget = 0;
	
	/** Undo source card */
	protected int undoSourceCard = 0;

	/** Undo count */
	protected int undoCount = 0;

	/** Flag that an undo failed */
	protected boolean undoFailed = false;

	/** Turned card flag */
	protected boolean turnedCard = false;

	/** Undo history */
	protected Vector undoHistory = new Vector();

	/** Cursor visibility flag */
	protected boolean cursorVisible = false;
	
	/** Card dimensions and layout */
	private static int cardWidth;
	private static int prevCardWidth;
	/**
	 * Taken from the height of the first theme's card image in the constructor; also the spacing
	 * used for a stack holding a single face-up card.
	 */
	private static int cardHeight;
	/**
	 * Vertical step between overlapping face-up cards, and the row height releaseAt and pressAt
	 * use to work out which card was hit.
	 */
	private static int partCardHeight;

	/**
	 * Top of the tableau area, just below the top row of stock, waste and foundations.
	 */
	private static int playingStartY;
	/**
	 * Height left for the tableau; drawTable divides it among the face-up cards so tall stacks are
	 * compressed instead of running into the footer.
	 */
	private static int stackAreaHeight;
	
	/** Constructs the canvas */
	public SolitaireCanvas(Solitaire midlet, Display display, String inputString) {      
		this.midlet = midlet;
		// Full-screen mode removes the system soft key bar, so the canvas draws its own footer
		// buttons and maps footer taps to soft key codes.
		setFullScreenMode(true);
		
		try {
			// Loaded with Image.createImage directly, so an IOException is caught here and only
			// logged.
			menuBackground = Image.createImage("/menu_back.png");
		} catch (IOException e) {
			System.out.println("Image IO " + e.toString() + "\n");
		}
		
		// For the "Trial over" input none of the menu items, images or the deal below are set up,
		// and paint shows the trial text for state 22.
		if (inputString.compareTo("Trial over") == 0) {
			gameState = 22;
		} else {
			// Order matters: onMenuTap maps a tapped row to an index in this vector, and
			// openGameMenu later inserts Undo at index 1 and appends Quit.
			menuItems.addElement("New game");
			menuItems.addElement("Reset bank");
			menuItems.addElement("Highscores");
			menuItems.addElement("Statistics");
			menuItems.addElement("Set theme");
			menuItems.addElement("Help");
			menuItems.addElement("Rules");
			menuItems.addElement("About");
						
			prevCardWidth = cardWidth;
			int canvasHeight = getHeight();
			
			Image card = Solitaire.loadImage("/s1_card.png");
			// Card layout is derived from the first theme's card image, with 3 pixels of gap
			// added; for example a 20-pixel-wide image gives cardWidth 23, so a tap at x = 50
			// falls in stack 50 / 23 + 1 = 3.
			cardWidth = card.getWidth() + 3;
			cardHeight = card.getHeight();
			
			partCardHeight = 17;
			// The tableau gets the screen height minus the top row card, a 3-pixel gap, the
			// 30-pixel footer and a 10-pixel margin; a 320-pixel screen with 30-pixel cards leaves
			// 277.
			stackAreaHeight = canvasHeight - cardHeight - 3 - 30 - 10;
			playingStartY = cardHeight + 3;
			
			// Icons, names and the numbered image files run in parallel: entry i uses files
			// numbered i + 1, the same numbering the theme loading code uses for the back and card
			// images.
			themeIcons = new Image[themeCount];
			themeIcons[0] = Solitaire.loadImage("/s1_icon.png");
			themeIcons[1] = Solitaire.loadImage("/s2_icon.png");
			themeIcons[2] = Solitaire.loadImage("/s3_icon.png");
			themeIcons[3] = Solitaire.loadImage("/s4_icon.png");
			themeIcons[4] = Solitaire.loadImage("/s5_icon.png");
			themeIcons[5] = Solitaire.loadImage("/s6_icon.png");
			themeIcons[6] = Solitaire.loadImage("/s7_icon.png");
			themeIcons[7] = Solitaire.loadImage("/s8_icon.png");
			themeIcons[8] = Solitaire.loadImage("/s9_icon.png");
			themeIcons[9] = Solitaire.loadImage("/s10_icon.png");
			themeIcons[10] = Solitaire.loadImage("/s11_icon.png");
			themeIcons[11] = Solitaire.loadImage("/s12_icon.png");
			themeIcons[12] = Solitaire.loadImage("/s13_icon.png");
			themeNames = new String[themeCount];
			themeNames[0] = "Halloween Night";
			themeNames[1] = "Scarecrow";
			themeNames[2] = "Black Cat Night";
			themeNames[3] = "Green Evening";
			themeNames[4] = "Scary Pumpkin";
			themeNames[5] = "Spider Web";
			themeNames[6] = "Mini Pumpkins";
			themeNames[7] = "Devil Cat";
			themeNames[8] = "Alien Zombies";
			themeNames[9] = "Little Mummy";
			themeNames[10] = "Little Dracula";
			themeNames[11] = "Little Ghosts";
			themeNames[12] = "Little Devil";
			
			// These images are static and shared; the footer image height is also used to size the
			// theme list rows per page.
			colorOverlay = Solitaire.loadImage("/cards/color_overlay2.png");
			footer = Solitaire.loadImage("/buttons/footer.png");
			yesButton = Solitaire.loadImage("/buttons/yes_button.png");
			noButton = Solitaire.loadImage("/buttons/no_button.png");
			selectButton = Solitaire.loadImage("/buttons/select_button.png");
			exitButton = Solitaire.loadImage("/buttons/exit_button.png");
			backButton = Solitaire.loadImage("/buttons/back_button.png");
			helpButton = Solitaire.loadImage("/buttons/help_button.png");
			menuButton = Solitaire.loadImage("/buttons/menu_button.png");
			undoButton = Solitaire.loadImage("/buttons/undo_button.png");
			yesSelectedButton = Solitaire.loadImage("/buttons/yes_selected_button.png");
			noSelectedButton = Solitaire.loadImage("/buttons/no_selected_button.png");
			selectSelectedButton = Solitaire.loadImage("/buttons/select_selected_button.png");
			exitSelectedButton = Solitaire.loadImage("/buttons/exit_selected_button.png");
			backSelectedButton = Solitaire.loadImage("/buttons/back_selected_button.png");
			helpSelectedButton = Solitaire.loadImage("/buttons/help_selected_button.png");
			menuSelectedButton = Solitaire.loadImage("/buttons/menu_selected_button.png");
			undoSelectedButton = Solitaire.loadImage("/buttons/undo_selected_button.png");
			okButton = Solitaire.loadImage("/buttons/ok_button.png");
			okSelectedButton = Solitaire.loadImage("/buttons/ok_selected_button.png");
			scrollUpArrow = Solitaire.loadImage("/buttons/scroll_up_arrow.png");
			scrollDownArrow = Solitaire.loadImage("/buttons/scroll_down_arrow.png");
			scrollBar = Solitaire.loadImage("/buttons/scroll_bar.png");
			acesBackground = Solitaire.loadImage("/aces_background.png");
			emptySink = Solitaire.loadImage("/sink_empty.png");
			emptySinkSelected = Solitaire.loadImage("/sink_empty_selected.png");
			
			// Deals without charging the stake; paint has no branch for state 14, so until the
			// state changes only the cleared background is drawn.
			newGame(false);
			
			gameState = 14;
		}
		// A press delivered before construction finished cannot leave a drag pending.
		dragging = false;
		repaint();
	}
		
	
	// Pointer events
	/** Pointer drag */
	protected final void pointerDragged(int x, int y) {
		// While the hint box is up, drags are ignored; any press dismisses the hint first.
		if (hintShown) {
			return;
		}

		if (inputEnabled) {
			// Set the flag if not dragging and the x or y coordinate was modified 
			if (!dragging) {
				// The first movement away from the press point turns the gesture into a drag and
				// stops any blinking, since the dragged cards are drawn by paint instead.
				if (x != pressX || y != pressY) {
					dragging = true;
					if (animating) {
						stopAnimation();
					}
				}
			}
			// Dragging into the bottom 34 pixels, where the footer buttons sit, cancels the drag.
			if (y > (getHeight() - 30 - 4)) {
				dragging = false;
			}
			if (dragging) {
				// Only the position is stored here; the move itself is decided in releaseAt when
				// the pointer lifts.
				dragX = x;
				dragY = y;
				this.repaint();
			}
		}
	}

	/** Pointer released */
	protected final void pointerReleased(int x, int y) {
		System.out.println("IS POINTER_RELEASED x y " + x + " " + y);
		if (hintShown) {
			return;
		}
		// In the two menu states a tap above the footer picks a menu row; footer taps fall through
		// to releaseAt, which hands them to the soft key path.
		if (gameState == 23 || gameState == 24) {
			if (y < getHeight() - 30) {
				onMenuTap(y);
				return;
			}
		}
		// The theme list handles every tap itself, including its footer.
		if (gameState == 93) {
			onListTap(x, y);
			return;
		}
		
		releaseAt(x, y);
	}

	/** Calculate currently selected list item */
	private void onListTap(int x, int y) {
		System.out.println("list selected listScrollY  listSelectedY " + themeScroll + " " + themeSelection);
		// A footer tap flashes the pressed right button for 200 ms and then acts as the right soft
		// key, which leaves the list and returns to savedState.
		if (y > getHeight() - 30) {
			rightKeyDown = true;
			showMessage(200);
			rightKeyDown = false;
			keyPressed(-7);
		} else if (x > getWidth() - 30) {
			// Scroll
			int numRowsPerPage = (getHeight() - footer.getHeight()) / 34;
			// The right-hand 30 pixels form a scroll strip: the upper half scrolls up and wraps
			// from the top to the last page, the lower half scrolls down and wraps back to 0. With
			// 13 themes and 7 rows per page, scrolling up at 0 jumps to 6, and scrolling down at 6
			// (above 13 - 1 - 7 = 5) returns to 0.
			if (y < getHeight() / 2) {
				if (themeScroll == 0) {
					themeScroll = themeNames.length - numRowsPerPage;
				} else {
					themeScroll--;
				}
			} else if (themeScroll > themeNames.length - 1 - numRowsPerPage) {
				themeScroll = 0;
			} else {
				themeScroll++;
			}
			repaint();
			return;
		} else {
			// Counts the 34-pixel rows above the tap, starting from the first visible theme;
			// setting i to the length ends the loop. With themeScroll 0 and y = 80, rows 0 and 1
			// end at 34 and 68, the third ends at 102, so themeSelection becomes 2.
			themeSelection = themeScroll;
			for (int i = 0; i < themeNames.length; i++) {
				if (y < (i + 1) * 34 + 0) {
					i = themeNames.length;
				} else {
					themeSelection++;
				}
			}
			System.out.println("2list selected listScrollY  listSelectedY " + themeScroll + " " + themeSelection);
			// A tap below the last theme restores the selection to the active theme and does
			// nothing else.
			if (themeSelection >= themeNames.length) {
				// Below the last theme
				themeSelection = themeIndex;
				return;
			}
			// After the 200 ms pause the left soft key code runs the state 93 branch of
			// keyPressed, which loads the chosen theme's images.
			themeIndex = themeSelection;
			showMessage(200);
			this.keyPressed(-6);
		}
	}
	
	/** Calculate currently selected menu item */
	private void onMenuTap(int y) {
		System.out.println("menu selected ");
		// Menu rows are 28 pixels tall and start at y = 16, the same layout drawMenu uses; a tap
		// at y = 60 passes the first row end (44) and stops at the second (72), so menuSelection
		// becomes 1.
		menuSelection = 0;
		for (int i = 0; i < menuItems.size(); i++) {
			if (y < 16 + (i + 1) * 28) {
				i = menuItems.size();
			} else {
				menuSelection++;
			}
		}		
		// A tap below the last item leaves the menu unchanged, with the cursor reset to the first
		// row.
		if (menuSelection == menuItems.size()) {
			// Below the last item
			menuSelection = 0;
			return;
		}
		// menuFocused is true only during the 200 ms pause so drawMenu highlights the tapped row
		// on a touch device, then the left soft key code runs the item.
		menuFocused = true;
		showMessage(200);
		menuFocused = false;
		keyPressed(-6);
	}

	/**
	 * Checks whether the selection is a move to another stack.  If so, tries the move.
	 * @param x
	 * @param y
	 * @return Flag whether another stack was selected.
	 */
	private boolean tryMove(int x, int y) {
		System.out.println("CHECK VALID MOVE");
		int screenWidth = getWidth();
		boolean staleSelection = false;
		int newSelectedStack = 0;
		
		// Below the top row plus 10 pixels the x position picks a tableau column; in the top row
		// the left card width is the stock (8), the four card widths from the right edge are
		// foundations 13 down to 10, and anything between is the waste (9). On a 240-pixel screen
		// with cardWidth 34, x = 150 is past 240 - 102 = 138 but not 172, so it maps to 11.
		if (y > (playingStartY + 10)) {
			newSelectedStack = (x / cardWidth) + 1;
		} else {
			if (x < cardWidth) {
				newSelectedStack = 8;
			} else if (x > (screenWidth - cardWidth)) {
				newSelectedStack = 13;
			} else if (x > (screenWidth - (cardWidth * 2))) {
				newSelectedStack = 12;
			} else if (x > (screenWidth - (cardWidth * 3))) {
				newSelectedStack = 11;
			} else if (x > (screenWidth - (cardWidth * 4))) {
				newSelectedStack = 10;
			} else {
				newSelectedStack = 9;
			}
		}
		
		// Only a different stack that is neither the stock nor the waste counts as a target;
		// otherwise the tap is treated as a new selection by the caller.
		if (newSelectedStack != 8 && newSelectedStack != 9 && 
				newSelectedStack != cardSelectedX) {
			staleSelection = true;
		}
		
		if (staleSelection) {
			System.out.println("checking whether this an actual move x y " 
				+ x + " " + y);
			if (animating) {
				stopAnimation();
			}
			
			System.out.println("new stack is" + newSelectedStack);
			// Numbers above 9 are foundations, so the selected card is played onto that specific
			// pile.
			if (newSelectedStack > 9) {
				System.out.println("selected an aces Pile cardSelectedX "
						 + "stackSelectedX " 
						 + cardSelectedX + " " + newSelectedStack);
				// turnedCard is cleared so the new move's undo record starts without a turned
				// card, and the old value is put back if nothing moved, leaving the previous
				// record's state as it was.
				boolean dupTurnedCard = turnedCard;
				turnedCard = false;
				boolean piledCard = playToFoundationFrom(cardSelectedX, newSelectedStack, 
						cardSelectedY, false);
				System.out.println("piledCard " + piledCard);
				
				// Clearing cardSelectedX drops the selection after a successful move; the undo
				// fields filled by the move are saved to the history only on success.
				if (piledCard) {
					cardSelectedX = 0;
					pushUndo();
				} else {
					turnedCard = dupTurnedCard;
				}

				this.repaint();
			} else {
				// moveToStack takes its king branch from selectedIsKing, so the flag must match
				// the source card before the call and is cleared afterwards.
				setKingFlag(cardSelectedX, cardSelectedY);
				System.out.println("TRYING TO BUILD  cardSelectedX cardSelectedY " + cardSelectedX + " " + cardSelectedY);
				boolean dupTurnedCard = turnedCard;
				turnedCard = false;
				boolean movedCard = moveToStack(cardSelectedX, cardSelectedY, newSelectedStack, 0, false);
				if (!movedCard) {
					turnedCard = dupTurnedCard;
				}
				if (movedCard) {
					cardSelectedX = 0;
					pushUndo();
					this.repaint();
				}
				selectedIsKing = false;

			}
		}
		
		// pressAt recomputes the selection from the same press right after this call, so a
		// successful tap move leaves the destination selected.
		if (staleSelection) {
			dragging = false;
			this.repaint();
			this.checkWin();
		}
		
		return staleSelection;
	}
	
	/** Release operation */
	private void releaseAt(int x, int y) {
		int screenHeight = getHeight();
		int screenWidth = getWidth();
		
		// Drags that start on the stock or on a foundation are dropped; only tableau and waste
		// cards can be carried.
		if ((cardSelectedX == 8 || cardSelectedX >= 10) && dragging) {
			dragging = false;
		}

		int newSelectedStack = 7;
		// Releasing over the footer cancels any drag so the release is handled as a footer tap
		// below.
		if (y > (screenHeight - 30 - 4)) {
			dragging = false;
		}
		// The drop point is mapped to a stack number with the same layout rules tryMove uses.
		if (dragging && inputEnabled) {
			if (y > (playingStartY + 10)) {
				newSelectedStack = (x / cardWidth) + 1;
			} else {
				if (x < cardWidth) {
					newSelectedStack = 8;
				} else if (x > (screenWidth - cardWidth)) {
					newSelectedStack = 13;
				} else if (x > (screenWidth - (cardWidth * 2))) {
					newSelectedStack = 12;
				} else if (x > (screenWidth - (cardWidth * 3))) {
					newSelectedStack = 11;
				} else if (x > (screenWidth - (cardWidth * 4))) {
					newSelectedStack = 10;
				} else {
					newSelectedStack = 9;
				}
			}

			// Dropping on the stock, on the waste or back on the source stack is not a move, so
			// the drag is cancelled and the release is treated as a plain tap.
			if (newSelectedStack == 8 || newSelectedStack == 9 
					|| newSelectedStack == cardSelectedX) {
				dragging = false;
			}
		}
		
		// A completed drag runs the same foundation or tableau move sequence as tryMove, with the
		// same turnedCard save and restore around it.
		if (dragging && inputEnabled) {
			// Complete the drag operation at x, y
			System.out.println("DRAG ENDED x y " + x + " " + y);
			if (animating) {
				stopAnimation();
			}
			System.out.println("DRAG END STACK " + newSelectedStack);
			if (newSelectedStack > 9) {
				System.out.println("selected an aces Pile cardSelectedX "
						 + "stackSelectedX " 
						 + cardSelectedX + " " + newSelectedStack);
				boolean dupTurnedCard = turnedCard;
				turnedCard = false;
				boolean piledCard = playToFoundationFrom(cardSelectedX, newSelectedStack, 
						cardSelectedY, false);
				System.out.println("piledCard " + piledCard);

				if (piledCard) {
					cardSelectedX = 0;
					pushUndo();
				} else {
					turnedCard = dupTurnedCard;
				}
				this.repaint();
			} else {
				setKingFlag(cardSelectedX, cardSelectedY);
				System.out.println("TRYING TO BUILD  cardSelectedX cardSelectedY " + cardSelectedX + " " + cardSelectedY);
				boolean dupTurnedCard = turnedCard;
				turnedCard = false;
				boolean movedCard = moveToStack(cardSelectedX, cardSelectedY, newSelectedStack, 0, false);
				if (!movedCard) {
					turnedCard = dupTurnedCard;
				}
				if (movedCard) {
					cardSelectedX = 0;
					pushUndo();
					this.repaint();
				}
				selectedIsKing = false;

			}
			
			dragging = false;
			this.repaint();
			this.checkWin();
			return;
		}

		// No drag; a regular pointer released event 
		// Test y to see whether this is the footer
		if (y > (screenHeight - 30 - 4)) {
			// A tap on the footer only clears the selection here; the soft key action was already
			// run by pressAt.
			cardSelectedX = 0;
			return;
		}

		// Stack 7 is only a default and is replaced by the column or top-row mapping below.
		cardSelectedX = 7;
		if (y > playingStartY) {
			cardSelectedX = (x / cardWidth) + 1;
			int numCards = (y - playingStartY) / partCardHeight;
			int stackDiffTotal = y - playingStartY;
			System.out.println("TEST");
			int numUpCards = stackSize(cardSelectedX);
			int numDownCards = backStackSize(cardSelectedX);
			System.out.println("num part cards stackDiffTotal PART_CARD_HEIGHT " + numCards + " " + stackDiffTotal + " " + partCardHeight + "  " + numUpCards + " " + numDownCards);

			System.out.println("numUpCards numDownCards " + numUpCards + " " + numDownCards);
			
			// Each face-down card shows 3 pixels of its edge, so the face-up cards begin that much
			// lower.
			int backCardsHeight = numDownCards * 3;
			
			// Detect the currently selected card y
			System.out.println("SETTING Y TO 0 2");
			// Walks the face-up rows, each partCardHeight tall after the back cards and a 10-pixel
			// offset, until the tap lies above a row boundary. With 2 back cards, playingStartY
			// 40, partCardHeight 17 and 4 face-up cards, a tap at y = 80 passes the first boundary
			// (73) but not the second (90), so cardSelectedY is 1.
			cardSelectedY = 0;
			for (int i = 1; i < numUpCards; i++) {
				int z = backCardsHeight + i * partCardHeight + 10 + playingStartY;
				System.out.println("TEST Space y " + z + " " + y);
				if (y < backCardsHeight + i * partCardHeight + 10 + playingStartY) {
					i = numUpCards;
				} else {
					cardSelectedY++;
				}
			}
			System.out.println("FOUND CARD SELECTED Y " + cardSelectedY);
		} else {
			if (x < cardWidth) {
				cardSelectedX = 8;
			} else if (x > screenWidth - cardWidth) {
				cardSelectedX = 13;
			} else if (x > screenWidth - cardWidth * 2) {
				cardSelectedX = 12;
			} else if (x > screenWidth - cardWidth * 3) {
				cardSelectedX = 11;
			} else if (x > screenWidth - cardWidth * 4) {
				cardSelectedX = 10;
			} else {
				cardSelectedX = 9;
			}
		}
		
		System.out.println("screen  width  height PLAYING_START_Y " + screenWidth + " " + screenHeight + " " + playingStartY);
		System.out.println(" gameState + cardSelectedX " + gameState + " " + cardSelectedX);
		if (gameState == 2) {
			// The test reads as stock tapped, or waste tapped while both waste and draw pile are
			// empty; either way the stock is turned or recycled.
			if (cardSelectedX == 8 || cardSelectedX == 9 && drawPile.size() == 0 
					&& wasteCards.size() == 0) {
				turnedCard = false;
				recycleWaste();
				if (animating) {
					stopAnimation();
				}
			} else {
				// A foundation tap while a card is blinking tries to play the blinking stack's
				// card onto that foundation.
				if (cardSelectedX > 9) {
					if (animStack != 0) {
						System.out.println("FOUND CARD SELECTED Y2 " + cardSelectedY);
						System.out.println("selected an aces Pile cardSelectedX "
						 + "aimationX2 " 
						 + cardSelectedX + " " + animStack);
						boolean dupTurnedCard = turnedCard;
						turnedCard = false;
						boolean piledCard = playToFoundationFrom(animStack, cardSelectedX, cardSelectedY, true);
						System.out.println("piledCard " + piledCard);

						if (piledCard) {
							pushUndo();
						} else {
							turnedCard = dupTurnedCard;
						}
						if (animating) {
							stopAnimation();
						}
					}
				} else if (animating) {
					// Tapping the stack that is already blinking cancels the selection.
					if (cardSelectedX == animStack) {
						// card clicked on is the selected card; stop the animation
						stopAnimation();
						selectedIsKing = false;
					} else {
						// A move to another stack is tried here only while inputEnabled is
						// cleared; top-row piles are refused with a message.
						if (!inputEnabled) {
							// Try to move card to this stack
							if (cardSelectedX > 7) {
								message = "Invalid move.";
								messageTitle = "Info";
								showMessage(2000);
							} else {
								boolean dupTurnedCard = turnedCard;
								turnedCard = false;
								boolean movedCard = moveToStack(animStack, animCard, cardSelectedX, cardSelectedY, false);
								if (!movedCard) {
									turnedCard = dupTurnedCard;
								} else {
									pushUndo();
								}
							}
						}
						
					}
				} else {
					System.out.println("cardSelectedX " + cardSelectedX);
					// With nothing blinking, a tap on a non-empty tableau stack, on the waste or
					// on a foundation starts the blink for that selection.
					if (cardSelectedX < 8) {
						if ((stacks[cardSelectedX - 1][0] != null || 
						  backStacks[cardSelectedX - 1][0] != null)) {
							startAnimation();
							setKingFlag(cardSelectedX, cardSelectedY);
						}
					} else {
						// Stack is the waste pile 
						startAnimation();
						setKingFlag(cardSelectedX, cardSelectedY);
					}
				}
			}
			
			// Every tap in the game state ends with a win check, because any of the branches above
			// may have emptied the last pile.
			checkWin();
			repaint();
		}
	}
	
	/**
	 * Handles a pointer press: soft keys in the footer, a move of the
	 * current selection, or a new selection.
	 * @param x
	 * @param y
	 */
	private void pressAt(int x, int y) {
		// Any press first cancels a blinking selection; the press may pick a new one below.
		if (animating) {
			stopAnimation();
		}
		System.out.println("Pointer pressed x y " + x + " " + y);
		// Stored for pointerDragged, which compares later positions with this point.
		pressX = x; 
		pressY = y;
		int screenHeight = getHeight();
		int screenWidth = getWidth();

		System.out.println("screen  width  height PLAYING_START_Y " + screenWidth + " " + screenHeight + " " + playingStartY);
		// The footer's right half acts as the right soft key (-7) and its left half as the left
		// soft key (-6), after showing the pressed button for 200 ms.
		if (y > (screenHeight - 30 - 4)) {
			int keyCode;
			if (x > screenWidth / 2) {
				rightKeyDown = true;
				System.out.println("right softkey press");
				keyCode = -7;
			} else {
				leftKeyDown = true;
				System.out.println("left softkey press");
				keyCode = -6;
			}
			showMessage(200);
			rightKeyDown = false;
			leftKeyDown = false;
			keyPressed(keyCode);
			
			return;
		}
		// With a card already selected, the press is first tried as the destination of a move,
		// which gives tap-then-tap moves.
		if (cardSelectedX != 0) {
			// Try to move to this stack
			tryMove(x, y);
		}

		// The press always becomes the new selection using the same column, row and top-row rules
		// as releaseAt.
		cardSelectedX = 7;
		System.out.println("AT POINTER PRESSED " + y);
		if (y > playingStartY) {
			cardSelectedX = (x / cardWidth) + 1;
			int numCards = (y - playingStartY) / partCardHeight;
			int stackDiffTotal = y - playingStartY;
			System.out.println("TEST");
			int numUpCards = stackSize(cardSelectedX);
			int numDownCards = backStackSize(cardSelectedX);
			System.out.println("num part cards stackDiffTotal PART_CARD_HEIGHT " 
			  + numCards + " " + stackDiffTotal + " " + partCardHeight 
			  + "  " + numUpCards + " " + numDownCards);

			System.out.println("numUpCards numDownCards " + numUpCards + " " + numDownCards);
			
			int backCardsHeight = numDownCards * 3;
			// Detect the currently selected card y
			System.out.println("SETTING Y TO 0 2");
			cardSelectedY = 0;
			for (int i = 1; i < numUpCards; i++) {
				int z = backCardsHeight + i * partCardHeight + 10 + playingStartY;
				System.out.println("TEST Space y " + z + " " + y);
				if (y < backCardsHeight + i * partCardHeight + 10 + playingStartY) {
					i = numUpCards;
				} else {
					cardSelectedY++;
				}
			}
			System.out.println("FOUND CARD SELECTED Y " + cardSelectedY);
		} else {
			if (x < cardWidth) {
				cardSelectedX = 8;
			} else if (x > screenWidth - cardWidth) {
				cardSelectedX = 13;
			} else if (x > screenWidth - cardWidth * 2) {
				cardSelectedX = 12;
			} else if (x > screenWidth - cardWidth * 3) {
				cardSelectedX = 11;
			} else if (x > screenWidth - cardWidth * 4) {
				cardSelectedX = 10;
			} else {
				cardSelectedX = 9;
			}
		}
		
		this.repaint();
	}

	/** Pointer pressed */
	protected final void pointerPressed(int x, int y) {
		// While the hint box is shown, any press dismisses it through the right soft key path.
		if (hintShown) {
			keyPressed(-7);
			return;
		}
		// Menu rows are chosen on release, so presses above the footer are ignored here.
		if (gameState == 23 || gameState == 24) {
			if (y < getHeight() - 30) {
				return;
			}
		}
		// The theme list acts only on release, so presses are ignored.
		if (gameState == 93) {
			return;
		}
		
		pressAt(x, y);
	}

	/** Adds the in-game entries to the menu and opens it */
	private void openGameMenu() {
		// savedState remembers the screen to return to when the menu is left with the right soft
		// key.
		menuSelection = 0;
		savedState = gameState;
		// Quit is appended at most once, and Continue is removed because the game being played is
		// the one to continue.
		if (!menuItems.contains("Quit")) {
			menuItems.addElement("Quit");
		}
		if (menuItems.contains("Continue")) {
			menuItems.removeElement("Continue");
		}
		// Undo gets a menu entry only on a 96-pixel-wide screen and only once a move has been
		// recorded.
		if (!menuItems.contains("Undo") && moveRecorded 
				&& getWidth() == 96) {
			menuItems.insertElementAt("Undo", 1);
		}
		gameState = 24;
	}

	/** Key handler */
	protected final void keyPressed(int keyCode) {
		// Small positive codes are mapped onto their negative counterparts
		if (keyCode > 0 && keyCode < 23) {
			// Key codes 1 to 22 are turned into their negatives, so for instance 6 arrives as -6
			// and is handled by the left soft key branch.
			keyCode *= -1;
		}
		System.out.println("keyCode " + keyCode);
		System.out.println("gameState2 " + gameState + " " + savedState);
		// While a card blinks, the blink thread is asked to repaint at its next 100 ms tick.
		if (animating) {
			repaintRequested = true;
		}
		// Up moves the menu cursor or theme cursor with wrap-around, and on the table moves the
		// card cursor within the face-up cards of the current stack.
		if (keyCode == Canvas.KEY_NUM2 || keyCode == 1 || keyCode == -1) {
			// Up
			if (gameState == 23 || gameState == 24) {
				if (menuSelection == 0) {
					menuSelection = menuItems.size() - 1;
				} else {
					menuSelection--;
				}
				repaint();
			} else if (gameState == 93) {
				if (themeSelection == 0) {
					themeSelection = themeNames.length - 1;
				} else {
					themeSelection--;
				}
				repaint();
			}
			
			if (gameState == 2) {
				if (cardSelectedX != 9 && cardSelectedX != 8) {
					int numUpCards = stackSize(cardSelectedX);
					if (numUpCards != 0) {
						// Moving up from the first face-up card wraps to the last; with 3 face-up
						// cards, row 0 becomes row 2.
						if (cardSelectedY == 0) {
							cardSelectedY = numUpCards - 1;
						} else {
							cardSelectedY--;
						}
					}
				}
				
				// If the cursor is on the blinking stack, the blink and the king flag follow the
				// new row.
				if (animating && cardSelectedX == animStack) {
					animCard = cardSelectedY;
					setKingFlag(cardSelectedX, cardSelectedY);
				}
				repaint();
			}
		} else if ((keyCode == Canvas.KEY_NUM4 || keyCode == 2 || keyCode == -3) && gameState == 2) {
			// Left: move to the previous stack holding cards
			if (cursorVisible) {
				// Moving sideways hides the column overlay drawn by drawColumn.
				cursorVisible = false;
			}
			// Without a king selected, the cursor steps left to the next stack holding cards.
			if (!selectedIsKing) {
				boolean found = false;
				// While a tableau card blinks the cursor cycles only through stacks 7 to 1,
				// because a tableau card cannot be moved to the stock or waste.
				if (animating && animStack <= 7) {
					while (!found) {
						if (cardSelectedX == 0) {
							cardSelectedX = 7;
						} else if (cardSelectedX == 1) {
							cardSelectedX = 7;
						} else {
							cardSelectedX--;
						}
						found = hasCardsAt(cardSelectedX);
					}
				} else {
					// Otherwise the cycle is 7 down to 1, then 9 (waste), 8 (stock) and on to 7;
					// hasCardsAt counts the draw pile as part of the waste.
					while (!found) {
						if (cardSelectedX == 0) {
							cardSelectedX = 7;
						} else if (cardSelectedX == 1) {
							cardSelectedX = 9;
						} else {
							cardSelectedX--;
						}
						found = hasCardsAt(cardSelectedX);
					}
				}
			} else {
				// A king looks for an empty stack
				boolean done = false;
				// A selected king looks for an empty tableau stack instead, stopping also on the
				// blinking stack itself.
				int startStack = cardSelectedX;
				while (!done) {
					if (cardSelectedX == 0) {
						cardSelectedX = 7;
					} else if (cardSelectedX == 1) {
						if (animStack == 9) {
							cardSelectedX = 9;
						} else {
							cardSelectedX = 7;
						}
					} else if (cardSelectedX == 9) {
						cardSelectedX = 7;
					} else {
						cardSelectedX--;
					}
					if (!hasCardsAt(cardSelectedX)) {
						done = true;
					}
					if (cardSelectedX == animStack) {
						done = true;
					}
					// Coming back to the starting stack without finding room ends the search with
					// a message when that stack is the waste or still has face-down cards, and the
					// blink stops.
					if (startStack == cardSelectedX && (cardSelectedX == 9 || backStacks[cardSelectedX - 1][0] != null)) {
						showNoPlaceForKing();
						done = true;
					}
				}
			}
			System.out.println("SETTING Y TO 0 4");
			// Every sideways move starts at the first face-up card of the new stack.
			cardSelectedY = 0;
			repaint();
		}

		// Key 5 cancels a blinking selection; key 0 does nothing during play.
		if (keyCode == Canvas.KEY_NUM5) {
			if (gameState == 2 && animating) {
				stopAnimation();
				return;
			}
		} else if (keyCode == Canvas.KEY_NUM0) {
			if (gameState == 2) {
				return;
			}
		} else if (keyCode == Canvas.KEY_NUM6 || keyCode == 5 || keyCode == -4) {
			// Right: move to the next stack holding cards
			if (gameState != 2) {
				return;
			}
			if (cursorVisible) {
				cursorVisible = false;
			}
			// Right mirrors left: tableau-only cycling 1 to 7 while a tableau card blinks,
			// otherwise 8, 9 and then 1 to 7.
			boolean found = false;
			if (!selectedIsKing) {
				if (animating && animStack <= 7) {
					while (!found) {
						if (cardSelectedX == 0) {
							cardSelectedX = 1;
						} else if (cardSelectedX == 7) {
							cardSelectedX = 1;
						} else {
							cardSelectedX++;
						}
						found = hasCardsAt(cardSelectedX);
					}
				} else {
					while (!found) {
						if (cardSelectedX == 0) {
							cardSelectedX = 8;
						} else if (cardSelectedX == 9) {
							cardSelectedX = 1;
						} else {
							cardSelectedX++;
						}
						found = hasCardsAt(cardSelectedX);
					}
				}
			} else {
				// A king looks for an empty stack
				int startStack = cardSelectedX;
				// The king search steps right through empty stacks, including the waste only when
				// the king came from it.
				while (!found) {
					if (cardSelectedX == 0) {
						cardSelectedX = 1;
					} else if (cardSelectedX == 7) {
						if (animStack == 9) {
							cardSelectedX = 9;
						} else {
							cardSelectedX = 1;
						}
					} else if (cardSelectedX == 9) {
						cardSelectedX = 1;
					} else {
						cardSelectedX++;
					}
					if (!hasCardsAt(cardSelectedX)) {
						found = true;
					}
					if (cardSelectedX == animStack) {
						found = true;
					}
					if (startStack == cardSelectedX && (cardSelectedX == 9 || backStacks[cardSelectedX - 1][0] != null)) {
						showNoPlaceForKing();
						found = true;
					}
				}
			}
			System.out.println("SETTING Y TO 0 5");
			cardSelectedY = 0;
			repaint();
		} else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6 || keyCode == -2) {
			// Down
			if (gameState == 23 || gameState == 24) {
				if (menuSelection == menuItems.size() - 1) {
					menuSelection = 0;
				} else {
					menuSelection++;
				}
				repaint();
			} else if (gameState == 93) {
				if (themeSelection == themeNames.length - 1) {
					themeSelection = 0;
				} else {
					themeSelection++;
				}
				repaint();
			}
			if (gameState != 2) {
				return;
			}
			
			// Down moves the card cursor towards the last face-up card and wraps from it to the
			// first.
			if (cardSelectedX != 9 && cardSelectedX != 8) {
				int numUpCards = stackSize(cardSelectedX);
				if (numUpCards != 0) {
					if (cardSelectedY == numUpCards - 1) {
						cardSelectedY = 0;
					} else {
						cardSelectedY++;
					}
				}
				
				if (animating && cardSelectedX == animStack) {
					setKingFlag(cardSelectedX, cardSelectedY);
					animCard = cardSelectedY;
				}
			}
			repaint();
		} else if (keyCode == Canvas.KEY_NUM9) {
			if (gameState != 2) {
				return;
			}
			// Key 9 turns the stock, or recycles the waste when the stock is empty, and cancels
			// any blink.
			turnedCard = false;
			recycleWaste();
			if (animating) {
				stopAnimation();
			}
			repaint();
		} else if (keyCode == Canvas.KEY_POUND) {
			System.out.println("POUND KEY");
			if (gameState != 2) {
				return;
			}
			// Same precedence as in releaseAt: stock selected, or waste selected while waste and
			// draw pile are both empty.
			if (cardSelectedX == 8 || cardSelectedX == 9 && drawPile.size() == 0 
					&& wasteCards.size() == 0) {
				turnedCard = false;
				recycleWaste();
				if (animating) {
					stopAnimation();
				}
			} else {
				System.out.println("at start flash ");
				// The pound key works as a two-step move: the first press starts blinking the
				// selection, a press on the same stack cancels it, and a press on another tableau
				// stack moves the blinking cards from animCard there.
				if (!animating) {
					if (cardSelectedX < 8) {
						if (stacks[cardSelectedX - 1][0] != null || 
							  backStacks[cardSelectedX - 1][0] != null) {
							startAnimation();
							setKingFlag(cardSelectedX, cardSelectedY);
						}
					} else {
						// stack is the waste pile 
						startAnimation();
						setKingFlag(cardSelectedX, cardSelectedY);
					}
				} else if (cardSelectedX == animStack) {
					stopAnimation();
					selectedIsKing = false;
				} else {
					// The blinking cards cannot be sent to the stock, waste or foundations this
					// way, so such a target shows a message.
					if (cardSelectedX > 7) {
						message = "Invalid move.";
						messageTitle = "Info";
						showMessage(2000);
					} else {
						boolean dupTurnedCard = turnedCard;
						turnedCard = false;
						boolean movedCard = moveToStack(animStack, animCard, cardSelectedX, cardSelectedY, false);
						if (!movedCard) {
							turnedCard = dupTurnedCard;
						} else {
							pushUndo();
						}
					}
				}
			}
			checkWin();
			this.repaint();
		} else if (keyCode == Canvas.KEY_STAR || keyCode == -5 && gameState == 2) { 
			// Automatic move to a foundation or another stack
			int undoVal = undoType;
			// The undo fields are saved before trying automatic moves because failed attempts
			// overwrite them; they are put back at the end if nothing moved, so undo still
			// reverses the previous move.
			int undoS = undoStack;
			int undoC = undoCard;
			int undoT = undoTarget;
			int undoSC = undoSourceCard;
			int undoCnt = undoCount;
			boolean moveR = moveRecorded;
			// While the hint is up, this key only dismisses it.
			if (hintShown) {
				message = null;
				hintShown = false;
				return;
			}

			if (gameState == 2) {
				// Selecting the stock, or the empty waste with an empty draw pile, turns or
				// recycles the stock instead of moving a card.
				if (cardSelectedX == 8 || cardSelectedX == 9 && drawPile.size() == 0 
						&& wasteCards.size() == 0) {
					turnedCard = false;
					recycleWaste();
					if (animating) {
						stopAnimation();
					}
					repaint();
				} else {
					boolean dupTurnedCard = turnedCard;
					turnedCard = false;
					// The automatic move first tries every foundation silently and only then looks
					// for a tableau stack.
					boolean piledCard = playToFoundation(cardSelectedX, cardSelectedY, true);
					boolean shiftPiledCard = false;
					if (!piledCard) {
						turnedCard = dupTurnedCard;
						if (cardSelectedX < 8) {
							if (stacks[cardSelectedX - 1][0] != null || 
								  backStacks[cardSelectedX - 1][0] != null) {
								setKingFlag(cardSelectedX, cardSelectedY);
							}
						} else {
							setKingFlag(cardSelectedX, cardSelectedY);
						}
						
						// A card from the waste or a foundation selection is tried on stacks 1 to
						// 7 in order and goes to the first that accepts it; the destination index
						// passed in only ends up in undoSourceCard.
						if (cardSelectedX > 7) {
							// check all stacks
							for (int i = 1; i < 8; i++) {
								turnedCard = false;
								boolean piledCard2 = moveToStack(cardSelectedX, cardSelectedY, i, stackSize(i) - 1, true);
								if (!piledCard2) {
									turnedCard = dupTurnedCard;
								} else {
									shiftPiledCard = true;
									i = 8;
									pushUndo();
								}
							}
						} else {
							// check all stacks to the right
							for (int i = cardSelectedX + 1; i < 8; i++) {
								// From a tableau stack the search starts with the stacks to its
								// right and wraps round to those on its left, so the nearest stack
								// to the right wins.
								turnedCard = false;
								boolean piledCard2 = moveToStack(cardSelectedX, cardSelectedY, i, stackSize(i) - 1, true);
								if (!piledCard2) {
									turnedCard = dupTurnedCard;
								} else {
									shiftPiledCard = true;
									pushUndo();
									i = 8;
								}
							}
							
							// check all stacks to the left
							if (!shiftPiledCard) {
								for (int i = 1; i < cardSelectedX; i++) {
									turnedCard = false;
									boolean piledCard2 = moveToStack(cardSelectedX, cardSelectedY, i, stackSize(i) - 1, true);
									if (!piledCard2) {
										turnedCard = dupTurnedCard;
									} else {
										shiftPiledCard = true;
										pushUndo();
										i = 8;
									}
								}
							}
						}
					}
					
					// Nothing moved: the undo fields return to the saved previous move.
					if (!piledCard && !shiftPiledCard) {
						undoType = undoVal;
						undoStack = undoS;
						undoCard = undoC;
						undoTarget = undoT;
						undoSourceCard = undoSC;
						undoCount = undoCnt;
						moveRecorded = moveR;
					}
					
					// The failure message depends on whether the selection was a king, which may
					// only go to an empty stack.
					if (!piledCard && !shiftPiledCard && !selectedIsKing) {
						message = "Invalid move.";
					} else if (!piledCard && !shiftPiledCard && selectedIsKing) {
						message = "Nowhere to put the king.";
						selectedIsKing = false;
					}
					
					if (animating && (piledCard || shiftPiledCard)) {
						stopAnimation();
					}

					// A foundation move records its undo here because playToFoundation does not
					// push it; the tableau moves above already pushed theirs.
					if (piledCard) {
						pushUndo();
					}
					
					if (message != null) {
						showMessage(2000);
					} else {
						this.repaint();
					}

				}
				checkWin();
				this.repaint();
			}
		} else if (keyCode == -7 && (gameState == 24 || gameState == 26 || gameState == 25 
			    || gameState == 28 || gameState == 29 || gameState == 39 
			    || gameState == 90 || gameState == 91 || gameState == 27 
			    || gameState == 93 || gameState == 23)) {
			// Right soft key on screens other than the game
			cursorVisible = false;
			if (gameState == 2 && getWidth() != 96) {
				if (message != null) {
					return;
				}
				if (moveRecorded) {
					undo();
					return;
				}
				gameState = 27;
			} else if (gameState == 27) {
				gameState = 2;
			} else if (gameState == 93) {
				// Leaving the theme list goes back to the screen it was opened from and shifts the
				// older return state back into savedState.
				gameState = savedState;
				savedState = previousState;
			} else if (gameState == 2) {
				openGameMenu();
			} else if (gameState == 26) {
				return;
			} else if (gameState == 25) {
				return;
			} else if (gameState == 28 || gameState == 29 || gameState == 39 
					|| gameState == 90 || gameState == 91 || gameState == 27) {
				// The information, confirmation and list screens return to the screen that opened
				// them, restoring savedState from previousState.
				gameState = savedState;
				savedState = previousState;
				repaint();
				System.gc();
				return;
			} else if (gameState == 24) {
				// Right from the in-game menu returns to the table, unless the bank has just been
				// reset.
				if (bankReset) {
					return;
				}
				gameState = 2;
			} else {
				savedState = gameState;
				gameState = 28;
			}
			repaint();
		} else if (keyCode == -7) {
			System.out.println("t1");
			// On the table the right soft key dismisses the hint, undoes the last move, or opens
			// help when no move is recorded yet.
			if (hintShown) {
				hintShown = false;
				message = null;
			} else {
				if (gameState != 2) {
					return;
				}
				System.out.println("t2");
				if (animating) {
					stopAnimation();
				}
				// undo pops the latest record from undoHistory, so repeated presses step back move
				// by move.
				if (moveRecorded) {
					undo();
				} else { 
					midlet.showMessage("Help", gameState);
				}
				System.out.println("t3");
				System.out.println("t5");
				checkWin();
				System.out.println("t6");
			}
			repaint();
		} else if (keyCode == -6 || keyCode == -5 && gameState != 25 && gameState != 2 
				&& gameState != 26 && gameState != 28 && gameState != 29) {
			// Left soft key or select
			cursorVisible = false;
			// The left soft key first dismisses the hint if one is shown; nothing else happens on
			// that press.
			if (hintShown) {
				hintShown = false;
				message = null;
				return;
			}
			// Applying a theme drops the old images before loading the new ones, so the old and
			// new images are not held together.
			if (gameState == 93) {
				System.out.println("SELECTING COLOR " + themeSelection);
				if (themeIndex < themeCount) {
					backImage = null;
				}
				System.out.println("3setbackground gameState " + gameState);
				
				cardImage = null;
				cardImageAlt = null;

				themeIndex = themeSelection;
				if (themeSelection < themeCount) {
					// Theme files are numbered from 1, so themeSelection 2 loads "/s3_back.png",
					// "/s3_card.png" and "/s3_card2.png".
					backImage = Solitaire.loadImage("/s" + (themeSelection + 1) + "_back.png");
					cardImage = Solitaire.loadImage("/s" + (themeSelection + 1) + "_card.png");
					cardImageAlt = Solitaire.loadImage("/s" + (themeSelection + 1) + "_card2.png");
				}
				// The list returns to the main menu if it was opened from there, otherwise to the
				// table.
				if (savedState == 23) {
					gameState = 23;
				} else {
					gameState = 2;
				}
			} else if (gameState == 27) {
				// Yes on either quit confirmation ends the midlet.
				midlet.quit();
				return;
			} else if (gameState == 28) {
				midlet.quit();
				return;
			} else if (gameState == 29) {
				// Confirmed new game: newGame(true) counts the abandoned hand as lost, charges the
				// stake and sets the state to 2 itself.
				gameState = 1;
				newGame(true);
			} else if (gameState == 39) {
				// Clear the game and reset the bank
				if (!bankReset && !gameWon) {
					// A confirmed bank reset counts an unfinished hand as lost and breaks the win
					// streak.
					gamesLost++;
					winStreak = 0;
					if (!bankReset) {
						// If this bank already has a highscore entry and the bank is now higher,
						// that entry is removed and the new amount recorded; with the entry at
						// slot 2 holding 120 and a bank of 180, slot 2 is dropped and 180 is
						// inserted again.
						if (highscoreSlot != 5) {
							int oldScore = Integer.parseInt(highscores.elementAt(highscoreSlot).toString());
							if (vegasBank > oldScore) {
								highscores.removeElementAt(highscoreSlot);
								highscoreNames.removeElementAt(highscoreSlot);
								highscoreSlot = 5;
							}
						}

						if (highscoreSlot == 5) {
							recordScore(vegasBank, today());
						}
					}
				}
				// The bank goes back to 150 and the screen returns to where the reset was
				// requested from, with a 2-second notice.
				vegasBank = 150;
				gameState = savedState;
				savedState = previousState;
				highscoreSlot = 5;
				if (menuItems.contains("Continue")) {
					menuSelection = 1;
					menuItems.removeElement("Continue");
				}
				bankReset = true;
				message = "Bank reset to be $150";
				this.repaint();
				serviceRepaints();
				showMessage(2000);
				return;
			} else if (gameState != 24 && gameState != 23) {
				openGameMenu();
			} else {
				System.out.println("STARTING NEW GAME " + gameState);
				// Menu entries are dispatched by their text, so renaming an entry in the
				// constructor, newGame or openGameMenu needs the same change here.
				String command = menuItems.elementAt(menuSelection).toString();
				if (command.compareTo("Help") == 0) {
					midlet.showMessage("Help", gameState);
					return;
				}
				if (command.compareTo("About") == 0) {
					midlet.showMessage("About", gameState);
					return;
				}
				if (command.compareTo("Rules") == 0) {
					midlet.showMessage("Rules", gameState);
					return;
				}
				if (command.compareTo("Undo") == 0) {
					undo();
					return;
				}
				if (command.compareTo("Highscores") == 0) {
					previousState = savedState;
					savedState = gameState;
					gameState = 90;
				} else if (command.compareTo("Reset bank") == 0) {
					// With no game in progress to lose, the bank is reset at once; otherwise state
					// 39 asks for confirmation first.
					if (!menuItems.contains("Continue") 
						&& (gameState != 24 || bankReset)) {
						vegasBank = 150;
						if (menuItems.contains("Continue")) {
							menuItems.removeElement("Continue");
						}
						bankReset = true;
						message = "Bank reset to be $150";
						showMessage(2000);
					} else {
						previousState = savedState;
						savedState = gameState;
						gameState = 39;
					}
				} else if (command.compareTo("Statistics") == 0) {
					previousState = savedState;
					savedState = gameState;
					gameState = 91;
				} else if (command.compareTo("Set theme") == 0) {
					previousState = savedState;
					savedState = gameState;
					gameState = 93;
				} else if (command.compareTo("Continue") == 0 && gameState == 24) {
					gameState = 2;
				} else if (command.compareTo("Continue") == 0) {
					System.out.println("1setbackground gameState " + gameState + " " + themeIndex);
					if (themeIndex < themeCount && backImage == null) {
						System.out.println("setting background " + gameState + " " + themeIndex);
						backImage = Solitaire.loadImage("/s" + (themeIndex + 1) + "_back.png");
						cardImage = Solitaire.loadImage("/s" + (themeIndex + 1) + "_card.png");
						cardImageAlt = Solitaire.loadImage("/s" + (themeIndex + 1) + "_card2.png");
					}
					midlet.resumeGame();
				} else if (command.compareTo("New game") == 0) {
					// Starting from the main menu loads the theme images on first use and shows
					// the hint when there is no saved game to continue.
					if (gameState == 23 && themeIndex < themeCount && backImage == null) {
						if (!menuItems.contains("Continue")) {
							hintShown = true;
						}
						System.out.println("2setbackground gameState " + gameState);
						backImage = Solitaire.loadImage("/s" + (themeIndex + 1) + "_back.png");
						cardImage = Solitaire.loadImage("/s" + (themeIndex + 1) + "_card.png");
						cardImageAlt = Solitaire.loadImage("/s" + (themeIndex + 1) + "_card2.png");
					}
					if (!menuItems.contains("Continue") 
							&& (gameState != 24 || bankReset)) {
						// A fresh hand with nothing to lose takes the 52 stake directly from the
						// bank.
						vegasBank -= 52;
						newGame(false);
					} else {
						// Warn the user before clearing the current game
						previousState = savedState;
						// With a game that would be lost, state 29 asks for confirmation,
						// remembering where to return.
						savedState = gameState;
						gameState = 29;
					}
				} else if (command.compareTo("Quit") == 0) {
					previousState = savedState; 
					savedState = gameState;
					gameState = 28;
				} else {
					return;
				}
			}
			repaint();
		}
	}
	
	/** Renders the canvas */
	public final void paint(Graphics g) {
		// The first fill uses whatever color the graphics object holds; clearBackground then
		// paints the whole canvas white before the screen is drawn.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00000000);

		// Screens up to 132 pixels wide use the small font.
		if (getWidth() <= 132) {
			g.setFont(smallFont);
		} else {
			g.setFont(mediumFontAlt);
		}
		clearBackground(g);
        
		// State 21 only redraws the blank background once and hands control back to previousState.
		if (gameState == 21) {
			clearBackground(g);
			gameState = previousState;
		}
		
		if (gameState == 18) {
			g.drawString(loadingText + "...", 0, 0, 
					Graphics.TOP|Graphics.LEFT);
		}
		
		// Loading a saved game starts from a fresh deal that the midlet then overwrites; a failed
		// load moves to state 11, and a load that ends in a menu state goes straight to the table.
		if (gameState == 19) {
			newGame(false);
			try {
				midlet.loadGame();
			} catch (Exception e) {
				gameState = 11;
			}
            
			if (gameState == 24 || gameState == 23) {
				gameState = 2;
			}
		}
        
		// Saving restores the interrupted state first, then writes the game and closes the record
		// store; a record store error is ignored.
		if (gameState == 20 && gameState != 23) {
			try {
				gameState = savedState; 
				midlet.saveGame();
				Solitaire.closeStore();
			} catch (RecordStoreException re) {
				// Nothing to save
			} catch (Exception e) {
				midlet.flashRepaint();
			}
		}

		if (gameState == 22) {
			g.drawString("Trial period is over.", getWidth()/2, 32, Graphics.HCENTER|Graphics.TOP);
		}
        
		// At most five highscores are listed, each as rank, score and the stored date.
		if (gameState == 90) {
			String[] highscoreList = null;
			int numScores = 5;
			if (highscores.size() < 5) {
				numScores = highscores.size();
			}
			
			highscoreList = new String[numScores];

			for (int i = 0; i < numScores; i++) {
				highscoreList[i] = (i + 1) + ".  " + highscores.elementAt(i).toString() 
					+ "  " + highscoreNames.elementAt(i).toString();
			}
			drawTextList(g, highscoreList, 10);
		}
        
		if (gameState == 91) {
			String[] stats = new String[6]; 
			stats[0] = "Vegas Bank: $" + vegasBank;
			stats[3] = "Win streak: " + winStreak;
			stats[1] = "Games won: " + gamesWon;
			stats[2] = "Games lost: " + gamesLost;
			stats[4] = "Best win streak: " + bestWinStreak;
			// With no finished games the win rate shows 100; otherwise integer division is used,
			// so 3 wins and 1 loss give 75.
			int percentWins = 100;
			int gamesTotal = gamesLost + gamesWon;
			if ((gamesWon + gamesLost) > 0) {
				percentWins = gamesWon * 100 / gamesTotal;
			}
			stats[5] = "Percent wins: " + percentWins + "%";
			this.drawTextList(g, stats, 10);
		}

		if (gameState == 93) {
			this.drawThemeList(g, themeSelection);
		}

		if (gameState == 23 || gameState == 24) {
			drawMenu(g);
		}

		if (gameState == 25) {
			drawSplash(g);
		}
		
		// State 30 draws the table under the win message drawn further down.
		if (gameState == 2 || gameState == 30) {
			drawTable(g);
		}
		
		// Messages overlay the table and menus; after a failed undo the message is shown a second
		// time for 1.5 s before being cleared.
		if ((gameState == 2 || gameState == 24 || gameState == 23) && message != null) {
			if (messageTitle == null) {
				messageTitle = "Info";
			}
			drawMessage(g, message);
			if (undoFailed) {
				undoFailed = false;
				showMessage(1500);
			}
		}
		
		if (gameState == 28) {
			drawMenu(g);
			messageTitle = "Info";
			drawMessage(g, "Quit Yes/No?");
		}
		
		if (gameState == 27) {
			drawTable(g);
			messageTitle = "Info";
			drawMessage(g, "Quit Yes/No?");
		}

		if (gameState == 30) {
			messageTitle = "Info";
			drawMessage(g, "You won! Your Vegas Bank is now " 
					+ vegasBank + ". Please select \"New game\" to deal a " 
					+ "new hand.");
		}
		
		if (gameState == 39) {
			drawMenu(g);
			messageTitle = "Info";
			String warn;
			if (savedState == 23) {
				warn = "Your saved game will be cleared and your Vegas Bank will be set back to 150. Continue?";
			} else if (previousState == 30) {
				warn = "The game you won will be cleared and your Vegas Bank will be set back to 150. Continue?";
			} else {
				warn = "Your current hand will be cleared and your Vegas Bank will be set back to 150. Continue?"; 
			}
			drawMessage(g, warn);
		}
		if (gameState == 29) {
			drawMenu(g);
			messageTitle = "Info";
			// When the bank was just reset there is nothing to warn about, so the new game is
			// started from inside paint.
			if (!bankReset) {
				if (savedState == 23) {
					drawMessage(g, "Your saved game will be cleared. Continue?");
				} else if (previousState == 30) {
					drawMessage(g, "The game you won will be cleared. Continue?");
				} else {
					drawMessage(g, "Your current game will be cleared. Continue?");
				}
			} else {
				newGame(true);
				gameState = 1;
				repaint();
			}
		}

		// The column overlay is drawn on top of every screen while cursorVisible is set.
		if (cursorVisible) {
			drawColumn(g, cardSelectedX);
		}
		
		if (gameState == 12) {
			drawMessage(g, "One undo per move.");
		}

		if (gameState == 13) {
			drawMessage(g, "Wait.");
		}
		
		if (gameState == 15) {
			drawMessage(g, pendingText);
		}
		
		if (hintShown) {
			// Provide hint
			if (hasPointerEvents()) {
				// The hint text is also stored in message so later key handling treats it as an
				// open message.
				message = "Hint: You can either drag and drop cards to move them, or click on a card to select it, and then click on the pile that you want to move it to.";
				drawMessage(g, "Hint: You can either drag and drop cards to move them," +
						" " + "or click on a card to select it, and then click on the pile" +
						 " " + "that you want to move it to.");
			} else {
				message = "Hint: Click the center joystick or the * key to automatically move card(s). Click the # key to select cards and then choose a stack to move them to.";
				drawMessage(g, "Hint: Click the center joystick or the * key to automatically " +
						"move card(s). Click the # key to select cards and then choose a stack to move them to.");
			}
		}
	}
	
	/**
	 * Draws a point to the specified graphics object.
	 * @param g
	 * @param x 
	 * @param y
	 */
	private static void drawPoint(Graphics g, int x, int y) {
		g.drawLine(x, y, x, y);
	}

	/**
	 * Draws the card image to the specified graphic object.
	 * @param g The graphics object to draw to.
	 * @param cardAxis A [1][2] array holding the (x, y) position.
	 * @param card The card vector.
	 */
	private void drawCard(Graphics g, int[][] cardAxis, Vector card) {
		// cardAxis is a one-row array, so the x and y position are read from row 0.
		g.drawImage(Deck.getImage(card), cardAxis[0][0], 
				cardAxis[0][1], Graphics.TOP|Graphics.LEFT);
	}
  
	/**
	 * Draws the highlighted card image to the specified graphic object.
	 * @param g The graphics object to draw to.
	 * @param cardAxis A [1][2] array holding the (x, y) position.
	 * @param card The card vector.
	 */
	private void drawHighlightedCard(Graphics g, int[][] cardAxis, Vector card) {
		g.drawImage(Deck.getImage(card), cardAxis[0][0], 
				cardAxis[0][1], Graphics.TOP|Graphics.LEFT);
		// A highlighted card is the normal card image with the shared overlay drawn over it.
		g.drawImage(colorOverlay, cardAxis[0][0], 
				cardAxis[0][1], Graphics.TOP|Graphics.LEFT);
	}
    
	/** Draws the playing table */
	private void drawTable(Graphics g) {
		int x = 0;
		int y = 0;
		
		// Calculate card stack offsets
		int[][] stackAxis = new int[7][2];

		// The theme color fills the table before the theme background is drawn over it.
		setThemeColor(g);

		int screenHeight = getHeight();
		
		g.fillRect(x, y, getWidth(), screenHeight);
		
		if (themeIndex < themeCount) {
			g.drawImage(backImage, x, y, Graphics.TOP|Graphics.LEFT);
		}
		g.setColor(0x00000000);
		
		// Draw the Stock
		drawStock(g);

		// Draw the Foundations
		drawFoundations(g);
		
		// Locate the individual card stacks below their back cards
		for (int i = 0; i < 7; i++) {
			int stackX = 2;
			int stackY = playingStartY;
			for (int k = 0; k < 7; k++) {
				// A stack's face-up cards start just below its last face-down card: x is 2 +
				// (cardWidth - 1) times the column and y is playingStartY + 3k + 2 for the last
				// back card k, so with 3 back cards y is playingStartY + 8; a stack without back
				// cards starts at playingStartY.
				if (backStacks[i][k] != null) {
					stackX = 2 + (cardWidth - 1) * i;
					stackY = playingStartY + 3 * k + 2;
				} else {
					stackX = 2 + (cardWidth - 1) * i;
					k = 7;
				}
			}
			
			g.setColor(0x00000000);

			stackAxis[i][0] = stackX; 
			stackAxis[i][1] = stackY; 
		}

		// Draw the back card images
		for (int i = 1; i < 7; i++) {
			// Only one back card image is drawn per stack, from stack 2 onwards; stack 1 gets no
			// face-down cards in the deal.
			int k = backStackSize(i + 1);
			if (k > 0) {
				g.drawImage(cardImage, (cardWidth - 1) * i + 2, playingStartY, Graphics.TOP|Graphics.LEFT);
			}
		}
		
		int dragStack = 100;
		int dragFirstCard = 100;
		int dragLastCard = 100;
		for (int i = 0; i < 7; i++) {
			// animPaused holds the blink thread in its wait loop while the selected or blinking
			// stack is painted, and is cleared after each column.
			if (animating) {
				if ((cardSelectedX - 1) == i || i == animStack) {
					animPaused = true;
				}
			}

			int numUpCards = stackSize(i + 1);
			int backStackSize = backStackSize(i + 1);
			int spacing;
			
			// Face-up spacing shrinks to fit stackAreaHeight and never exceeds partCardHeight.
			// With stackAreaHeight 277, partCardHeight 17, cardHeight 30, 2 back cards and 10
			// face-up cards, the first formula gives 252 / 9 = 28, the second 239 / 9 = 26, and
			// the spacing is capped at 17; with only 150 pixels the first formula gives 125 / 9 =
			// 13 and the cards are compressed.
			if (numUpCards > 1) {
				spacing = (stackAreaHeight - partCardHeight - backStackSize * 3 - 2) / (numUpCards - 1);
				if (spacing > partCardHeight) {
					spacing = (stackAreaHeight - cardHeight - backStackSize * 3 - 2) / (numUpCards - 1);
					if (spacing >= partCardHeight) {
						spacing = partCardHeight;
					}
				}
			} else {
				spacing = cardHeight;
			}

			// The stack array is filled from index 0 without gaps, so the first null ends the
			// column.
			for (int k = 0; k < stacks[i].length; k++) {
				if (stacks[i][k] != null) {
					int[][] cardLocation = new int[1][2];
					cardLocation[0][0] = stackAxis[i][0]; 
					cardLocation[0][1] = stackAxis[i][1] + k * spacing;
					
					// Selected cards are highlighted, or collected for dragging
					if ((cardSelectedX - 1) == i && k >= cardSelectedY && 
							(!animating || cardSelectedX != animStack)) {
						// During a drag the selected cards are not drawn in place; their index
						// range is remembered and they are drawn at the pointer afterwards.
						if (dragging) {
							dragStack = i;
							if (dragFirstCard == 100) {
								dragFirstCard = k;
								dragLastCard = k;
							} else {
								dragLastCard = k;
							}
						} else {
							drawHighlightedCard(g, cardLocation, stacks[i][k]);
						}
					} else if (animating && animShownStack - 1 == i && k >= animCard) {
						drawHighlightedCard(g, cardLocation, stacks[i][k]);
					} else {
						drawCard(g, cardLocation, stacks[i][k]);
					}
				} else {
					k = stacks[i].length;
				}
			}
			// The waste is painted inside the column loop, so it is redrawn after each column.
			drawWaste(g);
				
			// Dragged cards follow the pointer, centred horizontally and starting 50 pixels above
			// it, stepping down by partCardHeight and clamped at the top edge.
			if (dragStack != 100) {
				for (int k = dragFirstCard, k2 = 0; k <= dragLastCard; k++, k2++) {
					int[][] cardLocation = new int[1][2];
					cardLocation[0][0] = dragX - cardWidth / 2; 
					cardLocation[0][1] = dragY - 50 + k2 * partCardHeight; 
					if (cardLocation[0][1] < 0) {
						cardLocation[0][1] = 0;
					}

					drawHighlightedCard(g, cardLocation, stacks[dragStack][k]);
				}
			}

			animPaused = false;
		}
		
		drawFooter(g, screenHeight);

		// When a king is selected and the cursor is on an empty stack, an empty slot marker shows
		// where it would go.
		if (cardSelectedX < 8 && cardSelectedX != 0 && backStacks[cardSelectedX - 1][0] == null &&
				stacks[cardSelectedX - 1][0] == null && selectedIsKing) {
			drawAcesSlot(g, stackAxis[cardSelectedX - 1][0] + 1, playingStartY);
		}
	}
	
	/**
	 * Draws the Stock Pile.
	 * @param g
	 */
	private void drawStock(Graphics g) {
		if (stockCards.size() != 0) {
			// Without pointer events the alternate image marks the selected stock; an empty stock
			// shows the empty slot, highlighted when selected.
			if (cardSelectedX == 8 && !hasPointerEvents()) {
				g.drawImage(cardImageAlt, 0, 0, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawImage(cardImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
		} else {
			if (cardSelectedX != 8) {
				drawEmptySink(g, 0, 0, false);
			} else {
				drawEmptySink(g, 0, 0, true);
			}
		}		
	}
	
	/**
	 * Draws the Waste Pile
	 * @param g
	 */
	private void drawWaste(Graphics g) {
		if (wasteCards != null) {
			// Refill an empty waste pile from the draw pile
			if (wasteCards.size() == 0 && drawPile.size() > 0) {
				// Refilling the waste happens during painting; turnedCard is set when the last
				// move took a card off the waste so its undo record notes that a card came back
				// from the draw pile.
				if (undoType == 1 || undoType == 5) {
					turnedCard = true;
				}
				wasteCards.addElement(drawPile.elementAt(drawPile.size() - 1));
				drawPile.removeElementAt(drawPile.size() - 1);
			}

			if (wasteCards.size() > 0) {
				int startingX;
				
				// The waste starts just right of the stock, with an offset that depends on the
				// screen width.
				if (getWidth() <= 96) {
					startingX = cardWidth - 5;
				} else if (getWidth() <= 112) {
					startingX = cardWidth - 4;
				} else if (getWidth() > 176) {
					startingX = cardWidth;
				} else {
					startingX = cardWidth - 3;
				}
		
				for (int i = 0; i < wasteCards.size() - 1; i++) {
					int[][] cardX = new int[1][2];
					// Waste cards fan out to the right 12 pixels apart; the top card is drawn last
					// so it lies over the others.
					cardX[0][0] = startingX + 12 * i;
					cardX[0][1] = 0; 
					drawCard(g, cardX, (Vector)wasteCards.elementAt(i));
				}
			
				int[][] cardX = new int[1][2];
				cardX[0][0] = startingX + 12 * (wasteCards.size() - 1);
				cardX[0][1] = 0;
				// A selected top waste card is highlighted, or drawn under the pointer while it is
				// dragged.
				if (cardSelectedX == 9 && (!animating || cardSelectedX != animStack)) {
					if (dragging) {
						cardX[0][0] = dragX - cardWidth / 2;
						cardX[0][1] = dragY - 40;
						if (cardX[0][1] < 0) {
							cardX[0][1] = 0;
						}
						drawHighlightedCard(g, cardX, (Vector)wasteCards.elementAt(wasteCards.size() - 1));
						return;
					}
					drawHighlightedCard(g, cardX, (Vector)wasteCards.elementAt(wasteCards.size() - 1));
					return;
				}
				// During the blink's shown phase the top waste card is highlighted.
				if (animating && animShownStack == 9) {
					drawHighlightedCard(g, cardX, (Vector)wasteCards.elementAt(wasteCards.size() - 1));
					return;
				}
				drawCard(g, cardX, (Vector)wasteCards.elementAt(wasteCards.size() - 1));
			}
		}
	}

	/** Draws the foundation piles */
	private void drawFoundations(Graphics g) {
		boolean priorPilePresent = false;
		// The four foundations are laid out from this x position, the width of four cards left of
		// the right edge; a 240-pixel screen with cardWidth 34 starts at 107.
		int foundCardLoc = getWidth() - (cardWidth - 1) * 4 - 1;
		for (int i = 0; i < 4; i++) {
			int size = 0;
			if (foundations[i] != null) {
				size = foundations[i].size() - 1;
			}
			 
			// A foundation holding only its suit name, or none at all, is drawn as an empty slot;
			// the x adjustments make neighbouring slot outlines overlap or separate by one pixel
			// depending on the pile before it.
			if (size < 1) {
				foundCardLoc++;
				if (priorPilePresent) {
					foundCardLoc++;
				} else if (i != 0) {
					// Overlap outlines
					foundCardLoc--;
				}
				drawAcesSlot(g, foundCardLoc, 0);
				foundCardLoc += cardWidth - 1;
				priorPilePresent = false;
			} else {
				int[][] cardX = new int[1][2];
				cardX[0][0] = foundCardLoc;
				cardX[0][1] = 0;
				drawCard(g, cardX, (Vector)foundations[i].elementAt(foundations[i].size() - 1));
				foundCardLoc += cardWidth - 1;
				priorPilePresent = true;
			}
		}
	}

	/** Returns whether the device delivers pointer events */
	public final boolean pointerSupported() {
		return hasPointerEvents();
	}
	
	/** Draws the footer band with the soft key buttons */
	private void drawFooter(Graphics g, int screenHeight) {
		g.drawImage(footer, 0, screenHeight - footer.getHeight(), Graphics.TOP|Graphics.LEFT);
		
		Image rightImage;
		Image leftImage;
		
		// The right button depends on the screen: OK for a hint, Exit on the main menu, No on
		// confirmations, Back on menus and lists, and Undo or Help on the table.
		if (rightKeyDown) {
			if (hintShown) {
				rightImage = okSelectedButton;
			} else if (gameState == 23) {
				rightImage = exitSelectedButton;
			} else if (gameState == 27 || gameState == 28 
					|| gameState == 29 || gameState == 39) {
				rightImage = noSelectedButton;
			} else if (gameState == 24 || gameState == 93 
					|| gameState == 90 || gameState == 91) {
				rightImage = backSelectedButton;
			} else if (moveRecorded) {
				rightImage = undoSelectedButton;
			} else {
				rightImage = helpSelectedButton;
			}
		} else {
			if (hintShown) {
				rightImage = okButton;
			} else if (gameState == 23) {
				rightImage = exitButton;
			} else if (gameState == 27 || gameState == 28 
					|| gameState == 29 || gameState == 39) {
				rightImage = noButton;
			} else if (gameState == 24 || gameState == 93 
					|| gameState == 90 || gameState == 91) {
				rightImage = backButton;
			} else if (moveRecorded) {
				rightImage = undoButton;
			} else {
				rightImage = helpButton;
			}
		}

		// The left button is Yes on confirmations, Select on menus and the theme list, Menu on the
		// table, and absent on the score screens and while a hint shows.
		if (leftKeyDown) {
			if (gameState == 27 || gameState == 28 
					|| gameState == 29 || gameState == 39) {
				leftImage = yesSelectedButton;
			} else if (gameState == 24 || gameState == 23 || gameState == 93) {
				leftImage = selectSelectedButton;
			} else if (gameState != 90 && gameState != 91 && !hintShown) {
				leftImage = menuSelectedButton;
			} else {
				leftImage = null;
			}
		} else {
			if (gameState == 27 || gameState == 28 
					|| gameState == 29 || gameState == 39) {
				leftImage = yesButton;
			} else if (gameState == 24 || gameState == 23 || gameState == 93) {
				leftImage = selectButton;
			} else if (gameState != 90 && gameState != 91 && !hintShown) {
				leftImage = menuButton;
			} else {
				leftImage = null;
			}
		}
		
		g.drawImage(rightImage, getWidth() - rightImage.getWidth(), 
				screenHeight - footer.getHeight(), Graphics.TOP|Graphics.LEFT);
		
		// Touch screens select list items directly, so no left button there
		if (!hasPointerEvents() || gameState != 23 && gameState != 24 
				&& gameState != 93) {
			if (leftImage != null) {
				g.drawImage(leftImage, 0, screenHeight - footer.getHeight(), 
						Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Starts a new game.
	 * @param countAsLoss Whether the current game counts as lost and costs the stake.
	 */
	private void newGame(boolean countAsLoss) {
		// Every new game builds a new Deck and clears the selection, undo history and bank reset
		// flag.
		deck = new Deck();
		System.gc();
		gameState = 2;
		cardSelectedX = 8;
		cardSelectedY = 0;
		dirty = false;
		moveRecorded = false;
		undoType = 0;
		undoHistory.removeAllElements();
		if (animating) {
			stopAnimation();
		}
		bankReset = false;
		boolean broke = false;
		// bankReset is cleared just above, so a true countAsLoss always reaches this block and the
		// stake is charged; the hand counts as lost only if it was not already won.
		if (countAsLoss && !bankReset) {
			if (!gameWon) {
				gamesLost++;
				winStreak = 0;
				if (!bankReset) {
					if (highscoreSlot != 5) {
						int oldScore = Integer.parseInt(highscores.elementAt(highscoreSlot).toString());
						if (vegasBank > oldScore) {
							highscores.removeElementAt(highscoreSlot);
							highscoreNames.removeElementAt(highscoreSlot);
							highscoreSlot = 5;
						}
					}
					if (highscoreSlot == 5) {
						recordScore(vegasBank, today());
					}
				}
			}
			// A bank below the 52 stake is refilled to 98, which is 150 less the stake, and a
			// message reports it after the deal.
			if (vegasBank < 52) {
				broke = true;
				vegasBank = 98;
			} else {
				vegasBank = vegasBank - 52;
			}
		}
		bankReset = false;
		gameWon = false;
		// Items removed elsewhere are added back at the end of the menu.
		if (!menuItems.contains("New game")) {
			menuItems.addElement("New game");
		}
		if (!menuItems.contains("Help")) {
			menuItems.addElement("Help");
		}
		if (!menuItems.contains("Rules")) {
			menuItems.addElement("Rules");
		}
		if (!menuItems.contains("About")) {
			menuItems.addElement("About");
		}
		if (spadeCards != null) {
			spadeCards.removeAllElements();
		}
		if (heartCards != null) {
			heartCards.removeAllElements();
		}
		if (spadeCards != null) {
			diamondCards.removeAllElements();
		}
		if (spadeCards != null) {
			clubCards.removeAllElements();
		}
		// The first element of each foundation names its suit
		spadeCards.addElement("spades");
		heartCards.addElement("hearts");
		diamondCards.addElement("diamonds");
		clubCards.addElement("clubs");
		wasteCards.removeAllElements();
		stockCards.removeAllElements();
		drawPile.removeAllElements();
		for (int i = 0; i < foundations.length; i++) {
			foundations[i] = null;
		}
		// suitPiles is rebuilt against the refreshed templates, and all foundations are emptied.
		suitPiles.clear();
		suitPiles.put("spades", spadeCards);
		suitPiles.put("clubs", clubCards);
		suitPiles.put("diamonds", diamondCards);
		suitPiles.put("hearts", heartCards);
		// Deal one face-up card per stack and the back cards beneath
		for (int i = 0; i < 7; i++) {
			// Each stack gets one face-up card and its unused upper rows cleared.
			stacks[i][0] = deck.nextCard();
			for (int k = 1; k < 13; k++) {
				stacks[i][k] = null;
			}
			// Stack i also places a face-down card at level i on every stack to its right, so
			// stack n ends with n - 1 back cards: 7 face-up plus 21 face-down cards, leaving 24
			// for the stock.
			for (int j = i; j < 7; j++) {
				if (i != j) {
					backStacks[j][i] = deck.nextCard();
				}
			}
		}
		// The remaining 24 cards of the deck form the stock.
		for (int i = 0; i < 24; i++) {
			stockCards.addElement(deck.nextCard());
		}
		// The broke message blocks for 2 s while the fresh table is shown.
		if (broke) {
			message = "You are broke! Resetting bank...";
			highscoreSlot = 5;
			showMessage(2000);
		}
		System.out.println("game State " + gameState + " " + savedState);
	}

	/** Turns up to three cards from the stock onto the waste pile */
	private void drawFromStock() {
		// Records a draw as undo type 3 with the previous waste size, so undo can bring those
		// cards back.
		undoType = 3;
		moveRecorded = true;
		// The old waste moves onto the draw pile in order before the next cards are turned.
		undoTarget = wasteCards.size();
		for (int i = 0; i < wasteCards.size(); i++) {
			drawPile.addElement(wasteCards.elementAt(i));
		}
		wasteCards.removeAllElements();
		// Up to three cards come from the front of the stock; with two left, both are turned and
		// the stock is emptied.
		if (stockCards.size() >= 3) {
			for (int i = 0; i < 3; i++) {
				wasteCards.addElement(stockCards.elementAt(i));
			}
			for (int i = 0; i < 3; i++) {
				stockCards.removeElementAt(0);
			}
		} else if (stockCards.size() > 0) {
			for (int i = 0; i < stockCards.size(); i++) {
				wasteCards.addElement(stockCards.elementAt(i));
			}
			stockCards.removeAllElements();
		}
		// The draw pushes its own undo record, so callers must not push again.
		pushUndo();
	}

	/**
	 * Reverts a draw from the stock.
	 * @param count The number of cards previously on the waste pile.
	 */
	private void restoreWaste(int count) {
		// The turned cards go back to the front of the stock in their order, then the last count
		// cards of the draw pile return to the waste. With count 3 and a draw pile of five cards,
		// the cards at positions 2, 3 and 4 become the waste again, oldest first.
		for (int i = 0; i < wasteCards.size(); i++) {
			stockCards.insertElementAt(wasteCards.elementAt(i), i);
		}
		wasteCards.removeAllElements();
		for (; count > 0; count--) {
			wasteCards.addElement(drawPile.elementAt(drawPile.size() - count));
			drawPile.removeElementAt(drawPile.size() - count);
		}
	}

	/** Fills the canvas with white */
	private void clearBackground(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
	}

	/** Draws a message box with the text wrapped onto up to eight lines */
	private void drawMessage(Graphics g, String text) {
		// At most eight lines of text are laid out, which bounds the box size.
		String[] lines = new String[8];
		int maxWidth = getWidth() - 40;
		g.setFont(messageFont);
		if ("en".compareTo("zh") == 0) {
			g.setFont(mediumFontAlt);
			if (g.getFont().stringWidth(text) > getWidth() - 9) {
				int half = text.length() / 2;
				int cut = half;
				if (cut + half < text.length()) {
					cut++;
				}
				lines[0] = text.substring(0, cut);
				lines[1] = text.substring(cut, text.length());
				if (lines[1].charAt(0) == ']') {
					lines[1] = lines[1].substring(1, lines[1].length());
					lines[0] = lines[0] + "]";
				} else if (lines[1].charAt(1) == ']') {
					lines[0] = lines[0] + lines[1].charAt(0) + "]";
					lines[1] = lines[1].substring(2, lines[1].length());
				}
			} else {
				lines[0] = text;
			}
		} else {
			// Words are separated on single spaces and wrapped greedily into the line array.
			Vector words = split(text, " ");
			// Text somewhat wider than the box is split into two balanced lines using half its
			// width plus 20; a 200-pixel text with maxWidth 200 falls between 170 and 300, so each
			// line is limited to 120 pixels.
			if (g.getFont().stringWidth(text) > maxWidth - 30 && g.getFont().stringWidth(text) < maxWidth + maxWidth / 2) {
				// Medium length text is split into two balanced lines
				int lineLimit = g.getFont().stringWidth(text) / 2 + 20;
				int line = 0;
				for (int w = 0; w < words.size(); w++) {
					for (int j = line; j < lines.length; j++) {
						if (line != j) {
							line = j;
						}
						if (lines[j] == null) {
							lines[j] = words.elementAt(w) + " ";
							j = lines.length;
						} else if (g.getFont().stringWidth(lines[j] + words.elementAt(w).toString()) < lineLimit) {
							lines[j] = lines[j] + words.elementAt(w) + " ";
							j = lines.length;
						}
					}
				}
			} else {
				// Other text is wrapped to just under the box width.
				int line = 0;
				for (int w = 0; w < words.size(); w++) {
					for (int j = line; j < lines.length; j++) {
						if (line != j) {
							line = j;
						}
						if (lines[j] == null) {
							lines[j] = words.elementAt(w) + " ";
							j = lines.length;
						} else if (g.getFont().stringWidth(lines[j] + words.elementAt(w).toString()) < maxWidth - 6) {
							lines[j] = lines[j] + words.elementAt(w) + " ";
							j = lines.length;
						}
					}
				}
			}
			// A result that is still one line wider than half the box is wrapped again at half
			// width.
			if (lines[1] == null && g.getFont().stringWidth(lines[0]) > maxWidth / 2 + 10) {
				// A single wide line is wrapped again at half the width
				int line = 0;
				lines[0] = null;
				for (int w = 0; w < words.size(); w++) {
					for (int j = line; j < lines.length; j++) {
						if (line != j) {
							line = j;
						}
						if (lines[j] == null) {
							lines[j] = words.elementAt(w) + " ";
							j = lines.length;
						} else if (g.getFont().stringWidth(lines[j] + words.elementAt(w).toString()) < maxWidth / 2 + 3) {
							lines[j] = lines[j] + words.elementAt(w) + " ";
							j = lines.length;
						}
					}
				}
			}
		}
		// The box is as wide as its widest non-empty line plus 3 pixels.
		int boxWidth = g.getFont().stringWidth(lines[0]);
		if (lines[1] != null && boxWidth < g.getFont().stringWidth(lines[1])) {
			boxWidth = g.getFont().stringWidth(lines[1]);
		}
		if (lines[2] != null && lines[2].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[2])) {
			boxWidth = g.getFont().stringWidth(lines[2]);
		}
		if (lines[3] != null && lines[3].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[3])) {
			boxWidth = g.getFont().stringWidth(lines[3]);
		}
		if (lines[4] != null && lines[4].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[4])) {
			boxWidth = g.getFont().stringWidth(lines[4]);
		}
		if (lines[5] != null && lines[5].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[5])) {
			boxWidth = g.getFont().stringWidth(lines[5]);
		}
		if (lines[6] != null && lines[6].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[6])) {
			boxWidth = g.getFont().stringWidth(lines[6]);
		}
		if (lines[7] != null && lines[7].compareTo("") != 0 && boxWidth < g.getFont().stringWidth(lines[7])) {
			boxWidth = g.getFont().stringWidth(lines[7]);
		}
		boxWidth += 3;
		if ("en".compareTo("zh") == 0) {
			boxWidth += 6;
		}
		int lineCount = 1;
		if (lines[1] != null) {
			lineCount = 2;
		}
		if (lines[2] != null) {
			lineCount = 3;
		}
		if (lines[3] != null) {
			lineCount = 4;
		}
		if (lines[4] != null) {
			lineCount = 5;
		}
		if (lines[5] != null) {
			lineCount = 6;
		}
		if (lines[6] != null) {
			lineCount = 7;
		}
		if (lines[7] != null) {
			lineCount = 8;
		}
		// Each line takes the font height plus 3 pixels.
		int boxHeight = (g.getFont().getHeight() + 3) * lineCount;
		g.setColor(254, 254, 254);
		// The box sits 50 pixels above the screen bottom: a white rounded rectangle with a black
		// one inset by a pixel, giving a thin white border.
		int bottom = getHeight() - 20;
		g.fillRoundRect((getWidth() - boxWidth) / 2, bottom - boxHeight - 30, boxWidth, boxHeight, 5, 5);
		g.setColor(0, 0, 0);
		g.fillRoundRect((getWidth() - boxWidth) / 2 + 1, bottom - boxHeight + 1 - 30, boxWidth - 2, boxHeight - 2, 5, 5);
		g.setColor(254, 254, 254);
		// Each line is centred within the box and drawn in white on the black fill.
		g.drawString(lines[0],
				(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[0])) / 2 + 3,
				bottom - boxHeight + 2 - 30, Graphics.TOP|Graphics.LEFT);
		if (lines[1] != null && lines[1].compareTo("") != 0) {
			g.drawString(lines[1],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[1])) / 2 + 3,
					bottom - boxHeight + (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[2] != null && lines[2].compareTo("") != 0) {
			g.drawString(lines[2],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[2])) / 2 + 3,
					bottom - boxHeight + 2 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[3] != null && lines[3].compareTo("") != 0) {
			g.drawString(lines[3],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[3])) / 2 + 3,
					bottom - boxHeight + 3 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[4] != null && lines[4].compareTo("") != 0) {
			g.drawString(lines[4],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[4])) / 2 + 3,
					bottom - boxHeight + 4 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[5] != null && lines[5].compareTo("") != 0) {
			g.drawString(lines[5],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[5])) / 2 + 3,
					bottom - boxHeight + 5 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[6] != null && lines[6].compareTo("") != 0) {
			g.drawString(lines[6],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[6])) / 2 + 3,
					bottom - boxHeight + 6 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if (lines[7] != null && lines[7].compareTo("") != 0) {
			g.drawString(lines[7],
					(getWidth() - boxWidth) / 2 + (boxWidth - g.getFont().stringWidth(lines[7])) / 2 + 3,
					bottom - boxHeight + 7 * (g.getFont().getHeight() + 3) + 2 - 30, Graphics.TOP|Graphics.LEFT);
		}
		if ("en".compareTo("zh") == 0) {
			g.setFont(plainFont);
		}
	}
        
	/**
	 * Draws the cards of the specified stack as a column.
	 * @param g The graphics object to draw to.
	 * @param x The stack.
	 */
	private void drawColumn(Graphics g, int x) {
		g.setColor(0x00000000);
		int columnX = 0;
		int cardCount = stackSize(x);
		if (x == 1) {
			columnX = 0;
		} else if (x == 6 && cardCount > 7) {
			columnX = getWidth() - (cardWidth - 1) * 2 - 6;
		} else if (x < 7) {
			columnX = (x - 1) * (cardWidth - 1) - 1;
		} else if (x == 7) {
			if (cardCount > 7) {
				columnX = getWidth() - (cardWidth - 1) * 2 - 6;
			} else {
				columnX = getWidth() - cardWidth - 4;
			}
		}

		int columnWidth;
		if (cardCount > 7) {
			columnWidth = (cardWidth - 1) * 2 + 6;
		} else {
			columnWidth = cardWidth + 4;
		}
    	
		g.fillRect(columnX, 0, columnWidth, 0);
		g.setColor(0x00ffffff);
		g.fillRect(columnX + 2, 2, columnWidth - 4, -4);

		g.setColor(0x00000000);
		// More than seven cards are split onto two bars
		int numUpCardsLeftBar;
		int numUpCardsRightBar = 0;
		int spacingRightBar = 0;
		// More than seven cards are split into two bars, the left taking the smaller half: 9 cards
		// give 4 on the left and 5 on the right.
		if (cardCount <= 7) {
			numUpCardsLeftBar = cardCount;
		} else {
			numUpCardsLeftBar = cardCount / 2;
			numUpCardsRightBar = cardCount - numUpCardsLeftBar;
		}
		
		// Card spacing in the overlay is the screen height spread over the cards, capped at 12
		// pixels.
		int spacingLeftBar = (getHeight() - 4) / numUpCardsLeftBar;
		if (spacingLeftBar > 12) {
			spacingLeftBar = 12;
		}
				
		if (numUpCardsRightBar > 0) {
			spacingRightBar = (getHeight() - 4) / numUpCardsRightBar;
		}

		if (spacingRightBar > 12) {
			spacingRightBar = 12;
		}
		
		// Draw each card
		for (int i = 0; i < numUpCardsLeftBar; i++) {
			if (stacks[x - 1][i] != null) {
				int[][] cardX = new int[1][2];
				cardX[0][0] = columnX + 2; 
				cardX[0][1] = 2 + i * spacingLeftBar; 
				drawCard(g, cardX, stacks[x - 1][i]);
				drawPoint(g, cardX[0][0] + cardWidth - 1, cardX[0][1]);
				drawPoint(g, cardX[0][0], cardX[0][1]);
			}
		}

		for (int i = numUpCardsLeftBar; i < numUpCardsLeftBar + numUpCardsRightBar; i++) {
			if (stacks[x - 1][i] != null) {
				int[][] cardX = new int[1][2];
				cardX[0][0] = columnX + 2 + cardWidth; 
				cardX[0][1] = 2 + (i - numUpCardsLeftBar) * spacingRightBar; 
				drawCard(g, cardX, stacks[x - 1][i]);
				drawPoint(g, cardX[0][0] + cardWidth - 1, cardX[0][1]);
				drawPoint(g, cardX[0][0], cardX[0][1]);
			}
		}
	}
    
	/**
	 * Shows the current message for a while, then clears it.
	 * @param delay The delay in milliseconds.
	 */
	private void showMessage(int delay) {
		// Blocks the calling thread: the message is painted at once, kept for delay milliseconds,
		// then cleared and painted away, so key and pointer handlers that call this pause input
		// for that time.
		repaint();
		serviceRepaints();

		try {
			Thread.currentThread().sleep(delay);
		} catch (InterruptedException ex) {
		}

		// Clear the message and its title
		message = null;
		// The title is cleared too, so the next message must set its own or paint falls back to
		// "Info".
		messageTitle = null;
		repaint();
		serviceRepaints();
	}
       
	/**
	 * Takes a String and a delimiter and returns a Vector.
	 */
	protected static Vector split(String line, String delimiter) {
		// Splits on a single-character delimiter and keeps empty fields; "a::b" gives "a", "" and
		// "b".
		Vector orderedLine = new Vector();
		int a = 0;
		int b = 0;
		if (line.compareTo("") == 0 || line == null) {
			return orderedLine;
		}
		// Each character is compared with the delimiter as a one-character string.
		for (int i = 0; i < line.length(); i++) {
			String j = line.substring(i, i + 1);
			if (j.compareTo(delimiter) == 0) {
				b = i;
				String s = line.substring(a, b);
				a = i + 1;
				orderedLine.addElement(s);
			}
		}
		// The text after the last delimiter is always added, so a trailing delimiter yields a
		// final empty field.
		orderedLine.addElement(line.substring(a, line.length()));
		return orderedLine;
	}
	
	/**
	 * Pushes the active undo into the undo history.
	 */
	private void pushUndo() {
		// The record holds the seven undo fields joined by colons in the order undo reads them
		// back, for example "6:2:1:4:0:3:true"; undo relies on this exact order.
		String undoString = "" + undoType + ":" + undoStack + ":" + undoCard 
			+ ":" + undoTarget + ":" + undoSourceCard + ":" + undoCount + ":" + turnedCard;
		undoHistory.addElement(undoString);
    	
		for (int i = 0; i < undoHistory.size(); i++) {
			String undoS = undoHistory.elementAt(i).toString();
			System.out.println("i undo " + i + " " + undoS);
		}
	}

	/**
	 * Tests to determine whether there are any cards on the specified stack.
	 * @param stack The stack to be tested
	 * @return Flag whether there are currently cards on this stack or not.
	 */
	private boolean hasCardsAt(int stack) {
		// The waste counts as non-empty while the draw pile holds cards, since drawWaste refills
		// it; the stock counts as non-empty while any of the three turning piles holds cards; a
		// tableau stack needs a back card or a face-up card at index 0.
		if (stack == 9) {
			// Waste stack
			if (wasteCards.size() == 0 && drawPile.size() == 0) {
				return false;
			} else {
				return true;
			}
		} else if (stack == 8) {
			// Stock stack
			if (stockCards.size() == 0 && wasteCards.size() == 0 && drawPile.size() == 0) {
				return false;
			} else {
				return true;
			}
		} else {
			if (hasCards(backStacks[stack - 1]) || hasCards(stacks[stack - 1])) {
				return true;
			} else {
				return false;
			}
		}
	}
   
	/**
	 * Tests to see whether there is a card at the top of the specified stack.
	 * @param stack The stack to be tested.
	 * @return Flag whether this stack has any cards present.
	 */
	private static boolean hasCards(Vector[] stack) {
		if (stack[0] != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines the number of cards on the specified stack.
	 * @param stack
	 * @return
	 */
	private int stackSize(int stack) {
		// Returns the index of the first empty row, which is the number of face-up cards, or 13
		// for a full stack.
		for (int i = 0; i < stacks[stack - 1].length; i++) {
			if (stacks[stack - 1][i] == null) {
				return i;
			} else if (i == 12) {
				return 13;
			}
		}
		return 0;
	}

	/**
	 * Determines the number of backcards on the specified stack.
	 * @param stack
	 * @return
	 */
	private int backStackSize(int stack) {
		// The back cards fill their array from index 0, so the first null gives the count.
		for (int i = 0; i < backStacks[stack - 1].length; i++) {
			if (backStacks[stack - 1][i] == null) {
				return i;
			}
		}
		return 0;
	}

	/** Draws from the stock, or recycles the waste back into an empty stock */
	private void recycleWaste() {
		// With cards left in the stock this only draws; the waste is recycled only once the stock
		// is empty.
		if (stockCards.size() != 0) {
			drawFromStock();
			return;
		}
		// The undo record is pushed before the piles move and stores the waste size, which undo
		// type 4 uses to split the stock back apart.
		undoType = 4;
		moveRecorded = true;
		undoTarget = wasteCards.size(); 
		pushUndo();
		// The draw pile goes first and the waste after it; a draw pile [a, b] and waste [c, d, e]
		// give the stock [a, b, c, d, e] with undoTarget 3.
		for (int i = 0; i < drawPile.size(); i++) {
			stockCards.addElement(drawPile.elementAt(i));
		}
		drawPile.removeAllElements();
		for (int i = 0; i < wasteCards.size(); i++) {
			stockCards.addElement(wasteCards.elementAt(i));
		}
		wasteCards.removeAllElements();
	}

	/** Plays the selected card to the first fitting foundation */
	private boolean playToFoundation(int x, int y, boolean silent) {
		Vector card1 = null;
		
		System.out.println("AT PILE ACE " + x + " " + y);
		// A tableau card qualifies only if it is the last face-up card of its stack; otherwise the
		// top waste card is used.
		if (x < 8) {
			boolean isLastCard = canPlaceAt(x, y);
			System.out.println("more than one selected x y " + x + " " + y);
			
			if (isLastCard) {
				card1 = stacks[x - 1][y];
				undoType = 2;
				moveRecorded = true;
				undoStack = x - 1;
				undoCard = y;
			}
		} else if (wasteCards.size() != 0) {
			// card to consider is the top of the waste pile
			undoType = 1;
			moveRecorded = true;
			card1 = (Vector)wasteCards.elementAt(wasteCards.size() - 1);
		}
		
		if (card1 != null) {
			if (!moveRecorded) {
				moveRecorded = true;
			}
			boolean successChange = false;
			
			// An ace starts the first empty foundation, which gets a copy of its suit template
			// followed by the ace.
			if (Deck.getRank(card1) == 1) {
				// Aces start an empty foundation
				for (int i = 0; i < foundations.length; i++) {
					// Ending the loop by setting i past the end places the ace on one foundation
					// only.
					if (foundations[i] == null) {
						undoTarget = i; 
						Vector newPile = new Vector(13);
						Vector suit = (Vector)suitPiles.get(Deck.getSuit(card1));
						for (int k = 0; k < suit.size(); k++) {
							newPile.addElement(suit.elementAt(k));
						}
						foundations[i] = newPile;
						foundations[i].addElement(card1);
						vegasBank += 5;
						i = foundations.length;
						
						// The selection moves up one row so it stays on the stack's new last card.
						if (cardSelectedY != 0) {
							cardSelectedY--;
						}
					}
				}
			} else {
				for (int i = 0; i < foundations.length; i++) {
					// Other cards go only onto the foundation whose suit name matches and whose
					// top card is one rank lower; a 4 of hearts needs the hearts foundation to
					// show the 3.
					if (foundations[i] != null && ((String)foundations[i].elementAt(0)).compareTo(Deck.getSuit(card1)) == 0) {
						undoTarget = i; 
						Vector topCard = (Vector)foundations[i].elementAt(foundations[i].size() - 1);
						int cardOrder = Deck.getRank(topCard);
						
						if (cardOrder == Deck.getRank(card1) - 1) {
							foundations[i].addElement(card1);
							vegasBank += 5;
							i = foundations.length;
							successChange = true;
							
							if (cardSelectedY != 0) {
								cardSelectedY--;
							}
						}
					}
				}
			}
			// Aces never fail here; other cards fail without moving, and the caller restores the
			// undo fields.
			if (!successChange && (Deck.getRank(card1) != 1)) {
				if (!silent) {
					message = "You can't stack that card yet.";
					messageTitle = "Info";
				}
				return false;
			}
			// piled the card
			if (x > 7) {
				// The card leaves its source; a tableau stack left without face-up cards turns up
				// its next back card.
				wasteCards.removeElementAt(wasteCards.size() - 1);
			} else {
				stacks[x - 1][y] = null;
				refillStack(x, y);
			}
			return true;
		}
		return false;
	}

	/** Plays the selected card to the specified foundation (10 to 13) */
	private boolean playToFoundationFrom(int x, int pile, int y, boolean silent) {
		// Pile numbers 10 to 13 become foundation indexes 0 to 3.
		pile -= 10;
		Vector card1 = null;
		// The undo fields are saved so a failed attempt leaves the previous move's record as it
		// was.
		int undoVal = undoType;
		int undoS = undoStack;
		int undoC = undoCard;
		int undoT = undoTarget;
		boolean moveR = moveRecorded;
		System.out.println("2AT PILE ACE " + x + " " + pile + " " + y);
		if (x < 8) {
			System.out.println("from stacks ");
			boolean isLastCard = canPlaceAt(x, y);
			System.out.println("boolean " + isLastCard);
			if (isLastCard) {
				System.out.println("only one selected x y " + x + " " + y);
				card1 = stacks[x - 1][y];
				undoType = 2;
				moveRecorded = true;
				undoStack = x - 1;
				undoCard = y;
			}
		} else {
			System.out.println("NEED TO ADD UNDO ???");
			if (wasteCards.size() != 0) {
				undoType = 1;
				moveRecorded = true;
				card1 = (Vector)wasteCards.elementAt(wasteCards.size() - 1);
			}
		}
		
		if (card1 != null) {
			System.out.println("order val " + Deck.getRank(card1));
			if (!moveRecorded) {
				moveRecorded = true;
			}
			boolean successChange = false;
			// An ace can go only onto the chosen foundation when it is empty; other cards need a
			// matching suit and a top card one rank lower.
			if (Deck.getRank(card1) == 1) {
				System.out.println("at ace");
				if (foundations[pile] == null) {
					undoTarget = pile; 
					Vector newPile = new Vector(13);
					Vector suit = (Vector)suitPiles.get(Deck.getSuit(card1));
					for (int k = 0; k < suit.size(); k++) {
						newPile.addElement(suit.elementAt(k));
					}
					foundations[pile] = newPile;
					foundations[pile].addElement(card1);
					vegasBank += 5;
					successChange = true;
					
					if (cardSelectedY != 0) {
						cardSelectedY--;
					}
				}
			} else if (foundations[pile] != null && ((String)foundations[pile].elementAt(0)).compareTo(Deck.getSuit(card1)) == 0) {
				undoTarget = pile; 
				Vector topCard = (Vector)foundations[pile].elementAt(foundations[pile].size() - 1);
				int cardOrder = Deck.getRank(topCard);
				
				if (cardOrder == Deck.getRank(card1) - 1) {
					foundations[pile].addElement(card1);
					vegasBank += 5;
					successChange = true;
					
					if (cardSelectedY != 0) {
						cardSelectedY--;
					}
				}
			}
			// On failure the undo fields are restored and, unless silent, a 2-second message
			// explains why.
			if (!successChange) {
				// Nothing moved: keep the last move to undo
				undoType = undoVal;
				undoStack = undoS;
				undoCard = undoC;
				undoTarget = undoT;
				moveRecorded = moveR;
				if (!silent) {
					message = "You can't stack that card yet.";
					messageTitle = "Info";
					showMessage(2000);
				}
				return false;
			}
			// Piled the card
			if (x > 7) {
				wasteCards.removeElementAt(wasteCards.size() - 1);
			} else {
				stacks[x - 1][y] = null;
				refillStack(x, y);
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the specified card is the last card of its stack.
	 * @param x
	 * @param y
	 */
	private boolean canPlaceAt(int x, int y) {
		// True only when y is the last face-up card; with 4 face-up cards only y = 3 qualifies.
		int numUpCardsNewMove = stackSize(x);
		
		System.out.println("numY y " + numUpCardsNewMove + " " + y);
		if (!(y + 1 == numUpCardsNewMove)) {
			return false;
		} else {
			return true;
		}
	}

	/** Starts the animation of the selected card */
	private synchronized void startAnimation() {
		// The blink runs only when input is disabled or the device has no pointer events; touch
		// selections rely on highlighting instead.
		if (!inputEnabled || !hasPointerEvents()) {
			System.out.println("at start animation");
			// A new thread replaces any running one; the old thread sees it is no longer
			// animThread and exits.
			animThread = new Thread(this);
			animThread.start();
			animating = true;
		}
	}
	
	/** Stops the animation */
	public final synchronized void stopAnimation() {
		// Clearing the reference makes run leave its loop at the end of its current cycle of up to
		// half a second.
		animThread = null;
		animating = false;
	}
	
	/**
	 * Runs the blink loop for as long as this thread stays the current animThread, then resets the
	 * shared animation fields unless a newer thread has taken over.
	 */
	public final void run() {
		try {
			Thread thisThread = Thread.currentThread();	
			// The stack and card to blink are captured from the selection when the thread starts;
			// key handlers may change animCard later.
			animStack = cardSelectedX;
			animCard = cardSelectedY;
			
			while (thisThread == animThread) {
				// Waits while drawTable is painting the stacks involved.
				while (animPaused) {
					// Wait while the table is being painted
					Thread.sleep(10);
				}
				// Toggle between the shown and the blank frame
				if (animShownStack == 0) {
					// Switching animShownStack between the blinking stack and 0 turns the
					// highlight in drawTable on and off, giving roughly a half-second rhythm.
					animShownStack = animStack;
				} else {
					animShownStack = 0;
				}
				
				int i = 0;
				// Five 100 ms sleeps per phase, each servicing a repaint requested by keyPressed.
				while (i < 500) { 
					i += 100;
					if (repaintRequested) {
						repaint();
						serviceRepaints();
						repaintRequested = false;
					}
					Thread.sleep(100);
				}
				repaint();
			}
			// A newer thread owns the animation fields now, so they are left untouched.
			if (animThread != null) {
				// A new animation has started
				return;
			}
			
			// Once stopped, the blink state and king flag are reset and the table is repainted
			// without highlighting.
			animating = false;
			selectedIsKing = false;
			animShownStack = 0;
			animStack = 0;
			animCard = 0;
			repaint();
		} catch (InterruptedException e) {
			return;
		}
	}

	/** Sets whether the selected card is a king or not */
	private void setKingFlag(int cardSelectedX, int cardSelectedY) {
		Vector selectedCard = null;
		if (cardSelectedX < 8) {
			selectedCard = stacks[cardSelectedX - 1][cardSelectedY];
		} else if (wasteCards.size() != 0) {
			selectedCard = (Vector)wasteCards.elementAt(wasteCards.size() - 1);
		}
		
		// Kings have rank 13; an empty or missing card clears the flag.
		selectedIsKing = (selectedCard != null && Deck.getRank(selectedCard) == 13);
	}
	
	/**
	 * Moves the card from one pile to another depositing onto the 
	 * specified stack location.
	 */
	private boolean moveToStack(int srcStack, int srcCard, int destStack, int destCard, boolean bypassEventAnimStop) {
		Vector srcStackBottomCard = null;
		// The source card is the chosen tableau card, which may have cards below it, or the top
		// waste card.
		if (srcStack < 8) {
			srcStackBottomCard = stacks[srcStack - 1][srcCard];
			if (srcStackBottomCard != null) {
				logCard(srcStackBottomCard);
			}
		} else if (wasteCards.size() != 0) {
			srcStackBottomCard = (Vector)wasteCards.elementAt(wasteCards.size() - 1);
		}
			
		// The destination's face-up count is also the row where moved cards start.
		int destStackBottomCardYPos = stackSize(destStack);
		
		// Ordinary cards need a non-empty destination whose last card is one rank higher and of
		// the other color, such as a red 6 on a black 7.
		if (!selectedIsKing) {
			if (destStackBottomCardYPos != 0) {
				Vector destStackBottomCard = stacks[destStack - 1][destStackBottomCardYPos - 1];
				logCard(destStackBottomCard);
				if (srcStackBottomCard != null) {
					// Cards are built down in alternating colors
					if (Deck.getRank(srcStackBottomCard) + 1 == Deck.getRank(destStackBottomCard)
							&& !Deck.sameColor(srcStackBottomCard, destStackBottomCard)) {
						// A tableau source moves its whole run from srcCard to the end and records
						// undo type 6.
						System.out.println("FOUND VALID MOVE");
						if (srcStack < 8) {
							undoType = 6;
							moveRecorded = true;
							undoStack = srcStack - 1;
							undoCard = srcCard;
							int numUpCards = stackSize(srcStack);
							undoTarget = destStack - 1;
							undoSourceCard = destCard;
							// undoCount keeps the destination size before the move, which is where
							// undo starts taking cards back.
							undoCount = destStackBottomCardYPos;
		
							// With 5 face-up cards in the source, srcCard 2 and 4 cards on the
							// destination, source rows 2 to 4 go to destination rows 4 to 6.
							for (int k = srcCard; k < numUpCards; k++) {
								stacks[destStack - 1][destStackBottomCardYPos++] = 
									stacks[srcStack - 1][k];
								stacks[srcStack - 1][k] = null;
							}
		
							// The source turns up a back card if the move emptied it.
							refillStack(srcStack, srcCard);
						} else {
							// A waste card is placed on the destination's next row and recorded as
							// undo type 5.
							undoType = 5;
							moveRecorded = true;
							undoStack = destStack - 1;
							undoCard = destStackBottomCardYPos;
							stacks[destStack - 1][destStackBottomCardYPos] = 
								srcStackBottomCard;
							wasteCards.removeElementAt(wasteCards.size() - 1);
						}
						// A successful move ends the blink.
						stopAnimation();
						return true;
					}
					System.out.println("NOT VALID MOVE");
					// The refusal message is shown only to keypad users outside automatic and
					// dragged moves.
					if (!bypassEventAnimStop && !dragging && !hasPointerEvents()) {
						message = "Invalid move!";
						messageTitle = "Info";
						showMessage(2000);
					}
				}
			}
		} else if (stacks[destStack - 1][0] == null) {
			// A king may only be moved onto an empty stack
			if (srcStack < 8) {
				// A king goes only to a stack with no face-up cards, moving its whole run to row
				// 0.
				undoType = 6;
				moveRecorded = true;
				undoStack = srcStack - 1;
				undoCard = srcCard;
				int numUpCards = stackSize(srcStack);
				undoTarget = destStack - 1;
				undoSourceCard = destCard;
				undoCount = destStackBottomCardYPos;
				
				for (int k = srcCard; k < numUpCards; k++) {
					stacks[destStack - 1][destStackBottomCardYPos++] = stacks[srcStack - 1][k];
					stacks[srcStack - 1][k] = null;
				}
				
				refillStack(srcStack, srcCard);
			} else {
				undoType = 5;
				moveRecorded = true;
				undoStack = destStack - 1;
				undoCard = destStackBottomCardYPos;
				// A king from the waste is placed at the top row of the empty stack.
				stacks[destStack - 1][0] = srcStackBottomCard;
				wasteCards.removeElementAt(wasteCards.size() - 1);
			}
			
			stopAnimation();
			selectedIsKing = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Turns the specified card back onto the back cards of its stack.
	 * @param x The card stack.
	 * @param y The index of the card on the stack.
	 */
	private void addBackCard(int x, int y) {
		// Uses a 0-based stack index and puts the card at stacks[x][y] on the first free back
		// slot; undo uses it to turn back down the card that refillStack had turned up.
		for (int j = 0; j < backStacks.length; j++) {
			if (backStacks[x][j] == null) {
				backStacks[x][j] = stacks[x][y];
				j = backStacks.length;
			}
		}
		turnedCard = false;
	}

	/** Turns up the last back card when the stack has become empty */
	private void refillStack(int srcStack, int srcCard) {
		// Only a move that took the first face-up card of a stack with back cards left turns up
		// the last back card into row 0.
		if (!(backStacks[srcStack - 1][0] == null) && srcCard == 0) {
			for (int j = 0; j < backStacks.length; j++) {
				if (backStacks[srcStack - 1][j] == null) {
					stacks[srcStack - 1][srcCard] = backStacks[srcStack - 1][j - 1];
					backStacks[srcStack - 1][j - 1] = null;
					j = backStacks.length;
				}
			}
			// For undo types 2 and 6 the record notes the turned card, so undo can turn it back
			// down.
			if (undoType == 2 || undoType == 6) {
				turnedCard = true;
			}
		}
	}

	/**
	 * Tells the user that there is no place for the king and stops the animation.
	 */
	private void showNoPlaceForKing() {
		message = "Nowhere to put the king.";
		messageTitle = "Info";
		showMessage(2000);
		stopAnimation();
	}

	/**
	 * Returns the bottom card of the waste pile to the draw pile.
	 */
	private void returnWasteBottom() {
		// Reverses a refill by drawWaste: the waste's bottom card returns to the top of the draw
		// pile.
		drawPile.addElement(wasteCards.elementAt(0));
		wasteCards.removeElementAt(0);
	}

	/** Undoes the last recorded move */
	private void undo() {
		// Undo always returns to the table state.
		gameState = 2;
		// The latest history record is popped into the undo fields; types 1 and 2 take a card back
		// from a foundation, 3 reverses a draw, 4 reverses a recycle, 5 and 6 reverse tableau
		// moves. With an empty history the fields keep their values, and after a previous undo
		// that is type 0.
		if (undoHistory.size() > 0) {
			String undoString = undoHistory.elementAt(undoHistory.size() - 1).toString();
			Vector undoVector = split(undoString, ":");
			undoType = Integer.parseInt(undoVector.elementAt(0).toString());
			undoStack = Integer.parseInt(undoVector.elementAt(1).toString());
			undoCard = Integer.parseInt(undoVector.elementAt(2).toString());
			undoTarget = Integer.parseInt(undoVector.elementAt(3).toString());
			undoSourceCard = Integer.parseInt(undoVector.elementAt(4).toString());
			undoCount = Integer.parseInt(undoVector.elementAt(5).toString());
			turnedCard = Solitaire.parseBoolean(undoVector.elementAt(6).toString());
			
			undoHistory.removeElementAt(undoHistory.size() - 1);
		}
		
		System.out.println("DOING UNDO undoType u1 u2 u3 u4 u5 uTurnedCard " + undoType
				+ ":" + undoStack + ":" + undoCard + ":" + undoTarget
				+ ":" + undoSourceCard + ":" + undoCount + ":" + turnedCard);
		
		// Type 0 means nothing is left to undo; the flag lets paint show the message once more.
		if (undoType == 0) {
			message = "No cards left to undo!";
			messageTitle = "Info";
			showMessage(2000);
			undoFailed = true;
		} else if (undoType == 1) {
			// Return the card from the foundation to the waste pile
			if (turnedCard) {
				// A card that drawWaste refilled onto the waste after the move goes back to the
				// draw pile first.
				returnWasteBottom();
			}
			
			wasteCards.addElement(
					foundations[undoTarget].elementAt(
							foundations[undoTarget].size() - 1));
			
			// A foundation of size 2 holds only its suit name and this card, so it becomes empty
			// again.
			if (foundations[undoTarget].size() == 2) {
				foundations[undoTarget] = null;
			} else {
				foundations[undoTarget].removeElementAt(foundations[undoTarget].size() - 1);
			}
		} else if (undoType == 2) {
			// Return the card from the foundation to its stack
			if (turnedCard) {
				// The revealed card is turned face down first; the line below then places the
				// foundation card back in the same row.
				this.addBackCard(undoStack, undoCard);
				turnedCard = false;
			}
				
			stacks[undoStack][undoCard] = (Vector)foundations[undoTarget].elementAt(
					foundations[undoTarget].size() - 1);
			if (foundations[undoTarget].size() == 2) {
				foundations[undoTarget] = null;
			} else {
				foundations[undoTarget].removeElementAt(foundations[undoTarget].size() - 1);
			}
		} else if (undoType == 3) {
			// Put the drawn cards back on the stock
			restoreWaste(undoTarget);
		} else if (undoType == 4) {
			// Restore the waste and draw piles from the recycled stock
			for (int n = undoTarget; n > 0; n--) {
				// Reverses a recycle: the last undoTarget stock cards become the waste again and
				// the rest return to the draw pile. Stock [a, b, c, d, e] with undoTarget 3 gives
				// waste [c, d, e] and draw pile [a, b].
				wasteCards.addElement(stockCards.elementAt(stockCards.size() - n));
			}
			for (int n = 0; n < stockCards.size() - undoTarget; n++) {
				drawPile.addElement(stockCards.elementAt(n));
			}
			stockCards.removeAllElements();
		} else if (undoType == 5) {
			// Return the card from the stack to the waste pile
			if (turnedCard) {
				// A refilled waste card is returned to the draw pile before the moved card comes
				// back.
				returnWasteBottom();
			}

			wasteCards.addElement(stacks[undoStack][undoCard]);
			stacks[undoStack][undoCard] = null;
		} else if (undoType == 6) {
			// Move the cards back to their source stack
			if (turnedCard) {
				// A card turned up by the move goes back onto the back cards of the source stack.
				addBackCard(undoStack, undoCard);
				turnedCard = false;
			}

			// Cards above row undoCount on the target are moved back to the source starting at
			// undoCard, preserving their order.
			int undoStackBottomCardYPos = stackSize(undoTarget + 1);
			int sourceIndex = undoCount;
			for (int n = undoStackBottomCardYPos; n > undoCount; n--) {
				if (n != 12) {
					stacks[undoStack][undoCard++] = stacks[undoTarget][sourceIndex];
					stacks[undoTarget][sourceIndex] = null;
					sourceIndex++;
				}
			}
		}
		
		// A real undo ends any blink and repaints.
		if (undoType != 0) {
			stopAnimation();
			repaint();
		}
		
		// Resetting the fields means the next undo works only from the next history record.
		undoType = 0;
		turnedCard = false;
	}
	
	/**
	 * Draws an empty card slot.
	 * @param g The graphics object.
	 * @param x The X offset to draw to.
	 * @param y The Y offset to draw to.
	 * @param selected Whether the slot is selected.
	 */
	private void drawEmptySink(Graphics g, int x, int y, boolean selected) {
		// The selected variant is only shown on devices without pointer events.
		if (selected && !hasPointerEvents()) {
			g.drawImage(emptySinkSelected, x, y, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawImage(emptySink, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}
      
	/**
	 * Draws an empty foundation slot.
	 * @param g
	 * @param x
	 * @param y
	 */
	private static void drawAcesSlot(Graphics g, int x, int y) {
		// Empty foundation slots are drawn one pixel right of the given x.
		g.drawImage(acesBackground, x + 1, y, Graphics.TOP|Graphics.LEFT);
	}

	/** Sets the theme color */
	private void setThemeColor(Graphics g) {
		// Color displays get a fill color per theme; monochrome displays get white.
		if (midlet.colorDisplay) {
			switch (themeIndex) {
			case 0:
				g.setColor(44, 92, 65);
				break;
			case 1:
				g.setColor(44, 92, 65);
				break;
			case 2:
				g.setColor(44, 92, 65);
				break;
			case 3:
				g.setColor(44, 92, 65);
				break;
			case 4:
				g.setColor(51, 51, 153);
				break;
			case 5:
				g.setColor(51, 0, 51);
				break;
			case 6:
				g.setColor(153, 0, 0);
				break;
			case 7:
				g.setColor(255, 153, 0);
				break;
			case 8:
				g.setColor(255, 255, 0);
				break;
			// Themes above index 8 leave the color unchanged, so the table is filled with the
			// color already set.
			default:
				return;
			}
		} else {
			g.setColor(0x00ffffff);
		}
	}
	
	/** Checks whether the user has won the game */
	private void checkWin() {
		// A win needs the stock and draw pile empty and no face-down cards left.
		if (!gameWon && stockCards.size() == 0 && drawPile.size() == 0) {
			boolean isOrdered = true;
			// The waste must not rise in rank from bottom to top.
			for (int i = 0; i < wasteCards.size() - 1; i++) {
				Vector wasteCard1 = (Vector)wasteCards.elementAt(i);
				Vector wasteCard2 = (Vector)wasteCards.elementAt(i + 1);
				
				if (Deck.getRank(wasteCard2) > Deck.getRank(wasteCard1)) {
					isOrdered = false;
				}
			}
			if (isOrdered && backStacks[0][0] == null && backStacks[1][0] == null 
					&& backStacks[2][0] == null && backStacks[3][0] == null 
					&& backStacks[4][0] == null && backStacks[5][0] == null 
					&& backStacks[6][0] == null) {
				gameWon = true;
				gameState = 30;
				
				// Each card still on the table and in the waste earns 5, as if played to a
				// foundation; 10 tableau cards and 2 waste cards add 60.
				for (int i = 0; i < 7; i++) {
					for (int j = 0; j < 13; j++) {
						if (stacks[i][j] != null) {
							vegasBank += 5;
						}
					}
				}
				vegasBank += wasteCards.size() * 5;
				
				gamesWon++;
				winStreak++;
				if (winStreak > bestWinStreak) {
					bestWinStreak = winStreak;
				}
				// Any earlier entry for this bank is replaced by the final amount.
				if (highscoreSlot != 5) {
					highscores.removeElementAt(highscoreSlot);
					highscoreNames.removeElementAt(highscoreSlot);
					highscoreSlot = 5;
				}
				if (highscoreSlot == 5) {
					recordScore(vegasBank, today());
				}
			
				stopAnimation();
				this.repaint();
			}
		}
	}
	
	/**
	 * Displays the theme list.
	 * @param g The graphics object.
	 * @param selectedY The currently selected item.
	 */
	private void drawThemeList(Graphics g, int selectedY) {
		System.out.println("DRAW LIST selectedY " + selectedY);
		g.setFont(smallFont);
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		int row = 0;

		// Rows are 34 pixels tall; the space above the footer decides how many fit.
		int numRowsPerPage = (getHeight() - footer.getHeight()) / 34;
		System.out.println("NUM ROWS PER PAGE " + numRowsPerPage);
		int startItem;
		// Keypad users scroll with the selection, pointer users by themeScroll; with 7 rows and
		// selection 9 the list starts at item 3.
		if ((selectedY + 1) > numRowsPerPage && !hasPointerEvents()) {
			startItem = selectedY + 1 - numRowsPerPage;
		} else {
			startItem = themeScroll;
		}
		
		// The scroll range is the number of themes beyond one page.
		drawScrollBar(g, themeNames.length - numRowsPerPage, startItem);
		
		// Items from the first shown one onward are drawn; any past the bottom fall outside the
		// screen.
		for (int j = startItem; j < themeNames.length; j++) {
			String name = themeNames[j];
			Image icon = themeIcons[j];
				
			g.setColor(0x00ffffff);
			if (j == selectedY) {
				g.setColor(0x00ffb45e);
			}
			g.drawString(name, icon.getWidth() + 8, 4 + row * 34 + 2, Graphics.LEFT|Graphics.TOP);
			g.drawImage(icon, 4, 4 + row * 34, Graphics.LEFT|Graphics.TOP);
			row++;
		}
		
		drawFooter(g, getHeight());
	}

	/** Draws the scroll bar */
	private void drawScrollBar(Graphics g, int numItems, int startItem) {
		// The thumb starts below the up arrow on pointer devices and at y = 2 otherwise.
		int startY = scrollUpArrow.getHeight() + 2;
		if (hasPointerEvents()) {
			g.drawImage(scrollUpArrow, getWidth() - scrollUpArrow.getWidth(), 
				1, Graphics.TOP|Graphics.LEFT);
			g.drawImage(scrollDownArrow, getWidth() - scrollDownArrow.getWidth(), 
				getHeight() - footer.getHeight() - scrollDownArrow.getHeight() - 1, Graphics.TOP|Graphics.LEFT);
		} else {
			startY = 2;
		}
		System.out.println("NUM_ITEMS startItem " + numItems + " " + startItem);
		// The thumb moves down in equal steps; with height 320, a 40-pixel bar, 20-pixel arrows, 6
		// scroll steps and item 3, it starts 22 + 30 * 3 = 112.
		if (startItem > 0) {
			startY += (getHeight() - scrollBar.getHeight() 
				- 2 * scrollUpArrow.getHeight()) / (numItems + 2) * startItem;
		}
		g.drawImage(scrollBar, getWidth() - scrollBar.getWidth(), startY, 
			Graphics.TOP|Graphics.LEFT);
	}
	
	/** Draws a centered list of text lines */
	private void drawTextList(Graphics g, String[] list, int listSelectedY) {
		// The caller's color is saved and restored at the end.
		int originalColor = g.getColor();
		g.setFont(mediumFontAlt);
		Font f = g.getFont();
		int itemHeight = f.getHeight();

		g.setColor(0x00fefefe);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		// An empty highscore list shows a placeholder line in the middle.
		if (gameState == 90 && list.length == 0) {
			g.setColor(0x00ffffff);
			String emptyHSmsg = "No highscores yet.";
			g.drawString(emptyHSmsg, (getWidth() - f.stringWidth(emptyHSmsg)) / 2, getHeight() / 2 - 8, Graphics.TOP|Graphics.LEFT);
		}
		int row = 0;
		g.setColor(0x00ffffff);
		for (int j = 0; j < list.length; j++) {
			String l = list[j];
			int x = (getWidth() - f.stringWidth(l)) / 2;
			// Both callers pass 10, beyond every list they draw, so each row takes the unselected
			// branch; monochrome displays draw a black box behind each row.
			if (j != listSelectedY) {
				if (!midlet.colorDisplay) {
					int fontWidth = f.stringWidth(l);
					g.setColor(0x00000000);
					g.fillRect(x - 2, 66 + row * 31, fontWidth + 2, itemHeight - 1);
					g.setColor(0x00ffffff);
				}
				g.drawString(l, x, 66 + row * 31, Graphics.TOP|Graphics.LEFT);
			} else {
				int previousColor = g.getColor();
				if (midlet.colorDisplay) {
					g.setColor(250, 255, 170);
				} else {
					g.setColor(0x00000000);
				}
				g.drawString(l, x, 66 + row * 31, Graphics.TOP|Graphics.LEFT);
				g.setColor(previousColor);
			}
			row++;
		}

		drawFooter(g, getHeight());

		// Reset color
		g.setColor(originalColor);
	}

	/**
	 * Displays the game menu
	 * @param g The graphics object.
	 */
	private void drawMenu(Graphics g) {
		g.setFont(mediumFontAlt);
		int originalColor = g.getColor();
		Font f = g.getFont();
		
		g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		int row = 0;
		g.setColor(0x00e1e1e1);
    	
		for (int j = 0; j < menuItems.size(); j++) {
			int fontWidth = f.stringWidth(menuItems.elementAt(j).toString());
			// Keypad devices always highlight the cursor row; pointer devices only while a tap is
			// being acted on.
			if (!hasPointerEvents() && j == menuSelection) {
				g.setColor(0x00f89623);
			} else if (hasPointerEvents() && j == menuSelection && menuFocused) {
				g.setColor(0x00feb45e);
			} else {
				g.setColor(0x00FFFFFF);
			}
			g.drawString(menuItems.elementAt(j).toString(), (getWidth() - fontWidth) / 2, 16 + row * 28, Graphics.TOP|Graphics.LEFT);
			row++;
		}
		
		drawFooter(g, getHeight());
    	
		// Reset color
		g.setColor(originalColor);
	}
    
	/** Displays the splash screen */
	private static void drawSplash(Graphics graphics) {
		Image splashImage = null;
		try {
			// The splash image is loaded on every paint of state 25 and not kept.
			splashImage = Image.createImage("/splash.png"); 
		} catch (IOException e) { System.out.println("Image IO exception " + e.toString() + "\n"); }
		graphics.drawImage(splashImage, 0, 0, Graphics.LEFT|Graphics.TOP);
	}
	
	/** Prints the rank and suit of a card */
	private void logCard(Vector card) {
		System.out.println("" + Deck.getRank(card) + " " 
			+ Deck.getSuit(card));
	}
	
	/**
	 * Records the score in the highscore table.
	 * @param score The game score.
	 * @param date The date stored with the score.
	 * @return Whether the score became the highest score.
	 */
	private boolean recordScore(int score, String date) {
		boolean addedHSC = false;
		// Scores are kept as strings in descending order; the scan starts at the last entry, or at
		// index 4 when there are five or more.
		int maxScores = 4;
		// The first score ever recorded becomes the top entry.
		if (highscores.size() == 0) {
			highscores.addElement(score + "");
			highscoreNames.addElement(date);
			highscoreSlot = 0;
			addedHSC = true;
		} else {
			if (highscores.size() < 5) {
				maxScores = highscores.size() - 1;
			}
			// Walks up from the bottom and inserts just below the first entry that is at least as
			// high; with [300, 200, 100] and 150 it stops at 200 and inserts at index 2, setting
			// highscoreSlot to 2. A score higher than all entries goes to index 0 and the method
			// returns true.
			for (int i = maxScores; i >= 0; i--) {
				if (score <= Integer.parseInt(highscores.elementAt(i).toString())) {
					// When a full list's last entry already beats the score, nothing is inserted
					// and highscoreSlot stays unchanged.
					if (i != 4) {
						highscores.insertElementAt(score + "", i + 1);
						highscoreSlot = i + 1;
						highscoreNames.insertElementAt(date, i + 1);
					}
					i = -1;
				} else if (i == 0) {
					// New highest score
					highscores.insertElementAt(score + "", 0);
					highscoreSlot = 0;
					highscoreNames.insertElementAt(date, 0);
					addedHSC = true;
				}
			}
		}

		return addedHSC;
	}

	/** Returns today's date as dd/mm/yy */
	static String today() {
		// Builds a day/month/year string with two-digit fields.
		Calendar cal = Calendar.getInstance();
		String year = "";
		String yearSub = "";
		year += cal.get(Calendar.YEAR);
		// A four-digit year keeps its last two digits.
		yearSub = year.substring(2, 4);
		int month = cal.get(Calendar.MONTH) + 1;
		String monthVal = month + ""; 
		String dayVal = cal.get(Calendar.DAY_OF_MONTH) + "";
		// Months and days below 10 are padded with a leading zero.
		if (month < 10) {
			monthVal = "0" + monthVal;
		}
		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			dayVal = "0" + cal.get(Calendar.DAY_OF_MONTH);
		}
		String date = dayVal + "/" + monthVal + "/" + yearSub;
		return date;
	}
}
