/*
 * Runs a solitaire game as a MIDP MIDlet. The constructor builds the game canvas and a
 * background-picker list, and a thread started from startApp shows a first screen, loads
 * statistics and offers Continue when a saved game exists. All persistence goes through one
 * colon-separated string in record 1 of a shared static record store. saveGame writes its fields
 * by position, and loadGame, loadStats, hasSavedGame and the trial methods read them back by the
 * same positions. Pausing or destroying saves and closes the store unless the canvas's saved state
 * is 23, and picking a background swaps the canvas's theme images and returns to the canvas.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Solitaire extends MIDlet implements CommandListener, Runnable {

    /**
     * Holds the InfoForm created by showMessage; showCanvas clears it so the form can be garbage
     * collected.
     */
    public InfoForm messageScreen = null;
    public SolitaireCanvas gameCanvas = null;
    public boolean colorDisplay = false;
    /**
     * When true, run counts launches in field 19 of the record and shows the trial-over screen
     * once the count passes maxTrials.
     */
    public boolean trialMode = false;

    private Deck cardCodec = new Deck();
    /**
     * Zero-length payload that setRecord writes when given a null or empty string.
     */
    private static final byte[] emptyBytes = new byte[0];

    /**
     * Shared by every instance; null means closed, and openOrCreateStore opens it lazily.
     */
    protected static RecordStore recordStore = null;
    /**
     * Tracks whether openStore succeeded; each reader checks it first, and closeStore resets it.
     */
    protected static boolean storeOpen = false;

    /**
     * Launch counter persisted as field 19; saveGame writes its current value into every save.
     */
    public static int trialCount = 0;
    public static int maxTrials = 5;

    /**
     * Persisted as field 32 and restored by loadStats.
     */
    public static boolean savedFlag = false;


    Command backCommand = null;
    public List colorList;

    /**
     * Builds the canvas once and the background list. The order of list entries matters because
     * commandAction stores the selected index as themeIndex, and the first themeCount entries map
     * to numbered image files.
     */
    public Solitaire() {

        colorDisplay = Display.getDisplay(this).isColor();

        if ( gameCanvas == null )
            gameCanvas  = new SolitaireCanvas( this, Display.getDisplay( this ), "" );


        colorList = new List("Set background" , List.IMPLICIT);

        colorList.append("Ocean", loadImage("/water_icon.png"));
        colorList.append("Psychedelic", loadImage("/pattern_icon.png"));

        colorList.append("Green waves", loadImage("/menu_icon.png"));

        colorList.append("Green", loadImage("/green_icon.png"));
        colorList.append("Blue", loadImage("/blue_icon.png"));
        colorList.append("Purple", loadImage("/purple_icon.png"));
        colorList.append("Red", loadImage("/red_icon.png"));
        colorList.append("Orange", loadImage("/orange_icon.png"));
        colorList.append("Yellow", loadImage("/yellow_icon.png"));

        // Selecting this command only returns to the canvas, without applying a background; see
        // commandAction.
        backCommand = new Command("Back", Command.EXIT, 7);

        colorList.addCommand(backCommand);
        colorList.setCommandListener(this);
    }


    /**
     * Setup runs on a new thread so the two-second sleep and record store I/O in run do not hold
     * the thread that calls startApp.
     */
    public void startApp() {
        startThread();
    }

    public final void startThread() {
        Thread t = new Thread(this);
        t.start();
    }


    /**
     * Order matters: trial check, then the first screen, then stats and the saved-game probe, and
     * only then state 23, so the menu appears with Continue already inserted.
     */
    public void run() {

        Displayable current = Display.getDisplay(this).getCurrent();
        // only set up the game when nothing is shown yet
        if(current == null)
        {

            if (trialMode) {

                try {
                    // A missing or short record throws here and leaves trialCount at its current
                    // value.
                    trialCount = readTrialCount();
                } catch( RecordStoreException e ) {
                } catch( Exception e ) {
                }
                System.out.println("trial number "+trialCount);
                // Example with maxTrials 5: a stored 4 becomes 5 and the game runs; a stored 5
                // becomes 6, which passes the test below and shows the trial-over screen.
                trialCount++;

                try {
                    // Rewrites field 19 in place, so this only succeeds once a record of at least
                    // 20 fields exists; failures are ignored.
                    updateTrialRecord(trialCount);
                } catch ( Exception e ) {
                }
            }

            if (trialCount>maxTrials)  { showTrialOver(); } else {

                // State 25 is painted and left on screen for two seconds before the stored data is
                // loaded.
                gameCanvas.gameState	 = 25;
                Display.getDisplay( this ).setCurrent( gameCanvas );

                gameCanvas.repaint();
                try {
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException ex) {	  }

                try {
                    // Failures are only printed, so a first run with no record keeps the canvas
                    // defaults.
                    loadStats();
                } catch (Exception ex) {
                    System.out.println("e highscores "+ex.toString());
                }

                try {
                    if ( hasSavedGame() ) {
                        // Inserted at index 0 so Continue is the first menu entry.
                        gameCanvas.menuItems.insertElementAt("Continue", 0);
                    }
                } catch (Exception ex) {
                    System.out.println("no record "+ex.toString());
                }

                gameCanvas.gameState =  23 ;
                gameCanvas.repaint();

                System.gc();
            }
        }
    }


    /**
     * Drops the message form reference before the collection hint so the form can be freed, then
     * shows the canvas, creating it if needed.
     */
    public final void showCanvas()	{
        messageScreen = null;
        System.gc();
        if ( gameCanvas == null )  gameCanvas  = new SolitaireCanvas( this, Display.getDisplay( this ), "" );

        Display.getDisplay( this ).setCurrent( gameCanvas );
    }

    /**
     * Sets state 19 before making the canvas current; a canvas created here gets the resume
     * argument.
     */
    public final void resumeGame()	{
        if ( gameCanvas == null )  gameCanvas  = new SolitaireCanvas( this, Display.getDisplay( this ), "resume" );

        setState( 19 );
        Display.getDisplay( this ).setCurrent( gameCanvas );
    }


    public void pauseApp() {
        gameCanvas.stopAnimation();

        if ("nokia".compareTo("motorola")==0) {
            gameCanvas.previousState  = gameCanvas.gameState;
            gameCanvas.gameState= 21;
        } else {
            // saveAndClose copies gameState into savedState, so after a save made in state 23 a
            // later pause or destroy skips saving.
            if (gameCanvas.savedState != 23) {
                saveAndClose();
            }
        }
    }


    public void destroyApp(boolean unconditional) {
        gameCanvas.stopAnimation();
        if (gameCanvas.savedState != 23) {
            saveAndClose();
        }
    }

    /**
     * Copies gameState into savedState before saving, so the value tested by pauseApp and
     * destroyApp reflects the last save. The store is closed even when saving fails, and errors
     * from either step are only printed.
     */
    protected final void saveAndClose() {        //Save the canvas data

            gameCanvas.savedState  = gameCanvas.gameState;
        try {
                saveGame();
            } catch( RecordStoreException e ) {
            System.out.println("5"+e.toString());
            } catch( Exception e ) {
            System.out.println("9"+e.toString());
        }


        try {
            closeStore();
        } catch( RecordStoreException e ) {
            System.out.println("6"+e.toString());
        } catch( Exception e ) {
            System.out.println("10"+e.toString());

        }
    }


    /**
     * Runs the same save-and-close path as a platform destroy, then tells the platform the MIDlet
     * has ended.
     */
    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void setState (int state)  {
        gameCanvas.gameState = state;
    }

    /**
     * Replaces the current screen with a new InfoForm on each call; showCanvas returns to the
     * game.
     */
    public final void showMessage ( String info, int type) {

        messageScreen = new InfoForm( this, info, type);

        Display.getDisplay( this ).setCurrent( messageScreen );
    }


    /**
     * Only acts when the game canvas is current. serviceRepaints forces the state 17 frame to be
     * painted before the three-second sleep blocks the calling thread.
     */
    public final void flashRepaint()	{
        if ( Display.getDisplay( this ).getCurrent().equals( gameCanvas )) {
            setState (17);
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();

            try {
                Thread.currentThread().sleep(3000);
            } catch (InterruptedException ex) {	}
        }
    }

    //Return true if there is a saved game stored
    public final boolean hasSavedGame() throws Exception {
        // Open and read failures are ignored and leave the empty string, while a split failure
        // becomes an exception. The result is true only when the record has at least 20
        // colon-separated fields, which covers fields 0 to 19.
        String savegame = "";

        if (!storeOpen) {
            try {
                openStore();
            } catch( Exception e ) {	  }
        }

        try {
            savegame = readRecord();
        } catch( Exception e ) {	  }

        Vector hsdatabase;
        try {
            hsdatabase = SolitaireCanvas.split( savegame, ":");
        } catch( Exception e ) {
            throw new Exception("");
        }

        if ( hsdatabase != null && hsdatabase.size() >= 20 ) {
            return true;
        }
        return false;
    }

    //Load the saved game parameters from the recordStore
    protected final void loadGame() throws Exception {
        // Restores the board from fields 0 to 18 and the foundation pairs from field 40 on. It
        // needs a full save in the store, since elementAt on a short record throws.
        String savegame = "";

        if (!storeOpen) {
            try {
                openStore();
            } catch( Exception e ) {
                System.out.println(e.toString());
            }
        }

        try {
            savegame = readRecord();
        } catch( Exception e ) {
            System.out.println(e.toString());
        }

        Vector hsdatabase = SolitaireCanvas.split( savegame, ":");

        // Field 0 must still parse as an integer or loading fails, but the state is then set to 2.
        gameCanvas.gameState = Integer.parseInt(hsdatabase.elementAt(0).toString());
        gameCanvas.gameState = 2;
        gameCanvas.selectedIsKing = parseBoolean(hsdatabase.elementAt(1).toString());
        gameCanvas.cardSelectedX = Integer.parseInt(hsdatabase.elementAt(11).toString());
        gameCanvas.cardSelectedY = Integer.parseInt(hsdatabase.elementAt(12).toString());
        gameCanvas.difficulty = Integer.parseInt(hsdatabase.elementAt(13).toString());
        // Grids use the rows|cols|rows format of encodeGrid; card lists use the semicolon lists of
        // encodeCards.
        gameCanvas.backStacks = decodeGrid(hsdatabase.elementAt(14).toString());
        gameCanvas.stacks = decodeGrid(hsdatabase.elementAt(15).toString());
        gameCanvas.wasteCards = decodeCards(hsdatabase.elementAt(16).toString());
        gameCanvas.stockCards = decodeCards(hsdatabase.elementAt(17).toString());
        gameCanvas.drawPile = decodeCards(hsdatabase.elementAt(18).toString());

        // each foundation is stored from field 40 on as a head element followed by its cards
        for (int i = 0; i < 4; i++) {
            // Reads field pairs 40 and 41, then 42 and 43, and so on; a foundation whose pair lies
            // past the end of the record keeps its current value.
            if ( 40 + i*2 < hsdatabase.size() && hsdatabase.elementAt(40 + i*2).toString() != null ) {
                String head = hsdatabase.elementAt(40 + i*2).toString();
                gameCanvas.foundations[i] = new Vector(13);
                gameCanvas.foundations[i].addElement(head);
                Vector cards = decodeCards(hsdatabase.elementAt(40 + i*2 + 1).toString());
                for (int j = 0; j < cards.size(); j++) {
                    gameCanvas.foundations[i].addElement(cards.elementAt(j));
                }
            }
        }

        // A record with fewer than 19 fields has already thrown from elementAt above; one with
        // exactly 19 fields fails here.
        if ( hsdatabase != null && hsdatabase.size() >= 20 ) {
            return;
        }
        throw new Exception("");
    }


    /**
     * Opens the store named sltr_bd17, creating it if absent, and does nothing when a handle is
     * already held.
     */
    private static void openOrCreateStore() throws RecordStoreException {
        if( recordStore == null )
            recordStore = RecordStore.openRecordStore( "sltr_bd17",true );
    }

    /**
     * Sets the flag first and clears it if opening fails, then deletes the store and creates it
     * again. That loses any saved game and statistics, and storeOpen stays false if the second
     * attempt also fails.
     */
    protected static void openStore() {
        storeOpen=true;
        try {
            openOrCreateStore();
        } catch ( RecordStoreException e) { storeOpen = false;  }

        // store could not be opened: delete it and create it again
        if (! storeOpen) {
            try {
                RecordStore.deleteRecordStore("sltr_bd17");
                openOrCreateStore();
                storeOpen = true;
            } catch ( RecordStoreException e) {
            }
        }
    }

    /**
     * Clears the handle and flag only after a successful close, so the next access reopens the
     * store.
     */
    protected static void closeStore() throws RecordStoreException {
        if( recordStore != null ) {
            recordStore.closeRecordStore();
            recordStore = null;
            storeOpen = false;
        }
    }

    /**
     * A null or empty string is stored as a zero-length record; the store must already be open.
     */
    protected static void addRecord(String str) throws RecordStoreException {
        if ( str==null || str.length() == 0 ) {
            recordStore.addRecord( null, 0, 0 );
        } else {
            byte[] bytes = str.getBytes();
            recordStore.addRecord( bytes, 0, bytes.length );
        }
    }

    /**
     * Overwrites an existing record; empty input writes the zero-length emptyBytes.
     */
    protected static void setRecord(int recordNumber, String str) throws RecordStoreException {
        if ( str == null || str.length() == 0 ) {
            recordStore.setRecord( recordNumber, emptyBytes, 0, 0 );
        } else {
            byte[] bytes = str.getBytes();
            recordStore.setRecord( recordNumber, bytes, 0, bytes.length );
        }
    }

    /**
     * Reads record ID 1, the only record the game writes. getRecord throws if that record does not
     * exist, and callers then keep an empty string.
     */
    protected static String readRecord() throws RecordStoreException {
        byte[] rec = recordStore.getRecord( 1 ); //Read record from slot 1

        if ( rec == null || rec.length==0 )  return "";

        String recStr = new String( rec );
        return recStr;
    }

    /**
     * Each card becomes Deck.getLabel plus Deck.getSuit plus a semicolon, and the last semicolon
     * is cut. Two cards give label1suit1;label2suit2, and an empty or null vector gives an empty
     * string.
     */
    protected final String encodeCards(Vector cards) {

        String encoded ="";

        if ( cards==null || cards.size()==0) return encoded;

        for (int i=0 ;i<cards.size();i++)	{

            Vector v = (Vector) cards.elementAt(i);
            encoded += Deck.getLabel(v)  + Deck.getSuit(v) +";" ;

        }

        encoded =  encoded.substring(0, encoded.length()-1);

        return encoded;
    }
    /**
     * True only for the exact text true; any other text, including True, gives false.
     */
    protected static boolean parseBoolean ( Object obj   ) {
        if (obj.toString().compareTo("true")==0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reverse of encodeCards: each semicolon-separated name is looked up in Deck.cardsByName and
     * added in order; an empty string gives an empty vector.
     */
    protected final Vector decodeCards(String encoded) {

        Vector cards = new Vector(8);

        if (encoded.compareTo("")!=0) {

            Vector names = SolitaireCanvas.split( encoded, ";"   );

            for (int i=0 ;i<names.size();i++)	{

                Vector v = (Vector) Deck.cardsByName.get(names.elementAt(i));

                cards.addElement(v);

            }
        }
        return  cards;
    }

    /**
     * Returns null when Image.createImage throws IOException, so callers and the list entries must
     * accept a missing image.
     */
    public static Image loadImage( String path ) {
        Image preloadImage  = null;

        try {
            preloadImage = Image.createImage( path   );
        } catch (IOException e) {
        }


        return preloadImage;
    }

    // encodes rows and columns, then each row's cards separated by "|"
    protected final String encodeGrid(Vector[][] vectors) {

        if ( vectors==null || vectors.length==0) return "";

        String encoded = "" + vectors.length
                ;

        // The column count is taken from the last row, so every row is expected to have that
        // length.
        encoded +="|"+ vectors[vectors.length-1].length
        ;

        // Example: a 2 by 2 grid with one empty cell gives 2|2|a;null|b;c, where a, b and c stand
        // for card names.
        for (int i=0 ;i<vectors.length;i++)	{

            // Each pass copies the string built so far, appends this row's names and stores it
            // back without the trailing semicolon.
            String row = encoded+"|";
            for (int  j=0 ;j<vectors[i].length;j++)	{

                if (  vectors[i][j] != null ) {

                    Vector v = vectors[i][j];
                    row += Deck.getLabel(v)+Deck.getSuit(v)+";";
                } else {
                    row += "null"+";";
                }
            }

            encoded = row.substring(0, row.length()-1);
        }

        return encoded;
    }

    /**
     * Splits on |; once the two dimension fields are removed, element i is row i. Each cell gets
     * the Deck.cardsByName entry for its name, and null cells stay null. A row or cell beyond the
     * stated dimensions throws ArrayIndexOutOfBoundsException.
     */
    protected final Vector[][] decodeGrid(String encoded) {

        Vector array = SolitaireCanvas.split( encoded, "|"  );

        // the first two elements give the grid's dimensions
        Vector[][] obtainedVectors = new Vector[Integer.parseInt(array.elementAt(0).toString())][Integer.parseInt(array.elementAt(1).toString())];
        // Removes index 0 twice because the second element shifts down after the first removal.
        array.removeElementAt(0);
        array.removeElementAt(0);

        for (int i=0 ;i<array.size();i++)	{

            String row = array.elementAt(i).toString();
            Vector cols = SolitaireCanvas.split( row, ";"  );

            for (int  j=0 ;j<cols.size();j++)	{

                String p = cols.elementAt(j).toString();

                if (p.compareTo("null") !=0) {
                    obtainedVectors[i][j] = (Vector) Deck.cardsByName.get( p  );
                }
            }

        }

        return obtainedVectors;
    }


    //Save the game parameters to the recordStore
    protected final void saveGame() throws Exception {
        // Nothing is saved while the game is in state 14.
        if ( gameCanvas.gameState  == 14 )   return;
        if ( !storeOpen ) {
            try {
                openStore();
            } catch( Exception e ) {
                System.out.println(e.toString());
            }
        }

        // Field layout: 0 to 13 scalar canvas values, 14 and 15 grids, 16 to 18 card lists, 19
        // trial count, 20 bank, 21 date, 22 to 26 scores, 27 to 31 names, 32 to 39 flags,
        // statistics and theme, then two fields per foundation from 40. The readers depend on
        // these positions.
        String savegame = gameCanvas.gameState
                +":"+gameCanvas.selectedIsKing
                +":"+gameCanvas.moveRecorded
                +":"+gameCanvas.undoType
                +":"+gameCanvas.undoStack
                +":"+gameCanvas.undoCard
                +":"+gameCanvas.undoTarget
                +":"+gameCanvas.undoSourceCard
                +":"+gameCanvas.undoCount
                +":"+gameCanvas.turnedCard
                +":"+gameCanvas.dirty
                +":"+gameCanvas.cardSelectedX
                +":"+gameCanvas.cardSelectedY
                +":"+gameCanvas.difficulty
                +":"

                ;

        savegame += encodeGrid(gameCanvas.backStacks)+":";
        savegame += encodeGrid(gameCanvas.stacks)+":";

        savegame += encodeCards(gameCanvas.wasteCards)+":";
        savegame += encodeCards(gameCanvas.stockCards)+":";
        savegame += encodeCards(gameCanvas.drawPile)+":";


        savegame += trialCount+":";

        savegame += SolitaireCanvas.vegasBank + ":"   ;
        savegame += SolitaireCanvas.today() + ":"   ;

        // Scores beyond five are dropped and fewer than five are padded with null, so exactly five
        // score fields are written.
        int numScores = gameCanvas.highscores.size();
        if ( numScores>5 ) numScores = 5;  // at most five highscores are saved
        for (int i = 0; i < numScores; i++) {
            savegame += gameCanvas.highscores.elementAt(i)!=null?gameCanvas.highscores.elementAt(i)+":":"null:";
        }
        if ( gameCanvas.highscores.size()<5 ) {
            for (int i = 0; i < 5-gameCanvas.highscores.size(); i++) {
                savegame += "null:";
            }
        }



        // Writes the score count of names and pads by the name count, so fields 27 to 31 stay
        // aligned only when highscoreNames is as long as highscores.
        for (int i = 0; i < numScores; i++) {
            savegame += gameCanvas.highscoreNames.elementAt(i)!=null?gameCanvas.highscoreNames.elementAt(i)+":":"null:";
        }
        if ( gameCanvas.highscoreNames.size()<5 ) {
            for (int i = 0; i < 5-gameCanvas.highscoreNames.size(); i++) {
                savegame += "null:";
            }
        }


        savegame += savedFlag+":";


        savegame += gameCanvas.gamesWon + ":"   ;
        savegame += gameCanvas.gamesLost + ":"   ;
        savegame += gameCanvas.winStreak + ":"   ;
        savegame += gameCanvas.bestWinStreak  + ":"  ;
        savegame += gameCanvas.highscoreSlot+":";

        savegame += gameCanvas.gameWon+":";

        savegame += SolitaireCanvas.themeIndex+":";

        // The head element is removed so encodeCards sees only cards, then a head made from the
        // first card's suit is put back. Each foundation is written as the head text followed by
        // the card list, the order loadGame reads.
        for (int i = 0; i < gameCanvas.foundations.length; i++ ) {

            if ( gameCanvas.foundations[i]!=null ) {
                String t = gameCanvas.foundations[i].elementAt(0).toString();
                savegame +=  t+":";
                gameCanvas.foundations[i].removeElementAt(0);

                t = encodeCards(gameCanvas.foundations[i]);
                gameCanvas.foundations[i].insertElementAt(Deck.getSuit((Vector) gameCanvas.foundations[i].elementAt(0)), 0);
                savegame +=  t+":";

            }

        }

        // Pads with null fields when fewer than four foundations exist.
        int loopLimit = 4 - gameCanvas.foundations.length;
        for (int  j = loopLimit; j>0;j--)	{
            savegame +=  "null:";
        }


        savegame =  savegame.substring(0, savegame.length()-1);

        try
        {		 //Replace the first record in recordStore, or add it if there is none
            // A next record ID above 1 means a record was already added, so record 1 is
            // overwritten; in a fresh store the record is added and gets ID 1.
            if ( storeOpen &&  recordStore.getNextRecordID() > 1 )
                setRecord( 1, savegame);
            else
            {
                addRecord(savegame);
            }
        }
        catch( RecordStoreException e ) {
            throw new Exception("test e "+e.toString());
        }
    }

    /**
     * Rewrites only field 19 and leaves the rest of the record as read. It needs at least 20
     * fields: setElementAt at index 19 throws otherwise, and that is reported as a plain
     * exception.
     */
    protected final void updateTrialRecord(int newTrialCount) throws Exception {
        String savegame = "";

        if (!storeOpen) {
            try {
                openStore();
            } catch( Exception e ) {	  }
        }

        try {
            savegame = readRecord();

        } catch( Exception e ) {	  }

        String newsavegame = "";

        Vector hsdatabase;
        try {
            hsdatabase  = SolitaireCanvas.split( savegame, ":");

            // field 19 holds the trial count
            hsdatabase.setElementAt( new Integer(newTrialCount), 19);

            for (int i = 0; i < hsdatabase.size(); i++ ) {
                // Integer and String elements are both joined through toString.
                newsavegame +=   hsdatabase.elementAt(i).toString()+":";

            }

            newsavegame =  newsavegame.substring(0, newsavegame.length()-1);

            if ( storeOpen &&  recordStore.getNextRecordID() > 1 ) {
                setRecord( 1, newsavegame);
            }  else {
                addRecord(newsavegame);
            }
        } catch( Exception e ) {
            throw new Exception("");

        }

        if ( hsdatabase==null ||  hsdatabase.size()<20 /* ensure all fields are there */ ) {
            throw new Exception("");
        }

    }


    /**
     * Returns field 19 of the record as an int; a missing record, too few fields or non-numeric
     * text all raise an exception, which run ignores.
     */
    protected final int readTrialCount() throws Exception {

        String savegame = "";

        if (!storeOpen) {
            try {
                openStore();
            } catch( Exception e ) {	  }
        }

        try {
            savegame = readRecord();

        } catch( Exception e ) {	  }


        int trialcount = 0;
        try {
            Vector hsdatabase = SolitaireCanvas.split( savegame, ":");
            trialcount = Integer.parseInt(  hsdatabase.elementAt(19).toString());
        } catch( Exception e ) {
            throw new Exception("");

        }

        return trialcount;


    }




    /**
     * Drops the old canvas and shows a new one created with the Trial over argument.
     */
    public final void showTrialOver()
    {
        gameCanvas = null;
        gameCanvas = new SolitaireCanvas( this, Display.getDisplay( this ), "Trial over" );

        Display.getDisplay( this ).setCurrent( gameCanvas );

    }

    // reads the bank, highscores, statistics and theme (fields 20 to 39)
    protected final void loadStats() throws Exception {


        // Open and read failures are only printed. The field reads below throw on a record shorter
        // than 40 fields or on non-numeric text, and run catches that.
        if (!storeOpen) {
            try {
                openStore();
            } catch( Exception e ) {
                System.out.println("e1 "+e.toString());
            }
        }

        String savegame =  "";

        try {
            savegame = readRecord();
        } catch( Exception e ) {
            System.out.println("e2 "+e.toString());
        }


        Vector hsdatabase = SolitaireCanvas.split( savegame, ":");

        // vegasBank and themeIndex are static on SolitaireCanvas, so they outlive any single
        // canvas.
        String tbank = hsdatabase.elementAt(20).toString();
        SolitaireCanvas.vegasBank = Integer.parseInt( tbank );

        // Scores load only into an empty list, so a second call does not append duplicates; null
        // placeholders are skipped, which can leave the lists shorter than five.
        if (gameCanvas.highscores.size()==0 ) {
            for (int i = 0; i < 5; i++) if    (hsdatabase.elementAt(22+i).toString().compareTo("null")!=0) gameCanvas.highscores.addElement(hsdatabase.elementAt(22+i).toString());
            for (int i = 0; i < 5; i++) if    (hsdatabase.elementAt(27+i).toString().compareTo("null")!=0) gameCanvas.highscoreNames.addElement(hsdatabase.elementAt(27+i).toString());
        }

        savedFlag =parseBoolean(hsdatabase.elementAt(32).toString());
        gameCanvas.gamesWon =  Integer.parseInt(hsdatabase.elementAt(33).toString());
        gameCanvas.gamesLost =  Integer.parseInt(hsdatabase.elementAt(34).toString());
        gameCanvas.winStreak =  Integer.parseInt(hsdatabase.elementAt(35).toString());
        gameCanvas.bestWinStreak =  Integer.parseInt(hsdatabase.elementAt(36).toString());
        gameCanvas.highscoreSlot =  Integer.parseInt(hsdatabase.elementAt(37).toString());
        gameCanvas.gameWon = parseBoolean(hsdatabase.elementAt(38).toString());

        SolitaireCanvas.themeIndex = Integer.parseInt(hsdatabase.elementAt(39).toString());
        System.out.println("color "+SolitaireCanvas.themeIndex );
    }


    /**
     * Synchronized so commands are handled one at a time. The Back command only shows the canvas
     * again; any other command applies the selected list entry.
     */
    public synchronized void commandAction(Command c, Displayable s) {
        if (s== colorList  ) {
            System.out.println("com "+c.getLabel());
            if (c != backCommand) {

                if (SolitaireCanvas.themeIndex<SolitaireCanvas.themeCount )      if ( gameCanvas.backImage != null)  gameCanvas.backImage = null;

                gameCanvas.cardImage = null;
                gameCanvas.cardImageAlt = null;

                SolitaireCanvas.themeIndex = colorList.getSelectedIndex();
                // Entries below themeCount load three images, so index 0 loads /s1_back.png,
                // /s1_card.png and /s1_card2.png; the other entries leave the card images null.
                if (colorList.getSelectedIndex()<SolitaireCanvas.themeCount ) {
                    // theme image files are numbered from 1
                    gameCanvas.backImage = loadImage("/s"+(colorList.getSelectedIndex()+1)+"_back.png");
                    gameCanvas.cardImage = loadImage("/s"+(colorList.getSelectedIndex()+1)+"_card.png");
                    gameCanvas.cardImageAlt = loadImage("/s"+(colorList.getSelectedIndex()+1)+"_card2.png");

                }

                // Returns to state 2 unless the last save was made in state 23 or the canvas
                // reports bankReset, in which case state 23 is shown.
                if ( gameCanvas.savedState != 23 && !gameCanvas.bankReset ) {
                    gameCanvas.gameState = 2;
                } else {
                    gameCanvas.gameState = 23;
                }
            }
            Display d = Display.getDisplay(this);

            d.setCurrent(gameCanvas);

        }


    }
}
