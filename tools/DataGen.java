/*
 * Builds the game's resource files in memory and writes them to src/main/resources. The first is
 * an index, info.bar, with one int per resource id holding bar << 24 | entry index. The others are
 * dataNNN.bar files, each a count followed by length-prefixed entries. main fills three entry
 * lists: text blocks for bar 1, the credits for bar 5 and everything else for bar 7. It does this
 * through add, whose returned index goes into the index entry. The big-endian helpers (shortArray,
 * shortTable, zeros, concat) lay out the game tables, and the little-endian LE builder writes
 * sprites and fonts. PLACE, PEOPLE and SECTION_LENGTHS are only partly filled by their
 * initialisers; main completes them once it has handed out resource ids, and it writes each of
 * them only after those assignments.
 */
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
import java.util.Arrays;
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

    /**
     * Size of the index table. Every id below it gets an entry. The ids main hands out from 100
     * end at 120, and the sounds reach 179, so both stay below 188.
     */
    static final int RESOURCE_COUNT = 188;
    /**
     * Ids 0 to 59 are text blocks built from TEXTS, whose ids carry the block in their high byte;
     * id 60 is the credits. main's text loop stops one short, so block 60 is never taken from
     * TEXTS.
     */
    static final int TEXT_BLOCKS = 61;

    // Places (zones): 0 is the city map, whose hotspots are the places that are open, 1 the
    // office, 2 the park, 8 the first page of the case, shown with its list before the office,
    // and 9 Anna's flat, the second page, opened from her topic. The others are not part of this
    // case and stay an empty place.
    static final int MAP = 0, OFFICE = 1, PARK = 2, FIRST_PAGE = 8, FLAT = 9, PLACES = 13;
    // The person who talks (map 4).
    static final int TOM = 4;

    // A menu entry's action with these flags runs a script command instead (0x1000), here one of
    // the global ones (ALT | index), and closes the menu (0x2000).
    static final int SCRIPT = 0x1000, CLOSE = 0x2000, ALT = 0x1000;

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
        {5376, "Paused"},
        {5377, "Resume"},
        {5378, "Game menu"},
        {5380, "Notebook"},
        {5381, "Main menu"},
        {5382, "How to play"},
        {5383, "City map"},
        {5384, "Settings saved."},
        {5385, "Stop talking"},
        {5386, "Start a new game? The saved one is lost."},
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
        {6656, "In a group"},
        {6657, "Job:"},
        {6658, "Age:"},
        {6659, "Where:"},
        {6661, "Where:"},
        {6662, "Kind:"},
        {6663, "Alone"},
        {6912, "Sound on?"},
        {6913, "Page 1"},
        {6916, "Loading..."},
        {7168, "Yes"},
        {7169, "No"},
        {7170, "Select"},
        {7171, "Back"},
        {7172, "OK"},
        {7173, "Next"},
        {7175, "* Menu"},
        {7176, "Notes #"},
        {7177, "/"},
        {7178, "Leave"},
        {7424, "5: read again"},
        {7425, "5: use"},
        {7426, "5: look"},
        {7427, "People"},
        {7430, "Pick a place"},
        {7434, "5: compare"},
        {7436, "Look around"},
        {7438, "Clues"},
        {7444, "Choose"},
        {7448, "Facts"},
        {7449, "5: open page"},
        {7688, "Normal"},
        {7689, "Hard"},
        {7690, "Expert"},
        {7691, "Hints show where to look."},
        {7692, "Fewer hints."},
        {7693, "No hints."},
        {8200, "They apply from now on."},
        {10240, "Office"},
        {10241, "Park"},
        {10242, "Desk"},
        {10243, "Door"},
        {10244, "Bench"},
        {10245, "Gate"},
        {10246, "A note lies on the desk, in Anna's hand: Meet me in the park at noon, by the old bench. Come alone and tell nobody. A."},
        {10247, "Nobody is here. Something lies under the bench."},
        {10248, "Leave for the city map?"},
        {10249, "Go to the office?"},
        {10250, "Go to the park?"},
        {10251, "Anna, a friend of yours, has not come home. Her office is the place to start."},
        {10252, "Go"},
        {10253, "Stay"},
        {10254, "What you know"},
        {10255, "Anna has not come home since Monday."},
        {10256, "She works in an office in town."},
        {10257, "Lost property"},
        {10270, "Glove"},
        {10271, "Note"},
        {10272, "Anna's note"},
        {10273, "Anna wrote it"},
        {10274, "A glove"},
        {10275, "Brown leather"},
        {10276, "A man in a grey coat was with her."},
        {10277, "Anna"},
        {10278, "Missing since Monday."},
        {10279, "Her flat"},
        {10280, "Tom"},
        {10281, "Park keeper"},
        {10282, "Sixty"},
        {10283, "By the gate"},
        {10284, "Saw her on Monday"},
        {10285, "Tom opens the box. Inside lie Anna's other glove and her phone, with a message: I am at my sister's, safe. Do not worry. A."},
        {10286, "Anna's flat"},
        {10287, "Calendar"},
        {10288, "Monday, noon: park. Ask at the lost property box."},
        {10289, "Case closed"},
        {10290, "Anna's hand, written in a hurry. She meant to be in the park at noon."},
        {10291, "A small brown leather glove, still damp. Anna has gloves like it."},
        {10294, "Clues"},
        {10295, "Facts"},
        {10296, "Care"},
        {10297, "Score"},
        {10298, "Tip: the bar above the view names what the pointer is on. Fire or 5 looks at it."},
        {10299, "Hint: Anna waited by the old bench. Look there, then ask the park keeper."},
        {10496, "Anna"},
        {10497, "The park"},
        {10498, "Have you seen her?"},
        {10499, "Did she say anything?"},
        {10500, "When do you close?"},
        {10501, "Yes, on Monday at noon. She waited by the bench, then a man in a grey coat came."},
        {10502, "She asked where the lost property box is. By the gate, I told her."},
        {10503, "At eight."},
        {10504, "At eight. Why do you care?"},
        {11264, "Compare"},
        {11265, "Paper"},
        {11266, "Clothing"},
        {11275, "Read it again"},
        {11276, "Use it"},
        {11277, "Look again"},
        {11278, "Compare it"},
        {11776, "Solved"},
        {11778, "New clue"},
        {11779, "New fact"},
        {11781, "Noted"},
        {11783, "New person"},
        {11784, "You take"},
        {11785, "Known"},
        {11786, "Clue matched"},
        {11787, "That does not fit here."},
        {14106, "Hm."},
        {14107, "I can't say."},
        {14108, "Ask someone else."},
        {14109, "No idea."},
        {14110, "Maybe."},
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
    // Element: type, resource, flags, x, y, width, height, parent. Types: 0 text, 1 number,
    // 2 shape, 3 frame, 5 scrolled text, 6 list, 7 colour ramp, 12 counter, 14 UI sprite frame.
    // Text flags: font (bits 0-1), palette << 2, 0x100 right, 0x200 centre across, 0x800 centre
    // down, 0x1000 hidden, 0x8000 drawn every frame. A redrawn element first draws its parent
    // within its own bounds; a changed list marks the panel's first shape, so a list comes just
    // before its own background shape and names it as parent.
    static final int PANELS = 20;
    /**
     * Indexed by panel number. Slots 10, 16, 17 and 18 are never assigned, and shortTable writes
     * such null rows as empty arrays, so the written table always has PANELS rows.
     */
    static final short[][] PANEL = new short[PANELS][];
    static {
        // The prompt names element 0 as parent, so redrawing it repaints the box first. Its flags
        // 0xA05 break down by the key above: 0x800 centres down, 0x200 centres across, and the low
        // bits 0b101 give font 1 and palette 1.
        PANEL[2] = new short[] { // shown over the main menu once at start-up; fire closes it
            3, -1, 0, 24, 50, 80, 28, -1,               // 0 box
            0, 5127, 0xA05, 24, 50, 80, 28, 0,          // 1 prompt
        };
        // The hidden fillers (resource -1, flag 0x1000, parent -1) keep the entries list at
        // element 6, where panel 11 also has its list. Element 7 is a hidden UI sprite frame at
        // the top right.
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
        // There is no element for the page text. The pages come from resource 60, the credits
        // block that main writes to bar 5.
        PANEL[4] = new short[] { // credits; the pages are revealed below the title
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 5124, 0xA05, 0, 20, 128, 12, 0,          // 1 title
        };
        // Labels sit at y 47, 67 and 87, and each value sits 11 pixels below its label, at 58, 78
        // and 98. The selection bar starts at y 58, over the first value. Labels use 0x204
        // (centred across, palette 1, font 0); values use 0x200 (palette 0).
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
        // The page text (element 6) has the same bounds as element 3, 2,62,124,54, and names it as
        // parent, so scrolling repaints that background before the text. The title, heading and
        // text carry resource -1; each page's heading and text ids are listed in PAGES.
        PANEL[14] = new short[] { // text pages; left and right turn them
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 1 unused
            0, -1, 0xA05, 0, 6, 128, 12, 0,             // 2 title of the page set
            2, 0x000, 1, 2, 62, 124, 54, -1,            // 3 background of the page text
            14, 0, 0x1000, 4, 22, 28, 28, -1,           // 4 picture of the page
            0, -1, 0xA04, 2, 50, 124, 11, -1,           // 5 heading of the page
            5, -1, 0x40, 2, 62, 124, 54, 3,             // 6 page text, scrolled by up and down
        };
        // The one-line list (element 2) is declared before element 4, a shape with exactly the
        // same bounds 2,48,124,16, and names it as parent. This is the list-then-background order
        // the key above requires.
        PANEL[0] = new short[] { // lists of people and clues, over a place; the game draws the details
            7, 0x000, 0x000, 0, 15, 128, 96, -1,        // 0 background (a ramp from black to black)
            8, 871, 0x000, 2, 17, 124, 27, -1,          // 1 behind the details, its colour set by the game
            6, 8, 0, 2, 48, 124, 16, 4,                 // 2 list (style 8), one line: the chosen item
            7, 0x444, 2, 2, 45, 124, 1, -1,             // 3 line, its end colour set by the game
            2, 0x000, 1, 2, 48, 124, 16, -1,            // 4 background of the list
        };
        // Same pattern as panel 0. The question list at element 1 is parented to the shape at
        // element 2, and both span 2,80,124,16. The topic line at y 68 is parented to the ramp
        // that starts at y 67.
        PANEL[1] = new short[] { // conversation, under the view
            7, 0x000, 0x000, 0, 67, 128, 53, -1,        // 0 background (a ramp from black to black)
            6, 8, 0, 2, 80, 124, 16, 2,                 // 1 questions (style 8), one line: the chosen one
            2, 0x000, 1, 2, 80, 124, 16, -1,            // 2 their background
            0, -1, 0xA05, 0, 68, 128, 10, 0,            // 3 topic
        };
        // hidden gives ten hidden elements, and only 0 and 9 are overwritten, so elements 1 to 8
        // stay hidden with no resource. Each element call passes, in order, type, resource, flags,
        // x, y, width, height and parent.
        PANEL[8] = hidden(10); // item picker, beside the pointer
        element(PANEL[8], 0, 2, 0xFFF, 2, 0, 6, 18, 55, -1);         // frame
        // The chosen row lies inside element 0: x 1 and width 16 against x 0 and width 18; y 24
        // and height 19 within the frame's rows 6 to 60.
        element(PANEL[8], 9, 2, 0xF00, 2, 1, 24, 16, 19, -1);        // the chosen row, blinking
        // Of the 28 hidden elements only 0, 1, 5, 7, 8, 13, 15, 19, 21, 25 and 27 are set. The
        // rest stay hidden fillers, so these indices can be changed without shifting the others.
        PANEL[12] = hidden(28); // scores at the end of the case
        element(PANEL[12], 0, 2, 0x000, 1, 0, 0, 128, 128, -1);
        // Text ids pack block << 8 | string. For example, 10289 is block 40, string 49, which
        // textBlock(40) places at index 49 of that block.
        element(PANEL[12], 1, 0, 10289, 0xA05, 0, 8, 128, 12, 0);
        element(PANEL[12], 5, 0, -1, 0xA04, 0, 24, 128, 10, 0);      // difficulty
        // Each grade row is a label at x 10 with a number element (type 1) at x 80. The rows sit
        // 14 pixels apart, at y 44, 58 and 72, and all are children of the full-screen background.
        element(PANEL[12], 13, 0, 10294, 0, 10, 44, 60, 9, 0);       // grades
        element(PANEL[12], 15, 1, 0, 0, 80, 44, 30, 9, 0);
        element(PANEL[12], 19, 0, 10295, 0, 10, 58, 60, 9, 0);
        element(PANEL[12], 21, 1, 0, 0, 80, 58, 30, 9, 0);
        element(PANEL[12], 25, 0, 10296, 0, 10, 72, 60, 9, 0);
        element(PANEL[12], 27, 1, 0, 0, 80, 72, 30, 9, 0);
        // Flag 4 selects palette 1 and font 0. The counter beside it (type 12) has 0x8000 set, so
        // it is redrawn every frame while it counts up.
        element(PANEL[12], 7, 0, 10297, 4, 10, 92, 50, 9, 0);        // score, counting up
        element(PANEL[12], 8, 12, 0, 0x8000, 60, 92, 58, 9, 0);
        // The bar sits inside the 7-pixel-high background, from row 1 to row 5, so repainting the
        // background covers every position the bar can be given.
        PANEL[15] = new short[] { // conversation, above the view: the mood
            2, 0x000, 1, 0, 0, 128, 7, -1,              // 0 background
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 1 unused
            2, 0xF80, 1, 30, 1, 90, 5, -1,              // 2 bar, its bounds set by the game
        };
        // Each counter group runs icon, number, '/', number: at x 54, 60, 70 and 74 for clues, and
        // 86, 92, 102 and 106 for facts. Element 11 starts hidden (0x1001) across x 54 to 128, and
        // element 12 is its child with flags 0x1804 (hidden, centred down, palette 1). Showing the
        // box and the name therefore covers both counter groups.
        PANEL[7] = new short[] { // in-game bar above the view
            2, 0x000, 1, 0, 0, 128, 15, -1,             // 0 background
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 1 unused
            0, -1, 0x804, 2, 3, 50, 9, 0,               // 2 name of the place or of the hotspot
            14, 8, 0x1000, 54, 4, 6, 7, -1,             // 3-6 clues here: icon, found / all
            1, 0, 0, 60, 3, 10, 9, 0,
            0, 7177, 0, 70, 3, 4, 9, -1,
            1, 0, 0, 74, 3, 10, 9, 0,
            14, 23, 0x1000, 86, 4, 6, 7, -1,            // 7-10 facts here: icon, known / all
            1, 0, 0, 92, 3, 10, 9, 0,
            0, 7177, 0, 102, 3, 4, 9, -1,
            1, 0, 0, 106, 3, 10, 9, 0,
            2, 0x000, 0x1001, 54, 0, 74, 15, -1,        // 11 box over the counters
            0, -1, 0x1804, 54, 3, 72, 9, 11,            // 12 name shown in that box
        };
        // Flags 0x9000 and 0x9100 exceed a short's positive range, hence the casts. 0x9000 is
        // hidden plus drawn every frame. 0x9100 adds right alignment, for the # label that ends at
        // x 126.
        PANEL[5] = new short[] { // in-game status bar under the view
            2, 0x000, 1, 0, 111, 128, 8, -1,            // 0 background
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 1 unused
            14, 10, 0x1000, 2, 112, 8, 7, -1,           // 2-3 icon of the * key, its blinking twin
            14, 11, 0x1000, 2, 112, 8, 7, -1,
            0, 7175, (short) 0x9000, 2, 111, 32, 9, -1, // 4 * opens the game menu (drawn every frame)
            0, 7176, (short) 0x9100, 92, 111, 34, 9, -1, // 5 # opens the notebook (drawn every frame)
            14, 12, 0x1000, 118, 112, 8, 7, -1,         // 6-7 icon of the # key, its blinking twin
            14, 13, 0x1000, 118, 112, 8, 7, -1,
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 8 unused
            2, 2236, 0x1001, 12, 119, 104, 1, -1,       // 9 line, its colour set by the game
            0, 7436, 0x1208, 34, 110, 58, 9, 0,         // 10 hint
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 11 unused
            14, 14, 0x1000, 60, 112, 8, 7, -1,          // 12 mark of a hotspot under the pointer
        };
        // The only element is the 8-pixel strip at y 120. It sits directly under the status bar of
        // panel 5, which covers y 111 to 118.
        PANEL[6] = new short[] { // soft-key bar
            2, 0x000, 1, 0, 120, 128, 8, -1,
        };
        // The bar starts with width 0, one pixel inside the outline: x 21 against 20, y 120
        // against 119. The outline spans x 20 to 109.
        PANEL[9] = new short[] { // loading a place
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 6916, 0xA05, 0, 58, 128, 12, 0,          // 1 text
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 2-4 unused
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            2, 0xF00, 1, 21, 120, 0, 3, -1,             // 5 bar, its width set by the loader
            2, 0xDDD, 2, 20, 119, 90, 5, -1,            // 6 outline
        };
        // The list names no parent. By the key above, a change in it marks the panel's first
        // shape, here the full-screen background at element 0.
        PANEL[11] = new short[] { // a page of the case and its list
            2, 0x000, 1, 0, 0, 128, 128, -1,            // 0 background
            0, 6913, 0xA05, 0, 6, 128, 12, 0,           // 1 title, with the page number
            0, -1, 0x1000, 0, 0, 0, 0, -1,              // 2-4 unused
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            0, -1, 0x1000, 0, 0, 0, 0, -1,
            0, -1, 0xA04, 2, 24, 124, 11, -1,           // 5 heading of the page
            6, 0, 0, 4, 40, 120, 76, -1,                // 6 list
        };
        // The level list is parented to element 2, which has the same bounds. The description is
        // parented to its background, element 4. Moving the selection therefore repaints the box
        // before the new description is drawn.
        PANEL[19] = new short[] { // difficulty, over the main menu; fire starts the game
            3, -1, 0, 8, 16, 112, 96, -1,               // 0 box
            6, 8, 0, 12, 32, 104, 40, 2,                // 1 levels (list style 8)
            2, 0x000, 1, 12, 32, 104, 40, -1,           // 2 their background
            0, 5131, 0xA05, 8, 19, 112, 10, -1,         // 3 title
            2, 0x000, 1, 12, 76, 104, 32, -1,           // 4 description background
            0, 7691, 0x240, 12, 76, 104, 32, 4,         // 5 description of the selected row
        };
    }

    /**
     * Copies the first eight values of fields into panel at offset index * 8, cutting each value
     * to a short. fields needs at least eight values, and the panel needs room for the element;
     * otherwise the array access throws.
     */
    static void element(short[] panel, int index, int... fields) {
        for (int i = 0; i < 8; i++) {
            panel[index * 8 + i] = (short) fields[i];
        }
    }

    /**
     * Every element is type 0 with resource -1, flags 0x1000 (hidden), zero bounds and parent -1.
     * Callers then overwrite the elements they use with element. For example, hidden(10) returns
     * 80 shorts.
     */
    static short[] hidden(int elements) {
        short[] panel = new short[elements * 8];
        for (int i = 0; i < elements; i++) {
            panel[i * 8 + 1] = -1;
            panel[i * 8 + 2] = 0x1000;
            panel[i * 8 + 7] = -1;
        }
        return panel;
    }

    // Menus: per entry flags (1 hidden, 4 selectable), text, action, argument.
    static final short[][] MENUS = {
        { // 0: main menu; the game sets the flags of entries 0 (continue) and 2 (more games)
            1, 5120, 9, 0,
            4, 5121, 7, 0,
            1, 5122, 17, 0,
            4, 5123, 25, 0,
            4, 5382, 14, 0,
            4, 5897, 15, 0,
            4, 5124, 1, 0,
            4, 5125, 8, 0,
        },
        { // 1: pause; the game shows entry 1 in a conversation, 2 and 3 where their keys work
            4, 5377, 34, 0,
            1, 5385, 16, MAP,
            1, 5378, 6, 0,
            1, 5380, 18, 0,
            4, 5381, 22, 0,
        },
        { // 2: difficulty (new game), whose argument is the level; entry 0 stays hidden, entry 2
          // opens once level 1 is finished, entry 3 once level 2 is
            1, -1, 33, 0,
            4, 5128, 33, 1,
            1, 5129, 33, 2,
            1, 5130, 33, 3,
        },
        { // 3: quit confirmation
            4, 7168, 10, 0,
            4, 7169, 34, 0,
        },
        { // 4-6: going to the city map, the office, the park
            4, 10252, 16, MAP,
            4, 10253, 34, 0,
        },
        {
            4, 10252, 16, OFFICE,
            4, 10253, 34, 0,
        },
        {
            4, 10252, 16, PARK,
            4, 10253, 34, 0,
        },
        { // 7: new game over a saved one
            4, 7168, 2, 0,
            4, 7169, 34, 0,
        },
        { // 8: game menu (the * key in a place); the clues list is a global script command
            4, 5383, 16, MAP,
            4, 7438, ALT | 0, SCRIPT | CLOSE,
            4, 5381, 22, 0,
        },
        { // 9: the start of the case
            4, 10252, 16, OFFICE,
        },
    };

    // Dialog templates, 13 shorts: heading, body, icon, flags (4 centred), item
    // style, list style, x, y, width, height limit, menu, right and left soft-key pairs.
    static final short[][] DIALOGS = {
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},      // 0 message
        {5378, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 8, 17, 1},    // 1 game menu
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},      // 2 unused
        {5132, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 3, 17, 1},    // 3 quit
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},      // 4 unused
        {5376, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 1, 0, 1},     // 5 pause
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},      // 6-7 unused
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},
        {5386, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 7, 17, 1},    // 8 new game over a save
        {-1, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, -1, 0, 1},      // 9 unused
        {10248, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 4, 17, 1},   // 10-12 going somewhere
        {10249, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 5, 17, 1},
        {10250, -1, -1, 4, 0xA00, 8, 0, 0, 100, 100, 6, 17, 1},
        {-1, 10251, -1, 4, 0xA00, 8, 0, 0, 100, 100, 9, 0, 1},    // 13 the start of the case
    };

    // Soft-key pairs (softKeyTable): label text, action. Pair 15 is the left key, 16 the right one,
    // on the sound question; 17 goes back (action 34 closes the screen), 18 applies the options,
    // 19 leaves a conversation for the city map. The message box labels its keys with pairs 3
    // and 5, and handles them itself.
    static final short[] SOFT_KEYS = new short[20 * 2];
    static {
        // Every pair starts with label -1 and action 0. Only the pairs set below get a label, and
        // only 17, 18 and 19 get an action.
        for (int i = 0; i < 20; i++) {
            SOFT_KEYS[i * 2] = -1;
        }
        // A pair's label is at index pair * 2 and its action at pair * 2 + 1. Every dialog in
        // DIALOGS names pair 1, Select, as its left key.
        SOFT_KEYS[1 * 2] = 7170;
        SOFT_KEYS[3 * 2] = 7171;
        SOFT_KEYS[5 * 2] = 7173;
        // Pair 19 is the right key of the conversation scene that main builds. Its action, 16, is
        // the same action the menus use with argument MAP to go to the city map.
        SOFT_KEYS[19 * 2] = 7178;
        SOFT_KEYS[19 * 2 + 1] = 16;
        SOFT_KEYS[15 * 2] = 7168;
        SOFT_KEYS[16 * 2] = 7169;
        SOFT_KEYS[17 * 2] = 7171;
        // Action 34 is also what every 'Stay' and 'No' menu entry uses, so backing out with the
        // key matches refusing in a menu.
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

    // ---------------------------------------------------------------- the case

    // The sprites the layer and the tiles of every scene draw with.
    static final int LAYER_SPRITE = 96, TILE_SPRITE = 97;
    /**
     * Both ids are also the last two entries of SOUNDS, so main writes them as one-note MIDI
     * files, and scene stores them as the music setting of the office and the park.
     */
    static final int OFFICE_MUSIC = 178, PARK_MUSIC = 179;

    // A scene (read by loadPlace): 15 settings, one layer sprite (id, page), rows (parallax shifts
    // 32 and 0: none), and per row its cells (6 shorts). Settings: background colour (0xRRGGBB in
    // 15 bits), tile map (-1 none: the scene is one screen), tile sprite, tile width, height, page,
    // start x, y, cursor flags, name, * and # keys shown (1), right and left soft-key pairs, music
    // (-1 none). Places have no soft-key labels or actions: lists and the item picker over them
    // close on the right key, which would also run the place's. Their pair is 2, not 0, so that
    // the soft-key bar is still repainted (over what the loading screen left there).
    static byte[] scene(int colour, int name, int music, short[][] cells, int tiles) throws IOException {
        // Every place passes right-key pair 2. SOFT_KEYS leaves that pair with label -1 and action
        // 0.
        return scene(colour, name, music, cells, tiles, 2);
    }

    /**
     * Lays out the scene as 15 bare settings shorts with no count, then three counted parts: the
     * layer sprite pair, the rows, and a table of cell rows at stride 6. Passing new short[1][]
     * gives one row whose null cell list is written with count 0.
     */
    static byte[] scene(int colour, int name, int music, short[][] cells, int tiles, int rightKey)
            throws IOException {
        // Two shorts per row. Only the first of each pair is set, to 32; the second stays 0.
        short[] rows = new short[cells.length * 2];
        for (int i = 0; i < cells.length; i++) {
            rows[i * 2] = 32;
        }
        // A one-screen scene (tiles -1) names no tile sprite either.
        int sprite = tiles == -1 ? -1 : TILE_SPRITE;
        // The settings also fix 12 by 12 tiles on page 0, a start position of 64,48, cursor flags
        // 0, both keys shown and left pair 0. toShorts keeps only 16 bits of colour, so a colour
        // must fit 15 bits, as 0x5010 does.
        return concat(
                shorts(toShorts(new int[] {colour, tiles, sprite, 12, 12, 0, 64, 48, 0, name, 1, 1, rightKey, 0, music})),
                shortArray(new short[] {LAYER_SPRITE, 0}, 2),
                shortArray(rows, 2),
                shortTable(cells, 6));
    }

    // A tile map: width and height in 12-pixel tiles, an unused int, then the tiles by rows;
    // every tile is -1, the scene's background colour.
    static byte[] tileMap(int width, int height) {
        // The map is six header bytes followed by one byte per tile. For 22 by 8 that is 6 + 176 =
        // 182 bytes. Width and height are each stored in a single byte, so each must stay below
        // 256.
        byte[] map = new byte[6 + width * height];
        map[0] = (byte) width;
        map[1] = (byte) height;
        // The fill starts at offset 6, so the four bytes of the unused int stay zero.
        Arrays.fill(map, 6, map.length, (byte) -1);
        return map;
    }

    // A hotspot (10 shorts): item it needs (-1 none), flags (low byte 1 selectable, bit 8 the
    // pointer's kind), x, y, width, height, script on hover, script on fire, name, cell link.
    // Hotspots of the city map start closed; the game opens those of the open places.
    static short[] spot(int flags, int x, int y, int width, int height, int script, int name) {
        // Needed item, hover script and cell link are always -1 here. A spot that needs an item
        // gets index 0 changed afterwards, as the park's box does.
        return toShorts(new int[] {-1, flags, x, y, width, height, -1, script, name, -1});
    }

    // Scripts (read by loadScript): the command run once on entering, two empty rule tables,
    // the commands (opcode, two arguments) and the groups of commands (script 0x2000 | group).
    static byte[] scripts(int enter, int[] commands, short[][] groups) throws IOException {
        // Output order: enter as a big-endian int, two zero counts, the commands counted in
        // threes, then the groups as a stride-1 table. For example, the office's 18 ints make 6
        // commands, and its group 0 runs commands 0, 1, 3 and 4.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(enter);
        return concat(buf.toByteArray(), zeros(2), shortArray(toShorts(commands), 3), shortTable(groups, 1));
    }

    /**
     * Opcodes, each written as the first of a command's three ints.
     */
    static final int OPEN_PLACE = 3, CLUE = 4, FACT = 5, ENABLE = 7, TAKE = 8, MEET = 9, END = 11;
    static final int MESSAGE = 26, LIST = 28, DIALOG = 29, TALK = 45;
    static final int PLAIN = 0x1E00; // message flags: no portrait, text from the left edge
    static final int TIP = 0x4000, HINT = 0x8000; // message flags: shown only with that option on
    /**
     * Or-ed into a hotspot's fire script, it names a group of commands instead of a single
     * command. For example, GROUP | 2 is 0x2002, group 2.
     */
    static final int GROUP = 0x2000;

    // Hotspots of the places, one row each.
    static final short[][][] SPOTS = new short[PLACES][][];
    static {
        // The map has two rows: row 0 holds the office and park spots, and row 1 stays empty. A
        // spot's map link is row << 8 | index, which gives the values 0x000 and 0x001 that main
        // stores in PLACE.
        SPOTS[MAP] = new short[][] {{}, {}};
        // These spots have flags 0x100, so their low byte 0 is not selectable. Their fire scripts,
        // 0 and 1, are the map's two DIALOG commands, for dialogs 11 and 12.
        SPOTS[MAP][0] = flatten(new short[][] {spot(0x100, 20, 30, 30, 25, 0, 10240), spot(0x100, 75, 40, 30, 25, 1, 10241)});
        // The desk runs the office's group 0. The door runs command 2, DIALOG 10. The door at x
        // 200 lies beyond the first 128-pixel screen of the office's 264-pixel-wide tile map.
        SPOTS[OFFICE] = new short[][] {flatten(new short[][] {spot(0x101, 20, 50, 40, 25, GROUP | 0, 10242),
                spot(0x101, 200, 20, 25, 60, 2, 10243)})};
        // The lost property box opens once the glove is found, and needs it (item 0).
        short[] box = spot(0x100, 60, 10, 30, 20, GROUP | 2, 10257);
        // This is set after spot, because spot always writes -1 as the needed item.
        box[0] = 0;
        // The bench runs group 0, the gate command 4 (DIALOG 10), the person spot group 1 and the
        // box group 2. The box is spot index 3 and starts unselectable (0x100); the park's ENABLE
        // 3 1 command switches it on once the glove is taken.
        SPOTS[PARK] = new short[][] {flatten(new short[][] {spot(0x101, 30, 55, 50, 20, GROUP | 0, 10244),
                spot(0x101, 100, 10, 25, 50, 4, 10245), spot(0x101, 5, 20, 20, 40, GROUP | 1, 10280), box})};
        // A single row holding one spot, with no flatten needed. Its fire script 0 is the flat's
        // only command, a MESSAGE.
        SPOTS[FLAT] = new short[][] {spot(0x101, 30, 30, 40, 30, 0, 10287)};
    }

    // Places (resource 68, 7 shorts each): flags (bit 0 open), -, its hotspot on the city map
    // (row << 8 | index, -1 none), scene, hotspots and scripts resources, text block << 8 (-1).
    static final short[][] PLACE = new short[PLACES][];

    // Record store section lengths (resource 74): section 0 is the header of written flags, then
    // 1 option flags, 2 seven counters, 3 places, 4 entries, 5 items, 6-9 maps, 10 facts, 12-18
    // the hotspots and 20-26 the cells of places 0-6, 28-33 the dialog nodes of maps 4-9.
    static final short[] SECTION_LENGTHS = new short[34];
    static {
        // Fixed lengths are set here. main fills in the hotspot counts of places 0 to 6 and the
        // fact count once those tables are final, and only then writes this array.
        SECTION_LENGTHS[0] = 34;
        SECTION_LENGTHS[1] = 1;
        SECTION_LENGTHS[2] = 14;
        SECTION_LENGTHS[3] = PLACES;
        // The entries and items sections are 2 long, matching the two rows each of CLUES and
        // ITEMS.
        SECTION_LENGTHS[4] = 2;
        SECTION_LENGTHS[5] = 2;
        // Maps 6 to 9 each get 5, the number of rows in PEOPLE.
        for (int i = 6; i <= 9; i++) {
            SECTION_LENGTHS[i] = 5;
        }
        // 28 + TOM - 4 is section 28, the dialog nodes of map 4. Its length, 12, matches the 48
        // shorts of TOM_NODES read four at a time.
        SECTION_LENGTHS[28 + TOM - 4] = 12;
    }

    // Facts (resource 71): rows of (flag, text) pairs, flag 1 known. Row 0 pairs
    // 5-9 hold the headings of pages 1-5 (places 8-12); row 1 the facts of the case, of which
    // pairs from 5 on are announced when they become known; then a row per person: pair 0 name,
    // 1-3 details, 4 picture (-1 none), and from 5 on the topics, each opening page 2 on (places
    // 9-12).
    static final short[][] FACTS = {
        toShorts(new int[] {0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 10254, 0, 10279, 0, -1, 0, -1, 0, -1}),
        toShorts(new int[] {0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, 10255, 1, 10256, 0, 10276}),
        toShorts(new int[] {0, 10277, 0, 10278, 0, -1, 0, -1, 0, -1, 1, 10279}),
        toShorts(new int[] {0, 10280, 0, 10281, 0, 10282, 0, 10283, 0, 98, 1, 10284}),
    };
    /**
     * Row 1, pair 7: text 10276, which starts with flag 0 (unknown). Tom's only script command,
     * FACT GREY_COAT 1, sets it known.
     */
    static final int GREY_COAT = 0x107;
    // The lists of the pages (pageLists): per page, facts as row << 8 | pair.
    static final short[][] PAGE_LISTS = {
        {0x105, 0x106},
    };

    // People (maps, resource 71, 9 shorts): state (1 listed, 2 met), three counts, facts row << 8,
    // hotspot link, dialog tree, text block << 8 (-1 none), scripts. 0 is Anna, 4 is Tom, who talks.
    static final short[][] PEOPLE = {
        toShorts(new int[] {1, 0, 0, 0, 2 << 8, -1, -1, -1, -1}),
        toShorts(new int[] {0, 0, 0, 0, 0, -1, -1, -1, -1}),
        toShorts(new int[] {0, 0, 0, 0, 0, -1, -1, -1, -1}),
        toShorts(new int[] {0, 0, 0, 0, 0, -1, -1, -1, -1}),
        toShorts(new int[] {0, 0, 0, 0, 3 << 8, -1, -1, 41 << 8, -1}),
    };

    // Tom's dialog tree: nodes of 4 shorts (reaction << 8 | next, type << 8 | kind, other text,
    // text). Node 0 lists the topics, node 1 + t the questions of topic t; a topic (type 1) goes
    // on to node next, which must be 1 + its own place in node 0's list; a question (type 3) to
    // its answer, whose reaction changes the mood; an answer to the next node, a script node
    // (type 2) running a command of Tom's scripts on its way.
    static final short[] TOM_NODES = toShorts(new int[] {
        0, 4 << 8 | 1, -1, 0,               // 0 topics: list 0
        0, 4 << 8 | 1, -1, 1,               // 1 questions about Anna: list 1
        0, 4 << 8 | 1, -1, 2,               // 2 questions about the park: list 2
        1, 1 << 8 | 1, -1, 10496,           // 3 topic Anna
        2, 1 << 8 | 1, -1, 10497,           // 4 topic the park
        8, 3 << 8 | 1, -1, 10498,           // 5-7 questions
        9, 3 << 8 | 1, -1, 10499,
        10, 3 << 8 | 3, -1, 10500,
        6 << 8 | 11, 0, -1, 10501,          // 8-10 answers; 8 counts as a key answer (6)
        2 << 8 | 1, 0, -1, 10502,
        2, 0, 10504, 10503,
        1, 2 << 8 | 1, -1, 0,               // 11 script: the grey coat becomes a fact
    });
    /**
     * List 0 holds the topic nodes 3 and 4, list 1 the question nodes 5 and 6, and list 2 node 7.
     * Topic node 3 goes on to node 1 (1 + its place 0) and node 4 to node 2. Answer node 8 (6 << 8
     * | 11) moves the mood by 6 and goes to script node 11, which returns to node 1.
     */
    static final short[][] TOM_LISTS = {{3, 4}, {5, 6}, {7}};

    // Clues (entries, resource 69, 10 shorts): kind (2 unknown, 4 found), group, name, two later
    // names, category text (11265 + n, also the picture's frame n), where, list text, text,
    // script run from the list.
    static final short[][] CLUES = {
        toShorts(new int[] {2, 0, 10272, -1, -1, 11265, 10240, 10273, -1, ALT | 1}),
        toShorts(new int[] {2, 0, 10274, -1, -1, 11266, 10241, 10275, -1, ALT | 2}),
    };
    // Items (resource 72, 4 shorts): flags (bit 0 carried), name, picture frame and id, -.
    static final short[][] ITEMS = {
        {0, 10270, 0, 0},
        {0, 10271, 1, 0},
    };

    /**
     * These ids are written as a counted list into resource 62. main assigns them no data of their
     * own, so all four point at the shared blank sprite entry.
     */
    static final int[] UI_SPRITES = {75, 76, 77, 78};
    /**
     * midi(60 + i * 4) runs from note 60 for id 173 up to note 84 for PARK_MUSIC at index 6.
     */
    static final int[] SOUNDS = {173, 174, 175, 176, 177, OFFICE_MUSIC, PARK_MUSIC};

    // ---------------------------------------------------------------- output

    public static void main(String[] args) throws IOException {
        // add returns an entry's position in its bar's list. That position is what goes into the
        // low bits of the index entry.
        List<byte[]> bar1 = new ArrayList<>();
        int[] info = new int[RESOURCE_COUNT];
        // Blocks 0 to 59 become entries 0 to 59 of bar 1 in order, so block number and entry index
        // coincide. A block with no texts is still written, as a single count byte of 0.
        for (int block = 0; block < TEXT_BLOCKS - 1; block++) {
            info[block] = 1 << 24 | add(bar1, textBlock(block));
        }
        List<byte[]> bar5 = new ArrayList<>();
        info[TEXT_BLOCKS - 1] = 5 << 24 | add(bar5, strings(CREDITS));

        List<byte[]> bar7 = new ArrayList<>();
        // The blank sprite is entry 0 of bar 7, and every id from 61 on first points at it. Later
        // assignments overwrite the ids that get real data; the rest, such as 61, 63 and 64, share
        // this one entry.
        int blank = add(bar7, placeholderSprite());
        for (int id = TEXT_BLOCKS; id < RESOURCE_COUNT; id++) {
            info[id] = 7 << 24 | blank;
        }
        // Font 7 and font 8 go to resources 65 and 66. Each is built by rasterising the system
        // font in font().
        info[65] = 7 << 24 | add(bar7, font(new Font(Font.SANS_SERIF, Font.PLAIN, 7)));
        info[66] = 7 << 24 | add(bar7, font(new Font(Font.SANS_SERIF, Font.BOLD, 8)));
        info[62] = 7 << 24 | add(bar7, shortArray(toShorts(UI_SPRITES), 1));
        // triples gives each of the 20 panels the row (64, 64, 0). Then come the panels, the
        // dialogs as 13-short records, the menus at stride 4 and the 20 soft-key pairs, in that
        // fixed order.
        info[67] = 7 << 24 | add(bar7, concat(
                shortTable(triples(PANELS, 64, 64, 0), 3),
                shortTable(PANEL, 8),
                shortArray(flatten(DIALOGS), 13),
                shortTable(MENUS, 4),
                shortArray(SOFT_KEYS, 2)));
        // Ids 100 to 102 are an empty scene, an empty hotspot table and empty scripts. Every place
        // first points at them, so the eight places without data of their own still get valid
        // resources.
        int id = 100;
        int empty = id;
        info[id++] = 7 << 24 | add(bar7, scene(0x000, -1, -1, new short[1][], -1));
        info[id++] = 7 << 24 | add(bar7, shortTable(new short[1][], 10));
        info[id++] = 7 << 24 | add(bar7, scripts(-1, new int[0], new short[0][]));
        for (int place = 0; place < PLACES; place++) {
            // The default place record: flags 0 (closed), 0, no map spot, the three empty ids, and
            // text -1.
            PLACE[place] = toShorts(new int[] {0, 0, -1, empty, empty + 1, empty + 2, -1});
        }
        // Only the office starts open. Its map link 0x000 and the park's 0x001 are the two spots
        // of row 0 in SPOTS[MAP].
        PLACE[OFFICE][0] = 1;
        PLACE[OFFICE][2] = 0x000;
        PLACE[PARK][2] = 0x001;
        int officeTiles = id++;
        // 22 by 8 tiles of 12 pixels makes 264 by 96 pixels, a little over two 128-pixel screens.
        info[officeTiles] = 7 << 24 | add(bar7, tileMap(22, 8)); // two screens and a bit
        // Each row holds a place number, its scene bytes and its scripts bytes. In the office, the
        // desk's group 0 shows the note, opens the park, takes item 1 and marks clue 0 found; the
        // enter command 5 shows the tip. In the park, the bench's group {3, 0, 1, 2} shows the
        // text, takes the glove, marks clue 1 and enables the box. The box's group {7, 9, 8} shows
        // the text, sets clue 1's flag 64 and ends the case.
        Object[][] places = {
            {MAP, scene(0x1830, -1, -1, new short[][] {{}, new short[8 * 6]}, -1),
                scripts(-1, new int[] {DIALOG, 11, -1, DIALOG, 12, -1}, new short[0][])},
            {OFFICE, scene(0x3020, 10240, OFFICE_MUSIC, new short[1][], officeTiles),
                scripts(5, new int[] {MESSAGE, 10246, PLAIN, OPEN_PLACE, PARK, 1, DIALOG, 10, -1,
                    TAKE, 1, 1, CLUE, 0, 4, MESSAGE, 10298, PLAIN | TIP},
                        new short[][] {{0, 1, 3, 4}})},
            {PARK, scene(0x5010, 10241, PARK_MUSIC, new short[1][], -1),
                scripts(10, new int[] {TAKE, 0, 1, CLUE, 1, 4, ENABLE, 3, 1, MESSAGE, 10247, PLAIN,
                    DIALOG, 10, -1, MEET, TOM, 2, TALK, TOM, 0, MESSAGE, 10285, PLAIN, END, 0, 0, CLUE, 1, 64,
                    MESSAGE, 10299, PLAIN | HINT},
                        new short[][] {{3, 0, 1, 2}, {5, 6}, {7, 9, 8}})},
            {FLAT, scene(0x2818, 10286, -1, new short[1][], -1),
                scripts(-1, new int[] {MESSAGE, 10288, PLAIN}, new short[0][])},
            {FIRST_PAGE, scene(0x000, -1, -1, new short[1][], -1),
                scripts(0, new int[] {DIALOG, 13, -1}, new short[0][])},
        };
        // Each place takes three consecutive ids (scene, hotspots, scripts) in table order. The
        // map gets 104 to 106, the office 107 to 109, the park 110 to 112, the flat 113 to 115 and
        // the first page 116 to 118.
        for (Object[] place : places) {
            int number = (Integer) place[0];
            // A place with no SPOTS row, the first page, gets a single empty row.
            short[][] spots = SPOTS[number] == null ? new short[1][] : SPOTS[number];
            PLACE[number][3] = (short) id;
            info[id++] = 7 << 24 | add(bar7, (byte[]) place[1]);
            PLACE[number][4] = (short) id;
            info[id++] = 7 << 24 | add(bar7, shortTable(spots, 10));
            PLACE[number][5] = (short) id;
            info[id++] = 7 << 24 | add(bar7, (byte[]) place[2]);
            // Sections 12 to 18 exist only for places 0 to 6, so the first page (8) and the flat
            // (9) are skipped. The park's 4 spots make 40 shorts, which gives a length of 4.
            if (number <= 6) {
                SECTION_LENGTHS[12 + number] = (short) (count(spots) / 10);
            }
        }
        // Matches the map scene's second row of 8 cells, built as 8 * 6 zero shorts.
        SECTION_LENGTHS[20 + MAP] = 8;
        // FACTS holds 20 + 16 + 12 + 12 = 60 shorts, which is 30 pairs.
        SECTION_LENGTHS[10] = (short) (count(FACTS) / 2);
        // The conversation's scene (90: Tom's picture in the layer, the soft key that leaves) and
        // hotspots (91), then Tom's dialog tree and scripts.
        info[90] = 7 << 24 | add(bar7, scene(0x2030, -1, -1, new short[][] {{2, 0, 0, 0, 48, 10}}, -1, 19));
        info[91] = 7 << 24 | add(bar7, shortTable(new short[1][], 10));
        // Tom's record gets dialog id 119 at index 6 and scripts id 120 at index 8. This must
        // happen before PEOPLE is written into resource 71 below.
        PEOPLE[TOM][6] = (short) id;
        info[id++] = 7 << 24 | add(bar7, concat(shortArray(TOM_NODES, 4), shortTable(TOM_LISTS, 1)));
        PEOPLE[TOM][8] = (short) id;
        info[id++] = 7 << 24 | add(bar7, scripts(-1, new int[] {FACT, GREY_COAT, 1}, new short[0][]));
        // Places: clues found per place, facts per group (4 while no page flag is set), the clues
        // that count for the score once solved and the facts that count once found.
        short[][] placeClues = new short[PLACES][];
        // Place 1 counts clue 0 and place 2 counts clue 1; every other place has a null row,
        // written with count 0.
        placeClues[OFFICE] = new short[] {0};
        placeClues[PARK] = new short[] {1};
        short[][] factGroups = new short[5][];
        // Only group 4 has facts: pairs 5, 6 and 7 of facts row 1.
        factGroups[4] = new short[] {0x105, 0x106, GREY_COAT};
        info[68] = 7 << 24 | add(bar7, concat(shortArray(flatten(PLACE), 7), shortTable(placeClues, 1),
                shortTable(factGroups, 1), shortArray(new short[] {0, 1}, 1), shortArray(new short[] {GREY_COAT}, 1)));
        // The zeros(1) after the clues is an empty table.
        info[69] = 7 << 24 | add(bar7, concat(shortArray(flatten(CLUES), 10), zeros(1)));
        // Global commands: open the clues list, and what each clue's script says.
        info[70] = 7 << 24 | add(bar7, concat(zeros(2),
                shortArray(toShorts(new int[] {LIST, 1, 0, MESSAGE, 10290, PLAIN, MESSAGE, 10291, PLAIN}), 3),
                zeros(1)));
        // Written after Tom's record has its dialog and scripts ids, since flatten copies PEOPLE's
        // values at this point.
        info[71] = 7 << 24 | add(bar7, concat(shortTable(FACTS, 2), shortArray(flatten(PEOPLE), 9),
                shortTable(PAGE_LISTS, 1)));
        info[72] = 7 << 24 | add(bar7, shortArray(flatten(ITEMS), 4));
        info[73] = 7 << 24 | add(bar7, shortTable(PAGES, 4));
        // Written last among the tables, after main has set the hotspot, map-cell and fact
        // lengths.
        info[74] = 7 << 24 | add(bar7, shortArray(SECTION_LENGTHS, 1));
        for (int i = 0; i < SOUNDS.length; i++) {
            info[SOUNDS[i]] = 7 << 24 | add(bar7, midi(60 + i * 4));
        }

        // info.bar holds a byte of 21, the entry count, then one big-endian int per resource id.
        String dir = "src/main/resources/";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(21);
        out.writeInt(RESOURCE_COUNT);
        for (int entry : info) {
            out.writeInt(entry);
        }
        write(dir + "info.bar", buf.toByteArray());
        // All of bars 0 to 7 are written. Bars 0, 2, 3, 4 and 6 hold only a count of 0.
        for (int bar = 0; bar <= 7; bar++) {
            List<byte[]> entries = bar == 1 ? bar1 : bar == 5 ? bar5 : bar == 7 ? bar7 : new ArrayList<>();
            write(dir + String.format("data%03d.bar", bar), barFile(entries));
        }
    }

    /**
     * Entry indices share the int with the bar number in the top byte, so a bar must hold fewer
     * than 2^24 entries.
     */
    static int add(List<byte[]> bar, byte[] entry) {
        bar.add(entry);
        return bar.size() - 1;
    }

    /**
     * Replaces any existing file. The directory must already exist, or FileOutputStream throws.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(name)) {
            out.write(data);
        }
    }

    /**
     * Entry n starts after the count plus the 4-byte length and the body of every earlier entry.
     */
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
        // The TreeMap keeps string numbers sorted. Numbers missing below the highest are written
        // with length 0, so every string keeps its index. For example, block 21 has no 5379, so
        // its index 3 is empty.
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (Object[] text : TEXTS) {
            int id = (Integer) text[0];
            // Only ids whose high byte equals block are kept; the low byte is the string's index.
            if (id >> 8 == block) {
                strings.put(id & 255, (String) text[1]);
            }
        }
        // The count is written as a single byte, so a block can hold at most 255 strings.
        String[] texts = new String[strings.isEmpty() ? 0 : strings.lastKey() + 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = strings.getOrDefault(i, "");
        }
        return strings(texts);
    }

    /**
     * getBytes("US-ASCII") replaces any character outside ASCII with '?'. A 40-byte string is
     * written as 40 and then its bytes; a 300-byte one as 255, the short 0x012C, and then its
     * bytes.
     */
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
        // The count is values.length / stride with integer division. For example, the flattened
        // DIALOGS are 14 * 13 = 182 shorts, so the count is 14.
        new DataOutputStream(buf).writeInt(values.length / stride);
        buf.write(shorts(values));
        return buf.toByteArray();
    }

    // The values alone, with no count before them.
    static byte[] shorts(short[] values) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (short value : values) {
            out.writeShort(value);
        }
        return buf.toByteArray();
    }

    /**
     * A row count, then each row as its own counted array. A null row becomes count 0, which is
     * how the unused slots of PANEL, SPOTS and main's tables are written.
     */
    static byte[] shortTable(short[][] rows, int stride) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(rows.length);
        for (short[] row : rows) {
            buf.write(shortArray(row == null ? new short[0] : row, stride));
        }
        return buf.toByteArray();
    }

    /**
     * Sums the shorts in all rows, counting a null row as 0.
     */
    static int count(short[][] rows) {
        int count = 0;
        for (short[] row : rows) {
            count += row == null ? 0 : row.length;
        }
        return count;
    }

    /**
     * Every row is taken to be as long as row 0: a longer row is cut and a shorter one throws. All
     * callers pass equal-length rows, such as ITEMS at 4, PEOPLE at 9, PLACE at 7 and DIALOGS at
     * 13.
     */
    static short[] flatten(short[][] rows) {
        short[] all = new short[rows.length * rows[0].length];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, all, i * rows[0].length, rows[0].length);
        }
        return all;
    }

    /**
     * Every row is a fresh array, so changing one row later leaves the others as they are.
     */
    static short[][] triples(int rows, int a, int b, int c) {
        short[][] table = new short[rows][];
        for (int i = 0; i < rows; i++) {
            table[i] = new short[] {(short) a, (short) b, (short) c};
        }
        return table;
    }

    /**
     * Keeps the low 16 bits. 41 << 8 = 10496 fits as is, while 0xFFFF would become -1.
     */
    static short[] toShorts(int[] values) {
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    // A table resource whose every count is 0.
    static byte[] zeros(int counts) {
        // Each empty count is a 4-byte zero int, so zeros(2) reads as two empty tables.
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

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of v.
         */
        LE b(int v) {
            buf.write(v);
            return this;
        }

        LE s(int v) {
            // Low byte first: s(0x6505) writes the bytes 05 and 65.
            return b(v & 255).b(v >> 8 & 255);
        }

        LE i(int v) {
            // The low 16 bits go first, then the high 16 bits, so the whole int is little-endian.
            return s(v & 0xFFFF).s(v >>> 16);
        }
    }

    // A blank sprite: one transparent 1x1 image, and FRAMES frames and animations, each
    // animation one frame of FRAME_TICKS ticks (the splash's animation 0 ends after that).
    static final int FRAMES = 64;
    static final int FRAME_TICKS = 24;

    static byte[] placeholderSprite() {
        LE o = new LE();
        // A leading short and int, both zero, as in the font layout.
        o.s(0).i(0);
        o.s(1).b(1).b(1);                    // one 1x1 image
        o.s(1).b(0).b(0).b(0).b(0);          // one part
        // The frame count is written once, then one four-byte record per frame, all identical.
        o.s(FRAMES);
        for (int f = 0; f < FRAMES; f++) {
            o.b(1).b(0).s(0);
        }
        for (int f = 0; f < FRAMES; f++) {
            o.b(0).b(0).b(8).b(8);           // bounding box
        }
        o.s(FRAMES);
        for (int f = 0; f < FRAMES; f++) {
            // Animation f names frame f. Since f is written as one byte, FRAMES must stay at most
            // 256.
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
        // A single pixel byte of 0, which picks palette colour 0: the transparent value in all
        // four palettes.
        o.s(1).b(0);
        return o.buf.toByteArray();
    }

    // Font colours, one per palette page: white, yellow, grey, light blue (RGB565).
    static final int[] FONT_COLOURS = {0xFFFF, 0xFFE0, 0x8410, 0x867F};

    // A font: image 0 is the space (its width is the space's advance, its height the line
    // height), image k (1-94) is character 32 + k, cut to the rows any character inks. Part k
    // draws image k; part 0's x offset (the letter spacing) is 0. Frame 0 holds all parts.
    static byte[] font(Font awtFont) {
        // 95 glyphs cover characters 32 to 126.
        int glyphs = 95;
        // Each glyph is drawn on a square canvas three font sizes wide, with its baseline at two
        // sizes down. For size 8 that is 24 by 24 pixels with the baseline at row 16, leaving room
        // for ascenders and descenders.
        int size = awtFont.getSize() * 3;
        int baseline = awtFont.getSize() * 2;
        BufferedImage[] images = new BufferedImage[glyphs];
        int[] width = new int[glyphs];
        // top and bottom are shared across all glyphs, so every glyph is cut to one common band
        // and has the same height.
        int top = size;
        int bottom = 0;
        for (int k = 0; k < glyphs; k++) {
            images[k] = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = images[k].createGraphics();
            // Antialiasing is off, so each pixel is pure white or black, and the > 127 test on the
            // blue channel cleanly splits ink from background.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(Color.WHITE);
            g.setFont(awtFont);
            g.drawString(String.valueOf((char) (32 + k)), 0, baseline);
            // The width is the character's advance from the font metrics, not its inked width.
            // This is why the space, which has no ink, still gets a width.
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
        // For example, if the topmost ink is on row 9 and the lowest on row 17, bottom is 18 and
        // the height is 9.
        int height = bottom - top;
        LE o = new LE();
        o.s(0).i(0);
        o.s(glyphs);
        for (int k = 0; k < glyphs; k++) {
            // Widths and the height are written as single bytes, so they must stay below 256.
            o.b(width[k]).b(height);
        }
        o.s(glyphs);
        for (int k = 0; k < glyphs; k++) {
            // Part k draws image k at offset 0,0.
            o.b(k).b(0).b(0).b(0);
        }
        o.s(1).b(glyphs).b(0).s(0);
        o.b(0).b(0).b(0).b(height);
        o.s(0).s(0);                         // no animations
        // Four palettes of two colours each, transparent first and then the font colour, so a set
        // bit draws in the palette's colour.
        o.s(0x6505).b(FONT_COLOURS.length).b(2);
        for (int colour : FONT_COLOURS) {
            o.s(0xF81F).s(colour);
        }
        o.s(0x0200);                         // one bit a pixel, most significant first
        for (int k = 0; k < glyphs; k++) {
            // Bits run row by row across width[k] * height. For example, width 5 and height 9 give
            // 45 bits, which round up to 6 bytes.
            byte[] packed = new byte[(width[k] * height + 7) / 8];
            for (int i = 0; i < width[k] * height; i++) {
                // k > 0 skips the space, so image 0 has no set bits. i % width[k] is the x
                // position, and top + i / width[k] is the row inside the common band.
                if (k > 0 && (images[k].getRGB(i % width[k], top + i / width[k]) & 0xFF) > 127) {
                    // Bit i goes into byte i >> 3, counting from the most significant bit: i = 9
                    // sets 0x40 in byte 1.
                    packed[i >> 3] |= 0x80 >> (i & 7);
                }
            }
            // Each glyph's packed length is written as a little-endian short before its bytes.
            o.s(packed.length);
            o.buf.write(packed, 0, packed.length);
        }
        return o.buf.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    // A MIDI file of one short note.
    static byte[] midi(int note) throws IOException {
        // The track is three events: at delta 0, note on with velocity 0x60; after 0x30 ticks,
        // note off; then, at delta 0, the end-of-track meta event.
        byte[] track = {
            0x00, (byte) 0x90, (byte) note, 0x60,
            0x30, (byte) 0x80, (byte) note, 0x00,
            0x00, (byte) 0xFF, 0x2F, 0x00,
        };
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The standard header: length 6, format 0, one track and 96 ticks per quarter note, so the
        // 48-tick note lasts half a beat.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The track length is the 12 bytes of the event array.
        out.writeInt(track.length);
        out.write(track);
        return buf.toByteArray();
    }
}
