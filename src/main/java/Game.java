/*
 * Hosts the game as a MIDlet: the first startApp shows a new GameCanvas and starts its loop
 * thread. Later starts and pauses only flip GameCanvas.paused, and destroyApp ends the loop, then
 * saves and stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {
    static Game instance;

    protected void startApp() {
        if(instance == this) {
            GameCanvas.paused = false;
            return;
        }
        instance = this;
        GameCanvas canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        GameCanvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        GameData.saveSettings();
        GameData.saveGame();
        GameData.saveChampSettings();
        GameData.stopMusic();
    }
}
