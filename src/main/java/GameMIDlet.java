/*
 * Starts the game by showing one QuestState canvas, made on the first startApp and reused on later
 * calls; exit runs destroyApp and then notifyDestroyed to end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas.
 */
public class GameMIDlet extends MIDlet {
  private QuestState canvas;

  protected void startApp() {
    if (canvas == null) {
      canvas = new QuestState(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /** Ends the MIDlet. */
  public void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
