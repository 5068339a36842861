import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Deck {
	
	/* The cards array is an array of "cards," each of which is a
	 * 6-element Vector containing the card's suit (String), label (String),
	 * low rank (Integer; 2-10, 1 if an ace), high rank (Integer; 2-10, 11 if a 
	 * Jack, 12 if a Queen, 13 if a King, 1 if an Ace), a color (Integer; 0 for 
	 * diamonds and hearts, 1 for clubs and spades), and an icon graphic (Image).
	 */
	private Vector cards[] = new Vector[52];
	
	protected Vector shuffled[];
	/**
	 * Static, so every Deck shares one deal position, and constructing any Deck resets it to 0.
	 */
	private static int dealIndex;
	
	
	/**
	 * This Hashtable cardsByName has 52 entries. The keys are strings of the form
	 * LABEL + SUIT, as in "Qhearts," which is the name of the corresponding card.
	 * The values are the vectors that represent the cards, as discussed above.
	 */
	public static Hashtable cardsByName;

	
	Random random = new Random();
	
	
	/**
	 * The constructor method simply calls the init() method, which creates cards[].
	 */
	public Deck() {
		init();
	}
	
	
	/**
	 * This method creates the cards[] array, and initializes each of its elements
	 * 
	 * PRE: none
	 * POST: N = 52, so cards is length N, each element of cards is initialized,
	 * the deal index is reset and the shuffled deck is created
	 */
	private void init() {
		
		dealIndex = 0;

		// Static and replaced by each new Deck, so earlier decks' card vectors drop out of it.
		cardsByName = new Hashtable(52);
		String suits[] = {"clubs", "diamonds", "hearts", "spades"};
		int colors[] = {1,0,0,1};  // 1 = black, 0 = red
		int index = 0, i = 1;
		
		/** For each suit, make the number cards 2 through 10 in a loop,
		 * then the jack, queen, king and ace.
		 */
		
		for (int j = 0; j < suits.length; j++) {   // 4 suits
			
			// First do the number cards 2 through 10
			Image cardimg = null;
			for (int x = 2; x <= 10; x++) {
				try {
					// i counts 1..52 across all suits in the order 2..10, J, Q, K, A. The clubs 2
					// is 1.png, the clubs ace is 13.png and the diamonds 2 is 14.png. If loading
					// fails, cardimg is not reset inside this loop, so the card keeps the previous
					// card's image, or null for the first card of the suit.
					cardimg = Image.createImage("/cards/" + i + ".png");
						// Note: we're assuming i will start at 1
				} catch (IOException e) {
					System.out.println("Image IO exception " + e.toString()
							+ "\n");
				}
				i++;
				String pip = x+"";
				// note that both low rank and high rank are x 
				Vector card = createCard(suits[j], pip, /*label*/
						x, /*lowrank*/
						x, /*highrank*/
						colors[j], cardimg);
				cards[index++] = card;
				cardsByName.put(pip+suits[j], card);
			}
			
			/* Then do the jack, queen, king and ace.
			 */
			
			cardimg = null; // jack
			try {
				cardimg = Image.createImage("/cards/" + i + ".png");
						// Note: we're assuming i will start at 1
			} catch (IOException e) {
				System.out.println("Image IO exception " + e.toString() + "\n");
			}
			i++;
			Vector jcard = createCard(suits[j], "J", // label
					10, // lowrank
					11, // highrank
					colors[j], cardimg);
			cards[index++] = jcard;

			cardimg = null; // queen
			try {
				cardimg = Image.createImage("/cards/" + i + ".png");
						// Note: we're assuming i will start at 1
			} catch (IOException e) {
				System.out.println("Image IO exception " + e.toString() + "\n");
			}
			i++;
			Vector qcard = createCard(suits[j], "Q", // label
					10, // lowrank
					12, // highrank
					colors[j], cardimg);
			cards[index++] = qcard;

			cardimg = null; // king
			try {
				cardimg = Image.createImage("/cards/" + i + ".png");
						// Note: we're assuming i will start at 1
			} catch (IOException e) {
				System.out.println("Image IO exception " + e.toString() + "\n");
			}
			i++;
			Vector kcard = createCard(suits[j], "K", // label
					10, // lowrank
					13, // highrank
					colors[j], cardimg);
			cards[index++] = kcard;
			
			cardimg = null; // ace -> bottom number, 1
			try {
				cardimg = Image.createImage("/cards/" + i + ".png");
						// Note: we're assuming i will start at 1
			} catch (IOException e) {
				System.out.println("Image IO exception " + e.toString() + "\n");
			}
			i++;
			Vector acecard = createCard(suits[j], "A", // label
					1, // lowrank
					1, // highrank
					colors[j], cardimg);
			cards[index++] = acecard;

			
			// Store the non-numeric cards in the hashtable with the right keys
			
			cardsByName.put("J"+suits[j], jcard);
			cardsByName.put("Q"+suits[j], qcard);
			cardsByName.put("K"+suits[j], kcard);			
			cardsByName.put("A"+suits[j], acecard);
		}
		
		// pregenerate the shuffled array
		shuffled = shuffle(cards);	
	}
	
	
	/**
	 * Creates a card 6-vector.
	 * 
	 * @param vSuit, vLabel, vLowRank, vHighRank, vColor, and vIcon are the
	 * parameters that will be set in the vector (The card).
	 * PRE: The parameters must match the description of the card. See above for
	 * details.
	 * @return a 6-vector with the appropriate values
	 */
	private static Vector createCard(String vSuit, String vLabel, int vLowRank, int vHighRank, int vColor, Image vIcon) {
		Vector r = new Vector(4);
		
		r.addElement(vSuit);
		r.addElement(vLabel);
		r.addElement(new Integer(vLowRank));
		r.addElement(new Integer(vHighRank));
		r.addElement(new Integer(vColor));
		r.addElement(vIcon);
		return r;
	}

	/**
	 * This method returns the cards in random order in a new array.
	 * 
	 * POST: the given array has been overwritten while drawing cards from it
	 */
	private Vector[] shuffle(Vector[] cards) {
		Vector shuffled[] = new Vector[52];
		
		int counter = 52; 
		int index = 0;
		int random;
		
		while (counter > 0) {
			random = randomIndex(counter);
			shuffled[index] = cards[random];
			// The last undrawn card moves into the slot just taken, so slots 0..counter-2 still
			// hold exactly the undrawn cards. This leaves the caller's cards array scrambled, with
			// duplicate entries.
			cards[random] = cards[counter - 1];
			counter --;
			index ++;
		}
		
		return shuffled;
	}
		
	
	/**
	 * This method is here so that the game needn't know about the cards' internal structure.
	 * @param card is one of cards[]
	 * @return the card's icon.
	 */
	protected static Image getImage(Vector card) {
		return (Image)card.elementAt(5);
	}
	
	/**
	 * helper method to calculate a random index
	 */
	private int randomIndex(int length){
		int rand = random.nextInt();
		// The mask treats the random int as unsigned, and multiplying by length then shifting
		// right 32 maps it into 0..length-1. For length 52, rand 0 gives 0 and rand -1
		// (0xFFFFFFFF) gives 51.
		return (int) (((rand & 0xFFFFFFFFL) * length) >> 32);
	}

	/**
	 * get the next card by moving the index
	 */
	public final Vector nextCard() {
		// After 52 calls this throws ArrayIndexOutOfBoundsException; only a new Deck resets the
		// index.
		return shuffled[dealIndex++];
	 }

	/**
	 * get the rank of the card 
	 * PRE: card is one of cards[]
	 * @return the rank of the card 
	 */
	public static int getRank(Vector card) {
		// This returns the high rank, so the ace gives 1 and the king gives 13.
		return Integer.parseInt(card.elementAt(3).toString());
	} 
		
	/**
	 * get the suit of the card
	 * PRE: card is one of cards[]
	 * @return the suit of the card
	 */
	public static String getSuit(Vector card) {
		return (String)card.elementAt(0);
	} 
	
	/**
	 * get the label of the card
	 * PRE: card is one of cards[]
	 * @return the label of the card
	 */
	public static String getLabel(Vector card) {
		return (String)card.elementAt(1);
	} 
	
	/**
	 * check whether two cards have the same color
	 * PRE: card1 and card2 are in cards[]
	 * @return true if both cards have the same color
	 */
	public static boolean sameColor(Vector card1, Vector card2) {
		if ((Integer.parseInt(card1.elementAt(4).toString())) == (Integer.parseInt(card2.elementAt(4).toString())))
			return true;
		else
			return false;
	} 
	
}
