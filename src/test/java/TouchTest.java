/*
 * Plays the MIDlet on the 240x320 touch device by taps and drags at fixed pixel spots. Each test
 * starts from a fresh deal on a table that Phone has cleared except for stack 7, then lays its own
 * cards. The checks cover the piles, the bank, the messages the game showed and the strings it
 * draws. The tests take in turning the deck, moves to suit piles and between stacks, undo, a win,
 * and the menu's highscores, statistics, themes and text forms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs played with the pointer on the 240x320 touch phone. */
public class TouchTest {

	private SolitaireCanvas c;

	@BeforeClass
	public static void startHost() throws Exception {
		// The host starts once for the class, and statics such as vegasBank stay between tests, so
		// each test sets those it checks.
		Phone.start(Phone.TOUCH);
	}

	@Before
	public void newDeal() throws Exception {
		Phone.play();
		c = Phone.canvas();
	}

	/** A tap on card k of table stack n that has b turned-down cards. */
	private static void tapCard(int n, int k, int b) throws Exception {
		// Stacks lie 35 pixels apart, and cards step down 17 pixels, turned-down ones 3;
		// tapCard(1, 0, 1) hits (17, 66), the first face-up card over one turned-down card.
		Phone.tap((n - 1) * 35 + 17, 63 + 3 * b + 17 * k);
	}

	/** A tap in the top row: the deck at x 10, the waste at 60, the suit piles from 120 on. */
	private static void tapTop(int x) throws Exception {
		Phone.tap(x, 20);
	}

	private static void tapRightSoftKey() throws Exception {
		// The spot of the right soft key, at the screen's bottom right.
		Phone.tap(200, 305);
	}

	@Test
	public void tappingTheDeckTurnsThreeAndAnEmptyDeckTakesTheWasteBack() throws Exception {
		for (String name : new String[] {"2clubs", "3clubs", "4clubs", "5clubs"}) {
			c.stockCards.addElement(Phone.card(name));
		}
		// One tap turns the first three stock cards to the waste, and the fourth stays.
		tapTop(10);
		assertEquals("5clubs", Phone.names(c.stockCards));
		assertEquals("2clubs 3clubs 4clubs", Phone.names(c.wasteCards));
		// With one card left, the tap turns it, and the three turned before move to drawPile.
		tapTop(10);
		assertEquals("", Phone.names(c.stockCards));
		assertEquals("2clubs 3clubs 4clubs | 5clubs", Phone.names(c.drawPile) + " | " + Phone.names(c.wasteCards));
		// An empty stock takes every card back in its first order, emptying waste and drawPile.
		tapTop(10);
		assertEquals("2clubs 3clubs 4clubs 5clubs", Phone.names(c.stockCards));
		assertEquals(0, c.wasteCards.size() + c.drawPile.size());
	}

	@Test
	public void tapTapAndDragPutCardsOnTheSuitPilesInOrder() throws Exception {
		Phone.stack(1, "Ahearts");
		Phone.backs(1, "Kclubs");
		Phone.stack(2, "2hearts");
		Phone.stack(3, "3spades");
		Phone.stack(4, "Aspades");
		Phone.backs(4, "5clubs");
		SolitaireCanvas.vegasBank = 100;

		// One tap selects the ace, and a tap on the suit pile at x 120 sends it up.
		tapCard(1, 0, 1);
		tapTop(120);
		assertEquals("hearts Ahearts", Phone.names(c.foundations[0]));
		assertEquals("turned up", "Kclubs", Phone.names(c.stacks[0]));
		// A drag from (52, 63), the top card of stack 2, to that same suit pile.
		Phone.drag(2 * 35 - 18, 63, 120, 20);
		assertEquals("hearts Ahearts 2hearts", Phone.names(c.foundations[0]));
		assertEquals(110, SolitaireCanvas.vegasBank);

		tapCard(3, 0, 0);
		tapTop(120);
		// No spade ace lies on a pile, so 3spades can't go up.
		assertEquals("You can't stack that card yet.", Phone.said());
		// said() kept the message noted while waiting, though the canvas has cleared it.
		assertNull("shown for a while, then cleared", c.message);
		assertEquals("3spades", Phone.names(c.stacks[2]));
		tapCard(4, 0, 1);
		tapTop(120);
		assertEquals("You can't stack that card yet.", Phone.said());
		// The pile at x 120 already holds hearts, so the spade ace stays.
		assertEquals("an ace only starts an empty pile", "Aspades", Phone.names(c.stacks[3]));
		assertEquals("hearts Ahearts 2hearts", Phone.names(c.foundations[0]));
		assertEquals(110, SolitaireCanvas.vegasBank);
	}

