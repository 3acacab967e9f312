/*
 * Keeps static caches of sprite sheets, fonts, sound players and intro images loaded from jar
 * resource paths. loadAll fills the sprites and fonts, then the sounds, moving stage through fixed
 * checkpoints. loadIntros fills the intro images separately. The getters return cached entries by
 * index, so these loaders must run first. releaseAll drops every reference and closes the players.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources implements Layout {
    /**
     * Progress checkpoints set during loading: 12, 15, 18 and 21 as each font starts, and 27 after
     * the sounds.
     */
    public static int stage = 0;
    private static Player[] sounds = new Player[2];
    private static SpriteSheet[] sprites = new SpriteSheet[5];
    private static GameFont[] fonts = new GameFont[4];
    private static Image[] intros = new Image[2];

    /**
     * An exception from the sprite or font step skips the sound step. Sound failures are absorbed
     * inside loadSound and leave null entries.
     */
    public static void loadAll() {
        try {
            loadSprites();
            loadSounds();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorAlert.show("loadAllResources failure..." + e.toString());
        }
    }

    /**
     * For example, "maps.bin" becomes "/data/maps.bin".
     */
    public static String dataPath(String path) {
        return "/data/" + path;
    }

    /**
     * For example, "ship" loads "/sprite/ship.png". A missing resource throws IOException.
     */
    public static Image loadSprite(String name) throws IOException {
        StringBuffer b = new StringBuffer();
        b.append("/sprite/");
        b.append(name);
        b.append(".png");
        return Image.createImage(b.toString());
    }

    private static Image loadFontImage(String name) throws IOException {
        StringBuffer b = new StringBuffer();
        b.append("/font/");
        b.append(name);
        b.append(".png");
        return Image.createImage(b.toString());
    }

    private static SpriteSheet newSprite(String name, int frames, int dirs) {
        return new SpriteSheet(name, frames, dirs);
    }

    private static void loadSprites() {
        sprites[0] = newSprite("cellmarker", 6, 4);
        sprites[1] = newSprite("ship", 7, 1);
        sprites[2] = newSprite("torpedo", 1, 4);
        sprites[3] = newSprite("soft", 9, 1);
        sprites[4] = newSprite("tback", 1, 1);
        stage = 12;
        fonts[0] = buildFont("big");
        stage = 15;
        fonts[1] = buildFont("mid");
        stage = 18;
        fonts[2] = buildFont("small");
        stage = 21;
        fonts[3] = buildFont("mid_sel");
    }

    private static void loadSounds() {
        sounds[0] = loadSound("s.mid", "audio/midi", 1);
        sounds[1] = loadSound("blast.amr", "audio/amr", 1);
        stage = 27;
    }

    /**
     * Realizing and prefetching up front moves setup cost to load time. The volume comes from the
     * stored settings. Any failure returns null, so getSound can return null for that index.
     */
    private static Player loadSound(String soundName, String type, int loopCount) {
        try {
            Player player = Manager.createPlayer(GameLogic.getInstance().getClass().getResourceAsStream("/sound/" + soundName), type);
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            SoundManager.setPlayerVolume(SettingsStore.getVolume(), player);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads intro_1 and intro_2 in order. An IOException on the first leaves the second unloaded,
     * and the exception is swallowed.
     */
    public static void loadIntros() {
        try {
            int i = 0;
            while (i < 2) {
                intros[i] = loadSprite("intro_" + (i + 1));
                i++;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Names are compared with ==, which matches only because callers pass string literals, and
     * Java interns those. Each font gets two ranges, codes 33 to 90 from the en images and 1040 to
     * 1071 from the ru images. An unknown name returns a font with no ranges.
     */
    private static GameFont buildFont(String name) {
        GameFont font = new GameFont();
        if (name == "big") {
            // The first range has 58 widths for codes 33 to 90, and the second has 32 widths for
            // codes 1040 to 1071.
            int[] widthsEn = new int[]{4, 7, 10, 9, 11, 11, 4, 7, 7, 8, 10, 4, 9, 4, 9, 9, 7, 9, 8, 9, 8, 8, 9, 8, 8, 4, 4, 10, 9, 10, 9, 11, 8, 8, 8, 9, 8, 8, 9, 9, 6, 8, 9, 8, 11, 9, 9, 8, 11, 10, 8, 8, 9, 11, 11, 9, 9, 10};
            int[] widthsRu = new int[]{8, 8, 8, 8, 10, 8, 10, 8, 9, 9, 9, 9, 11, 8, 9, 8, 8, 8, 8, 9, 10, 9, 9, 8, 10, 11, 9, 11, 8, 9, 11, 9};
            try {
                // If an image fails to load, that range and any later range in this branch are not
                // added, and the exception is swallowed.
                font.addRange(new BitmapFont(loadFontImage("en/font_big"), widthsEn, 33, 90, 2, 29));
                font.addRange(new BitmapFont(loadFontImage("ru/font_big"), widthsRu, 1040, 1071, 4, 8));
            } catch (IOException e) {
            }
        } else if (name == "mid") {
            int[] widthsEn2 = new int[]{3, 5, 7, 1, 1, 1, 3, 4, 4, 7, 7, 4, 5, 3, 5, 6, 4, 6, 6, 6, 5, 6, 6, 6, 6, 3, 3, 1, 5, 1, 5, 1, 6, 6, 6, 6, 5, 5, 6, 6, 5, 5, 6, 5, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 7, 7, 6, 6, 1, 1};
            int[] widthsRu2 = new int[]{6, 6, 6, 5, 7, 5, 7, 5, 6, 6, 6, 6, 7, 6, 7, 6, 5, 5, 5, 6, 7, 7, 7, 6, 6, 7, 6, 7, 5, 5, 7, 6};
            try {
                font.addRange(new BitmapFont(loadFontImage("en/font_mid"), widthsEn2, 33, 90, 3, 20));
                font.addRange(new BitmapFont(loadFontImage("ru/font_mid"), widthsRu2, 1040, 1071, 2, 16));
            } catch (IOException e2) {
            }
        } else if (name == "small") {
            int[] widthsEn3 = new int[]{2, 4, 6, 6, 4, 6, 2, 3, 3, 6, 6, 2, 5, 2, 4, 4, 4, 4, 4, 5, 4, 5, 4, 5, 5, 2, 2, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 5, 4, 4, 5, 4, 4, 4, 4, 6, 6, 4, 4, 4};
            int[] widthsRu3 = new int[]{4, 4, 4, 3, 6, 4, 6, 4, 5, 5, 4, 5, 6, 4, 4, 4, 4, 4, 4, 4, 6, 4, 5, 4, 6, 7, 5, 6, 4, 4, 6, 4};
            try {
                font.addRange(new BitmapFont(loadFontImage("en/font_small"), widthsEn3, 33, 90, 2, 29));
                font.addRange(new BitmapFont(loadFontImage("ru/font_small"), widthsRu3, 1040, 1071, 4, 8));
            } catch (IOException e3) {
            }
        } else if (name == "mid_sel") {
            int[] widthsEn4 = new int[]{3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 5, 4, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 1, 5, 1, 6, 1, 7, 7, 6, 6, 6, 6, 7, 6, 3, 6, 7, 6, 8, 7, 7, 6, 8, 6, 6, 7, 6, 7, 7, 7, 7, 6};
            int[] widthsRu4 = new int[]{7, 7, 7, 6, 7, 6, 7, 6, 7, 7, 7, 6, 8, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 6, 7, 8, 7, 7, 6, 6, 8, 6};
            try {
                font.addRange(new BitmapFont(loadFontImage("en/font_mid_sel"), widthsEn4, 33, 90, 6, 10));
                font.addRange(new BitmapFont(loadFontImage("ru/font_mid_sel"), widthsRu4, 1040, 1071, 4, 8));
            } catch (IOException e4) {
            }
        }
        return font;
    }

    /**
     * Returns the result of copy() on the cached sheet, never the cached instance itself. It fails
     * if loadAll has not run or releaseAll has cleared the cache.
     */
    public static SpriteSheet getSprite(int idx) {
        return sprites[idx].copy();
    }

    public static Image getIntro(int idx) {
        return intros[idx];
    }

    public static GameFont getFont(int idx) {
        return fonts[idx];
    }

    public static Player getSound(int idx) {
        return sounds[idx];
    }

    /**
     * Drops the cached intro image so its memory can be reclaimed once it has been shown.
     */
    public static void clearIntro(int idx) {
        intros[idx] = null;
    }

    /**
     * Each close runs in its own try, so a null or failing player does not stop the rest from
     * being cleared. After this, loadAll and loadIntros must run again before any getter is used.
     */
    public static void releaseAll() {
        for (int i = 0; i < 5; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            fonts[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            intros[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            try {
                sounds[i].close();
            } catch (Exception e) {
            }
            sounds[i] = null;
        }
    }
}
