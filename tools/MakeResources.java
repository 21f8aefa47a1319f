import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the suite's resources that have no other source: the level data /m and /l, the
 * placeholder art (flat fills) and the placeholder sounds. It is a desktop program, not part of
 * the suite. Run it from the project's root after a change here:
 *
 *   java tools/MakeResources.java src/main/resources
 *
 * Both programs read the same /m and /l. Container: a count byte, then count big-endian u16
 * offsets from the start of the file; entry n spans [offset[n], offset[n+1]). Positions are in
 * cells, so the same bytes work with the German 6 px tiles and the English 5 px tiles.
 */
public class MakeResources {

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        new File(dir, "unnamed").mkdirs();
        write(new File(dir, "m"), container(levelEntries()));
        write(new File(dir, "l"), container(mapEntries()));

        // Menu header, splash logo and studio logo: the German program opens them as named,
        // the English one with ".png".
        art(dir, "a", flat(120, 40, new Color(40, 40, 90)));
        art(dir, "h", flat(60, 30, new Color(90, 40, 40)));
        art(dir, "g", flat(20, 20, new Color(40, 90, 40)));
        art(dir, "p", sprites());
        png(new File(dir, "t"), mapSheet(6));
        png(new File(dir, "t.png"), mapSheet(5));

        // Tones: the German program reads 20 bytes of /s0../s7, the English one 15 of s3 beside
        // its GameScreen class.
        for (int i = 0; i < 8; i++) {
            write(new File(dir, "s" + i), new byte[20]);
        }
        write(new File(dir, "unnamed/s3"), new byte[20]);
    }

    /** /m entries 0..27; the entries not listed stay empty. */
    static byte[][] levelEntries() {
        byte[][] e = new byte[28][];
        e[0] = hex("01 00 0002 2F70 00"                 // image 0 = "/p", the sprites
                + "02 0000 00 00 06 12"                  // frame 0: player standing, 6x18
                + "02 0001 06 00 06 12"                  // frame 1: guard
                + "02 0002 0C 00 06 12"                  // frame 2: switch, gate, intro figure
                + "02 0003 12 00 06 12"                  // frame 3: guard down, gate open
                + "02 0004 00 12 06 04"                  // frame 4: crouching, 6x4
                + "01 03 0002 2F74 00"                   // image 3 = "/t", map sheet of levels 1-2
                + "01 06 0002 2F74 00");                 // image 6 = "/t", map sheet of levels 3-4
        // Anims: id, type (1 = climbing), steps, then (dx, dy) per tick.
        e[1] = hex("0000 00 01 00 00"                   // 0 still
                + "0001 00 01 02 00"                     // 1 walk
                + "0002 00 01 03 00"                     // 2 run
                + "0003 00 01 00 05"                     // 3 fall
                + "0004 01 01 00 FA"                     // 4 jump
                + "0005 01 01 00 FD"                     // 5 ladder up
                + "0006 01 01 00 03"                     // 6 ladder down
                + "0007 00 01 01 00");                   // 7 sneak
        // Sprites: slot anchored at (2,17); group g shows frame g (the crouch 14 px lower);
        // sprite s is group s.
        StringBuffer sprites = new StringBuffer("03 02 11");
        for (int g = 0; g < 5; g++) {
            sprites.append(" 05 00" + h(g) + " 01 00" + h(g) + " 00 00 " + (g == 4 ? "0E" : "00") + " 00");
        }
        for (int s = 0; s < 5; s++) {
            sprites.append(" 04 00" + h(s) + " 01 00" + h(s));
        }
        e[2] = hex(sprites.toString());
        // Frame info: anim, duration in ticks, sprite, frame.
        e[4] = hex("00 01 00 0063  00 01 00 0067  01 01 00 0065  02 01 00 0066" // stand, stand up, walk, run
                + "03 01 00 0069  00 01 04 006E  05 01 00 0075  06 01 00 0076"   // fall, crouch, ladder up, down
                + "00 04 00 0078  00 04 00 0079  07 01 04 007C  00 01 00 0081"   // hurt, attack, sneak, dead
                + "04 03 00 0089"                                                // jump
                + "00 05 01 000A  00 0A 01 000B  00 32 03 000C"                  // guard watch, shoot, down
                + "00 05 02 000D  00 32 03 000E  00 05 02 000F  00 0A 02 0014"); // gate shut, open, switch, figure
        // Play objects of every level, then each level's own.
        e[16] = concat(new byte[][] { playerTables(), hex(
                  "14 00 0003"                                                      // guard, set 0
                + "04 04 0001010C 05 00020100 06 00030100 0D 01000103"
                + "04 04 00010100 05 01000108 06 00030100 0D 00010103"
                + "00  0003 0A0B0C  0003 64037F  0000"
                + "14 01 0002 01 07 0002010A 00 0002 0D0E 0002 6464 0000"         // gate, set 1
                + "14 02 0002 01 09 0002010D 00 0002 0F0F 0002 6464 0000"         // switch, set 2
                + "0A 00 63 05 02 13 00 00 00"                                    // player, floor 0 (2,19)
                + "0B 00 63 05 02 13 01 00 00"                                    // its checkpoint copy, floor 1
                + "0C 01 03 14  0D"                                               // the checkpoint cell
                + "06 00 00 00 01 01 01 0C 13 64 00 01 01 06 00 01"               // guard, floor 1 (12,19)
                + "06 02 02 00 00 03 01 10 13 64 00 00 00 FF 00 01"               // switch (16,19)
                + "06 01 01 00 00 04 01 12 13 64 00 00 00 FF 00 01"               // gate (18,19), solid
                + "07 00000003 08 00000004 09"                                    // the switch drives the gate
                + "11 10 14 01 03"                                                // switch cell
                + "10 00 11 14 01 06 13"                                          // door floor 0 -> floor 1 (6,19)
                + "0F 01 14 14") });                                              // goal, floor 1 (20,20)
        // Once-texts at floor 0 col 11 (text 20, 22, 22, 17); level 2 also has the whip.
        e[8] = hex("15 01 14 0C 00 0B 14 0D");
        e[9] = hex("15 01 16 0C 00 0B 14 0D 17 02 0B 0A");
        e[10] = hex("15 01 16 0C 00 0B 14 0D");
        e[11] = hex("15 01 11 0C 00 0B 14 0D");
        // Intros: a director (set 3) shows the two title texts and ends the intro (effect 16).
        String[] titles = { "0D 0E", "10 0B", "0E 0F", "0E 0B" };
        for (int level = 0; level < 4; level++) {
            String[] t = titles[level].split(" ");
            e[12 + level] = hex("14 03 0003 01 0B 00020116 01 04 00030117 01 04 01000113"
                    + "0003 141414 0003 010202 0000"
                    + "12 00 13 13 " + t[0] + " 13 14 " + t[1]
                    + "06 02 03 00 00 09 01 0A 13 01 00 00 00 FF 00 00");
        }
        return e;
    }

    /**
     * The player's tables (set -1): a row for each frame 98..137 of (key, word) pairs, where the
     * key is the position of the status in that frame's status list and the word is
     * (next + 1) << 16 | (control + 2) << 8 | (effect + 3).
     */
    static byte[] playerTables() {
        String[][] rows = new String[40][];
        String stand = "0 1 3 4 5 6 7 9 11 12 15 16 17 19|640100 640500 640103 8A0100 6F0100 760100 770100"
                + " 6A0100 7A010A 7A010A 820200 640104 790109 640108";
        String air = "0 9 15 17|640100 6A0100 820200 790109";
        String crouch = "0 1 3 4 6 9 11 12 15 16 17 19|6F0100 7D0100 6F0103 640F00 640100 6A0100 7A010A"
                + " 7A010A 820200 6F0104 790109 6F0108";
        String ladder = "0 6 7 9 15 17|640100 760100 770100 6A0100 820200 790109";
        int[] frames = { 99, 101, 102, 103, 105, 137, 110, 124, 117, 118, 120, 121, 129 };
        String[] kinds = { stand, stand, stand, stand, air, air, crouch, crouch, ladder, ladder,
                "0|640100", "0|64010B", "0|01000200" };
        for (int i = 0; i < frames.length; i++) {
            String[] parts = kinds[i].split("\\|");
            rows[frames[i] - 98] = new String[] { parts[0], parts[1] };
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x14);
        out.write(0xFF);
        s16(out, 40);
        for (int r = 0; r < 40; r++) {
            String[] words = rows[r] == null ? new String[0] : rows[r][1].split(" ");
            out.write(words.length);
            for (int k = 0; k < words.length; k++) {
                out.write(k);
                int w = Integer.parseInt(words[k], 16);
                out.write(w >>> 24);
                out.write(w >>> 16);
                out.write(w >>> 8);
                out.write(w);
            }
        }
        s16(out, 0);
        s16(out, 0);
        s16(out, 40);
        for (int r = 0; r < 40; r++) {
            String[] statuses = rows[r] == null ? new String[0] : rows[r][0].split(" ");
            s16(out, statuses.length);
            for (int k = 0; k < statuses.length; k++) {
                out.write(Integer.parseInt(statuses[k]));
            }
        }
        return out.toByteArray();
    }

    /**
     * /l: entry 0 the cell behaviours (64-bit masks), entry 1 the sheet cell of each tile id,
     * entries 2-5 the floors of levels 1-4 (the same three floors each).
     */
    static byte[][] mapEntries() {
        byte[][] e = new byte[6][];
        e[0] = hex("05 01 0023184002948404"    // ground: up jumps, down crouches, walk or turn
                + "02 0000000000000001"         // wall
                + "03 00000000039CC604"         // ladder
                + "04 002318400000C604"         // foot of the ladder
                + "05 00231840039C0004");       // top of the ladder
        e[1] = hex("05 01 01 00 02 02 00 03 03 00 04 01 00 05 04 00");
        // Tile ids: 0 air, 1 ground, 2 wall, 3 ladder, 4 ladder foot, 5 ladder top.
        byte[][] floors = new byte[3][484];
        for (int c = 0; c < 22; c++) {
            set(floors[0], c, 20, 1);
            set(floors[0], c, 21, 2);
            set(floors[1], c, 20, 1);
            set(floors[1], c, 21, 2);
        }
        for (int r = 0; r < 20; r++) {
            set(floors[0], 0, r, 2);
            set(floors[0], 13, r, 3);
            set(floors[1], 21, r, 2);
        }
        set(floors[0], 13, 20, 4);
        for (int r = 0; r < 22; r++) {
            set(floors[2], 0, r, 2);
            set(floors[2], 21, r, 2);
        }
        for (int c = 10; c <= 16; c++) {
            set(floors[2], c, 10, 1);
        }
        set(floors[2], 13, 10, 5);
        for (int r = 11; r < 22; r++) {
            set(floors[2], 13, r, 3);
        }
        // Exits, a nibble each: left, right, top, bottom.
        int[] exits = { 0x0210, 0x0000, 0x0000 };
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        for (int f = 0; f < 3; f++) {
            level.write(f);
            s16(level, exits[f]);
            level.write(floors[f], 0, 484);
            level.write(floors[f], 0, 484);
        }
        for (int l = 0; l < 4; l++) {
            e[2 + l] = level.toByteArray();
        }
        return e;
    }

    static void set(byte[] floor, int col, int row, int id) {
        floor[row * 22 + col] = (byte) id;
    }

    static byte[] container(byte[][] entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = entries.length + 1;
        out.write(count);
        int offset = 1 + 2 * count;
        for (int i = 0; i < count; i++) {
            s16(out, offset);
            if (i < entries.length && entries[i] != null) {
                offset += entries[i].length;
            }
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                out.write(entries[i], 0, entries[i].length);
            }
        }
        return out.toByteArray();
    }

    /** Sprite sheet: the five frame rects of /m entry 0, each a flat colour. */
    static BufferedImage sprites() {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color[] colours = { Color.WHITE, Color.RED, Color.YELLOW, Color.GRAY };
        for (int i = 0; i < 4; i++) {
            g.setColor(colours[i]);
            g.fillRect(6 * i, 0, 6, 18);
        }
        g.setColor(Color.WHITE);
        g.fillRect(0, 18, 6, 4);
        g.dispose();
        return image;
    }

    /** Map sheet, 16 cells a row: air, ground, wall, ladder, ladder top. */
    static BufferedImage mapSheet(int cell) {
        BufferedImage image = new BufferedImage(16 * cell, cell, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] colours = { Color.BLACK, new Color(120, 80, 40), Color.GRAY, new Color(200, 160, 0),
                new Color(240, 200, 0) };
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * cell, 0, cell, cell);
        }
        g.dispose();
        return image;
    }

    static BufferedImage flat(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    static void art(File dir, String name, BufferedImage image) throws IOException {
        png(new File(dir, name), image);
        png(new File(dir, name + ".png"), image);
    }

    static void png(File file, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", file);
    }

    static void s16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    static String h(int value) {
        String s = Integer.toHexString(value);
        return s.length() < 2 ? "0" + s : s;
    }

    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
