import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. Screen states: 3 shows the ad, 4 waits for a key that starts a game, 5 plays,
 * 6 waits for a key that resumes the game after the ad.
 */
class GameScreen extends Canvas
  implements Runnable
{
  static final int ROWS = 10;
  // The aim is an angle in 16.16 radians: five degrees a key, kept between 10 and 170 degrees.
  static final int AIM_STEP = 5719;
  static final int AIM_MIN = 11438;
  static final int AIM_MAX = 194449;
  static Image adImage;
  static byte[] adData;
  int screenState = 0;
  boolean adShown = false;
  boolean gameStarted = false;
  boolean pendingResume = false;
  boolean redrawAll = true;
  boolean popAnimating = false;
  boolean flying = false;
  int aim = 102943;
  Bubble shooter;
  Bubble nextBubble;
  Bubble[][] grid = new Bubble[ROWS][];
  int[] shotPosition = new int[4];
  private FruityBlast midlet;
  private Random random = new Random();

  GameScreen(FruityBlast midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  void init()
  {
    // The board is built first, so paint and step find a shooter and a next bubble once the loop
    // starts.
    newBoard();
    showAd();
    new Thread(this).start();
  }

  /**
   * Fills the top five rows with bubbles of random colours and queues the shooter's bubble.
   */
  void newBoard()
  {
    for (int row = 0; row < ROWS; row++)
    {
      // Even rows hold 8 cells and odd rows 7, so the grid is ragged and is best read through
      // cell().
      Bubble[] cells = new Bubble[8 - row % 2];
      // Frame 8 is an empty cell, and only the top five rows start filled.
      for (int column = 0; column < cells.length; column++)
        cells[column] = bubble(row < 5 ? this.random.nextInt(8) : 8, row, column);
      this.grid[row] = cells;
    }
    this.nextBubble = bubble(this.random.nextInt(8), 0, 0);
    nextShot();
  }

  Bubble bubble(int frame, int row, int column)
  {
    Bubble b = new Bubble(this, (short) frame, (short) row, (short) column, false, row % 2 == 0);
    // An empty cell gets state 2; a coloured bubble starts resting in state 0, the only state
    // shots stick to and groups join.
    b.state = (short) (frame == 8 ? 2 : 0);
    return b;
  }

  Bubble cell(int row, int column)
  {
    // This also covers column 7 of odd rows, which doesn't exist, so callers can scan every row as
    // 8 columns.
    if (row < 0 || row >= ROWS || column < 0 || column >= this.grid[row].length)
      return null;
    return this.grid[row][column];
  }

  private void nextShot()
  {
    this.shooter = this.nextBubble;
    this.shooter.mirrored = true;
    this.nextBubble = bubble(this.random.nextInt(8), 0, 0);
    place(FixedMath.toFixed(150), FixedMath.toFixed(212));
    this.redrawAll = true;
  }

  private void place(int x, int y)
  {
    this.shotPosition[0] = x;
    this.shotPosition[1] = y;
    // Slots 2 and 3 hold the pixel position; the shift floors, so -0.5 gives -1.
    this.shotPosition[2] = x >> 16;
    this.shotPosition[3] = y >> 16;
  }

  private static int distance(Bubble b, int x, int y)
  {
    // This is a squared pixel distance, so it is compared against squared radii and needs no
    // square root.
    return (b.x - x) * (b.x - x) + (b.y - y) * (b.y - y);
  }

  /**
   * Decodes the ad from its bytes, read from the ad network's stand-in when there are none, and
   * shows it; an ad that can't be shown is released.
   */
  void showAd()
  {
    try
    {
      if (adData == null)
      {
        // A missing resource gives null, and the read then throws into the catch, just as a bad
        // image does.
        InputStream in = getClass().getResourceAsStream("/ad.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read())
          out.write(b);
        in.close();
        adData = out.toByteArray();
      }
      adImage = Image.createImage(adData, 0, adData.length);
      changeState(3);
    }
    catch (Exception e)
    {
      // On failure the screen state is left as it was, so play carries on.
      this.midlet.display.callSerially(new AdReleaseTask(this));
    }
  }

  void resumeAfterAd()
  {
    // Before any game has started, the screen stays where it is.
    if (this.gameStarted)
      changeState(5);
  }

  void changeState(int state)
  {
    this.screenState = state;
  }

  public void sizeChanged(int w, int h)
  {
    // The background and the next bubble are painted only while this is set.
    this.redrawAll = true;
  }

  public void run()
  {
    while (true)
    {
      if (this.flying)
        step();
      repaint();
      try
      {
        // There is one tick every 40 ms, so a shot moves 8 pixels about 25 times a second.
        Thread.sleep(40);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Moves the flying bubble, bouncing off the side walls; it stops on touching a resting bubble
   * or the top.
   */
  private void step()
  {
    int[] v = this.shooter.velocity;
    int x = this.shotPosition[0] + v[0];
    // x is kept between 84 and 217: the playfield spans 84 to 236, and 19 is taken off the right
    // side.
    if (x < FixedMath.toFixed(84) || x > FixedMath.toFixed(236 - 19))
    {
      // The overshoot is mirrored back inside, so an x of 80 becomes 88 and 220 becomes 214.
      x = 2 * FixedMath.toFixed(x < FixedMath.toFixed(84) ? 84 : 236 - 19) - x;
      v[0] = -v[0];
    }
    place(x, this.shotPosition[1] + v[1]);
    // Pixel row 12 or above counts as reaching the top.
    boolean touching = this.shotPosition[3] <= 12;
    for (int i = 0; i < ROWS * 8; i++)
    {
      Bubble b = cell(i / 8, i % 8);
      // Only resting bubbles stop the shot; those in state 1 or 2 are passed through.
      if (b != null && b.state == 0 && distance(b, this.shotPosition[2], this.shotPosition[3]) < 19 * 19)
        touching = true;
    }
    if (touching)
    {
      land();
      this.flying = false;
    }
  }

  /**
   * Sticks the flying bubble in the nearest free cell; a group of three or more of its colour pops,
   * then every bubble no longer hanging from the top row drops.
   */
  private void land()
  {
    Bubble free = null;
    for (int i = 0; i < ROWS * 8; i++)
    {
      Bubble b = cell(i / 8, i % 8);
      if (b != null && b.frame == 8 && (free == null
          || distance(b, this.shotPosition[2], this.shotPosition[3]) < distance(free, this.shotPosition[2], this.shotPosition[3])))
        free = b;
    }
    Bubble landed = bubble(this.shooter.frame, free.row, free.column);
    this.grid[free.row][free.column] = landed;
    // The landed bubble counts itself, so two touching bubbles of its colour make a group of
    // three.
    int group = mark(free.row, free.column, landed.frame);
    for (int i = 0; i < ROWS * 8; i++)
    {
      Bubble b = cell(i / 8, i % 8);
      // Only group members carry the popped flag here. Three or more start popping as state 1;
      // otherwise the flag is cleared so the next pass can reach them.
      if (b != null && b.popped && b.state == 0)
      {
        b.popped = group >= 3;
        b.state = (short) (group >= 3 ? 1 : 0);
      }
    }
    // This must follow the reset above, since mark skips flagged bubbles; it flags every resting
    // bubble still hanging from row 0.
    for (int column = 0; column < 8; column++)
      mark(0, column, -1);
    int left = 0;
    for (int i = 0; i < ROWS * 8; i++)
    {
      Bubble b = cell(i / 8, i % 8);
      // Hanging bubbles are counted and unflagged, and the rest drop as state 1 with the flag set,
      // like a popped group.
      if (b != null && b.state == 0)
      {
        left += b.popped ? 1 : 0;
        b.state = (short) (b.popped ? 0 : 1);
        b.popped = !b.popped;
      }
    }
    // No resting bubble left means the board was cleared.
    if (left == 0)
    {
      newBoard();
      showAd();
      return;
    }
    // A bubble that stays in the last row ends the game; one that popped there does not.
    if (landed.row == ROWS - 1 && landed.state == 0)
    {
      this.gameStarted = false;
      changeState(4);
    }
    nextShot();
  }

  /**
   * Marks as popped the resting bubbles joined to the cell, of the given colour, or of any colour
   * for -1, and counts them.
   */
  private int mark(int row, int column, int frame)
  {
    Bubble b = cell(row, column);
    // The popped flag stops revisits, so each bubble counts once; -1 accepts any colour.
    if (b == null || b.popped || b.state != 0 || (frame >= 0 && b.frame != frame))
      return 0;
    b.popped = true;
    // odd rows are shifted right by half a bubble, so their neighbours above and below are one
    // column further on
    int shift = row % 2;
    return 1 + mark(row, column - 1, frame) + mark(row, column + 1, frame)
      + mark(row - 1, column - 1 + shift, frame) + mark(row - 1, column + shift, frame)
      + mark(row + 1, column - 1 + shift, frame) + mark(row + 1, column + shift, frame);
  }

  protected void keyPressed(int keyCode)
  {
    // This is checked before the state, so the key exits from any screen.
    if (keyCode == -7)
      this.midlet.exit();
    else if (this.screenState == 3)
      this.midlet.display.callSerially(new AdDisplayTask(this));
    else if (this.screenState == 4)
    {
      newBoard();
      this.gameStarted = true;
      changeState(5);
    }
    else if (this.screenState == 6)
    {
      this.pendingResume = false;
      changeState(5);
    }
    else if (this.screenState == 5)
    {
      int action = getGameAction(keyCode);
      if (action == LEFT)
        this.aim = Math.min(this.aim + AIM_STEP, AIM_MAX);
      else if (action == RIGHT)
        this.aim = Math.max(this.aim - AIM_STEP, AIM_MIN);
      else if (action == FIRE && !this.flying && !this.popAnimating)
      {
        this.shooter.velocity[0] = FixedMath.multiply(FixedMath.toFixed(8), FixedMath.cos(this.aim));
        // Screen y grows downward, so the upward sine is negated; the speed is 8 pixels a tick.
        this.shooter.velocity[1] = -FixedMath.multiply(FixedMath.toFixed(8), FixedMath.sin(this.aim));
        this.flying = true;
      }
    }
  }

  protected void paint(Graphics g)
  {
    if (this.screenState == 3)
    {
      g.drawImage(adImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (this.redrawAll)
    {
      g.setColor(0x303060);
      g.fillRect(0, 0, 320, 240);
      this.nextBubble.paint(g);
      this.redrawAll = false;
    }
    g.setColor(0);
    // Only the playfield from x 84 to 236 is cleared each frame; the sides keep what redrawAll
    // painted.
    g.fillRect(84, 0, 152, 240);
    this.shooter.paint(g);
    // each bubble's paint sets popAnimating, so it is gathered over the grid
    boolean popping = false;
    for (int i = 0; i < ROWS * 8; i++)
    {
      Bubble b = cell(i / 8, i % 8);
      if (b != null)
      {
        b.paint(g);
        popping = popping || this.popAnimating;
      }
    }
    this.popAnimating = popping;
    g.setColor(0xffffff);
    // The aim line runs 30 pixels from (160, 221); straight up it ends at (160, 191).
    g.drawLine(160, 221, 160 + (FixedMath.multiply(FixedMath.toFixed(30), FixedMath.cos(this.aim)) >> 16),
      221 - (FixedMath.multiply(FixedMath.toFixed(30), FixedMath.sin(this.aim)) >> 16));
  }
}
