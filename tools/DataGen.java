import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the game's data files, info.bar and dataNNN.bar, into src/main/resources.
 * Run from the project root: java tools/DataGen.java
 *
 * Resource ids 0-60 are text blocks: 0-59 in bar 1, loaded at start-up, and the credits, 60, in
 * bar 5, loaded by the credits screen. Everything else lives in bar 7.
 * The two fonts are rendered from a plain system font; every other picture is a blank placeholder.
 */
public class DataGen {

    static final int RESOURCE_COUNT = 188;
    static final int TEXT_BLOCKS = 61;

    // ---------------------------------------------------------------- texts (id = block << 8 | string)
    static final Object[][] TEXTS = {
        {5120, "Continue"},
        {5121, "New game"},
        {5122, "More games"},
        {5123, "Options"},
        {5124, "About"},
        {5125, "Quit"},
        {5126, "MAIN MENU"},
        {5127, "Press 5"},
        {5128, "Normal"},
        {5129, "Hard"},
        {5130, "Expert"},
        {5131, "Difficulty"},
        {5132, "Quit the game?"},
        {5382, "How to play"},
        {5384, "Settings saved."},
        {5632, "The case"},
        {5633, "Someone has gone missing. Search each place for clues, talk to the people you meet and find out what happened."},
        {5634, "Clues"},
        {5635, "A clue you find goes into your notebook. Some places open up only once you know more."},
        {5638, "Moving"},
        {5639, "The arrows or 2, 4, 6 and 8 move the pointer. At the edge of a place the view turns to the next part."},
        {5640, "Acting"},
        {5641, "Fire or 5 acts on what the pointer shows. # opens your notebook, * the game menu, the right soft key goes back."},
        {5890, "OPTIONS"},
        {5893, "Off"},
        {5894, "Sound"},
        {5895, "Hints"},
        {5896, "Tips"},
        {5897, "Controls"},
        {5898, "On"},
        {6912, "Sound on?"},
        {6913, "Page 1"},
        {6916, "Loading..."},
        {7168, "Yes"},
        {7169, "No"},
        {7170, "Select"},
        {7171, "Back"},
        {7172, "OK"},
        {7691, "Hints show where to look."},
        {7692, "Fewer hints."},
        {7693, "No hints."},
        {8200, "They apply from now on."},
    };

    // Credits: the pages of text block 60, which lives in bar 5. The game puts the suite's
    // version in place of the first "X." of page 0.
    static final String[] CREDITS = {
        "Investigation, version X.0.0",
        "A point-and-click investigation game",
        "Story: the investigation developers",
        "Design: the investigation developers",
        "Programming: the investigation developers",
        "Pictures: the investigation developers",
        "Music and sound: the investigation developers",
        "Texts: the investigation developers",
        "Testing: the investigation developers",
        "Thanks to every player",
        "Made for phones with a 128x128 screen",
        "Written in Java for MIDP 2.0",
        "Runs in MicroEmulator",
        "Clues, people and places",
        "Every case can be solved",
        "Look closely",
        "Ask the right questions",
        "Trust the evidence",
        "Thank you for playing",
        "The end",
    };

