/*
 * The jobs share one screen and build on each other's state: play() brings the screen back to
 * state 5 and board() rewrites the grid cells directly. keyPressed is called on the test thread,
 * while flight, landing and pop animation advance on the screen's own 40 ms loop, so results are
 * awaited through waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the game screen of the real MIDlet, started once headless in MicroEmulator, by its keys
 * and its loop. The jobs run in the order of their names: the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest
{
  static FruityBlast midlet;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception
  {
    // 320 by 240 matches the area that paint clears and the size that job1 checks.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "FruityBlast"});
    midlet = (FruityBlast) org.microemu.MIDletBridge.getCurrentMIDlet();
    screen = midlet.gameScreen;
  }

  interface Condition
  {
    boolean holds();
  }

  static void waitFor(Condition condition) throws Exception
  {
    // Polls about five seconds, then asserts, so a condition that never holds fails the job
    // instead of hanging it.
    for (int i = 0; i < 500 && !condition.holds(); i++)
      Thread.sleep(10);
    assertTrue(condition.holds());
  }

  /** Aims straight up, empties the board and puts the given bubbles (row, column, colour) on it. */
  static void board(int[][] bubbles) throws Exception
  {
    // 102943 is π/2 in 16.16, so the shot flies straight up from the launch point at x 150.
    screen.aim = 102943;
    // FIRE is ignored while popAnimating is set, so a pop left over from the last job must finish
    // first.
    waitFor(() -> !screen.popAnimating);
    for (int row = 0; row < GameScreen.ROWS; row++)
      for (int column = 0; column < screen.grid[row].length; column++)
        screen.grid[row][column] = screen.bubble(8, row, column);
    for (int[] b : bubbles)
      screen.grid[b[0]][b[1]] = screen.bubble(b[2], b[0], b[1]);
  }

  static void play() throws Exception
  {
    while (screen.screenState != 5)
    {
      // In state 3 a key posts the ad task, in state 4 it starts a fresh board and in state 6 it
      // resumes; board() must therefore come after play().
      screen.keyPressed(Canvas.KEY_NUM5);
      Thread.sleep(100);
    }
  }

  /** Fires the shooter's bubble of the given colour and waits until it sticks. */
  static void shoot(int colour) throws Exception
  {
    // land() copies the shooter's frame into the grid, so this sets the colour that sticks.
    screen.shooter.frame = (short) colour;
    screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
    assertTrue(screen.flying);
    waitFor(() -> !screen.flying);
  }

  @Test
  public void job1StartShowsTheAdOnTheFullScreenThenAKeyStartsPlayThatAResumeKeeps() throws Exception
  {
    assertSame(screen, midlet.display.getCurrent());
    assertEquals(320, screen.getWidth());
    assertEquals(240, screen.getHeight());
    assertEquals(3, screen.screenState);
    screen.keyPressed(Canvas.KEY_NUM5);
    waitFor(() -> screen.screenState == 4);
    assertFalse(screen.gameStarted);
    screen.keyPressed(Canvas.KEY_NUM5);
    assertTrue(screen.gameStarted);
    assertEquals(5, screen.screenState);
    org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
    org.microemu.MIDletBridge.getMIDletAccess().startApp();
    assertSame(screen, midlet.gameScreen);
    assertSame(screen, midlet.display.getCurrent());
    assertEquals(5, screen.screenState);
  }

  @Test
  public void job2ShotSticksInTheNearestCellAndTheNextBubbleComesUp() throws Exception
  {
    play();
    board(new int[][] {{0, 0, 1}});
    Bubble next = screen.nextBubble;
    shoot(2);
    // The straight-up shot reaches the top and takes the nearest free cell in row 0.
    assertEquals(2, screen.grid[0][3].frame);
    assertEquals(0, screen.grid[0][3].state);
    // nextShot promotes the queued bubble to shooter and queues a new one.
    assertSame(next, screen.shooter);
    assertNotSame(next, screen.nextBubble);
  }

  @Test
  public void job2ThreeOfAColourPopAndBubblesLeftHangingDrop() throws Exception
  {
    play();
    // The shot lands at (1,3), joining the three colour-0 bubbles into a group of four. Once (0,5)
    // pops, (1,5) no longer hangs from row 0 and drops, while (0,7) stays.
    board(new int[][] {{0, 3, 0}, {0, 4, 0}, {0, 5, 0}, {1, 5, 1}, {0, 7, 2}});
    shoot(0);
    waitFor(() -> screen.grid[1][3].frame == 8 && screen.grid[0][4].frame == 8 && screen.grid[1][5].frame == 8);
    assertEquals(0, screen.grid[0][7].state);
  }

  @Test
  public void job2TheBubbleBouncesOffTheSideWall() throws Exception
  {
    play();
    board(new int[][] {{0, 0, 1}});
    for (int i = 0; i < 8; i++)
      screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
    Bubble shot = screen.shooter;
    shoot(2);
    // step() negates v[0] only at a wall, so a positive value proves the bounce.
    assertTrue(shot.velocity[0] > 0);
  }

  @Test
  public void job3BubbleInTheBottomRowEndsTheGameAndAKeyStartsANewOne() throws Exception
  {
    play();
    int[][] column = new int[GameScreen.ROWS - 1][];
    for (int row = 0; row < column.length; row++)
      column[row] = new int[] {row, 3, row % 2};
    board(column);
    shoot(2);
    assertEquals(2, screen.grid[GameScreen.ROWS - 1][3].frame);
    // The shot settles in the bottom row without popping, which ends the game.
    assertFalse(screen.gameStarted);
    assertEquals(4, screen.screenState);
    screen.keyPressed(Canvas.KEY_NUM5);
    assertTrue(screen.gameStarted);
    assertEquals(0, screen.grid[0][0].state);
  }

  @Test
  public void job4ClearedBoardShowsTheAdThenWaitsToResumeOnAFreshBoard() throws Exception
  {
    play();
    // The shot makes a third colour-0 bubble, so everything pops and the empty board calls
    // newBoard and showAd.
    board(new int[][] {{0, 3, 0}, {0, 4, 0}});
    shoot(0);
    assertEquals(3, screen.screenState);
    assertEquals(0, screen.grid[0][0].state);
    screen.keyPressed(Canvas.KEY_NUM5);
    waitFor(() -> screen.screenState == 6);
    // State 6, pendingResume and adShown come from the ad task that the key queued.
    assertTrue(screen.pendingResume);
    assertTrue(screen.adShown);
    screen.keyPressed(Canvas.KEY_NUM5);
    assertEquals(5, screen.screenState);
    assertFalse(screen.pendingResume);
  }

  @Test
  public void job4AnAdThatDoesNotDecodeIsReleasedAndPlayGoesOn() throws Exception
  {
    play();
    // Three bytes do not decode, so createImage throws and showAd queues the release task.
    GameScreen.adData = new byte[] {1, 2, 3};
    board(new int[][] {{0, 3, 0}, {0, 4, 0}});
    shoot(0);
    waitFor(() -> GameScreen.adData == null && screen.screenState == 5);
    assertEquals(5, screen.screenState);
    assertTrue(screen.gameStarted);
    assertNull(GameScreen.adImage);
  }

  @Test
  public void job5ExitKeyEndsTheMidlet() throws Exception
  {
    // -7 is the code that keyPressed treats as exit; this job is named last so that it runs after
    // the others.
    screen.keyPressed(-7);
    assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FruityBlast);
  }
}
