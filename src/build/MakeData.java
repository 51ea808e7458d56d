/*
 * Reads a line-based level description and packs it into one binary file for the game. Keyword
 * lines are first gathered into lists of type, stat and level records, with script and bonus words
 * kept as text, and only then is output written. Types and stats each go through a shared scratch
 * buffer that flush prefixes with its byte length. Each level is built in the same buffer and
 * length-prefixed into a separate block, and that block is length-prefixed once more. Script words
 * are turned into bytecode by a two-pass assembler driven by the OPS table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Turns src/build/levels.txt into the game's /data resource (layout: GameCanvas.loadLevel and its read methods).
public final class MakeData {
    // mnemonic -> opcode and operand kinds: b byte, m byte + 1, s short, t 3-byte id or colour, i int, a label
    private static final String[][] OPS = {{"end", "1", ""}, {"wait", "2", "s"}, {"camera", "18", "b"},
            {"enable", "19", "bb"}, {"disable", "20", "bb"}, {"wave", "21", "bs"}, {"msg", "24", "ttb"},
            {"popup", "25", "tm"}, {"help", "26", "tbm"}, {"popup2", "27", "ttm"}, {"status", "29", "b"},
            {"topbar", "30", "b"}, {"cursor", "31", "b"}, {"input", "32", "b"}, {"camdone", "48", ""},
            {"listopen", "49", ""}, {"taken", "50", ""}, {"placed", "51", ""}, {"helpertaken", "52", ""},
            {"helperplaced", "53", ""}, {"trainoff", "54", ""}, {"closed", "55", ""}, {"jump", "81", "a"},
            {"jnz", "82", "a"}, {"jz", "83", "a"}, {"get", "97", "b"}, {"set", "98", "b"}, {"add", "99", "bi"},
            {"push", "100", "i"}, {"mul", "116", ""}};

    /**
     * args[0] is the text source and args[1] the output path; every value goes through
     * Integer.parseInt, so a malformed number or a line with too few fields stops the build with
     * an exception.
     */
    public static void main(String[] args) throws Exception {
        List<String> types = new ArrayList<>();
        List<String> stats = new ArrayList<>();
        List<String[]> levels = new ArrayList<>();
        List<StringBuilder> scripts = new ArrayList<>();
        String shared = "";
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 2);
            switch (f[0]) {
                case "type": types.add(f[1]); break;
                case "stat": stats.add(f[1]); break;
                case "level": levels.add(f[1].split("\\s+")); scripts.add(new StringBuilder()); break;
                // Script text joins the most recent level; a script line before any level line
                // leaves scripts empty, and get(-1) throws.
                case "script": scripts.get(scripts.size() - 1).append(' ').append(f[1]); break;
                // Bonus words from every bonus line are concatenated and later assembled as the
                // second code block of each level.
                case "bonus": shared += " " + f[1]; break;
                default: throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(section);
        s.writeShort(types.size());
        for (String type : types) {
            String[] parts = type.split("/");
            // A type line holds nine numbers and then x,y cells before the slash, and more cells
            // after it; the first nine go out as shorts and the remaining head words form the
            // first cell list.
            String[] head = parts[0].trim().split("\\s+");
            for (int i = 0; i < 9; i++) {
                s.writeShort(Integer.parseInt(head[i]));
            }
            writeCells(s, head, 9);
            writeCells(s, parts[1].trim().split("\\s+"), 0);
        }
        flush(out, section);
        s.writeShort(stats.size());
        for (String stat : stats) {
            String[] f = stat.split("\\s+");
            s.writeShort(Integer.parseInt(f[0]));
            s.writeShort(Integer.parseInt(f[1]));
            // Slots 2 to 13 are written as twelve zero shorts, so each stat record is two shorts,
            // twelve zeros and an int: 32 bytes.
            for (int i = 2; i < 14; i++) {
                s.writeShort(0);
            }
            s.writeInt(Integer.parseInt(f[2]));
        }
        flush(out, section);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeShort(levels.size());
        for (int n = 0; n < levels.size(); n++) {
            // The scratch buffer is reused for each level, so its size after writeLevel is exactly
            // that level's byte length, which is written ahead of its bytes.
            section.reset();
            writeLevel(s, levels.get(n), scripts.get(n).toString(), shared);
            a.writeShort(section.size());
            section.writeTo(a);
        }
        // The level block's size is masked to its low 15 bits before it is written as a short.
        new DataOutputStream(out).writeShort(all.size() & 0x7fff);
        all.writeTo(out);
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (FileOutputStream file = new FileOutputStream(args[1])) {
            out.writeTo(file);
        }
    }

    private static void flush(ByteArrayOutputStream out, ByteArrayOutputStream section) throws Exception {
        new DataOutputStream(out).writeShort(section.size());
        section.writeTo(out);
        section.reset();
    }

    private static void writeCells(DataOutputStream s, String[] f, int from) throws Exception {
        // One count byte, then an x byte and a y byte per cell; words "3,4 5,6" with from 0 give
        // 2, 3, 4, 5, 6. writeByte keeps only the low 8 bits of larger values.
        s.writeByte(f.length - from);
        for (int i = from; i < f.length; i++) {
            String[] xy = f[i].split(",");
            s.writeByte(Integer.parseInt(xy[0]));
            s.writeByte(Integer.parseInt(xy[1]));
        }
    }

    // level: width, left bank end, right bank start, gap floor row, middle tileset, upper tileset,
    // time, gold floor, last group, cars, weight, message
    private static void writeLevel(DataOutputStream s, String[] f, String script, String bonus) throws Exception {
        int width = Integer.parseInt(f[0]);
        int left = Integer.parseInt(f[1]);
        int right = Integer.parseInt(f[2]);
        int floor = Integer.parseInt(f[3]);
        // Level layout: a zero byte, four maps, the list of solid columns, then the code blocks.
        s.writeByte(0);
        int[][] ground = new int[1][width];
        int[][] lower = new int[2][width];
        int[][] middle = new int[2][width];
        int[][] upper = new int[13][width];
        for (int c = 0; c < width; c++) {
            // Ground cycles 0, 1, 2, 3 across columns; gap columns run from left up to but not
            // including right.
            ground[0][c] = c % 4;
            boolean gap = c >= left && c < right;
            for (int r = 0; r < 2; r++) {
                lower[r][c] = gap ? 0 : -1;
                middle[r][c] = -1;
            }
            for (int r = 0; r < 13; r++) {
                // The upper map's surface row is floor inside the gap and 6 elsewhere: with floor
                // 9, a gap column reads -1 for rows 0 to 8, 0 at row 9 and 4 for rows 10 to 12.
                int top = gap ? floor : 6;
                upper[r][c] = r < top ? -1 : r == top ? 0 : 4;
            }
        }
        writeMap(s, ground, 2);
        writeMap(s, lower, 3);
        writeMap(s, middle, Integer.parseInt(f[4]));
        writeMap(s, upper, Integer.parseInt(f[5]));
        // Only columns outside the gap are listed, so the count is width minus the gap width;
        // width 20, left 8, right 12 gives 16 entries of bytes 0, column, 5.
        s.writeShort(width - (right - left));
        for (int c = 0; c < width; c++) {
            if (c < left || c >= right) {
                s.writeByte(0);
                s.writeByte(c);
                s.writeByte(5);
            }
        }
        // A level with no script lines gets a default program built from fields 6 to 11; popup's
        // second operand is of kind m, so the literal 2 is stored as 3.
        if (script.trim().isEmpty()) {
            script = "push " + f[6] + " set 0 push " + f[7] + " set 2 enable 1 " + f[8] + " wave " + f[9] + " " + f[10]
                    + " popup " + f[11] + " 2 end";
        }
        // Two code blocks follow, each a short length and then its bytes: the level script first,
        // then the shared bonus code.
        s.writeByte(2);
        for (String text : new String[] {script, bonus}) {
            byte[] code = assemble(text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+"));
            s.writeShort(code.length);
            s.write(code);
        }
    }

    /**
     * The header is columns, rows and tileset as shorts, then bytes 5 and 0. Cells are flattened
     * row by row and run-length coded: a run of 2 to 127 equal cells becomes its length then its
     * value, and a lone cell becomes its negated value, so 0, 0, 0, 4 encodes as 3, 0, -4.
     */
    private static void writeMap(DataOutputStream s, int[][] map, int tileset) throws Exception {
        int rows = map.length;
        int columns = map[0].length;
        s.writeShort(columns);
        s.writeShort(rows);
        s.writeShort(tileset);
        s.writeByte(5);
        s.writeByte(0);
        int[] flat = new int[rows * columns];
        for (int r = 0; r < rows; r++) {
            System.arraycopy(map[r], 0, flat, r * columns, columns);
        }
        for (int i = 0; i < flat.length;) {
            int run = 1;
            while (i + run < flat.length && flat[i + run] == flat[i] && run < 127) {
                run++;
            }
            if (run >= 2) {
                s.writeByte(run);
                s.writeByte(flat[i]);
            } else {
                s.writeByte(-flat[i]);
            }
            i += run;
        }
    }

    /**
     * A word ending in ':' records the current byte offset as a label. The first pass writes 0 for
     * labels not yet seen. Every operand has a fixed size, so offsets are the same in the second
     * pass, which then resolves forward labels. Operands go out big-endian in 1, 2, 3 or 4 bytes,
     * with 'a' and 's' taking two: "add 3 1000" assembles to 99, 3, 0, 0, 3, 232.
     */
    private static byte[] assemble(String[] words) {
        Map<String, Integer> labels = new HashMap<>();
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (int pass = 0; pass < 2; pass++) {
            code.reset();
            for (int w = 0; w < words.length; w++) {
                if (words[w].endsWith(":")) {
                    labels.put(words[w].substring(0, words[w].length() - 1), code.size());
                    continue;
                }
                String[] op = null;
                for (String[] o : OPS) {
                    if (o[0].equals(words[w])) {
                        op = o;
                    }
                }
                if (op == null) {
                    throw new IllegalArgumentException("unknown op: " + words[w]);
                }
                code.write(Integer.parseInt(op[1]));
                for (char kind : op[2].toCharArray()) {
                    // An op with too few words after it reads past the array and throws.
                    String word = words[++w];
                    int v = kind == 'a' ? labels.getOrDefault(word, 0) : Integer.parseInt(word);
                    int bytes = kind == 'b' ? 1 : kind == 'm' ? 1 : kind == 't' ? 3 : kind == 'i' ? 4 : 2;
                    if (kind == 'm') {
                        v++;
                    }
                    for (int b = bytes - 1; b >= 0; b--) {
                        code.write(v >> (8 * b));
                    }
                }
            }
        }
        return code.toByteArray();
    }
}
