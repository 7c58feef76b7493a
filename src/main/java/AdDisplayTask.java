/**
 * When run, it clears the shared ad image, sets screen state 4, marks the ad shown and resumes
 * play; a started game also enters state 6 with resume and redraw flags set, then the screen is
 * laid out again.
 */
final class AdDisplayTask
  implements Runnable
{
  private final GameScreen canvas;

  AdDisplayTask(GameScreen canvas)
  {
    this.canvas = canvas;
  }

  public void run() {
    try {
      this.canvas.screenState = 4;
      GameScreen.adImage = null;

      System.gc();

      this.canvas.adShown = true;
      this.canvas.resumeAfterAd();
      if (this.canvas.gameStarted)
      {
        this.canvas.changeState(6);
        this.canvas.pendingResume = true;
        this.canvas.redrawAll = true;
      }
      this.canvas.sizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
    }
    catch (Exception ex)
    {
      System.out.println("Error Displaying Ads : " + ex.toString());
    }
  }
}
