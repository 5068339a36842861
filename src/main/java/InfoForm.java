/*
 * Shows one of three fixed text screens, chosen by the exact title string passed to the
 * constructor: help, rules, or about with the version read from the application descriptor. The
 * help text differs depending on whether the game canvas reports pointer support. The form records
 * its creation time, and commandAction measures each Back press against it. Only a press arriving
 * more than 500 ms after the form was built returns to the game canvas through the Solitaire
 * midlet.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class InfoForm extends Form implements CommandListener {
	
	/**
	 * Midlet that owns the canvas; used both to choose the help text and to return to play.
	 */
	private final Solitaire game;
	
	private Command backCommand;
	/**
	 * startTime is set once in the constructor, while endTime is overwritten on every command, so
	 * each press is measured from the form's creation rather than from the previous press.
	 */
	private Date startTime, endTime;
	
	/**
	 * Any title other than Help, Rules or About leaves the form with no text, but it still gets a
	 * Back command.
	 */
	InfoForm(Solitaire midlet, String title, int type) {
		super(title);
		game = midlet;

		startTime = new Date();
		
		// compareTo is case-sensitive, so a title of "help" would match none of the branches.
		if (title.compareTo("Help") == 0) {
			// Touch devices get drag-and-drop instructions; other devices get the joystick and key
			// mapping.
			if (game.gameCanvas.pointerSupported()) {
				append("Either drag and drop cards to move them, or click on a" +
						" card to select it and then click on the pile to move" +
						" it to.\n\nClick on the back of the deck pile (the " +
						"\"sink\") to turn over three cards\n\nClick and drag" +
						" the top card from the turned over deck cards (the " +
						"\"sluff\") to move it to the four aces piles or onto the " +
						"seven stacks of cards on the table. \n\nClick and " +
						"drag cards from the botton of the seven stacks onto " +
						"the four aces piles\n");
			} else {
				append(
					"KEYS:\n\n" +
					"Joystick Left and Right: Move through the \"sink\", \"sluff\", " +
					"and 7 stacks of cards on the table.\n\n" +
					"Joystick Up and Down: Select cards in a table stack\n\n" +
					"Joystick Center or *: Find the best move\n\n" +
					"#:Select or deselect cards to move amongst the \"sluff\"," + 
					" and move them"
				);
			} 
		} else if (title.compareTo("Rules") == 0) {
			append(
					"   The object of the game is to build up a suit pile for " +
					"each suit, starting with the Ace of the suit and ending with " +
					"the King.\n" +
					"   The suit piles can be built up from the table, which consists " +
					"of seven stacks of cards,  and from the deck, which is in the " +
					"upper left corner of the screen. Cards that have been added to " +
					"the suit piles cannot be brought back into play again. " +
					"Cards from the deck and from the table can also be moved onto " +
					"seven table stacks, provided they are stacked in alternating " +
					"color and descending order. For instance, the 10 of spades can " +
					"be stacked onto the J of Diamonds or Hearts. A stack of several " +
					"cards on the table can be moved together onto another card or " +
					"stack of cards on the table. If a move uncovers a turned down " +
					"card, that card gets turned over. Only Kings can be moved to " +
					"blank spaces.\n" +
					"   The deck cards are in the upper left corner of the screen and " +
					"are turned over three at a time. The top card of the turned over " +
					"cards can be played onto the four suit piles or the seven table " +
					"stacks.\n" +
					"   Also included is Vegas Rules Solitaire. In Vegas Rules, you are " +
					"given a bank of $150 from which to make your fortune. " +
					"Each deck costs $52 and you win $5 each time you add a card to " +
					"an suit stack. Each time you click \"Reset bank\" a new Vegas Bank " +
					"opens. Each Vegas Bank can only appear in the highscore list " +
					"once, but the score will be updated at the end of each hand " +
					"if it increases.\n"
				); 
		} else if (title.compareTo("About") == 0) {
			// product name and version
			String version = midlet.getAppProperty("MIDlet-Version");
			append(
					"Phantom Solitaire 2\n\n" +
					"v" + version + "\n\n" +					
					"By Example Games" + "\n\n" +
					"Copyright Example Games 2009" + "\n\n" +
					"For support, please e-mail support@" + 
					"examplegames.example"
				);			
			}
			
			// The command and listener are added after the branches, so every form, whatever its
			// title, can be left.
			backCommand = new Command("Back", Command.BACK, 2);
			addCommand(backCommand);
			setCommandListener(this);
	}
	
	/**
	 * This method implements CommandListener, and detects input from the user.
	 */

	public final void commandAction(Command c, Displayable d) {
		
		endTime = new Date();
		// Example: a form created at 1000 ms with Back pressed at 1300 ms gives a diff of 300,
		// which is ignored; a press at 1600 ms gives 600 and returns to the canvas.
		long diff = endTime.getTime() - startTime.getTime();
		System.out.println("begin end " + startTime.getTime() + " " 
				+ endTime.getTime()); 
		System.out.println("diff " + diff); 

		// Commands other than backCommand do nothing here.
		if ((c == backCommand) && (diff > 500))
			// ignore a Back pressed within 500 ms of opening the form
		    game.showCanvas();
	}
	
}
