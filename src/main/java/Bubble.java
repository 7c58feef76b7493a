import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One bubble, either on the board or as the shot, whose state decides what paint does: state 0
 * draws a still sprite, state 1 plays a two-step pop and then falls into state 2, and state 2
 * draws nothing. Each paint call also sets the game's popAnimating flag, so it reflects the last
 * bubble painted. The row and column place the bubble on a 19-pixel grid. Both sprite sheets are
 * loaded once in the static block and shared by every bubble, with one row of each sheet per frame
 * value.
 */
class Bubble 
{
  short frame = 0;
  int row = 0;
  int column = 0;
  short state = 0;
  int x = 0;
  int y = 0;
  boolean evenRow = false;
  /**
   * When set, paint draws at the game's shot position, elements 2 and 3, instead of this bubble's
   * own x and y.
   */
  boolean mirrored = false;
  boolean popped = false;
  /**
   * Zeroed at construction and again when a pop finishes.
   */
  int[] velocity = new int[2];
  private GameScreen game;
  static Image bubbleImage;
  static Image popImage;
  static int animTick = 0;
  private static int popFrameWidth;
  private static int popFrameHeight;
  private static int bubbleFrameWidth;
  private static int bubbleFrameHeight;
  /**
   * Counts paint calls in state 1; when it passes 3 it resets and the pop moves on, so each pop
   * step lasts four paint calls.
   */
  private int frameTimer = 0;
  private int popStep = 0;

  public Bubble(GameScreen game, short frame, short row, short column, boolean mirrored, boolean evenRow)
  {
    this.game = game;

    this.frame = frame;
    this.row = row;
    this.column = column;
    this.mirrored = mirrored;
    this.evenRow = evenRow;

    // New bubbles start in state 2, so paint skips them until another state is set.
    this.state = 2;

    velocity[0] = 0;
    velocity[1] = 0;

    // odd rows are shifted right by half a bubble
    if (this.evenRow)
      this.x = 84 + this.column * 19;
    else
      this.x = 84 + this.column * 19 + 9;

    // Example: row 2 gives y = 12 + 38 = 50, and column 3 gives x = 84 + 57 = 141 in an even row
    // or 150 in an odd one.
    this.y = 12 + this.row * 19;
  }

  public void paint(Graphics g)
  {
    switch (this.state)
    {
    case 0:
      this.game.popAnimating = false;
      if (!this.mirrored) {
        // Frame 8 is never drawn and is the frame a bubble gets after its pop; other frames pick a
        // row of the sheet.
        if (this.frame != 8) {
          // The game's next bubble is drawn at the fixed preview spot 285,193 instead of its grid
          // position.
          if (this == this.game.nextBubble)
            drawFrame(g, 285, 193, 
              bubbleImage, 0, this.frame * 
              Bubble.bubbleFrameHeight, 
              Bubble.bubbleFrameWidth, 
              Bubble.bubbleFrameHeight);
          else
            drawFrame(g, this.x, this.y, 
              bubbleImage, 0, this.frame * 
              Bubble.bubbleFrameHeight, 
              Bubble.bubbleFrameWidth, 
              Bubble.bubbleFrameHeight);
        }break;
      }

      // Mirrored bubbles follow the shot position, drawn 2 pixels left and 1 up from it.
      if (this.frame != 8)
        drawFrame(g, this.game.shotPosition[2] - 2, 
          this.game.shotPosition[3] - 1, 
          bubbleImage, 0, this.frame * 
          Bubble.bubbleFrameHeight, 
          Bubble.bubbleFrameWidth, 
          Bubble.bubbleFrameHeight);
      break;
    case 1:
      this.game.popAnimating = true;
      this.frameTimer += 1;
      // Trace: popStep 0 shows for four calls, popStep 1 for four more, and the call after that
      // sets state 2 and frame 8, so nothing more is drawn.
      if (this.frameTimer > 3)
      {
        if (this.popStep == 1)
        {
          this.state = 2;
          this.frame = 8;
          this.popped = false;
          this.velocity[0] = 0;
          this.velocity[1] = 0;
        }
        else
        {
          this.popStep += 1;
        }
        this.frameTimer = 0;
      }
      // The pop sheet's column comes from popStep and its row from the frame.
      if (!this.mirrored) {
        if (this.frame != 8)
          drawFrame(g, this.x, this.y, 
            popImage, 
            Bubble.popFrameWidth * popStep, 
            Bubble.popFrameHeight * this.frame, 
            Bubble.popFrameWidth, 
            Bubble.popFrameHeight);
      }
      else {
        if (this.frame != 8)
          drawFrame(g, this.game.shotPosition[2], this.game.shotPosition[3], 
            popImage, 
            Bubble.popFrameWidth * popStep, 
            Bubble.popFrameHeight * this.frame, 
            Bubble.popFrameWidth, 
            Bubble.popFrameHeight);

      }
      break;
    case 2:
      this.game.popAnimating = false;
      break;
    }
  }

  /**
   * Prints the error and returns null when the image cannot be created.
   */
  private static Image loadImage(String filename)
  {
    Image tempImg = null;
    try {
      tempImg = Image.createImage(filename);
    }
    catch (Exception e)
    {
      System.out.println("Error in Create Image" + filename + " " + e.toString());
    }
    return tempImg;
  }

  void log(String msg)
  {
    System.out.println(msg);
  }

  /**
   * Clips to the target rectangle and offsets the whole sheet so the cell at sheetX,sheetY lands
   * at x,y; resetting the clip to the full 320 by 240 screen afterwards keeps later drawing from
   * being cut off.
   */
  void drawFrame(Graphics g, int x, int y, Image texture, int sheetX, int sheetY, int width, int height){
    try
    {
      g.setClip(x, y, width, height);
      g.drawImage(texture, x - sheetX, y - sheetY, 0);
      g.setClip(0, 0, 320, 240);
    }
    catch (Exception e){
      log("exception: " + e);
    }
  }
  /**
   * Runs once at class load; the bubble sheet is one column of eight rows and the pop sheet two
   * columns of eight rows, which gives the frame sizes.
   */
  static
  {
    popFrameWidth = 0;
    popFrameHeight = 0;
    bubbleFrameWidth = 0;
    bubbleFrameHeight = 0;
    if (bubbleImage == null)
    {      bubbleImage = loadImage("/bubbles.png");
      bubbleFrameWidth = bubbleImage.getWidth();
      bubbleFrameHeight = bubbleImage.getHeight() / 8;
    }
    if (popImage == null)
    {
      popImage = loadImage("/bubble_2.png");
      popFrameWidth = popImage.getWidth() / 2;
      popFrameHeight = popImage.getHeight() / 8;
    }
  }
}
