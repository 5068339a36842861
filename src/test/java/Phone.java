import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * The MIDlet as MicroEmulator's headless host runs it: keys, taps and soft
 * keys go through the host to its event thread, as a phone's do.
 */
final class Phone {

	/**
	 * The 240x320 touch device. KEYPAD is one without pointer events.
	 */
	static final String TOUCH = "org/microemu/device/large/device.xml";
	static final String KEYPAD = "keypad/device.xml";

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/** Starts the host on the given device and waits for the main menu. */
	static void start(String device) throws Exception {
		// With the system class loader the MIDlet's classes are the tests' own, so static fields
		// such as vegasBank set by a test are the ones the game reads.
		Headless.main(new String[] {"--device", device, "--appclassloader", "system",
				"Solitaire", "--propertiesjad", System.getProperty("jad")});
		awaitMenu(null);
	}

	/** Starts the MIDlet again in the same host, as the player's next start. */
	static void restart() throws Exception {
		// Kept so that the wait below ignores the old instance, which may still show its menu.
		Solitaire before = midlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitMenu(before);
	}

	/** Whether the splash screen showed before the main menu. */
	static boolean splashShown;

	private static void awaitMenu(Solitaire before) throws Exception {
		splashShown = false;
		// Polls every 50 ms for up to 10 s. A splash shown for less than one poll is not seen.
		for (int i = 0; i < 200; i++) {
			Solitaire m = midlet();
			// State 25 is the splash and 23 the main menu.
			if (m != null && m != before && m.gameCanvas.gameState == 25) {
				splashShown = true;
			}
			if (m != null && m != before && m.gameCanvas.gameState == 23) {
				midletDisplay = Display.getDisplay(m);
				sync();
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the main menu did not show");
	}

	/**
	 * The display of the MIDlet that showed its menu last. A wait does not look
	 * it up again, since the host takes it from the MIDlet while the player quits.
	 */
	private static Display midletDisplay;

	/** The running Solitaire, or null while the host shows its launcher. */
	static Solitaire midlet() {
		// The instanceof check also turns null into null.
		Object m = MIDletBridge.getCurrentMIDlet();
		return m instanceof Solitaire ? (Solitaire) m : null;
	}

	static SolitaireCanvas canvas() {
		// Call only while a Solitaire runs, since midlet() gives null otherwise.
		return midlet().gameCanvas;
	}

	static Displayable shown() {
		return display().getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The last message the game showed while it handled the input, or null. */
	private static String said;

	/**
	 * Waits until the host's event thread has handled all that came before,
	 * noting the messages the game shows meanwhile.
	 */
	static void sync() throws InterruptedException {
		Solitaire m = midlet();
		if (m != null) {
			// The first wait lets queued key and pointer events run. They may ask for a repaint,
			// which serviceRepaints does now, and the second wait lets run what that paint queued.
			barrier(m);
			m.gameCanvas.serviceRepaints();
			barrier(m);
		}
	}

	private static void barrier(Solitaire m) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		midletDisplay.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Polls every 10 ms and reads the message meanwhile, since the game clears a message after
		// a while and it may be gone when the latch opens. Stops without error when another MIDlet
		// takes over, as on quit, and gives up after about 20 s.
		for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS) && midlet() == m; i++) {
			if (m.gameCanvas.message != null) {
				said = m.gameCanvas.message;
			}
			if (i > 2000) {
				throw new AssertionError("the game does not answer any more");
			}
		}
		if (m.gameCanvas.message != null) {
			said = m.gameCanvas.message;
		}
	}

	/** The message the game showed since the last call, or null. */
	static String said() {
		String s = said;
		// Cleared on read, so each assertion sees only what came since the last one.
		said = null;
		return s;
	}

