/*
 * Runs the MIDlet. startApp first shows a splash canvas whose thread creates the game through
 * startGame and then calls startApp again, which now shows the game canvas and hands it the
 * display. run shows a credits screen, stops the music, waits two seconds and ends the
 * application.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Operation extends MIDlet implements Runnable {
  private boolean showSplash = true;
  private Canvas currentCanvas = null;
  private Display display = Display.getDisplay(this);
  private SurgeryGameCanvas gameScreen;

  public final void startApp() throws MIDletStateChangeException {
    if (showSplash) {
      // Reusing an existing splash keeps a repeated startApp from starting a second animation
      // thread.
      if (currentCanvas == null) {
        currentCanvas = SplashCanvas.createSplash(this);
      }
      display.setCurrent(currentCanvas);
    } else {
      display.setCurrent(gameScreen);
      currentCanvas = null;
      gameScreen.attachDisplay(display);
    }
  }

  public final void startGame() {
    gameScreen = new SurgeryGameCanvas(this);
    showSplash = false;
  }

  public final void pauseApp() { }

  public final void destroyApp(boolean unconditional) {
    gameScreen = null;
    currentCanvas = null;
  }

  public final void run() {
    display.setCurrent(currentCanvas = SplashCanvas.createCredits("studio.example/operation"));

    try {
      SurgeryGameCanvas.stopMusic(false);
    } catch (Exception e) {}

    gameScreen = null;

    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {}

    destroyApp(true);
    this.notifyDestroyed();
  }
}