	@Test
	public void dragAndTapTapMoveCardsDownInOtherColoursAndOnlyKingsToEmptyStacks() throws Exception {
		Phone.stack(1, "Qhearts", "Jspades");
		Phone.backs(1, "5clubs");
		Phone.stack(2, "Kclubs");
		Phone.stack(4, "10hearts");
		Phone.stack(5, "Jdiamonds");
		c.stockCards.addElement(Phone.card("Aclubs"));

		// (17, 66) is Qhearts over one turned-down card, and (52, 63) is the king on stack 2; the
		// queen takes the jack on it along.
		Phone.drag(17, 66, 52, 63);
		assertEquals("several cards move together", "Kclubs Qhearts Jspades", Phone.names(c.stacks[1]));
		assertEquals("turned up", "5clubs", Phone.names(c.stacks[0]));
		assertEquals(0, Phone.count(c.backStacks[0]));

		// Stack 3 is empty and 5clubs is no king, so nothing moves.
		tapCard(1, 0, 0);
		tapCard(3, 0, 0);
		assertEquals("only kings on an empty stack", "5clubs", Phone.names(c.stacks[0]));
		tapCard(2, 0, 0);
		tapCard(3, 0, 0);
		assertEquals("Kclubs Qhearts Jspades", Phone.names(c.stacks[2]));

		// 10hearts can't go on Jdiamonds, since both are red.
		tapCard(4, 0, 0);
		tapCard(5, 0, 0);
		assertEquals("same colour", "Jdiamonds", Phone.names(c.stacks[4]));
		tapCard(4, 0, 0);
		// tapCard(3, 2, 0) hits y 97, the third card on stack 3, Jspades, which takes the red 10.
		tapCard(3, 2, 0);
		assertEquals("Kclubs Qhearts Jspades 10hearts", Phone.names(c.stacks[2]));

		// a selection that holds no card moves nothing, and the game goes on
		tapCard(2, 0, 0);
		tapCard(5, 0, 0);
		assertEquals("Jdiamonds", Phone.names(c.stacks[4]));
		tapTop(10);
		assertEquals("Aclubs", Phone.names(c.wasteCards));
	}

	@Test
	public void rightSoftKeyUndoesEachKindOfMoveInTurn() throws Exception {
		for (String name : new String[] {"2diamonds", "3diamonds", "Aclubs"}) {
			c.stockCards.addElement(Phone.card(name));
		}
		Phone.stack(1, "4spades");
		Phone.stack(2, "2clubs");
		Phone.backs(2, "9hearts");
		Phone.stack(3, "8spades");
		Phone.backs(3, "Kdiamonds");
		String[] before = new String[6];

		// before[i] is the table just before move i + 1, and the undos are checked from the last
		// move back.
		before[0] = Phone.table();
		tapTop(10);
		before[1] = Phone.table();
		// Move 2 sends the top waste card, Aclubs, to the first suit pile.
		tapTop(60);
		tapTop(120);
		before[2] = Phone.table();
		// Move 3 lays 3diamonds from the waste on the black 4.
		tapTop(60);
		tapCard(1, 0, 0);
		before[3] = Phone.table();
		// Move 4 sends 2clubs up onto Aclubs and turns 9hearts up.
		tapCard(2, 0, 1);
		tapTop(120);
		before[4] = Phone.table();
		// Move 5 puts 8spades on 9hearts and turns Kdiamonds up.
		tapCard(3, 0, 1);
		tapCard(2, 0, 0);
		before[5] = Phone.table();
		// Move 6 is the empty deck taking back the waste's 2diamonds.
		tapTop(10);
		assertEquals("2diamonds", Phone.names(c.stockCards));

		for (int move = 5; move >= 0; move--) {
			tapRightSoftKey();
			assertEquals("undo of move " + (move + 1), before[move], Phone.table());
		}
		// Six undos show no message; a seventh finds the history empty.
		assertNull(Phone.said());
		tapRightSoftKey();
		assertEquals("No cards left to undo!", Phone.said());
		assertEquals(before[0], Phone.table());

		tapCard(1, 0, 0);
		tapTop(120);
		tapRightSoftKey();
		assertEquals("a card that did not go up is no move", "No cards left to undo!", Phone.said());
		assertEquals(before[0], Phone.table());
	}