    // ---------------------------------------------------------------- screen panels (resource 67)
    // Element: type, resource, flags, x, y, width, height, parent. Types: 0 text, 2 shape, 6 list,
    // 14 UI sprite frame. Text flags: font (bits 0-1), palette << 2, 0x200 centre across,
    // 0x800 centre down, 0x1000 hidden.
    static final int PANELS = 20;
    static final short[][] PANEL = new short[PANELS][];
    static {
        PANEL[2] = new short[] { // shown over the main menu once at start-up; fire closes it
            3, -1, 0, 24, 50, 80, 28, -1,               // 0 box
            0, 5127, 0xA05, 24, 50, 80, 28, 0,          // 1 prompt
        };
        PANEL[3] = new short[] { // main menu
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 5126, 0xA05, 0, 6, 128, 12, 0,           // 1 title
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 2-5 unused
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            6, 16, 0, 0, 26, 128, 88, 0,                // 6 entries (list style 16)
            14, 0, 0x1000, 97, 0, 21, 7, -1,            // 7 new-entry marker
        };
        PANEL[4] = new short[] { // credits; the pages are revealed below the title
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 5124, 0xA05, 0, 20, 128, 12, 0,          // 1 title
        };
        PANEL[13] = new short[] { // options: rows sound, option bits 4 and 2
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 5890, 0xA05, 0, 6, 128, 12, 0,           // 1 title
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 2 unused
            2, 0x337, 1, 2, 58, 124, 9, -1,             // 3 bar of the selected row
            0, 5894, 0x204, 2, 47, 124, 9, -1,          // 4-6 row labels
            0, 5895, 0x204, 2, 67, 124, 9, -1,
            0, 5896, 0x204, 2, 87, 124, 9, -1,
            0, 5898, 0x200, 2, 58, 124, 9, -1,          // 7-9 row values, on or off
            0, 5898, 0x200, 2, 78, 124, 9, -1,
            0, 5898, 0x200, 2, 98, 124, 9, -1,
        };
        PANEL[14] = new short[] { // text pages; left and right turn them
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 1 unused
            0, -1, 0xA05, 0, 6, 128, 12, 0,             // 2 title of the page set
            2, 0x000, 1, 2, 62, 124, 54, -1,            // 3 background of the page text
            14, 0, 0x1000, 4, 22, 28, 28, -1,           // 4 picture of the page
            0, -1, 0xA04, 2, 50, 124, 11, -1,           // 5 heading of the page
            5, -1, 0x40, 2, 62, 124, 54, 3,             // 6 page text, scrolled by up and down
        };
        PANEL[7] = hidden(3); // in-game bar; the loader clears its row text (element 2)
        PANEL[5] = hidden(13); // in-game status bar; dialogs hide its elements 8-10 and 12
        PANEL[6] = new short[] { // soft-key bar
            2, 0x000, 1, 0, 118, 128, 10, -1,
        };
        PANEL[19] = new short[] { // difficulty, over the main menu; fire starts the game
            3, -1, 0, 8, 16, 112, 96, -1,               // 0 box
            2, 0x000, 1, 12, 32, 104, 40, -1,           // 1 list background
            0, 5131, 0xA05, 8, 19, 112, 10, -1,         // 2 title
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 3 unused
            2, 0x000, 1, 12, 76, 104, 32, -1,           // 4 description background
            0, 7691, 0x240, 12, 76, 104, 32, 4,         // 5 description of the selected row
            6, 8, 0, 12, 32, 104, 40, 1,                // 6 levels (list style 8)
        };
    }

    static short[] hidden(int elements) {
        short[] panel = new short[elements * 8];
        for (int i = 0; i < elements; i++) {
            panel[i * 8 + 1] = -1;
            panel[i * 8 + 2] = 0x1000;
            panel[i * 8 + 7] = -1;
        }
        return panel;
    }

    // Menus (frameMap): per entry flags (1 hidden, 4 selectable), text, action, argument.
    static final short[][] MENUS = {
        { // 0: main menu; the game sets the flags of entries 0 (continue) and 2 (more games)
            1, 5120, 11, 0,
            4, 5121, 7, 0,
            1, 5122, 17, 0,
            4, 5123, 25, 0,
            4, 5382, 14, 0,
            4, 5897, 15, 0,
            4, 5124, 1, 0,
            4, 5125, 8, 0,
        },
        {},
        { // 2: difficulty (new game); entry 0 stays hidden, entries 2 and 3 open up once the
          // game has been finished
            1, -1, 33, 0,
            4, 5128, 33, 0,
            1, 5129, 33, 1,
            1, 5130, 33, 2,
        },
        { // 3: quit confirmation
            4, 7168, 10, 0,
            4, 7169, 34, 0,
        },
    };

