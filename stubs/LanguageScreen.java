/*
 * Stand-in for an outside component: the "more games" promotion screen (an ad service) that the
 * game was built against. It has no package to be had, so this plain stand-in draws a plain
 * screen, leaves on the select keys (FIRE, 5, left soft key) and the right soft key so the game
 * returns to its menus, never asks to open a link (pendingUrl stays null), and saveLanguage only
 * keeps what it is given.
 */
import javax.microedition.lcdui.Graphics;

public class LanguageScreen {

    /** Key indexes as GameCanvas passes them: 25 select (FIRE, 5, left soft key), 26 right soft key. */
    static final int KEY_SELECT = 25;
    static final int KEY_RIGHT_SOFT = 26;

    /** A link the screen wants opened; this stand-in never has one. */
    public static String pendingUrl = null;

    /** What saveLanguage was given last. */
    static String languageName;
    static int languageIndex;

    public static void saveLanguage(String name, int index) {
        languageName = name;
        languageIndex = index;
    }

    /** Returns true when the key leaves the screen. */
    public static boolean handleKey(int key) {
        return key == KEY_SELECT || key == KEY_RIGHT_SOFT;
    }

    public static void paint(Graphics g) {
        int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawString("MORE GAMES", x + w / 2, y + h / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("5: BACK", x + w / 2, y + 2 * h / 3, Graphics.TOP | Graphics.HCENTER);
    }
}
