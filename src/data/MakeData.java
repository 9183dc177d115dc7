import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the game's data files from the readable sources beside it (run by the build):
 * i (key, font, sprite, menu and command tables, block descriptors), l (texts), p (palette),
 * g<N> (sprite groups), b0 (fixed tables), b1 (level rows) and b2 (level layouts).
 * Usage: java MakeData.java <source folder> <output folder>
 */
public class MakeData {
    /**
     * BUFFER_CACHE, CELL_FLAGS and COLOR_PALETTE size the three arrays that make up i, and TEXTS
     * is the count of texts. The other constants are start offsets into cellFlags.
     */
    static final int BUFFER_CACHE = 2349, CELL_FLAGS = 2491, COLOR_PALETTE = 367, TEXTS = 183;
    /**
     * MENUS sits 64 shorts below MENU_INDEX (1555 + 64 = 1619), which is why menu records are
     * capped at 64. GROUPS leaves 15 slots, groups 0 to 14, before SPRITE_IMAGES (830 + 15 = 845).
     */
    static final int MENUS = 1555, MENU_INDEX = 1619, COMMANDS = 1633, SPRITE_IMAGES = 845, GROUPS = 830;
    /**
     * CHAR_BOUNDS leaves four slots before CHARS, and GLYPH_SPRITE_BASE four before GLYPH_SPRITES:
     * one per font.
     */
    static final int CHARS = 51, CHAR_BOUNDS = 47, GLYPH_SPRITE_BASE = 1713, GLYPH_SPRITES = 1717;

