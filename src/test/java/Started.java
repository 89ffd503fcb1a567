/*
 * game runs the MIDlet with an in-memory record store and the system class loader. It polls every
 * 25 ms, for at most 20 s, until the loop has set screenRight, then keeps the current canvas. With
 * frameLoop false it stops the loop, and tests call frame to set the view and draw both layers
 * into a fresh image; pixel reads one RGB value with alpha removed.
 */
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
            // The sleep lets the loop finish its current pass and exit before tests change shared
            // state.
            Thread.sleep(200);
        }
    }

    static Image frame(int screenX, int screenY) {
        GameCanvas.screenX = screenX;
        GameCanvas.screenY = screenY;
        GameCanvas.screenRight = screenX + GameCanvas.cWidth;
        GameCanvas.screenBottom = screenY + GameCanvas.cHeight;
        Image image = Image.createImage(GameCanvas.cWidth, GameCanvas.cHeight);
        RaceTrack.drawTrackAndCars(image.getGraphics());
        RaceTrack.drawOverlay(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
