import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FruityBlast extends MIDlet
{
    public Display display;
    public GameScreen gameScreen = null;

  protected void startApp()
  {
    try
    {
       display = Display.getDisplay(this);
        // The screen is built on the first startApp call only, so a resume keeps the game.
        if (gameScreen == null)
        {
          gameScreen = new GameScreen( this);
          gameScreen.init();
        }
        display.setCurrent(gameScreen);

    }
    catch(Throwable t)
    {
      System.out.println("Exception " + t.getMessage());
    }
  }

  protected void pauseApp()
  {
    return;
  }

  protected void destroyApp(boolean unconditional)
  {
      notifyDestroyed();
  }

  /**
   * Exit and quit the game.
   */
  public void exit()
  {
    terminate();
  }

  /**
   * Terminate the application by calling MIDlet#notifyDestroyed().
   */
  public void terminate()
  {
       notifyDestroyed();
  }
}
