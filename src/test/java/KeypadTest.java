/*
 * Drives the Solitaire MIDlet on the keypad device through Phone, which sends each key to the
 * host's event thread and waits until it is handled. The host starts once for the class. Each test
 * begins from a fresh deal on a table cleared down to stack 7, then lays its own cards and presses
 * keys: 6 steps the cursor to the next stack, * sends a card up, and # picks cards up and drops
 * them. The last two tests pause, resume or restart the MIDlet and compare the table before and
 * after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs played with the keys on a phone without pointer events, and what
 * the record store keeps when the phone pauses the MIDlet or the player quits.
 */
public class KeypadTest {

	private SolitaireCanvas c;

	@BeforeClass
	public static void startHost() throws Exception {
		// One host serves every test, so statics such as vegasBank keep their values from test to
		// test unless a test sets them.
		Phone.start(Phone.KEYPAD);
	}

	@Before
	public void newDeal() throws Exception {
		Phone.play();
		// Looked up after play, since a restart in another test puts a new MIDlet and canvas in
		// place.
		c = Phone.canvas();
	}

	/** Presses #, then gives the blinking selection time to start or to end, as a player does. */
	private static void pound() throws Exception {
		Phone.key('#');
		// Without the wait, a second # ends the selection instead, as the pound test's last step
		// shows.
		Thread.sleep(600);
	}

	@Test
	public void starPutsCardsOnTheSuitPilesAndAnEmptySelectionIsAnInvalidMove() throws Exception {
		Phone.stack(1, "Adiamonds");
		c.wasteCards.addElement(Phone.card("2diamonds"));
		// Set so the end can check the bank: after two cards go up, 100 becomes 110.
		SolitaireCanvas.vegasBank = 100;

		// The first 6* only draws Invalid move; the second 6 reaches stack 1, whose ace * sends
		// up.
		Phone.keys("6*");
		assertEquals("Invalid move.", Phone.said());
		Phone.keys("6*");
		assertEquals("diamonds Adiamonds", Phone.names(c.foundations[0]));
		Phone.key('*');
		assertEquals("nothing left on stack 1", "Invalid move.", Phone.said());
		// 4 brings the waste's 2diamonds within reach, and * lays it on the ace.
		Phone.keys("4*");
		assertEquals("diamonds Adiamonds 2diamonds", Phone.names(c.foundations[0]));
		assertEquals(110, SolitaireCanvas.vegasBank);
	}

	@Test
	public void poundSelectsCardsAndPoundOnAnotherStackMovesThem() throws Exception {
		Phone.stack(1, "7hearts");
		Phone.backs(1, "Jclubs");
		Phone.stack(2, "8hearts");
		Phone.stack(3, "8clubs");
		Phone.stack(4, "9diamonds");
		Phone.stack(5, "10clubs");

		Phone.key('6');
		pound();
		Phone.key('6');
		pound();
		// This # is on stack 2, where the red 7 can't lie on the red 8.
		assertEquals("Invalid move!", Phone.said());
		Phone.key('6');
		pound();
		// The third # drops it on the black 8 of stack 3, and stack 1 turns its Jclubs up.
		assertEquals("8clubs 7hearts", Phone.names(c.stacks[2]));
		assertEquals("turned up", "Jclubs", Phone.names(c.stacks[0]));

		// # on stack 3 picks up 8clubs with 7hearts on it, and both go to 9diamonds.
		pound();
		Phone.key('6');
		pound();
		assertEquals("9diamonds 8clubs 7hearts", Phone.names(c.stacks[3]));

		// # ends the blinking selection, and # at once selects again
		pound();
		Phone.key('#');
		pound();
		Phone.key('6');
		pound();
		assertEquals("10clubs 9diamonds 8clubs 7hearts", Phone.names(c.stacks[4]));
	}

	@Test
	public void rightSoftKeyWithNoMoveShowsTheKeysHelp() throws Exception {
		Phone.key(Phone.RIGHT_SOFT);
		// With no move to undo, the right soft key opens the help form, whose first item holds the
		// key list.
		assertTrue(((StringItem) ((InfoForm) Phone.shown()).get(0)).getText().startsWith("KEYS:"));
		// A Back within half a second of the form showing is ignored, so the test waits 600 ms.
		Thread.sleep(600);
		Phone.command("Back");
		assertSame(c, Phone.shown());
	}

	@Test
	public void keysPickATheme() throws Exception {
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Set theme");
		// The left soft key loads the theme these keys land on and returns to state 2, the same
		// state a deal leaves.
		Phone.keys("822");
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(2, c.gameState);
		assertEquals("Little Devil", c.themeNames[SolitaireCanvas.themeIndex]);
	}

	/** The phone pauses the MIDlet and starts it again. */
	private static void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.sync();
	}

	private static String savedRecord() throws Exception {
		// With false, the store must already exist, or openRecordStore throws
		// RecordStoreNotFoundException.
		RecordStore store = RecordStore.openRecordStore("sltr_bd17", false);
		String record = new String(store.getRecord(1));
		store.closeRecordStore();
		return record;
	}

	@Test
	public void afterAPauseTheGameGoesOnAsItWas() throws Exception {
		Phone.stack(1, "Aspades");
		Phone.stack(2, "2spades");
		Phone.stack(3, "3spades");
		Phone.keys("6*6*");
		String table = Phone.table();

		pauseAndResume();
		// After the pause, the record ends with the suit pile: suit name, then its cards joined by
		// semicolons.
		assertTrue("saved", savedRecord().endsWith(":spades:Aspades;2spades"));
		assertEquals(table, Phone.table());
		Phone.keys("6*");
		assertEquals("spades Aspades 2spades 3spades", Phone.names(c.foundations[0]));
		// The right soft key undoes the 3spades move, so the undo history outlived the pause.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(table, Phone.table());
	}

	@Test
	public void quitSavesAndContinueOnTheNextStartRestoresTheLastTable() throws Exception {
		for (String name : new String[] {"2clubs", "3clubs", "4clubs", "5clubs", "6clubs", "7clubs"}) {
			c.stockCards.addElement(Phone.card(name));
		}
		Phone.stack(1, "Kclubs");
		Phone.backs(1, "5hearts");
		SolitaireCanvas.vegasBank = 77;
		SolitaireCanvas.themeIndex = 5;
		c.gamesWon = 2;
		c.gamesLost = 3;
		c.highscores.insertElementAt("300", 0);
		c.highscoreNames.insertElementAt("01/02/26", 0);
		String highscores = c.highscores.toString() + c.highscoreNames;

		Phone.key('9');
		pauseAndResume();
		Phone.key('9');
		String table = Phone.table();
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Quit");
		assertEquals(28, c.gameState);
		Phone.key(Phone.LEFT_SOFT);

		// a phone starts the MIDlet in a new VM: nothing stays from the last run but the record
		SolitaireCanvas.vegasBank = 150;
		SolitaireCanvas.themeIndex = 0;
		// restart builds a new Solitaire in the same host, so c is looked up again.
		Phone.restart();
		c = Phone.canvas();
		// With a saved game, Continue heads the main menu.
		assertEquals("Continue", c.menuItems.elementAt(0));
		assertEquals(77, SolitaireCanvas.vegasBank);
		assertEquals(5, SolitaireCanvas.themeIndex);
		assertEquals(2, c.gamesWon);
		assertEquals(3, c.gamesLost);
		assertEquals(highscores, c.highscores.toString() + c.highscoreNames);

		Phone.choose("Continue");
		assertEquals(2, c.gameState);
		assertEquals(table, Phone.table());
	}
}
