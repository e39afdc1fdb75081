import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the promotion screen's module (an outside ad service that shows and links to
 * other products). It paints a plain screen with the message it was given, leaves on fire or
 * the right soft key, and links to the URL named by the application property Platform-URL,
 * if any.
 */
public final class GameSettings {

    public static String platformUrl;

    public static boolean confirmOnQuit;

    /** Whether the promotion screen is available; read by the main menu. */
    public static boolean introCompleted;

    private static String message = "";

    public static void load() {
        platformUrl = GameCanvas.midlet.getAppProperty("Platform-URL");
        introCompleted = true;
    }

    public static void showMessage(String text, int style) {
        message = text;
    }

    /** Takes key 1-6 (up, down, left, right, fire, right soft key); true when the screen closes. */
    public static boolean isEnabled(int key) {
        return key == 5 || key == 6;
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        g.drawString(message, 64, 60, Graphics.TOP | Graphics.HCENTER);
    }
}
