/*
 * Runs the flow around each race round and keeps the score boards behind it, all through static
 * state shared with the menu and the game screen. startGame stores the race settings and, on a
 * restart, calls beginRound, which shows a round intro and starts a worker thread. After two
 * seconds that thread calls endGame to hand over to the game, or it resolves the round at once
 * with endRound if the player skipped it. endRound turns a finished round into qualifying
 * positions, bonus points and ranks, and handleKey then walks the result screens toward the next
 * level or the final high score list. High scores, saved games and settings live in record stores,
 * each as one record of DataOutputStream fields read back in the order they were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameController extends Screen implements Runnable {
  /**
   * The current intro thread. run compares the running thread with this field, so setting it to
   * null or to a newer thread makes an older thread stop without touching the round; volatile so
   * that change is seen across threads.
   */
  private static volatile Thread worker;
  public static Game game;
  
  /* ************************************************************************
   * CONSTANTS                                                              *
   * ************************************************************************/

  public static final byte[] weights = {10,8,6,5,4,3,2,1};
  /**
   * Default time per level in milliseconds, used as the only entry of a level's time table when
   * its record store cannot be read; formatTime shows 92200 as 01:32.2.
   */
  public static final int[] levelTimes = {92200,74500,115600,108700,96800,
    99000,118400,117100};
  
  /* ************************************************************************
   * FONTS FOR DRAWING TEXT                                                 *
   * ************************************************************************/
  
  public static Font titleFont;
  public static Font boldFont;
  public static Font smallFont;
  public static Font accentFont;
  
  /* ************************************************************************
   * A CONTROLLER STATE AND GAME STATE                                      *
   * ************************************************************************/ 
  
  public static String[] names;
  /**
   * The screen shown, one of the STATE_ constants below; paintScreen and handleKey both switch on
   * it.
   */
  public static int state;
  public static int seed;
  /**
   * Passed to Game.start together with stage and level.
   */
  public static int laps;
  public static int level;
  public static int gameSpeed;
  /**
   * Variant 0 starts at stage 0 and ends on a per level time table, other variants start with
   * qualifying, and loading a saved game sets 2.
   */
  public static int variant;
  /**
   * The round the worker plays next, using the same numbers as the states: 0, STATE_QUALIFYING or
   * STATE_SEMIFINAL. endRound reads it to decide how to score the round.
   */
  public static int stage;
  public static boolean needsRefresh;
  public static boolean hintsOn;
  /**
   * Set by the right soft key during a qualifying intro; run polls it to resolve the round without
   * playing it.
   */
  public static boolean quitRequested;
  /**
   * Set by endGame and cleared by endRound, startGame and a loaded game; update checks it before
   * anything else.
   */
  public static boolean gameEnded;
  /**
   * True only while pauseGame shows the high score list, which makes syncScores load for viewing
   * and disables several keys.
   */
  public static boolean paused;
  public static boolean musicOn;
  
  // The player's row in the high scores list
  public static int hilightedRow;
  /**
   * Copy of hilightedRow kept by pauseGame so the earlier screen can be restored.
   */
  public static int savedHilight;
  
  // An image for the Win screen
  public static Image winImage;

  // The high scores
  public static Vector entryNames;
  /**
   * Parallel lists: element i of entryNames belongs to element i of entryScores, ordered best
   * first, at most 8 entries.
   */
  public static Vector entryScores;
  public static Vector savedNames;
  /**
   * The lists shown before pausing, restored by pauseGame(false).
   */
  public static Vector savedScores;
  
  // Screen state saved while the game is paused
  public static int savedState;

  //The associated screen
  public static GameController instance;
  
  static {
    // accentFont and smallFont share the same plain font.
    titleFont = MainCanvas.titleFont;
    boldFont = MainCanvas.boldFont;
    smallFont = MainCanvas.plainFont;
    accentFont = MainCanvas.plainFont;
  }
    
  public GameController() {
    // The associated screen
    instance = this;
    // Load player names from resources
    names = new String[8];
    // Computer names come from strings 10 to 17; names[0] is replaced by the player name in
    // startGame, so index 0 always pairs with the player's piece.
    for (int i=7;i>=0;--i) names[i] = Resources.getString(10+i);
    // Create the game engine
    game = new Game();
    needsRefresh = false;
    gameEnded = false;
    paused = false;
  }

  /* ************************************************************************
   * THE MAIN ACTION                                                        *
   * ************************************************************************/
  
  // Screen state
  private static final int STATE_MENU = 0;
  private static final int STATE_QUALIFYING = 1;
  private static final int STATE_SEMIFINAL = 2;
  private static final int STATE_FINAL = 3;
  private static final int STATE_TABLE = 4;
  private static final int STATE_PAUSED = 5;
  private static final int STATE_WIN = 6;

  
  /* ************************************************************************
   * UTILITY ROUTINES                                                       *
   * ************************************************************************/

  public static final void switchState(final int newState) {
    // Clearing the worker first stops a running intro from starting the game after the menu has
    // taken over.
    stopWorker();
    MenuScreen.open(newState);
  }
  
  public static final void returnToMenu() {
    needsRefresh = false;
    // Screen 0 is passed to MenuScreen.open; needsRefresh is cleared so no pending refresh
    // outlives the race.
    switchState(0);
  }
  
  // Start the entire race
  public static final void startGame(final int variant_, final String playerName,
                            final int seed_, final int laps_, final int level_,
                            final boolean restart) {
    needsRefresh = false;
    gameEnded = false;
    // Store the variant and seed so we can restore it later
    variant = variant_;
    names[0] = playerName;
    seed = seed_;
    laps = laps_;
    level = level_;
    // Seeding before the first round makes the same seed replay the same race setup.
    Game.setSeed(seed);
    if (restart) {
      // With restart false the settings are only stored, which lets saveOrLoadGame restore a
      // championship without starting a round.
      if (variant==0) stage = 0; else stage = STATE_QUALIFYING;
      beginRound();
      needsRefresh = true;
    }
  }
  
  // Stop the worker thread because we are switching screens
  public static final void stopWorker() {
    // Tell the worker thread to abandon gracefully and reset game
    worker = null;
    // Also resets the engine, so any switch of screens discards the race in progress.
    Game.reset();
  }

  // Load the win image
  public static final void loadWinImage() {
    // The resource must be loaded before loadImage and released after it; the state switch makes
    // paintScreen draw winImage.
    state = STATE_WIN;
    Resources.loadResource("/Win.r");
    winImage = Resources.loadImage(0);
    Resources.release();
  }
  
  // Resolve the last round based on completed game state
  public static final void endRound() {
    // A stage 0 round goes straight to the time table, where syncScores inserts the player's total
    // time.
    if (stage==0) {
      // Go to table screen
      state = STATE_TABLE;
      syncScores(false);
    }
    if (stage==STATE_QUALIFYING) {
      // Show the qualifying positions
      state = STATE_QUALIFYING;
      // find positions
      int maxtime;
      int pId = 0;
      // Positions are cleared first because position 0 marks a piece as still unplaced in the
      // search below.
      for (int k=7;k >= 0;--k) Game.pieces[k].position = 0;
      // Positions are filled from 8 down to 1, each time taking the unplaced piece with the
      // largest time, so the fastest ends in position 1. A time of 0 wins at once through the
      // break, putting such pieces last: times 0, 500 and 300 give positions 8, 7 and 6 before the
      // rest. Equal times go to the higher index first.
      for (int i=8;i > 0;--i) {
        maxtime = -1;
        for (int j=7;j >= 0;--j) {
          int tnow = Game.pieces[j].time;
          if (Game.pieces[j].position != 0) continue;
          // Skips pieces slower than the best candidate so far unless their time is 0.
          if ((tnow <= maxtime) && (tnow != 0)) continue;
          maxtime = tnow;
          pId = j;
          if (tnow == 0) break;
        }
        Game.pieces[pId].position = i;
      }
    }
    if (stage==STATE_SEMIFINAL) {
      // Show the bonuses of the last round
      state = STATE_SEMIFINAL;
      for (int j=7;j >= 0;--j) {
        // add bonuses for positions
        Piece p = Game.pieces[j];
        // Bonus comes from weights by finishing position: position 1 earns 10, position 3 earns 6,
        // position 8 earns 1. position must lie in 1 to 8 or the array index fails.
        int b = weights[p.position-1];
        p.bonus = b;
        p.points += b;
        // Ranks are cleared so 0 can mark unranked pieces in the search below.
        p.rank = 0;
      }
      // find ranks
      int p,maxpoints;
      int pId2 = 0;
      // Hands out ranks 1 to 8 by descending points; with equal points the lower index gets the
      // better rank because only a strictly larger score replaces the candidate.
      for (int k2=1;k2 <= 8;++k2) {
        maxpoints = -1;
        for (int j2=0;j2 < 8;++j2) {
          p = Game.pieces[j2].points;
          if ((Game.pieces[j2].rank != 0) || (p <= maxpoints)) continue;
          maxpoints = p;
          pId2 = j2;
        }
        Game.pieces[pId2].rank = k2;
      }
    }
    // The redraw shows the screen chosen by state above.
    gameEnded = false;
    instance.redraw();
  }
    
  /* ************************************************************************
   * SCREEN NAVIGATION                                                      *
   * ************************************************************************/  
  
  /**
   * Continue with the game, the current screen or the next round
   */
  public static final void update() {
    // A finished intro hands over to the game before any screen logic runs.
    if (gameEnded) {
      endGame();
      return;
    }
    // Leaving the pause view restores the saved lists and screen before the checks below.
    if (paused) pauseGame(false);
    // In the intro state the round is started again with a fresh worker.
    if (state==STATE_MENU) {
      beginRound();
      return;
    }
    instance.redraw();
  }
  
  /**
   * Display hi scores, load and save if requested
   * @param save 
   */
  public static final void syncScores(final boolean save) {
    // The defaults cover the point race board, which ranks by points, higher being better.
    int recordId=1; // Record for point race
    int recordVal=79; // Default score of the point race
    int pnow=Game.player.points; // The player's score to be entered
    if (state==STATE_TABLE) {
      // Time races use their own record and are ranked by time
      recordId = ((variant==0)?100:50)+level;
      pnow = Game.player.total;
      recordVal=levelTimes[level];
    }
    if (!save) {
      // Load ordered scores list from record store
      entryNames = new Vector(9);
      entryScores = new Vector(9);
      try {
        // The store is opened without creating it, so a missing store throws and falls to the
        // default list below.
        RecordStore rs = RecordStore.openRecordStore(Integer.toString(recordId), false);
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(rs.getRecord(1)));
        // Reads name and score pairs until the record is used up.
        while (dis.available() > 0) {
          entryNames.addElement(dis.readUTF());
          entryScores.addElement(new Integer(dis.readInt()));
        }
        rs.closeRecordStore();
      } catch (Exception e) {
        // create default scores list
        entryNames.addElement(Resources.getString(11));
        entryScores.addElement(new Integer(recordVal));
      }
      // If the game is paused we are just displaying the table for
      // viewing only
      if (paused) {
        // -1 matches no drawn row, so no entry is highlighted while viewing.
        hilightedRow = -1;
        return;
      }
      // Find the player's position in the list
      int i;
      // Finds the first entry the player beats. Times must be strictly lower and points strictly
      // higher, so a tie lands below the existing entry. With 8 entries and no entry beaten, i
      // stays 8, nothing is saved, and the highlight falls outside the drawn rows.
      for (i=0;i<entryScores.size();++i) {
        int h = ((Integer)entryScores.elementAt(i)).intValue();
        if (state==STATE_TABLE) {
          if (pnow<h) break; 
        } else {
          if (pnow>h) break;
        }
      }
      hilightedRow = i;
      // Should we save the new list?
      if (i<8) {
        entryNames.insertElementAt(names[0], i);
        entryScores.insertElementAt(new Integer(pnow), i);
        // Forget the 9th entry
        if (entryScores.size()>8) {
          entryNames.setSize(8);
          entryScores.setSize(8);
        }
        // The save call recomputes the store from the same state, so it writes back to the store
        // just read.
        syncScores(true);
      }
    }
    if (save) {
      try {
        // Here the store is created if missing; any failure while saving is ignored.
        RecordStore rs = RecordStore.openRecordStore(Integer.toString(recordId), true);
        // Save new list in record store
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i=0;i<entryScores.size();++i) {
          dos.writeUTF((String)entryNames.elementAt(i));
          dos.writeInt(((Integer)entryScores.elementAt(i)).intValue());
        }
        byte[] b = baos.toByteArray();
        try {
          // Record 1 is overwritten when it exists; otherwise addRecord creates it, and a new
          // store's first record gets id 1.
          rs.setRecord(1, b, 0, b.length);
        } catch (Exception e) {
          rs.addRecord(b, 0, b.length);
        }
        rs.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  /**
   * Slot idx uses store 10+idx. The layout is the description, name, seed, laps and level, then a
   * rank and points pair for each of the eight pieces. On failure it returns string 26.
   */
  public static final String saveOrLoadGame(final int idx, final boolean create,
      final boolean justDescription) {
    // Store 10+idx is opened with create, so loading an empty slot throws and leaves string 26 as
    // the result.
    String s = Resources.getString(26);
    try {
      RecordStore rs = RecordStore.openRecordStore(Integer.toString(10+idx),
                                                    create);
      if (create) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The description joins the level title, string 19, the player's rank and points and
        // string 18, and is stored first so a slot list can read it alone.
        s = Resources.getString(2+level) + ", " +
             Resources.getString(19) + ": " + 
             Integer.toString(Game.player.rank) + ", " + 
             Integer.toString(Game.player.points) + " " +
             Resources.getString(18);
        dos.writeUTF(s);
        dos.writeUTF(names[0]);
        dos.writeInt(seed);
        dos.writeInt(laps);
        dos.writeInt(level);
        for (int i=0;i<8;++i) {
          dos.writeInt(Game.pieces[i].rank);
          dos.writeInt(Game.pieces[i].points);
        }
        byte[] b = baos.toByteArray();
        try {
          rs.setRecord(1, b, 0, b.length);
        } catch (Exception e) {
          rs.addRecord(b, 0, b.length);
        }
      } else {
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(rs.getRecord(1)));
        s = dis.readUTF();
        // Returns before any state changes, so listing slots leaves the current screen as it is.
        if (justDescription) {
          rs.closeRecordStore();
          return s;
        }
        // Arguments are evaluated left to right, matching the write order of name, seed, laps and
        // level; variant becomes 2 and restart is false, so no round starts.
        startGame(2, dis.readUTF(), dis.readInt(),dis.readInt(),
            dis.readInt(),false);
        for (int i=0;i<8;++i) {
          Game.pieces[i].rank = dis.readInt();
          Game.pieces[i].points = dis.readInt();
        }
      }
      rs.closeRecordStore();
      // After both saving and loading, the standings screen is shown.
      state = STATE_FINAL;
      needsRefresh = true;
      gameEnded = false;
      instance.redraw();
    } catch (Exception e) {}
    // A failure after the description was built, such as while writing, returns the new
    // description rather than string 26.
    return s;
  }
  
  /**
   * Load or save user options
   * @param save 
   */
  public static final void syncSettings(final boolean save) {
    try {
      // Settings use store 0; it is created only when saving, so a first load throws and takes the
      // defaults below.
      RecordStore rs = RecordStore.openRecordStore(Integer.toString(0), save);
      if (save) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Fields must be read back in exactly this order.
        dos.writeBoolean(Options.soundOn);
        dos.writeBoolean(Options.vibrationOn);
        dos.writeInt(gameSpeed);
        dos.writeBoolean(hintsOn);
        dos.writeUTF(MenuScreen.playerName);
        dos.writeInt(MenuScreen.gameMode);
        dos.writeInt(MenuScreen.difficulty);
        dos.writeInt(MenuScreen.laps);
        dos.writeInt(MenuScreen.soundIndex);
        dos.writeBoolean(musicOn);
        byte[] b = baos.toByteArray();
        try {
          rs.setRecord(1, b, 0, b.length);
        } catch (Exception e) {
          rs.addRecord(b, 0, b.length);
        }
      } else {
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(rs.getRecord(1)));
        Options.soundOn = dis.readBoolean();
        Options.vibrationOn = dis.readBoolean();
        gameSpeed = dis.readInt();
        hintsOn = dis.readBoolean();
        MenuScreen.playerName = dis.readUTF();
        MenuScreen.gameMode = dis.readInt();
        MenuScreen.difficulty = dis.readInt();
        MenuScreen.laps = dis.readInt();
        MenuScreen.soundIndex = dis.readInt();
        musicOn = dis.readBoolean();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      // Defaults apply only to a failed load; sound and vibration flags keep their current values,
      // and a failed save is ignored.
      if (!save) {
        gameSpeed = 2;
        hintsOn = true;
        musicOn = true;
        MenuScreen.playerName = null;
        MenuScreen.gameMode = 1;
        MenuScreen.difficulty = 0;
        MenuScreen.laps = 2;
        MenuScreen.soundIndex = 0;
      }
    }
  }
  
  // Show the high scores while paused, or restore the saved screen
  public static final void pauseGame(final boolean active) {
    if (active) {
      // The current lists are kept before syncScores replaces them with new vectors for the point
      // race board.
      savedNames = entryNames;
      savedScores = entryScores;
      savedHilight = hilightedRow;
      savedState = state;
      paused = true;
      // With state PAUSED, syncScores uses the point race store, and paused makes it load for
      // viewing without inserting the player.
      state = STATE_PAUSED;
      syncScores(false);
      instance.redraw();
    } else {
      entryNames = savedNames;
      entryScores = savedScores;
      hilightedRow = savedHilight;
      state = savedState;
      paused = false;
      // Redraws through the menu screen's instance rather than this screen.
      MenuScreen.instance.redraw();
    }
  }
 
  /**
   * Moving on from the last game
   */
  public static final void endGame() {
    // Release the menu and score data while the game runs
    MenuScreen.menuItems = null;
    // The references are dropped before the game starts; syncScores builds new score lists when
    // one is next shown.
    MenuScreen.stack = null;
    entryNames = null;
    entryScores = null;
    savedNames = null;
    savedScores = null;
    // The flag is set before the game is drawn and finished.
    gameEnded = true;
    game.redraw();
    game.finish();
  }
 
  /**
   * Start the next level
   */
  public static final void beginRound() {
    // Drops the win image so it is not kept while racing.
    winImage = null;
    // Start the race
    quitRequested = false;
    // The intro state makes paintScreen show the round title and, in qualifying, the skip option.
    state = STATE_MENU;
    instance.redraw();
    // A new thread replaces any earlier worker, whose identity check in run then fails.
    worker = new Thread(instance);
    worker.start();
  }

  /**
   * Display a time intelligently
   * @param rawValue in 1/1000 of a second
   * @return a nice string
   */
  public static final String formatTime(final int rawValue) {
    // We work in "ticks" of a 1/10 second here
    final int t = rawValue/100;
    // Works in tenths of a second: 92200 gives t = 922, minutes 922/600 = 1, seconds 92 % 60 = 32
    // and tenths 2, so "01:32.2". Minutes wrap after 59.
    StringBuffer sb = new StringBuffer(8);
    // Minutes
    int c1=(t/600) % 60;
    if (c1<10) sb.append("0");
    sb.append(Integer.toString(c1)).append(":");
    // Seconds
    c1=(t/10) % 60;
    if (c1<10) sb.append("0");
    return sb.append(Integer.toString(c1)).append(".")
             .append(Integer.toString(t % 10)).toString();
  }
  
  /* ************************************************************************
   * SCREEN API                                                             *
   * ************************************************************************/

  public final void handleKey(int keyCode) {
    // Left soft key or select
    if ((keyCode==-6) ||
        (keyCode==-5)) {
      switch (state) {
      case STATE_TABLE:
        // Variant 0 leaves the time table for the menu; variant 1 shows the win image only for
        // position 1; variant 2 returns to the standings.
        if (variant==0) returnToMenu();
        if (variant==1) {
          if (Game.player.position==1) loadWinImage();
          else returnToMenu();
        }
        if (variant==2) state = STATE_FINAL;
        break;
      case STATE_QUALIFYING:
        // Qualifying results lead into the semifinal round.
        stage = STATE_SEMIFINAL;
        beginRound();
        break;
      case STATE_SEMIFINAL:
        state = STATE_TABLE;
        // Semifinal bonuses lead to the time table, where the player's total is inserted.
        syncScores(false);
        break;
      case STATE_FINAL:
        // After the standings the next of the 8 levels starts with qualifying; after the last, the
        // point race board is loaded with the player's points.
        ++level;
        if (level<8) {
          // Go to next level
          stage = STATE_QUALIFYING;
          beginRound();
        } else {
          // All levels finished
          state = STATE_PAUSED;
          syncScores(false);
        }
        break;
      case STATE_PAUSED:
        // While only viewing during a pause the select key does nothing.
        if (paused) break;
        // After the final board, rank 1 shows the win screen.
        if (Game.player.rank==1) loadWinImage();
        else returnToMenu();
        break;
      case STATE_WIN:
        returnToMenu();
        break;
      default:
          break;
      }
      repaint();
    }
    // Go back to main menu
    if (keyCode==-7) {
      switch (state) {
      case STATE_MENU:
        // During a qualifying intro the right key asks run to resolve the round without playing
        // it; in other intros it does nothing.
        if (stage==STATE_QUALIFYING) {
          quitRequested = true;
          repaint();
        }
        return;
      case STATE_PAUSED:
        // The right key leaves the pause view and restores the screen beneath it.
        if (paused) {
          pauseGame(false);
          return;
        }
        break;
      default:
      }
      int s = 0;
      // The standings return to menu screen 2, every other screen to menu screen 0.
      if (state==STATE_FINAL) s = 2;
      if (!paused) switchState(s);
    }
  }

  public final void paintScreen(Graphics g) {
    // Clear the background
    g.setColor(0x000000);
    // Drawing assumes a 128 by 160 screen, centred at x 64.
    g.fillRect(0, 0, 128, 160);
    g.setFont(boldFont);
    g.setColor(0xffff00);
    // Title and soft labels are reset on each paint; the cases below override them.
    MenuScreen.titleText = Resources.getString(2+level);
    MenuScreen.leftSoftLabel = Resources.getString(56);
    MenuScreen.rightSoftLabel = Resources.getString(55);
    switch (state) {
      case STATE_WIN: {
        MenuScreen.titleText = Resources.getString(33);
        g.drawImage(winImage, 64, 50, Graphics.HCENTER | Graphics.TOP);
        break;
      }
      case STATE_PAUSED: {
        MenuScreen.titleText = Resources.getString(0);
        g.drawString(Resources.getString(43),64,21,
            Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        int p;
        // Rows start at y 35 and step 13 pixels, so 8 rows end at y 126; the player's row is
        // tinted.
        for (int i=0;i<entryScores.size();++i) {
          g.setColor(0xffffff);
          if (i==hilightedRow) g.setColor(0xff9090);
          p = 35 + (13*i);
          g.drawString(Integer.toString(i+1),4,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString((String)entryNames.elementAt(i), 18, p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(((Integer)entryScores.elementAt(i))
                       .toString() + " " +
                       Resources.getString(18), 124, p,
              Graphics.TOP | Graphics.RIGHT);
        }
        // In the pause view only the right key works, so only its label is shown.
        if (paused) {
          MenuScreen.leftSoftLabel = "";
          MenuScreen.rightSoftLabel = Resources.getString(49);
        }
        break;
      }
      case STATE_QUALIFYING: {
          g.drawString(Resources.getString(28),64,21,
              Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        // Rows are placed by position, not by index. The player's piece 0 is always drawn, clamped
        // to row 8; other pieces beyond 8 are skipped, and the one in position 8 yields its row
        // when the player takes it.
        for (int i=7;i>=0;--i) {
          int k = Game.pieces[i].position;
          if (i==0) {
            g.setColor(0xff9090);
            if (k>8) k = 8;
          } else {
            g.setColor(0xffffff);
            if (k>8) continue;
            if ((k==8) && (Game.pieces[0].position>=8)) continue;
          }
          final int p = 35 + (13*(k-1));
          g.drawString(Integer.toString(Game.pieces[i].position),4,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(names[i],18,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(formatTime(Game.pieces[i].time),124,p,
              Graphics.TOP | Graphics.RIGHT);
        }
        break;
      }
      case STATE_SEMIFINAL:
        g.drawString(Resources.getString(29),64,21,
            Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        for (int i=7;i>=0;--i) {
          int k = Game.pieces[i].position;
          if (i==0) {
            g.setColor(0xff9090);
            if (k>8) k = 8;
          } else {
            g.setColor(0xffffff);
            if (k>8) continue;
            if ((k==8) && (Game.pieces[0].position>=8)) continue;
          }
          // Same layout as qualifying, with the round bonus in place of the time.
          final int p = 35 + (13*(k-1));
          g.drawString(Integer.toString(Game.pieces[i].position),4,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(names[i],18, p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(Integer.toString(Game.pieces[i].bonus) + " " +
                  Resources.getString(18),
                124, p,
              Graphics.TOP | Graphics.RIGHT);
        }
        break;
      case STATE_FINAL:
        g.drawString(Resources.getString(30),64,21,
            Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        for (int i=7;i>=0;--i) {
          // Standings are laid out by rank with total points.
          int k = Game.pieces[i].rank;
          if (i==0) {
            g.setColor(0xff9090);
            if (k>8) k = 8;
          } else {
            g.setColor(0xffffff);
            if (k>8) continue;
            if ((k==8) && (Game.pieces[0].rank>=8)) continue;
          }
          final int p = 35 + (13*(k-1));
          g.drawString(Integer.toString(Game.pieces[i].rank),4,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(names[i], 18, p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(Integer.toString(Game.pieces[i].points)+
              " " + Resources.getString(18), 124, p,
              Graphics.TOP | Graphics.RIGHT);
        }
        MenuScreen.rightSoftLabel = Resources.getString(51);
        break;
      case STATE_TABLE:
        // Variant 0 uses title string 32, all others string 31.
        final int title = (variant==0)?32:31;
        g.drawString(Resources.getString(title),64,21,
            Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        for (int i=0;i<entryScores.size();++i) {
          g.setColor(0xffffff);
          final int p = 35 + (13*i);
          if (i==hilightedRow) g.setColor(0xff9090);
          g.drawString(Integer.toString(i+1),4,p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString((String)entryNames.elementAt(i), 18, p,
              Graphics.TOP | Graphics.LEFT);
          g.drawString(formatTime(((Integer)entryScores.elementAt(i))
              .intValue()), 124, p,
              Graphics.TOP | Graphics.RIGHT);
        }
        break;
      case STATE_MENU:
        MenuScreen.leftSoftLabel = "";
        MenuScreen.rightSoftLabel = "";
        g.setFont(titleFont);
        g.setColor(0xffffff);
        // The round title is string 20 plus the stage.
        g.drawString(Resources.getString(20+stage), 64, 72,
            Graphics.HCENTER | Graphics.TOP);
        if (stage==STATE_QUALIFYING) {
          // Once a skip is requested, the skip label is replaced by the notice from string 58.
          if (quitRequested) {
            g.setFont(accentFont);
            g.setColor(0xd0d0d0);
            g.drawString(Resources.getString(58), 64, 91,
                Graphics.HCENTER | Graphics.TOP);
          } else MenuScreen.rightSoftLabel = Resources.getString(57);
        }
        break;
    }
    MenuScreen.drawChrome(g);
  }

  /* ************************************************************************
   * RUNNABLE API - PLAY ONE ROUND                                          *
   * ************************************************************************/
  
  /**
   * Show the round intro for two seconds, then hand over to the game
   */
  public final void run() {
    // The start time is taken before Game.start, so setup time counts toward the two second intro.
    final long now = System.currentTimeMillis();
    Game.start(stage, laps, level);
    do {
    try {
      synchronized(this) {
        Thread.yield();
      }
    } catch (Exception e) {}
    // The player skipped the round, so resolve it at once
    if (quitRequested && (Thread.currentThread()==worker)) {
      endRound();
      repaint();
      worker = null;
      return;
    }
    } while (System.currentTimeMillis()-now < 2000);
    // Intro is over, start the game unless this worker was abandoned
    if (Thread.currentThread()==worker) {
      endGame();
      worker = null;
    }
  }

}