	@Test
	public void theLastCardOnASuitPileWinsAndPaysForTheCardsStillOut() throws Exception {
		Phone.stack(1, "Aspades");
		Phone.backs(1, "Qspades");
		Phone.stack(2, "Khearts");
		c.wasteCards.addElement(Phone.card("2clubs"));
		// With stack 7 emptied too, only Qspades, Khearts and 2clubs stay out once the ace goes
		// up.
		c.stacks[6][0] = null;
		c.backStacks[6][0] = null;
		SolitaireCanvas.vegasBank = 100;
		c.gamesWon = 4;
		c.winStreak = 2;
		c.bestWinStreak = 2;
		c.highscores.removeAllElements();
		c.highscoreNames.removeAllElements();
		c.highscoreSlot = 5;

		tapCard(1, 0, 1);
		// Selecting the ace alone leaves the game in state 2.
		assertEquals(2, c.gameState);
		tapTop(120);
		// The ace going up wins: state 30, the bank goes from 100 to 120, wins and both streaks go
		// up by one, and 120 becomes the only highscore.
		assertEquals(30, c.gameState);
		assertEquals("You won! Your Vegas Bank is now 120. Please select \"New game\" to deal a new hand. ",
				Phone.screen());
		assertEquals(120, SolitaireCanvas.vegasBank);
		assertEquals(5, c.gamesWon);
		assertEquals(3, c.winStreak);
		assertEquals(3, c.bestWinStreak);
		assertEquals("[120]", c.highscores.toString());
	}

	@Test
	public void gameMenuNewGameCountsALossAndResetBankStartsTheBankAgain() throws Exception {
		SolitaireCanvas.vegasBank = 100;
		c.gamesLost = 0;
		c.winStreak = 3;
		Phone.key(Phone.LEFT_SOFT);
		// The left soft key during a game opens the menu in state 24, which adds Quit to the main
		// menu's items.
		assertEquals(24, c.gameState);
		assertEquals("New game\nReset bank\nHighscores\nStatistics\nSet theme\nHelp\nRules\nAbout\nQuit\n",
				Phone.screen());
		// Choose taps rows at 30 + 28 * row, so the ninth item sits at y 254, and 280 is past it.
		Phone.tap(120, 280);
		assertEquals("a tap below the last item picks none", 24, c.gameState);

		Phone.choose("New game");
		// New game during a game asks first, in state 29.
		assertEquals(29, c.gameState);
		assertTrue(Phone.screen().endsWith("Your current game will be cleared. Continue? "));
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(2, c.gameState);
		// The bank pays the deal, 100 - 52 = 48, and the game counts as lost, ending the streak.
		assertEquals(48, SolitaireCanvas.vegasBank);
		assertEquals(1, c.gamesLost);
		assertEquals(0, c.winStreak);

		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("New game");
		// From 48 the next deal's 52 is too much, so the bank starts again at 150 and pays 52,
		// leaving 98.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals("You are broke! Resetting bank...", Phone.said());
		assertEquals(150 - 52, SolitaireCanvas.vegasBank);

		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Reset bank");
		// Reset bank asks first, in state 39; confirming sets 150 and counts a third loss.
		assertEquals(39, c.gameState);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals("Bank reset to be $150", Phone.said());
		assertEquals(150, SolitaireCanvas.vegasBank);
		assertEquals(3, c.gamesLost);
	}

	@Test
	public void highscoresListTheBestFiveBanksWithTheirDates() throws Exception {
		c.highscores.removeAllElements();
		c.highscoreNames.removeAllElements();
		c.highscoreSlot = 5;
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Highscores");
		assertEquals("No highscores yet.\n", Phone.screen());
		tapRightSoftKey();
		assertEquals(24, c.gameState);
		Phone.key(Phone.RIGHT_SOFT);

		// The six rounds leave six banks, and the list keeps five in falling order, so 10 drops
		// out.
		int[] banks = {70, 20, 60, 10, 50, 40};
		for (int i = 0; i < banks.length; i++) {
			SolitaireCanvas.vegasBank = banks[i];
			Phone.key(Phone.LEFT_SOFT);
			Phone.choose("Reset bank");
			Phone.key(Phone.LEFT_SOFT);
			Phone.choose("New game");
		}
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Highscores");
		String date = SolitaireCanvas.today();
		assertEquals("1.  70  " + date + "\n2.  60  " + date + "\n3.  50  " + date + "\n4.  40  " + date
				+ "\n5.  20  " + date + "\n", Phone.screen());
	}

