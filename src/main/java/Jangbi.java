/*
 * Application entry point: it builds the game canvas as a field, makes it current in the
 * constructor, and starts its splash and loop from startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Jangbi extends MIDlet {
   private Display display;
   public GameMain gameCanvas = new GameMain(this);

   public Jangbi() {
      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.gameCanvas);
   }

   public void startApp() {
      this.gameCanvas.showSplash();
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