    // Dialog templates (cellSnapshot), 13 shorts: heading, body, icon, flags (4 centred), item
    // style, list style, x, y, width, height limit, menu, right and left soft-key pairs.
    static final short[][] DIALOGS = {
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},   // 0 message
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},   // 1-2 unused
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},
        {5132, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 3, 0, 1},  // 3 quit
    };

    // Soft-key pairs (cellIds): label text, action. Pair 15 is the left key, 16 the right one,
    // on the sound question; 17 goes back (action 34 closes the screen), 18 applies the options.
    static final short[] SOFT_KEYS = new short[19 * 2];
    static {
        for (int i = 0; i < 19; i++) {
            SOFT_KEYS[i * 2] = -1;
        }
        SOFT_KEYS[1 * 2] = 7170;
        SOFT_KEYS[15 * 2] = 7168;
        SOFT_KEYS[16 * 2] = 7169;
        SOFT_KEYS[17 * 2] = 7171;
        SOFT_KEYS[17 * 2 + 1] = 34;
        SOFT_KEYS[18 * 2] = 7172;
        SOFT_KEYS[18 * 2 + 1] = 26;
    }

    // Text pages (resource 73): per page set, 4 shorts a page: picture type (-1 none), picture
    // frame, heading, text. Set 0 is how to play, set 1 the controls.
    static final short[][] PAGES = {
        {-1, 0, 5632, 5633, -1, 0, 5634, 5635},
        {-1, 0, 5638, 5639, -1, 0, 5640, 5641},
    };

    // Record store section lengths (resource 74): section 0 is the header of written flags, then
    // 1 option flags, 2 seven counters.
    static final short[] SECTION_LENGTHS = new short[34];
    static {
        SECTION_LENGTHS[0] = 34;
        SECTION_LENGTHS[1] = 1;
        SECTION_LENGTHS[2] = 14;
    }

    static final int[] UI_SPRITES = {75, 76, 77, 78};
    static final int[] SOUNDS = {173, 174, 175, 176, 177};

    // ---------------------------------------------------------------- output

    public static void main(String[] args) throws IOException {
        List<byte[]> bar1 = new ArrayList<>();
        int[] info = new int[RESOURCE_COUNT];
        for (int block = 0; block < TEXT_BLOCKS - 1; block++) {
            info[block] = 1 << 24 | add(bar1, textBlock(block));
        }
        List<byte[]> bar5 = new ArrayList<>();
        info[TEXT_BLOCKS - 1] = 5 << 24 | add(bar5, strings(CREDITS));

        List<byte[]> bar7 = new ArrayList<>();
        int blank = add(bar7, placeholderSprite());
        for (int id = TEXT_BLOCKS; id < RESOURCE_COUNT; id++) {
            info[id] = 7 << 24 | blank;
        }
        info[65] = 7 << 24 | add(bar7, font(new Font(Font.SANS_SERIF, Font.PLAIN, 8)));
        info[66] = 7 << 24 | add(bar7, font(new Font(Font.SANS_SERIF, Font.BOLD, 8)));
        info[62] = 7 << 24 | add(bar7, shortArray(toShorts(UI_SPRITES), 1));
        info[67] = 7 << 24 | add(bar7, concat(
                shortTable(triples(PANELS, 64, 64, 0), 3),
                shortTable(PANEL, 8),
                shortArray(flatten(DIALOGS), 13),
                shortTable(MENUS, 4),
                shortArray(SOFT_KEYS, 2)));
        info[68] = 7 << 24 | add(bar7, zeros(5));
        info[69] = 7 << 24 | add(bar7, zeros(2));
        info[70] = 7 << 24 | add(bar7, zeros(4));
        info[71] = 7 << 24 | add(bar7, zeros(3));
        info[72] = 7 << 24 | add(bar7, zeros(1));
        info[73] = 7 << 24 | add(bar7, shortTable(PAGES, 4));
        info[74] = 7 << 24 | add(bar7, shortArray(SECTION_LENGTHS, 1));
        for (int i = 0; i < SOUNDS.length; i++) {
            info[SOUNDS[i]] = 7 << 24 | add(bar7, midi(60 + i * 4));
        }

        String dir = "src/main/resources/";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(21);
        out.writeInt(RESOURCE_COUNT);
        for (int entry : info) {
            out.writeInt(entry);
        }
        write(dir + "info.bar", buf.toByteArray());
        for (int bar = 0; bar <= 7; bar++) {
            List<byte[]> entries = bar == 1 ? bar1 : bar == 5 ? bar5 : bar == 7 ? bar7 : new ArrayList<>();
            write(dir + String.format("data%03d.bar", bar), barFile(entries));
        }
    }

    static int add(List<byte[]> bar, byte[] entry) {
        bar.add(entry);
        return bar.size() - 1;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(name)) {
            out.write(data);
        }
    }

    static byte[] barFile(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(entries.size());
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            out.write(entry);
        }
        return buf.toByteArray();
    }

    // A text block: u8 count, then per string u8 length (255 escapes to a u16) and the bytes.
    static byte[] textBlock(int block) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (Object[] text : TEXTS) {
            int id = (Integer) text[0];
            if (id >> 8 == block) {
                strings.put(id & 255, (String) text[1]);
            }
        }
        String[] texts = new String[strings.isEmpty() ? 0 : strings.lastKey() + 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = strings.getOrDefault(i, "");
        }
        return strings(texts);
    }

    static byte[] strings(String[] texts) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(texts.length);
        for (String text : texts) {
            byte[] bytes = text.getBytes("US-ASCII");
            if (bytes.length >= 255) {
                out.writeByte(255);
                out.writeShort(bytes.length);
            } else {
                out.writeByte(bytes.length);
            }
            out.write(bytes);
        }
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- tables (big-endian)

    static byte[] shortArray(short[] values, int stride) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(values.length / stride);
        for (short value : values) {
            out.writeShort(value);
        }
        return buf.toByteArray();
    }

    static byte[] shortTable(short[][] rows, int stride) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(rows.length);
        for (short[] row : rows) {
            buf.write(shortArray(row == null ? new short[0] : row, stride));
        }
        return buf.toByteArray();
    }

    static short[] flatten(short[][] rows) {
        short[] all = new short[rows.length * rows[0].length];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, all, i * rows[0].length, rows[0].length);
        }
        return all;
    }

    static short[][] triples(int rows, int a, int b, int c) {
        short[][] table = new short[rows][];
        for (int i = 0; i < rows; i++) {
            table[i] = new short[] {(short) a, (short) b, (short) c};
        }
        return table;
    }

    static short[] toShorts(int[] values) {
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    // A table resource whose every count is 0.
    static byte[] zeros(int counts) {
        return new byte[counts * 4];
    }

    static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            buf.write(part);
        }
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- sprites (little-endian)

    static final class LE {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        LE b(int v) {
            buf.write(v);
            return this;
        }

        LE s(int v) {
            return b(v & 255).b(v >> 8 & 255);
        }

        LE i(int v) {
            return s(v & 0xFFFF).s(v >>> 16);
        }
    }

    // A blank sprite: one transparent 1x1 image, and FRAMES frames and animations, each
    // animation one frame of FRAME_TICKS ticks (the splash's animation 0 ends after that).
    static final int FRAMES = 64;
    static final int FRAME_TICKS = 24;

    static byte[] placeholderSprite() {
        LE o = new LE();
        o.s(0).i(0);
        o.s(1).b(1).b(1);                    // one 1x1 image
        o.s(1).b(0).b(0).b(0).b(0);          // one part
        o.s(FRAMES);
        for (int f = 0; f < FRAMES; f++) {
            o.b(1).b(0).s(0);
        }
        for (int f = 0; f < FRAMES; f++) {
            o.b(0).b(0).b(8).b(8);           // bounding box
        }
        o.s(FRAMES);
        for (int f = 0; f < FRAMES; f++) {
            o.b(f).b(FRAME_TICKS).b(0).b(0).b(0);
        }
        o.s(FRAMES);
        for (int f = 0; f < FRAMES; f++) {
            o.b(1).b(0).s(f);
        }
        o.s(0x6505).b(4).b(1);               // RGB565, 4 palettes of 1 colour
        for (int p = 0; p < 4; p++) {
            o.s(0xF81F);                     // transparent
        }
        o.s(0x5602);                         // one byte a pixel
        o.s(1).b(0);
        return o.buf.toByteArray();
    }

    // Font colours, one per palette page: white, yellow, grey, light blue (RGB565).
    static final int[] FONT_COLOURS = {0xFFFF, 0xFFE0, 0x8410, 0x867F};

    // A font: image 0 is the space (its width is the space's advance, its height the line
    // height), image k (1-94) is character 32 + k, cut to the rows any character inks. Part k
    // draws image k; part 0's x offset (the letter spacing) is 0. Frame 0 holds all parts.
    static byte[] font(Font awtFont) {
        int glyphs = 95;
        int size = awtFont.getSize() * 3;
        int baseline = awtFont.getSize() * 2;
        BufferedImage[] images = new BufferedImage[glyphs];
        int[] width = new int[glyphs];
        int top = size;
        int bottom = 0;
        for (int k = 0; k < glyphs; k++) {
            images[k] = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = images[k].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(Color.WHITE);
            g.setFont(awtFont);
            g.drawString(String.valueOf((char) (32 + k)), 0, baseline);
            width[k] = g.getFontMetrics().charWidth((char) (32 + k));
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if ((images[k].getRGB(x, y) & 0xFF) > 127) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
        }
        int height = bottom - top;
        LE o = new LE();
        o.s(0).i(0);
        o.s(glyphs);
        for (int k = 0; k < glyphs; k++) {
            o.b(width[k]).b(height);
        }
        o.s(glyphs);
        for (int k = 0; k < glyphs; k++) {
            o.b(k).b(0).b(0).b(0);
        }
        o.s(1).b(glyphs).b(0).s(0);
        o.b(0).b(0).b(0).b(height);
        o.s(0).s(0);                         // no animations
        o.s(0x6505).b(FONT_COLOURS.length).b(2);
        for (int colour : FONT_COLOURS) {
            o.s(0xF81F).s(colour);
        }
        o.s(0x0200);                         // one bit a pixel, most significant first
        for (int k = 0; k < glyphs; k++) {
            byte[] packed = new byte[(width[k] * height + 7) / 8];
            for (int i = 0; i < width[k] * height; i++) {
                if (k > 0 && (images[k].getRGB(i % width[k], top + i / width[k]) & 0xFF) > 127) {
                    packed[i >> 3] |= 0x80 >> (i & 7);
                }
            }
            o.s(packed.length);
            o.buf.write(packed, 0, packed.length);
        }
        return o.buf.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    // A MIDI file of one short note.
    static byte[] midi(int note) throws IOException {
        byte[] track = {
            0x00, (byte) 0x90, (byte) note, 0x60,
            0x30, (byte) 0x80, (byte) note, 0x00,
            0x00, (byte) 0xFF, 0x2F, 0x00,
        };
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return buf.toByteArray();
    }
}