    static byte[] bufferCache = new byte[BUFFER_CACHE];
    static short[] cellFlags = new short[CELL_FLAGS];
    static int[] colorPalette = new int[COLOR_PALETTE];
    static File out;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Each source only fills the shared arrays and writes its own files, and levels adds
        // descriptors after the five of tables. So i is written last, once all of them are done.
        tables(lines(new File(src, "tables.txt")));
        sprites(lines(new File(src, "sprites.txt")));
        texts(lines(new File(src, "texts.txt")));
        levels(lines(new File(src, "levels.txt")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // i is these bytes, then each short and each int big-endian, with no lengths between: 2349
        // + 2 × 2491 + 4 × 367 = 8799 bytes.
        data.write(bufferCache);
        for (short s : cellFlags) {
            data.writeShort(s);
        }
        for (int v : colorPalette) {
            data.writeInt(v);
        }
        write("i", bytes.toByteArray());
    }

    /** The lines of a source, without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A '#' starts a comment only at the start of a line or after a space, so one inside a
            // value is kept.
            if (line.indexOf(" #") >= 0) {
                line = line.substring(0, line.indexOf(" #"));
            }
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line.trim());
            }
        }
        return result;
    }

    static int[] ints(String text, int radix) {
        // An empty or blank text still yields one empty part, which parseLong rejects.
        String[] parts = text.trim().split("\\s+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parsed as a long and then narrowed, so hex up to ffffffff fits: ffffffff becomes -1.
            values[i] = (int) Long.parseLong(parts[i], radix);
        }
        return values;
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(data);
        }
    }

    // ---- i: keys, fonts, menus, commands; b0 ----

    static void tables(List<String> lines) throws IOException {
        Map<Integer, int[]> menus = new TreeMap<>();
        Map<Integer, Integer> menuAliases = new TreeMap<>();
        ByteArrayOutputStream b0 = new ByteArrayOutputStream();
        DataOutputStream block = new DataOutputStream(b0);
        int fontStart = 0;
        for (String line : lines) {
            // Every line needs a colon; without one the substring throws.
            String head = line.substring(0, line.indexOf(':'));
            String rest = line.substring(line.indexOf(':') + 1);
            String[] words = head.split(" ");
            switch (words[0]) {
                case "keys": {
                    int at = Integer.parseInt(words[1]);
                    for (int code : ints(rest, 10)) {
                        // Codes run on from index at, one short each, bounded only by the array.
                        cellFlags[at++] = (short) (code + 50);
                    }
                    break;
                }
                case "font": {
                    // font F: advance A yoffset Y height H sprite S
                    int f = Integer.parseInt(words[1]) - 3;
                    String[] p = rest.trim().split("\\s+");
                    int advance = Integer.parseInt(p[1]), yOffset = Integer.parseInt(p[3]);
                    int height = Integer.parseInt(p[5]), sprite = Integer.parseInt(p[7]);
                    // Font numbers start at 3, so font 3 is f 0, and the slots 35, 39 and 43 are
                    // four apart, one per font. Fonts must come in rising order, because fontStart
                    // counts in file order while the slots go by f.
                    cellFlags[35 + f] = cellFlags[39 + f] = cellFlags[43 + f] = (short) fontStart;
                    cellFlags[CHAR_BOUNDS + f] = cellFlags[GLYPH_SPRITE_BASE + f] = (short) fontStart;
                    // Printable ASCII 32 to 126 gives 95 glyphs. 'A' in the second font is glyph
                    // 95 + 65 - 32 = 128.
                    for (char c = 32; c < 127; c++) {
                        int glyph = fontStart + c - 32;
                        cellFlags[CHARS + glyph] = (short) c;
                        // Every glyph of a font gets the same advance and y offset.
                        bufferCache[glyph] = (byte) advance;
                        bufferCache[1548 + glyph] = (byte) yOffset;
                        // sprite id + 1; 0 draws nothing (the space)
                        cellFlags[GLYPH_SPRITES + glyph] = (short) (c == ' ' ? 0 : sprite + 1);
                    }
                    fontStart += 95;
                    // With fonts in order, slots f and f + 1 bracket this font's glyphs, and the
                    // next font writes the same value again as its start.
                    cellFlags[CHAR_BOUNDS + f + 1] = (short) fontStart;
                    bufferCache[2322 + f] = (byte) height;
                    break;
                }
                case "menu": {
                    int entry = Integer.parseInt(words[1]);
                    if (rest.trim().startsWith("=")) {
                        // An alias reads "menu N: = M". It takes M's start only once all records
                        // are placed, so M may come later in the file.
                        menuAliases.put(entry, Integer.parseInt(rest.trim().substring(1).trim()));
                    } else {
                        menus.put(entry, ints(rest, 10));
                    }
                    break;
                }
                case "command": {
                    // Each command owns four shorts; a fifth value runs into the next command's
                    // record.
                    int at = COMMANDS + 4 * Integer.parseInt(words[1]);
                    for (int v : ints(rest, 10)) {
                        cellFlags[at++] = (short) v;
                    }
                    break;
                }
                case "b0":
                    // Values are appended in file order, and names ending in colours are hex.
                    // Directions take a byte each, neighbours a short, and the rest an int.
                    for (int v : ints(rest, words[1].endsWith("colours") ? 16 : 10)) {
                        if (words[1].equals("directions")) {
                            block.writeByte(v);
                        } else if (words[1].equals("neighbours")) {
                            block.writeShort(v);
                        } else {
                            block.writeInt(v);
                        }
                    }
                    break;
                default:
                    throw new IOException("tables.txt: " + line);
            }
        }
        int base = 0;
        // TreeMap order packs the records by rising entry, whatever the file order.
        for (Map.Entry<Integer, int[]> menu : menus.entrySet()) {
            cellFlags[MENU_INDEX + menu.getKey()] = (short) base;
            for (int v : menu.getValue()) {
                cellFlags[MENUS + base++] = (short) v;
            }
        }
        // Checked after packing. Records past 64 reach MENU_INDEX, but the throw ends the build
        // before i or b0 is written.
        if (base > 64) {
            throw new IOException("menu records take " + base + " of 64 shorts");
        }
        // Aliases resolve in rising order of their own entry, so an alias to another alias gets
        // the final value only if the target is the lower entry.
        for (Map.Entry<Integer, Integer> alias : menuAliases.entrySet()) {
            cellFlags[MENU_INDEX + alias.getKey()] = cellFlags[MENU_INDEX + alias.getValue()];
        }
        // descriptors 0..4: the regions of b0 that the code reads at fixed offsets
        int[][] regions = {{0, 28}, {28, 24}, {52, 56}, {108, 16}, {124, 44}};
        // These regions run back to back, 168 bytes in all, so the b0 lines must yield exactly
        // those sizes in that order.
        for (int k = 0; k < regions.length; k++) {
            descriptor(k, 0, regions[k][0], regions[k][1]);
        }
        write("b0", b0.toByteArray());
    }

    /**
     * Descriptor k takes colorPalette 52 + 3k to 54 + 3k, holding block, offset and size. The last
     * slot, 366, is the size of descriptor 104, so k runs up to 104.
     */
    static void descriptor(int k, int block, int offset, int size) {
        colorPalette[52 + 3 * k] = block;
        colorPalette[53 + 3 * k] = offset;
        colorPalette[54 + 3 * k] = size;
    }

    // ---- p and g<N>: placeholder sprites ----

    static void sprites(List<String> lines) throws IOException {
        int[] palette = null;
        Map<Integer, ByteArrayOutputStream> groups = new LinkedHashMap<>();
        DataOutputStream group = null;
        int groupId = -1, image = 0;
        for (String line : lines) {
            // Sprite lines read "first[-last] WxH colour [extra...]", and alias lines read "alias
            // first[-last] source".
            String[] words = line.split("\\s+");
            if (words[0].equals("palette:")) {
                // "palette:" is eight characters, and the rest is hex RGB. Without a palette line,
                // palette stays null and the write below fails.
                palette = ints(line.substring(8), 16);
            } else if (words[0].equals("group")) {
                // groups without sprites of their own start where the next one does
                for (int g = groupId + 1; g <= Integer.parseInt(words[1]); g++) {
                    // Group numbers must rise, or no starts are set for them.
                    cellFlags[GROUPS + g] = (short) image;
                }
                groupId = Integer.parseInt(words[1]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                groups.put(groupId, bytes);
                group = new DataOutputStream(bytes);
            } else if (words[0].equals("alias")) {
                int[] range = range(words[1]);
                for (int s = range[0]; s <= range[1]; s++) {
                    // The source sprite must be listed earlier. Its slot is copied as it stands
                    // now, 0 if unset.
                    cellFlags[SPRITE_IMAGES + s] = cellFlags[SPRITE_IMAGES + Integer.parseInt(words[2])];
                }
            } else {
                // Sprite lines must follow a group line, or group is still null.
                int[] range = range(words[0]);
                String[] size = words[1].split("x");
                int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
                int colour = Integer.parseInt(words[2]);
                // Each sprite in a range gets its own record and pixels, never a shared one.
                for (int s = range[0]; s <= range[1]; s++) {
                    cellFlags[SPRITE_IMAGES + s] = (short) image;
                    group.writeShort(width);
                    group.writeShort(height);
                    // A record is a short width, a short height, a byte 0, width × height colour
                    // bytes, a count byte, then the extras.
                    group.writeByte(0);
                    for (int i = 0; i < width * height; i++) {
                        group.writeByte(colour);
                    }
                    group.writeByte(words.length - 3);
                    for (int t = 3; t < words.length; t++) {
                        group.writeByte(Integer.parseInt(words[t]));
                    }
                    // Each sprite takes one image slot plus one per extra. "5-7 8x8 3 1 2" takes 3
                    // slots per sprite, 9 in all.
                    image += words.length - 2;
                }
            }
        }
        // Groups after the last one listed, up to 14, start at the final count, so all 15 slots
        // are set.
        for (int g = groupId + 1; g <= 14; g++) {
            cellFlags[GROUPS + g] = (short) image;
        }
        // Checked before any g file is written, so an overflow writes none of them.
        if (image > 720) {
            throw new IOException("sprites take " + image + " of 720 image slots");
        }
        for (Map.Entry<Integer, ByteArrayOutputStream> g : groups.entrySet()) {
            write("g" + g.getKey(), g.getValue().toByteArray());
        }
        // one palette: a count of entries including the transparent 0, then RGB565 colours
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeByte(1);
        p.writeByte(palette.length + 1);
        for (int rgb : palette) {
            // Keeps the top 5, 6 and 5 bits of red, green and blue: ff8040 becomes fc08.
            p.writeShort((rgb >> 19 & 0x1f) << 11 | (rgb >> 10 & 0x3f) << 5 | (rgb >> 3 & 0x1f));
        }
        write("p", bytes.toByteArray());
    }

    static int[] range(String text) {
        // "3-7" gives {3, 7} and "4" gives {4, 4}; negative numbers cannot be written.
        String[] ends = text.split("-");
        int first = Integer.parseInt(ends[0]);
        return new int[] {first, ends.length > 1 ? Integer.parseInt(ends[1]) : first};
    }

    // ---- l: texts ----

    static void texts(List<String> lines) throws IOException {
        // Indices must be below 183. With a duplicate index, the last line wins.
        String[] texts = new String[TEXTS];
        for (String line : lines) {
            int colon = line.indexOf(':');
            texts[Integer.parseInt(line.substring(0, colon))] = unescape(line.substring(colon + 1).trim());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Unset indices are written as empty strings, so every text keeps its position. writeUTF
        // prefixes each with a two-byte length, which limits one text to 65535 encoded bytes.
        for (String text : texts) {
            data.writeUTF(text == null ? "" : text);
        }
        write("l", bytes.toByteArray());
    }

    static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && text.charAt(i + 1) == 'n') {
                result.append('\n');
                i++;
            } else if (c == '\\' && text.charAt(i + 1) == 'u') {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // ---- b1 and b2: levels ----

    static void levels(List<String> lines) throws IOException {
        Map<String, byte[]> layouts = new LinkedHashMap<>();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DataOutputStream b1 = new DataOutputStream(rows);
        ByteArrayOutputStream b2 = new ByteArrayOutputStream();
        String name = null;
        // A layout line resets weights but not symbols, so a layout without its own symbols line
        // takes the previous one's.
        int[] weights = null, symbols = null;
        ByteArrayOutputStream cells = null;
        int row = -1;
        for (String line : lines) {
            String[] words = line.split("\\s+");
            if (words[0].equals("layout")) {
                name = words[1];
                weights = null;
                cells = new ByteArrayOutputStream();
                row = -1;
            } else if (words[0].equals("weights:")) {
                // "weights:" and "symbols:" are eight characters each.
                weights = ints(line.substring(8), 10);
            } else if (words[0].equals("symbols:")) {
                symbols = ints(line.substring(8), 10);
            } else if (words[0].equals("row")) {
                int r = Integer.parseInt(words[1].replace(":", ""));
                // Rows must be consecutive. The first may be any row, and row 15 closes the
                // layout.
                if (row != -1 && r != row + 1) {
                    throw new IOException("layout " + name + ": rows must follow each other");
                }
                row = r;
                // Even rows hold four cells and odd rows three, each padded to four bytes, so rows
                // 0 to 15 fill a 64-byte grid.
                int width = (r & 1) == 0 ? 4 : 3;
                if (words.length != 2 + width) {
                    throw new IOException("layout " + name + " row " + r + ": " + width + " cells");
                }
                for (int c = 0; c < 4; c++) {
                    cells.write(c < width ? cell(words[2 + c]) : 0);
                }
                if (r == 15) {
                    // [weights] [symbols] cells: the cells fill the bottom of the board
                    ByteArrayOutputStream layout = new ByteArrayOutputStream();
                    if (weights != null) {
                        // ByteArrayOutputStream.write keeps only the low eight bits, so counts and
                        // values must stay below 256.
                        layout.write(weights.length);
                        for (int w : weights) {
                            layout.write(w);
                        }
                    }
                    // With rows 8 to 15, no weights and three symbols, a layout is 1 + 3 + 32 = 36
                    // bytes.
                    layout.write(symbols.length);
                    for (int s : symbols) {
                        layout.write(s);
                    }
                    layout.write(cells.toByteArray());
                    layouts.put(name, layout.toByteArray());
                }
            } else if (words[0].equals("level")) {
                // The line reads "level W N: layout f1..f15"; world 1, level 7 is level 17.
                int level = Integer.parseInt(words[1]) * 10 + Integer.parseInt(words[2].replace(":", ""));
                byte[] layout = layouts.get(words[3]);
                int[] fields = ints(line.substring(line.indexOf(words[3]) + words[3].length()), 10);
                // A layout that never reached row 15 was never stored, so a level naming it fails
                // here.
                if (layout == null || fields.length != 15) {
                    throw new IOException("levels.txt: " + line);
                }
                // Fifteen ints are 60 bytes. Level 17 takes descriptor 22 for its row and
                // descriptor 72 for its layout; 49 is the highest level that fits.
                descriptor(5 + level, 1, b1.size(), 60);
                for (int f : fields) {
                    b1.writeInt(f);
                }
                descriptor(55 + level, 2, b2.size(), layout.length);
                b2.write(layout);
            }
        }
        // Checked after all levels, but before either file is written.
        if (b2.size() > 3500) {
            throw new IOException("the level layouts take " + b2.size() + " of 3500 bytes");
        }
        write("b1", rows.toByteArray());
        write("b2", b2.toByteArray());
    }

    /** . empty, 1..9 colour, T treasure, J joker, B bomb, Z lightning; L locked, x x2, X x4. */
    static int cell(String text) {
        char type = text.charAt(0);
        // "3Lx" is 3 | 16 | 32 = 51. Any mark other than L or x counts as X, 64. The largest
        // value, 13 | 16 | 32 | 64 = 125, fits in a byte.
        int value = type == '.' ? 0 : type == 'T' ? 10 : type == 'J' ? 11 : type == 'B' ? 12 : type == 'Z' ? 13 : type - '0';
        for (char mark : text.substring(1).toCharArray()) {
            value |= mark == 'L' ? 16 : mark == 'x' ? 1 << 5 : 2 << 5;
        }
        return value;
    }
}