	@Test
	public void statisticsShowBankGamesStreaksAndPercentWon() throws Exception {
		SolitaireCanvas.vegasBank = 120;
		c.gamesWon = 3;
		c.gamesLost = 1;
		c.winStreak = 2;
		c.bestWinStreak = 3;
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Statistics");
		// 75% is 3 won of 4 played.
		assertEquals("Vegas Bank: $120\nGames won: 3\nGames lost: 1\nWin streak: 2\nBest win streak: 3\n"
				+ "Percent wins: 75%\n", Phone.screen());
	}

	@Test
	public void setThemeListsThirteenThemesScrollsAndLoadsTheChosenOne() throws Exception {
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Set theme");
		assertEquals(93, c.gameState);
		String list = Phone.screen();
		assertEquals(13, list.split("\n").length);
		assertTrue(list.startsWith("Halloween Night\nScarecrow\n"));

		// A tap at (235, 250) scrolls the list by one row.
		Phone.tap(235, 250);
		assertEquals("scrolled", 1, c.themeScroll);
		// y 85 is 2 * 34 + 17, the middle of the third 34-pixel row; with the list scrolled by
		// one, it loads the theme whose images are the s4 files.
		Phone.tap(100, 2 * 34 + 17);
		assertEquals(2, c.gameState);
		assertEquals("Green Evening", c.themeNames[SolitaireCanvas.themeIndex]);
		// Images are compared by their top-left pixel, and the s1 check shows that the back did
		// change.
		assertEquals(pixel(Solitaire.loadImage("/s4_back.png")), pixel(c.backImage));
		assertEquals(pixel(Solitaire.loadImage("/s4_card.png")), pixel(c.cardImage));
		assertEquals(pixel(Solitaire.loadImage("/s4_card2.png")), pixel(c.cardImageAlt));
		assertTrue(pixel(c.backImage) != pixel(Solitaire.loadImage("/s1_back.png")));

		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Set theme");
		for (int scroll = 2; scroll <= 5; scroll++) {
			Phone.tap(235, 250);
		}
		// Scrolled to 5, row 8 at y 280 would be entry 13, past the last of the 13 themes,
		// numbered 0 to 12.
		Phone.tap(100, 8 * 34 + 8);
		assertEquals("a tap below the last theme picks none", 93, c.gameState);
		assertEquals("Green Evening", c.themeNames[SolitaireCanvas.themeIndex]);
	}

	private static int pixel(Image image) {
		int[] rgb = new int[1];
		// Reads the one ARGB pixel at (0, 0).
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void helpRulesAndAboutShowTheirTextAndBackReturnsAfterHalfASecond() throws Exception {
		tapRightSoftKey();
		InfoForm help = (InfoForm) Phone.shown();
		assertEquals("Help", help.getTitle());
		assertTrue(text(help).startsWith("Either drag and drop cards"));
		Phone.command("Back");
		assertSame("a Back within 500 ms is ignored", help, Phone.shown());
		// Past the half second, Back returns to the canvas.
		Thread.sleep(600);
		Phone.command("Back");
		assertSame(c, Phone.shown());

		Phone.key(Phone.LEFT_SOFT);
		Phone.choose("Rules");
		assertTrue(text((InfoForm) Phone.shown()).startsWith("   The object of the game is to build up a suit pile"));
		Thread.sleep(600);
		// Back from Rules returns to the game menu, where About is chosen next.
		Phone.command("Back");
		Phone.choose("About");
		assertTrue(text((InfoForm) Phone.shown()).startsWith("Phantom Solitaire 2\n\nv2.0.0\n"));
		Thread.sleep(600);
		Phone.command("Back");
		assertSame(c, Phone.shown());
		assertEquals(24, c.gameState);
	}

	private static String text(InfoForm form) {
		// Each text form holds its text in the StringItem at index 0.
		return ((StringItem) form.get(0)).getText();
	}
}
