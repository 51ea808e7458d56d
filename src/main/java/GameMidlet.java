/*
 * Entry point and shared static services for the game: lifecycle, sprite sheets and frame
 * animations, localized strings and fonts, text layout, random numbers, settings and save records,
 * sound playback and the menu system. startApp reads saved sound settings, creates the GameCanvas,
 * shows it and starts its thread; the other methods are static helpers called on the game's
 * behalf. The record helpers pass data through shared stream fields, so openRecord must come
 * before reads from recordInput, and beginRecord before writes to recordOutput and writeRecord.
 * Sound ids are queued by playSound and only turned into players when flushSound runs. Menus keep
 * their state in static fields: the current id, its item list, the selection and a history stack
 * used for going back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas canvas;
    /**
     * Ten slots per sprite id, indexed sprite * 10 + slot: slot 1 sheet columns, 4 frame width, 5
     * frame height, 6 and 7 pivot, 8 load group; slot 9 decides in loadSprites whether the image
     * is kept. 162 sprites times 10 gives 1620.
     */
    public static short[] spriteTable = new short[1620];
    public static Image[] spriteImages = new Image[162];
    public static boolean menuActive = false;
    public static int currentMenu = -1;
    /**
     * Stack of menu ids pushed by gotoMenu and popped by menuBack.
     */
    public static Vector menuHistory = new Vector();
    public static int leftSoftTarget = -1;
    public static int rightSoftTarget = -1;
    public static boolean soundPending = false;
    public static Random rng = new Random();
    public static boolean loadingReady = false;
    /**
     * Shared buffers for record I/O, filled by beginRecord and openRecord and consumed by
     * writeRecord and the caller's reads.
     */
    public static ByteArrayOutputStream recordByteOutput;
    public static DataOutputStream recordOutput;
    public static ByteArrayInputStream recordByteInput;
    public static DataInputStream recordInput;
    public static String[] strings;
    public static String stringsFile = "/en.txt";
    public static boolean musicOn = true;
    public static boolean effectsOn = true;
    /**
     * FIFO of Integer sound ids drained by flushSound; soundPending is set by playSound and
     * cleared when the queue is flushed or stopped.
     */
    public static Vector soundQueue = new Vector();
    public static Player musicPlayer;
    public static Player effectPlayer;
    public static int[] menuItems = new int[0];
    /**
     * Title string id for each menu id, indexed by currentMenu in paintMenu.
     */
    private static final int[] menuTitles = {200, 205, 209, 0, 0, 0, 218, 219, 0, 0, 0, 220};
    public static int selectedItem = 0;

    // {sprite, sheet columns, frame width, frame height, pivot x, pivot y, load group}
    private static final short[] spriteDefs = {0, 1, 16, 16, 0, 0, 3, 1, 1, 16, 16, 0, 0, 3, 2, 4, 16, 32, 0, 0, 0,
            3, 2, 16, 16, 0, 0, 0, 9, 2, 40, 24, 0, 24, 14, 10, 4, 16, 16, 0, 0, 0, 11, 4, 16, 16, 0, 0, 0,
            12, 4, 16, 16, 0, 0, 0, 13, 4, 16, 16, 0, 0, 0, 14, 4, 16, 16, 0, 0, 0, 15, 1, 32, 16, 0, 0, 3,
            16, 1, 40, 16, 0, 0, 3, 17, 1, 24, 12, 0, 0, 3, 18, 1, 16, 16, 0, 0, 4, 19, 1, 16, 16, 0, 0, 4,
            20, 1, 16, 32, 0, 0, 4, 21, 1, 32, 16, 0, 0, 4, 22, 1, 48, 16, 0, 0, 4, 23, 1, 16, 48, 0, 0, 4,
            24, 2, 16, 16, 0, 16, 14, 25, 2, 16, 16, 0, 16, 14, 28, 1, 32, 32, 0, 0, 4, 29, 1, 32, 48, 0, 0, 4,
            31, 1, 48, 32, 0, 0, 4, 106, 4, 32, 20, 0, 20, 1, 107, 3, 8, 8, 4, 4, 5, 108, 3, 12, 12, 6, 6, 5,
            109, 4, 8, 8, 4, 4, 5, 110, 8, 8, 8, -4, -16, 5, 116, 1, 16, 24, 8, 24, 3, 117, 1, 24, 16, 12, 16, 3,
            118, 1, 12, 20, 6, 20, 3, 127, 8, 24, 12, 0, 12, 11, 128, 1, 16, 16, 0, 0, 11, 129, 1, 16, 16, 0, 0, 11,
            130, 2, 24, 24, 0, 0, 3, 131, 11, 8, 8, 0, 0, 3, 132, 5, 24, 16, 0, 16, 3, 133, 1, 10, 10, 0, 0, 3,
            134, 1, 10, 10, 10, 10, 3, 135, 1, 24, 24, 0, 0, 3, 136, 1, 24, 24, 0, 0, 3, 137, 1, 16, 16, 0, 0, 3,
            138, 1, 16, 16, 0, 0, 3, 139, 13, 8, 8, 4, 4, 3, 140, 1, 40, 12, 40, 0, 3, 141, 1, 40, 12, 40, 0, 1,
            142, 4, 12, 12, 12, 0, 1, 143, 10, 6, 10, 6, 0, 1, 145, 1, 4, 12, 0, 0, 3, 146, 1, 60, 12, 0, 0, 3,
            147, 1, 4, 12, 0, 0, 3, 148, 1, 8, 8, 0, 0, 3, 149, 1, 4, 12, 0, 0, 3, 150, 1, 2, 12, 0, 0, 3,
            151, 1, 4, 12, 0, 0, 3, 152, 1, 4, 4, 0, 0, 3, 153, 1, 5, 5, 0, 0, 3, 154, 1, 3, 3, 0, 0, 3,
            155, 1, 6, 6, 0, 0, 3, 156, 1, 4, 4, 0, 0, 3, 157, 1, 24, 32, 0, 32, 14, 158, 1, 24, 24, 0, 24, 14,
            159, 1, 32, 40, 0, 40, 14, 160, 1, 32, 32, 0, 32, 14, 161, 2, 24, 28, 0, 28, 14};

    // {sprite, frame time, frames...}; ids 2 and -1 keep the sprite and frame the caller set
    private static final short[][] animations = {null, null, null, {107, 150, 0, 1, 2}, {108, 100, 0, 1, 2},
            {109, 100, 0, 1}, {109, 100, 2, 3}, {108, 100, 2, 1, 0}, {109, 50, 0, 1, 2, 3}, null, null, null, null,
            null, null, null, {110, 200, 0, 1}, {110, 200, 1, 2}, {110, 150, 2, 3}, {110, 250, 3, 4},
            {110, 200, 4, 5}, {110, 150, 5, 6}, {110, 200, 6, 7}};

    static {
        // Spreads each 7-value spriteDefs row into that sprite's table slots: row 9, 2, 40, 24, 0,
        // 24, 14 sets spriteTable[91] = 2, [94] = 40, [95] = 24, [96] = 0, [97] = 24 and [98] =
        // 14. Slots 0, 2, 3 and 9 are not touched here.
        for (int i = 0; i < spriteDefs.length; i += 7) {
            int n = spriteDefs[i] * 10;
            spriteTable[n + 1] = spriteDefs[i + 1];
            spriteTable[n + 4] = spriteDefs[i + 2];
            spriteTable[n + 5] = spriteDefs[i + 3];
            spriteTable[n + 6] = spriteDefs[i + 4];
            spriteTable[n + 7] = spriteDefs[i + 5];
            spriteTable[n + 8] = spriteDefs[i + 6];
        }
    }

    public final void startApp() {
        // A second startApp call, as after a pause, returns at once so the canvas and thread are
        // not built twice.
        if (instance != null) {
            return;
        }
        instance = this;
        GameCanvas.palette = new int[] {0xffffff, 0, 0x5080c0, 0, 0, 0xe0c080, 0xffffff, 0xffe060, 0x80ff80, 0xffa040,
                0x60ff60, 0xff5050, 0xffff80, 0xffd700, 0, 0x404040, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xe8e0c8};
        try {
            // Record store 1 holds two booleans, music then effects; if it is missing or
            // unreadable, both defaults stay on.
            if (hasRecord(1)) {
                openRecord(1);
                musicOn = recordInput.readBoolean();
                effectsOn = recordInput.readBoolean();
            }
        } catch (Exception e) {
        }
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // Saved progress is loaded before the first setState and before the game thread starts.
        canvas.loadState();
        canvas.setState(3);
        GameCanvas.gameThread = new Thread(canvas);
        GameCanvas.gameThread.start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Clears GameCanvas.running and releases both players before telling the platform the
        // MIDlet is done.
        GameCanvas.running = false;
        stopSound();
        notifyDestroyed();
    }

    /**
     * An image is loaded only for sprites whose slot 9 equals 1 and whose frame width is positive;
     * other sprites have their image dropped, while images already loaded are kept. Progress rises
     * toward 20 + n * 80 / 162, for example 60 at sprite 81, and never goes back down. A missing
     * or bad PNG ends the scan with false.
     */
    public static final boolean loadSprites() {
        for (int n = 0; n < spriteImages.length; n++) {
            if (spriteTable[n * 10 + 9] == 1 && spriteTable[n * 10 + 4] > 0) {
                if (spriteImages[n] == null) {
                    try {
                        spriteImages[n] = Image.createImage("/p" + n + ".png");
                    } catch (Exception e) {
                        return false;
                    }
                }
            } else {
                spriteImages[n] = null;
            }
            GameCanvas.loadingThread.progress = Math.max(GameCanvas.loadingThread.progress, 20 + n * 80 / spriteImages.length);
        }
        return true;
    }

    /**
     * The frame's low 4 bits pick the sheet column and the next 10 bits the row; the source
     * rectangle starts at column * width, row * height and is placed so the pivot lands on x, y.
     * For sprite 9 (40 by 24, pivot 0, 24), frame 0x11 takes the region at 40, 24 and draws it
     * with its top-left at x, y - 24. A negative frame or an unloaded image draws nothing.
     */
    public static final void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
        if (frame < 0 || spriteImages[sprite] == null) {
            return;
        }
        int width = spriteTable[sprite * 10 + 4];
        int height = spriteTable[sprite * 10 + 5];
        g.drawRegion(spriteImages[sprite], (frame & 15) * width, (frame >> 4 & 0x3ff) * height, width, height, 0,
                x - spriteTable[sprite * 10 + 6], y - spriteTable[sprite * 10 + 7], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Animation state is four shorts: animation id (-1 here, meaning none), elapsed milliseconds,
     * sprite and current frame.
     */
    public static final short[] createAnimation(int sprite) {
        return new short[] {-1, 0, (short) sprite, 0};
    }

    /**
     * Restarts the clock; when the id has a table, its sprite and first frame are copied in.
     */
    public static final void setAnimation(short[] animation, int id) {
        animation[0] = (short) id;
        animation[1] = 0;
        if (id >= 0 && id < animations.length && animations[id] != null) {
            animation[2] = animations[id][0];
            animation[3] = animations[id][2];
        }
    }

    /**
     * Each call advances 50 ms, wrapping at frame time times frame count, and shows the frame at
     * elapsed / frame time. For id 3 (150 ms, frames 0, 1, 2) the cycle is 450 ms: after four
     * calls elapsed is 200 and frame 1 shows, and the ninth call wraps back to 0.
     */
    public static final void updateAnimation(short[] animation) {
        int id = animation[0];
        if (id >= 0 && id < animations.length && animations[id] != null) {
            short[] frames = animations[id];
            animation[1] = (short) ((animation[1] + 50) % (frames[1] * (frames.length - 2)));
            animation[3] = frames[2 + animation[1] / frames[1]];
        }
    }

    public static final void drawAnimation(Graphics g, short[] animation, int x, int y) {
        drawSprite(g, x, y, animation[2], animation[3]);
    }

    /**
     * Returns null for ids outside the table or before strings are loaded; ids with no line in the
     * file are null as well.
     */
    public static final String getString(int id) {
        if (strings == null || id < 0 || id >= strings.length) {
            return null;
        }
        return strings[id];
    }

    /**
     * Uses the first two letters of the locale in lower case: "de-DE" becomes /de.txt if that
     * resource exists, otherwise /en.txt stays. It must run before loadCommonResources to have any
     * effect.
     */
    public static final void setLocale(String locale) {
        stringsFile = "/en.txt";
        if (locale != null && locale.length() >= 2) {
            String file = "/" + locale.substring(0, 2).toLowerCase() + ".txt";
            InputStream stream = GameMidlet.class.getResourceAsStream(file);
            if (stream != null) {
                stringsFile = file;
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Strings file: one "id=text" a line
    public static final void loadCommonResources() {
        try {
            InputStream stream = GameMidlet.class.getResourceAsStream(stringsFile);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // The whole resource is collected first so it can be decoded as UTF-8 in one step.
            while ((b = stream.read()) >= 0) {
                bytes.write(b);
            }
            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Ids must lie between 0 and 255; an out-of-range or non-numeric id, or a missing
            // file, throws, the catch swallows it, and strings keeps its earlier value.
            String[] table = new String[256];
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim drops a trailing carriage return; lines with no '=' or starting with it are
                // skipped.
                String line = text.substring(start, end).trim();
                int split = line.indexOf('=');
                if (split > 0) {
                    table[Integer.parseInt(line.substring(0, split))] = line.substring(split + 1);
                }
                start = end + 1;
            }
            strings = table;
        } catch (Exception e) {
        }
        // Set whether or not the table was built.
        loadingReady = true;
    }

    public static final void loadFonts() {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Eight font slots: 2 and 7 bold medium, 5 bold small, the rest plain small.
        GameCanvas.fonts = new Font[] {small, small, big, small, small, bold, small, big};
    }

    public static final int getFontHeight(int font) {
        return GameCanvas.fonts[font].getHeight();
    }

    public static final int textWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /**
     * Each newline starts a new paragraph, and words are packed greedily until adding the next one
     * would exceed width; a single word wider than width still gets a line of its own. Null or
     * empty text gives one empty line, and a trailing newline adds an empty last line, so "a\n"
     * yields "a" and "".
     */
    public static final String[] wrapText(String text, Font font, int width, int unused) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        do {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int space = text.indexOf(' ', i);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(i, space);
                String longer = line.length() == 0 ? word : line + ' ' + word;
                if (line.length() > 0 && font.stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                i = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        } while (start <= text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style, int color,
            int outlineColor) {
        if (text == null) {
            return;
        }
        g.setFont(GameCanvas.fonts[font]);
        // Style 3 first draws the text in outlineColor at all nine offsets within one pixel, then
        // the main colour on top, giving a one-pixel outline; other styles draw only the main
        // pass.
        if (style == 3) {
            g.setColor(outlineColor);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final int randomInt(int n) {
        // A non-positive bound returns 0 instead of letting Random.nextInt throw.
        if (n <= 0) {
            return 0;
        }
        return rng.nextInt(n);
    }

    public static final int randomRange(int low, int high) {
        // Both ends are inclusive: (3, 5) is 3 + randomInt(3), giving 3 to 5; high below low
        // always gives low.
        return low + randomInt(high - low + 1);
    }

    public static final boolean randomBool() {
        return rng.nextInt(2) == 0;
    }

    /**
     * Stores are named "game" plus the id; 1 holds settings, and 2 is checked by the main menu
     * before it offers item 203. A missing store or any error counts as no record.
     */
    public static final boolean hasRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game" + id, false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads record 1 into recordInput, which the caller then reads; it throws if the store is
     * missing.
     */
    public static final void openRecord(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("game" + id, false);
        recordByteInput = new ByteArrayInputStream(store.getRecord(1));
        recordInput = new DataInputStream(recordByteInput);
        store.closeRecordStore();
    }

    public static final void beginRecord() {
        recordByteOutput = new ByteArrayOutputStream();
        recordOutput = new DataOutputStream(recordByteOutput);
    }

    /**
     * Writes everything put into recordOutput since beginRecord: the first save adds record 1,
     * later saves overwrite it, and the store is closed even if the write fails.
     */
    public static final void writeRecord(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("game" + id, true);
        byte[] data = recordByteOutput.toByteArray();
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private static final void saveSettings() {
        try {
            beginRecord();
            recordOutput.writeBoolean(musicOn);
            recordOutput.writeBoolean(effectsOn);
            writeRecord(1);
        } catch (Exception e) {
        }
    }

    public static final boolean isSoundOn(int kind) {
        // Kind 1 is music and 2 effects; any other kind gives false.
        return kind == 1 ? musicOn : kind == 2 && effectsOn;
    }

    /**
     * Only queues the id; nothing plays until flushSound runs.
     */
    public static final void playSound(int id) {
        soundQueue.addElement(new Integer(id));
        soundPending = true;
    }

    // Sounds 0 and 1 are the looping music, the others effects
    public static final void flushSound() {
        soundPending = false;
        // Ids play in queue order, each from /id.wav. A new music track closes the previous one
        // and loops forever, and a new effect closes the effect before it, so at most one of each
        // is open. An id whose resource fails is dropped and the rest still run.
        while (soundQueue.size() > 0) {
            int id = ((Integer) soundQueue.elementAt(0)).intValue();
            soundQueue.removeElementAt(0);
            try {
                Player player = Manager.createPlayer(GameMidlet.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                if (id <= 1) {
                    closePlayer(musicPlayer);
                    musicPlayer = player;
                    player.setLoopCount(-1);
                } else {
                    closePlayer(effectPlayer);
                    effectPlayer = player;
                }
                player.start();
            } catch (Exception e) {
            }
        }
    }

    private static final void closePlayer(Player player) {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {
        }
    }

    public static final void stopSound() {
        // Queued ids are discarded too, so sounds queued before this call never play.
        soundQueue.removeAllElements();
        soundPending = false;
        closePlayer(musicPlayer);
        closePlayer(effectPlayer);
        musicPlayer = null;
        effectPlayer = null;
    }

    /**
     * Only the music player is paused here and restarted by resumeSound; the effect player is left
     * as it is.
     */
    public static final void pauseSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    public static final void resumeSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    // Menus: 0 main, 1 select level, 2 help, 6 in a level, 7 sound at start, 11 hidden.
    // Items are string ids; 1000 + n starts level n.
    public static final void openMenu(int id) {
        // Menu ids index menuTitles, and each open resets the selection to the first item.
        currentMenu = id;
        selectedItem = 0;
        Vector items = new Vector();
        switch (id) {
            case 0:
                // Continue (203) appears only if save store 2 has a record, and 206 only once
                // unlockedFlags[0] is set.
                if (hasRecord(2)) {
                    items.addElement(new Integer(203));
                }
                items.addElement(new Integer(204));
                items.addElement(new Integer(205));
                if (canvas.unlockedFlags[0]) {
                    items.addElement(new Integer(206));
                }
                items.addElement(new Integer(207));
                items.addElement(new Integer(208));
                items.addElement(new Integer(209));
                items.addElement(new Integer(210));
                break;
            case 1:
                // Levels 0 to maxLevel inclusive: maxLevel 2 gives items 1000, 1001 and 1002.
                for (int level = 0; level <= canvas.maxLevel; level++) {
                    items.addElement(new Integer(1000 + level));
                }
                break;
            case 2:
                // Help has no items; its text area runs from below the title, whose top is 4 plus
                // the medium font height plus 8, down to 4 pixels above the bottom bar, whose
                // height is sprite 128's frame height.
                int top = 4 + getFontHeight(2) + 8;
                int height = GameCanvas.screenHeight - top - spriteTable[1285] - 4;
                canvas.setSprite(2, 6, top, GameCanvas.screenWidth - 12, height, 0x1b1);
                canvas.setSpriteBounds(2, 6, top, GameCanvas.screenWidth - 12, height);
                canvas.setTextScroll(2, 0, -1);
                canvas.setTextScrollDelay(2, 40);
                break;
            case 6:
                items.addElement(new Integer(203));
                items.addElement(new Integer(215));
                break;
            case 7:
                items.addElement(new Integer(201));
                items.addElement(new Integer(202));
                // The off item is preselected when both sound kinds are already off.
                selectedItem = musicOn || effectsOn ? 0 : 1;
                break;
            case 11:
                items.addElement(new Integer(216));
                items.addElement(new Integer(217));
                break;
            default:
                break;
        }
        menuItems = new int[items.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = ((Integer) items.elementAt(i)).intValue();
        }
    }

    /**
     * Pushes the current menu so menuBack can return to it; a menu opened with openMenu alone
     * leaves no history entry.
     */
    public static final void gotoMenu(int id) {
        menuHistory.addElement(new Integer(currentMenu));
        openMenu(id);
    }

    /**
     * With an empty history, only the in-level menu 6 reacts, by resuming the game; in other menus
     * Back does nothing.
     */
    public static final void menuBack() {
        if (menuHistory.size() > 0) {
            int previous = ((Integer) menuHistory.lastElement()).intValue();
            menuHistory.removeElementAt(menuHistory.size() - 1);
            openMenu(previous);
            return;
        }
        if (currentMenu == 6) {
            canvas.resume();
        }
    }

    public static final void menuUp() {
        if (menuItems.length > 0) {
            // Wraps around: with three items, up from 0 gives (0 + 2) % 3 = 2.
            selectedItem = (selectedItem + menuItems.length - 1) % menuItems.length;
        }
    }

    public static final void menuDown() {
        if (menuItems.length > 0) {
            selectedItem = (selectedItem + 1) % menuItems.length;
        }
    }

    private static final void startLevel() {
        // Clears the confirm flag and closes the menu before calling the canvas loader.
        GameCanvas.confirming = false;
        menuActive = false;
        canvas.startLoader(101);
    }

    public static final void menuSelect() {
        // An item-less menu such as help treats select as back.
        if (menuItems.length == 0) {
            menuBack();
            return;
        }
        int item = menuItems[selectedItem];
        switch (item) {
            case 201:
            case 202:
                // 201 turns both music and effects on and 202 turns both off; the choice is saved
                // and the canvas moves to state 5.
                musicOn = effectsOn = item == 201;
                saveSettings();
                canvas.setState(5);
                break;
            case 203:
                // Continue resumes the paused game from the in-level menu; anywhere else it
                // reloads the saved state and starts that level.
                if (currentMenu == 6) {
                    canvas.resume();
                } else {
                    canvas.loadState();
                    startLevel();
                }
                break;
            case 204:
                canvas.levelNumber = 0;
                canvas.resetGold();
                startLevel();
                break;
            case 205:
                gotoMenu(1);
                break;
            case 206:
                canvas.levelNumber = 30;
                startLevel();
                break;
            case 207:
                musicOn = !musicOn;
                saveSettings();
                stopSound();
                if (musicOn) {
                    playSound(0);
                }
                break;
            case 208:
                effectsOn = !effectsOn;
                saveSettings();
                break;
            case 209:
                gotoMenu(2);
                break;
            case 210:
                canvas.setState(4);
                break;
            case 215:
                // Restart puts gold back to its value at the start of the level.
                canvas.gold = canvas.goldAtLevelStart;
                GameCanvas.confirming = false;
                canvas.startLoader(5);
                break;
            case 216:
                canvas.maxLevel = 29;
                canvas.unlockedFlags[0] = true;
                canvas.saveState();
                menuBack();
                break;
            case 217:
                // Gold, level, maxLevel and the unlock flag are saved and written back around
                // setBestScore(0), so those four keep their values whatever that call changes.
                int gold = canvas.gold, level = canvas.levelNumber, maxLevel = canvas.maxLevel;
                boolean unlocked = canvas.unlockedFlags[0];
                canvas.setBestScore(0);
                canvas.gold = gold;
                canvas.levelNumber = level;
                canvas.maxLevel = maxLevel;
                canvas.unlockedFlags[0] = unlocked;
                menuBack();
                break;
            default:
                // Any other item is a level entry: 1005 starts level 5.
                canvas.levelNumber = item - 1000;
                startLevel();
                break;
        }
    }

    /**
     * Level items show a 1-based number, so item 1000 reads as string 214 followed by 1.
     */
    private static final String itemText(int item) {
        switch (item) {
            case 207:
                return getString(207) + ": " + getString(musicOn ? 201 : 202);
            case 208:
                return getString(208) + ": " + getString(effectsOn ? 201 : 202);
            default:
                if (item >= 1000) {
                    return getString(214) + " " + (item - 999);
                }
                return getString(item);
        }
    }

    /**
     * Draws back to front: background colour, title scene, the bottom bar tiled with sprite 128
     * over its frame height (spriteTable[1285]), the outlined title, the help text in menu 2, the
     * visible window of items, and, on the main menu, the best score just above the bar.
     */
    public static final void paintMenu(Graphics g) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int[] palette = GameCanvas.palette;
        g.setClip(0, 0, width, height);
        g.setColor(palette[2]);
        g.fillRect(0, 0, width, height);
        canvas.drawTitleScene(g);
        GameCanvas.drawTiledRegion(g, 128, 0, height - spriteTable[1285], width, height);
        drawText(g, width / 2, 4, getString(menuTitles[currentMenu]), 2, Graphics.HCENTER | Graphics.TOP, 3, palette[9], palette[14]);
        if (currentMenu == 2) {
            StringBuffer help = new StringBuffer();
            for (int id = 31; id <= 49; id++) {
                help.append(getString(id)).append('\n');
            }
            g.setColor(palette[6]);
            canvas.drawTextSprite(help.toString(), 2, 4, g);
            // The clip is reset to the full screen after the help text is drawn.
            g.setClip(0, 0, width, height);
        }
        int lineHeight = getFontHeight(0) + 3;
        int top = 4 + getFontHeight(2) + 8;
        // Counts the rows that fit between the title and the bar while keeping two line heights
        // spare, with a minimum of one row.
        int rows = Math.max(1, (height - top - spriteTable[1285] - 2 * lineHeight) / lineHeight);
        int[] items = menuItems;
        // The window starts half the visible rows above the selection, passed to clampRange with
        // bounds 0 and items.length - rows; 10 items, 4 rows and selection 7 give 5, with bounds 0
        // and 6.
        int first = GameCanvas.clampRange(selectedItem - rows / 2, 0, items.length - rows);
        for (int i = first; i < items.length && i < first + rows; i++) {
            drawText(g, width / 2, top + (i - first) * lineHeight, itemText(items[i]), i == selectedItem ? 5 : 0,
                    Graphics.HCENTER | Graphics.TOP, 3, palette[i == selectedItem ? 7 : 6], palette[14]);
        }
        if (currentMenu == 0) {
            drawText(g, width / 2, height - spriteTable[1285] - 2, getString(211) + " " + canvas.bestScore, 3,
                    Graphics.HCENTER | Graphics.BOTTOM, 3, palette[13], palette[14]);
        }
        // spriteTable[1274] is sprite 127's frame width. Frames 16384 and 16385 select columns 0
        // and 1 of row 0, because drawSprite reads only the low 14 bits. Both are drawn with their
        // pivot on the bottom edge, one a frame width in from the left and the other two frame
        // widths in from the right.
        drawSprite(g, spriteTable[1274], height, 127, 16384);
        drawSprite(g, width - spriteTable[1274] * 2, height, 127, 16385);
    }
}
