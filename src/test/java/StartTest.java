/*
 * Starts the host on the touch device and checks the first run. The splash shows, the main menu
 * draws its eight items, and the left soft key deals. The deal takes 52 from a 150 bank and lays
 * 28 cards on seven stacks and 24 in the stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The MIDlet started by the host: splash, main menu, and the first deal. */
public class StartTest {

	@Test
	public void splashThenMainMenuThenNewGameDeals() throws Exception {
		Phone.start(Phone.TOUCH);
		assertTrue(Phone.splashShown);
		assertEquals("New game\nReset bank\nHighscores\nStatistics\nSet theme\nHelp\nRules\nAbout\n",
				Phone.screen());

		Phone.key(Phone.LEFT_SOFT);
		SolitaireCanvas c = Phone.canvas();
		assertEquals(2, c.gameState);
		assertEquals(150 - 52, SolitaireCanvas.vegasBank);
		assertTrue(Phone.said().startsWith("Hint: You can either drag and drop cards"));
		Hashtable dealt = new Hashtable();
		for (int n = 1; n <= 7; n++) {
			assertEquals("face-up cards on stack " + n, 1, Phone.count(c.stacks[n - 1]));
			assertEquals("turned-down cards on stack " + n, n - 1, Phone.count(c.backStacks[n - 1]));
			for (int k = 0; k < n; k++) {
				// Cards go in as Hashtable keys, so a card dealt twice counts once.
				dealt.put(k == 0 ? c.stacks[n - 1][0] : c.backStacks[n - 1][k - 1], "");
			}
		}
		assertEquals(24, c.stockCards.size());
		for (int i = 0; i < 24; i++) {
			dealt.put(c.stockCards.elementAt(i), "");
		}
		assertEquals("different cards dealt", 52, dealt.size());
	}
}
