import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet Game in MicroEmulator's headless host and waits until its loading is done and
// the frame loop has placed the view.
final class Started {
    static GameCanvas canvas;

    static void game(boolean frameLoop) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        for(int i = 0; i < 800 && GameCanvas.screenRight == 0; i++) Thread.sleep(25);
        Thread.sleep(100);
        canvas = (GameCanvas) Display.getDisplay(Game.instance).getCurrent();
        if(!frameLoop) {
            GameCanvas.running = false;
            Thread.sleep(200);
        }
    }

    static int[] frame(int screenX, int screenY) {
        GameCanvas.screenX = screenX;
        GameCanvas.screenY = screenY;
        GameCanvas.screenRight = screenX + GameCanvas.cWidth;
        GameCanvas.screenBottom = screenY + GameCanvas.cHeight;
        Image image = Image.createImage(GameCanvas.cWidth, GameCanvas.cHeight);
        RaceTrack.drawTrackAndCars(image.getGraphics());
        RaceTrack.drawOverlay(image.getGraphics());
        int[] rgb = new int[GameCanvas.cWidth * GameCanvas.cHeight];
        image.getRGB(rgb, 0, GameCanvas.cWidth, 0, 0, GameCanvas.cWidth, GameCanvas.cHeight);
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * GameCanvas.cWidth + x] & 0xFFFFFF;
    }
}