	/** The strings the canvas draws when it is painted now, a line each. */
	static String screen() throws InterruptedException {
		final StringBuffer text = new StringBuffer();
		// Only drawString records anything. The overridden drawing calls do nothing, so images and
		// shapes leave no text.
		final Graphics g = new Graphics() {
			Font font = Font.getDefaultFont();
			int color;
			public void drawString(String s, int x, int y, int anchor) {
				// the wrapped lines of a message end in a space and are joined again
				text.append(s).append(s.endsWith(" ") ? "" : "\n");
			}
			public void setFont(Font f) {
				font = f;
			}
			public Font getFont() {
				return font;
			}
			public void setColor(int rgb) {
				color = rgb;
			}
			public void setColor(int r, int gr, int b) {
				// Packs the parts as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000.
				color = (r << 16) | (gr << 8) | b;
			}
			public int getColor() {
				return color;
			}
			public void drawImage(Image img, int x, int y, int anchor) {
			}
			public void drawLine(int x1, int y1, int x2, int y2) {
			}
			public void fillRect(int x, int y, int w, int h) {
			}
			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
			}
		};
		// Painting on the event thread keeps it from racing the game's own handling of events, and
		// the barrier waits for it.
		midletDisplay.callSerially(new Runnable() {
			public void run() {
				canvas().paint(g);
			}
		});
		barrier(midlet());
		return text.toString();
	}

	static void key(int code) throws InterruptedException {
		DisplayAccess d = display();
		d.keyPressed(code);
		d.keyReleased(code);
		sync();
	}

	static void keys(String typed) throws InterruptedException {
		for (int i = 0; i < typed.length(); i++) {
			// The char is the key code: '0' to '9' are 48 to 57, as MIDP's KEY_NUM0 to KEY_NUM9,
			// '*' is 42 and '#' is 35.
			key(typed.charAt(i));
		}
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	static void drag(int x, int y, int toX, int toY) throws InterruptedException {
		display().pointerPressed(x, y);
		// A midpoint gives the game a move before the end point, so (17, 66) to (52, 63) passes
		// (34, 64).
		display().pointerDragged((x + toX) / 2, (y + toY) / 2);
		display().pointerDragged(toX, toY);
		display().pointerReleased(toX, toY);
		sync();
	}

	/** Presses the soft button that holds the command with this label. */
	static void command(String label) throws InterruptedException {
		// Looks among the device's soft buttons, so the command must be mapped to one of them.
		Vector buttons = DeviceFactory.getDevice().getSoftButtons();
		for (int i = 0; i < buttons.size(); i++) {
			SoftButton b = (SoftButton) buttons.elementAt(i);
			if (b.getCommand() != null && b.getCommand().getLabel().equals(label)) {
				display().commandAction(b.getCommand(), shown());
				sync();
				return;
			}
		}
		throw new AssertionError("no soft button " + label);
	}

	/** Picks a main or game menu item: a tap on its row, or keys 8 and the left soft key. */
	static void choose(String item) throws InterruptedException {
		int row = canvas().menuItems.indexOf(item);
		if (row < 0) {
			throw new AssertionError("no menu item " + item + " in " + canvas().menuItems);
		}
		if (canvas().pointerSupported()) {
			// Rows are 28 px apart from y 30, so row 2 is tapped at y 86.
			tap(120, 30 + 28 * row);
			return;
		}
		// Key 8 moves the selection down one row.
		while (canvas().menuSelection != row) {
			key('8');
		}
		key(LEFT_SOFT);
	}

	/** From wherever the player is, a new deal from the menu on a cleared table. */
	static void play() throws InterruptedException {
		SolitaireCanvas c = canvas();
		if (shown() != c) {
			midlet().showCanvas();
		}
		// Outside the main menu, state 2 is forced so that the left soft key opens the game menu,
		// which holds New game too.
		if (c.gameState != 23) {
			c.gameState = 2;
			key(LEFT_SOFT);
		}
		choose("New game");
		// State 29 asks whether to clear the current game, and the left soft key confirms.
		if (c.gameState == 29) {
			key(LEFT_SOFT);
		}
		if (c.message != null) {
			// The right soft key dismisses the hint or bank message a deal may show.
			key(RIGHT_SOFT);
		}
		// Drops those messages so that a test's first said() sees only its own.
		said();
		clearTable();
	}

	/** A card by its name, such as "Kspades" or "10hearts". */
	static Vector card(String name) {
		// Hashtable.get gives null for a name that is not in the deck.
		return (Vector) Deck.cardsByName.get(name);
	}

	/**
	 * Clears the table of the running game and leaves nothing to undo. Only
	 * stack 7 keeps the jack of hearts over the turned-down queen of clubs,
	 * so that the game is not won before a test means it to be.
	 */
	static void clearTable() {
		SolitaireCanvas c = canvas();
		for (int i = 0; i < 7; i++) {
			// A table stack holds up to 13 face-up cards and up to 7 turned-down ones.
			for (int k = 0; k < 13; k++) {
				c.stacks[i][k] = null;
				if (k < 7) {
					c.backStacks[i][k] = null;
				}
			}
		}
		c.stockCards.removeAllElements();
		c.wasteCards.removeAllElements();
		c.drawPile.removeAllElements();
		for (int i = 0; i < 4; i++) {
			c.foundations[i] = null;
		}
		stack(7, "Jhearts");
		backs(7, "Qclubs");
		// With the history empty, an undo answers "No cards left to undo!".
		c.undoHistory.removeAllElements();
		c.moveRecorded = false;
		c.undoType = 0;
		// Puts the cursor back at column 8, where the keypad tests start from.
		c.cardSelectedX = 8;
		c.cardSelectedY = 0;
	}

	/** Lays face-up cards on a table stack (1 to 7), the first at the top. */
	static void stack(int n, String... cards) {
		for (int k = 0; k < cards.length; k++) {
			canvas().stacks[n - 1][k] = card(cards[k]);
		}
	}

	/** Lays turned-down cards under a table stack (1 to 7). */
	static void backs(int n, String... cards) {
		for (int k = 0; k < cards.length; k++) {
			canvas().backStacks[n - 1][k] = card(cards[k]);
		}
	}

	/** The names of the cards in a Vector of cards, or of a table stack. */
	static String names(Vector[] cards) {
		StringBuffer s = new StringBuffer();
		// Stops at the first null, so a gap hides the cards after it.
		for (int i = 0; i < cards.length && cards[i] != null; i++) {
			s.append(Deck.getLabel(cards[i])).append(Deck.getSuit(cards[i])).append(' ');
		}
		return s.toString().trim();
	}

	/** The names of a pile's elements: its cards, and a suit pile's suit. */
	static String names(Vector cards) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < cards.size(); i++) {
			Object o = cards.elementAt(i);
			// A suit pile holds its suit as a string before its cards, as in "hearts Ahearts".
			s.append(o instanceof Vector ? Deck.getLabel((Vector) o) + Deck.getSuit((Vector) o) : o).append(' ');
		}
		return s.toString().trim();
	}

	/** How many cards lie on a table stack or under it. */
	static int count(Vector[] cards) {
		int n = 0;
		while (n < cards.length && cards[n] != null) {
			n++;
		}
		return n;
	}

	/** The whole table: each stack's turned-down and face-up cards, deck, waste and suit piles. */
	static String table() {
		SolitaireCanvas c = canvas();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 7; i++) {
			s.append(names(c.backStacks[i])).append(" / ").append(names(c.stacks[i])).append('\n');
		}
		s.append("stock ").append(names(c.stockCards));
		// The draw pile comes before the bar and the waste after it.
		s.append("\nwaste ").append(names(c.drawPile)).append(" | ").append(names(c.wasteCards));
		for (int i = 0; i < 4; i++) {
			// An empty suit pile is null and is written as "-".
			s.append("\npile ").append(c.foundations[i] == null ? "-" : names(c.foundations[i]));
		}
		return s.toString();
	}
}
