/**
 * When run, it sets screen state 4, drops both static ad fields, requests garbage collection and
 * resumes play, flagging a full redraw for a started game.
 */
final class AdReleaseTask
  implements Runnable
{
  private final GameScreen canvas;

  AdReleaseTask(GameScreen canvas)
  {
    this.canvas = canvas;
  }

  public void run() {
    try {
      this.canvas.screenState = 4;
      GameScreen.adData = null;

      GameScreen.adImage = null;

      System.gc();

      this.canvas.resumeAfterAd();
      if (this.canvas.gameStarted)
        this.canvas.redrawAll = true;
    }
    catch (Throwable ex)
    {
      System.out.println("Error Displaying Ads : " + ex.toString());
    }
  }
}
