package NKC.hardware;

import NKC.Constants;
import NKC.Controller;
import NKC.Hardware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * GDP64K card: a Thomson EF9366 display processor drawing into 4 pages of 512x256 pixels.
 */
public class GDP64K implements Hardware {

    private static final int READY = 0x04;
    private static final int VBL = 0x02;
    /**
     * One page is 256 rows of 64 bytes, which is 512 x 256 bits: 0x4000 bytes.
     */
    private static final int PAGE_SIZE = 0x4000;
    // dash patterns of the CTRL2 line types, one bit a step: continuous, dotted, dashed, dot-dashed
    private static final int[] LINE_TYPES = {0xFFFF, 0xCCCC, 0xF0F0, 0xFFCC};
    // steps of the direction codes b2-b0 of vectors and short vectors (EF9366 data sheet):
    // 0 +X, 1 +X+Y, 2 +Y, 3 -X+Y, 4 -Y, 5 +X-Y, 6 -X, 7 -X-Y
    private static final int[] STEP_X = {1, 1, 0, -1, 0, 1, -1, -1};
    private static final int[] STEP_Y = {0, 1, 1, 1, -1, -1, 0, -1};

    private final Controller controller;
    private int baseaddr;

    // STATUS (written: command), CTRL1, CTRL2, CSIZE, -, DELTAX, -, DELTAY, X MSB, X LSB, Y MSB, Y LSB, ...
    public static int[] regs = new int[16];

    // pages of 64 bytes a row from the bottom row up, bit 7 the left pixel of a byte
    private final byte[] memory = new byte[4 * PAGE_SIZE];
    // character generator: 8 rows from the top for each code 0x20-0x7F, bit 4 the left column
    private int[] font = new int[96 * 8];
    // page register: write page in bits 7-6, displayed page in bits 5-4
    private int page;
    private int readBaseOverride = -1;

    public GDP64K(Controller control) {
        controller = control;
        // If the font cannot be loaded, it stays all zero and characters draw no pixels.
        reset();
        loadFont(Constants.GDP64K_DEFAULT_FONT);
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
        Arrays.fill(regs, 0);
        // Status starts READY, and VBL is set and cleared only by vblStart and vblEnd.
        regs[0] = READY;
        // A CSIZE of 0x11 is scale 1 in X (high nibble) and in Y (low nibble).
        regs[3] = 0x11;
        page = 0;
    }

    // -1 follows the displayed page of the page register, else the byte offset of the page shown
    public void setReadBaseOverride(int base) {
        readBaseOverride = base;
    }

    public int readGDP64Page() {
        return page;
    }

    void writeGDP64Page(int value) {
        page = value & 0xFF;
    }

    public void vblStart() {
        regs[0] |= VBL;
    }

    public void vblEnd() {
        regs[0] &= ~VBL;
    }

    // ~/NKCEmu/CONFIG/<name>.FNT, else the resource /resources/fonts/<name>.FNT
    public boolean loadFont(String name) {
        File file = new File(System.getProperty("user.home") + File.separator + Constants.USER_DATA_FOLDER
                + File.separator + Constants.CONFIG_FILES_FOLDER + File.separator + name + ".FNT");
        try (InputStream in = file.isFile() ? new FileInputStream(file)
                : GDP64K.class.getResourceAsStream("/resources/fonts/" + name + ".FNT")) {
            if (in == null) {
                return false;
            }
            // Parsing into a fresh array keeps the current font if the load fails. More than 768
            // values throw and the load fails, while fewer leave the remaining rows at 0.
            int[] rows = new int[font.length];
            int n = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = reader.readLine()) != null;) {
                // A '#' starts a comment that runs to the end of the line.
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) {
                    for (String hex : line.split("\\s+")) {
                        rows[n++] = Integer.parseInt(hex, 16);
                    }
                }
            }
            font = rows;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // pixel of the displayed (or locked) page, y from the bottom
    boolean getPixel(int x, int y) {
        // The displayed page comes from bits 5-4: a page register of 0x20 shows page 2, at offset
        // 0x8000.
        int base = readBaseOverride < 0 ? (page >> 4 & 3) * PAGE_SIZE : readBaseOverride;
        // x >> 3 picks the byte and 0x80 >> (x & 7) picks the bit: x 10 is bit 0x20 of byte 1 in
        // its row.
        return (memory[base + y * 64 + (x >> 3)] & 0x80 >> (x & 7)) != 0;
    }

    void writeRegister(int reg, int value) {
        value &= 0xFF;
        if (reg == 0) {
            command(value);
        } else {
            regs[reg] = value;
        }
    }

    private void command(int cmd) {
        if (cmd >= 0x80) {
            // 0x80-0xFF are short vectors, with dx in bits 6-5, dy in bits 4-3 and the direction
            // in bits 2-0.
            vector(cmd >> 5 & 3, cmd >> 3 & 3, cmd);
        } else if (cmd >= 0x20) {
            // 0x20-0x7F are characters, and code 0x41 starts at font row (0x41 - 0x20) * 8 = 264.
            drawCell((cmd - 0x20) * 8, 5, 8);
        } else if (cmd >= 0x18) {
            // 0x18-0x1F draw vectors with DELTAX for both axes, and 0x10-0x17 use DELTAX and
            // DELTAY. Below 0x10 are control codes.
            vector(regs[5], regs[5], cmd);
        } else if (cmd >= 0x10) {
            vector(regs[5], regs[7], cmd);
        } else {
            control(cmd);
        }
    }

    private void control(int cmd) {
        switch (cmd) {
            // CTRL1 bit 1 selects pen (set) or eraser (clear), and bit 0 lowers the pen, which
            // plot requires.
            case 0x00 -> regs[1] |= 0x02;
            case 0x01 -> regs[1] &= ~0x02;
            case 0x02 -> regs[1] |= 0x01;
            case 0x03 -> regs[1] &= ~0x01;
            case 0x04 -> fill(false);
            case 0x05 -> moveTo(0, 0);
            case 0x06 -> {
                moveTo(0, 0);
                fill(false);
            }
            case 0x07 -> {
                fill(false);
                // This clears registers 1-11, lifting the pen and moving to 0,0, then restores
                // CSIZE.
                Arrays.fill(regs, 1, 12, 0);
                regs[3] = 0x11;
            }
            case 0x0A -> drawCell(-1, 5, 8);
            case 0x0B -> drawCell(-1, 4, 4);
            // The page is filled with the pen state: all bits set in pen mode, all clear in eraser
            // mode.
            case 0x0C -> fill((regs[1] & 0x02) != 0);
            case 0x0D -> moveTo(0, getY());
            case 0x0E -> moveTo(getX(), 0);
            default -> {
                // 0x08, 0x09 light pen and 0x0F direct memory access: nothing to emulate
            }
        }
    }

    private int getX() {
        // The position is 12 bits, the low nibble of the MSB with the LSB: 0x01, 0x23 gives 0x123
        // = 291.
        return (regs[8] & 0x0F) << 8 | regs[9];
    }

    private int getY() {
        return (regs[10] & 0x0F) << 8 | regs[11];
    }

    private void moveTo(int x, int y) {
        regs[8] = x >> 8 & 0x0F;
        regs[9] = x & 0xFF;
        regs[10] = y >> 8 & 0x0F;
        regs[11] = y & 0xFF;
    }

    private void fill(boolean pen) {
        // The write page comes from bits 7-6. Drawing and clearing act on it, not on the displayed
        // page.
        int base = (page >> 6) * PAGE_SIZE;
        Arrays.fill(memory, base, base + PAGE_SIZE, (byte) (pen ? 0xFF : 0));
    }

    // pen or eraser while the pen is down; outside 512x256 the screen repeats unless CTRL1 bit 3 clips it
    private void plot(int x, int y) {
        // Coordinates wrap to 12 bits, so a step below 0 gives 4095, which is clipped or wraps to
        // 511 or 255.
        x &= 0xFFF;
        y &= 0xFFF;
        if ((regs[1] & 0x01) == 0 || (regs[1] & 0x08) != 0 && (x > 511 || y > 255)) {
            return;
        }
        int index = (page >> 6) * PAGE_SIZE + (y & 255) * 64 + ((x & 511) >> 3);
        int bit = 0x80 >> (x & 7);
        memory[index] = (byte) ((regs[1] & 0x02) != 0 ? memory[index] | bit : memory[index] & ~bit);
    }

    private void vector(int dx, int dy, int cmd) {
        // The table gives each axis its sign, and a zero entry drops that axis: code 2 (+Y)
        // ignores dx.
        dx *= STEP_X[cmd & 7];
        dy *= STEP_Y[cmd & 7];
        int x = getX();
        int y = getY();
        // At least one step, so a zero-length vector still plots its start point.
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), 1);
        int pattern = LINE_TYPES[regs[2] & 3];
        // The loop runs to steps inclusive, so both ends are plotted. Bit 15 - (i mod 16) of the
        // pattern decides each point, so dotted 0xCCCC draws 2 points and skips 2.
        for (int i = 0; i <= steps; i++) {
            if ((pattern << (i & 15) & 0x8000) != 0) {
                plot(x + Math.round((float) dx * i / steps), y + Math.round((float) dy * i / steps));
            }
        }
        // The vector ends at start plus delta whatever the pattern, wrapped like any position to
        // 12 bits.
        moveTo(x + dx, y + dy);
    }

    // character (first row index into the font) or block (first < 0), scaled by CSIZE; X moves on by one cell
    private void drawCell(int first, int width, int height) {
        // A zero scale nibble means 16.
        int scaleX = (regs[3] >> 4 & 0x0F) == 0 ? 16 : regs[3] >> 4 & 0x0F;
        int scaleY = (regs[3] & 0x0F) == 0 ? 16 : regs[3] & 0x0F;
        int x = getX();
        int y = getY();
        for (int row = 0; row < height; row++) {
            // A block row is 0x1F, with all five columns lit.
            int bits = first < 0 ? 0x1F : font[first + row];
            for (int col = 0; col < width; col++) {
                if ((bits & 0x10 >> col) != 0) {
                    for (int i = 0; i < scaleX * scaleY; i++) {
                        // Font row 0 is the top, so row r lands at y + (height - 1 - r) * scaleY.
                        // Each lit bit becomes a scaleX by scaleY block.
                        plot(x + col * scaleX + i % scaleX, y + (height - 1 - row) * scaleY + i / scaleX);
                    }
                }
            }
        }
        // X moves on by one cell plus a one-column gap: width 5 at scale 2 moves it by 12.
        moveTo(x + (width + 1) * scaleX, y);
    }

    public int readGDP64Reg0() {
        return regs[0x0];
    }

    public int readGDP64Reg1() {
        return regs[0x1];
    }

    public int readGDP64Reg2() {
        return regs[0x2];
    }

    public int readGDP64Reg3() {
        return regs[0x3];
    }

    public int readGDP64Reg4() {
        return regs[0x4];
    }

    public int readGDP64Reg5() {
        return regs[0x5];
    }

    public int readGDP64Reg6() {
        return regs[0x6];
    }

    public int readGDP64Reg7() {
        return regs[0x7];
    }

    public int readGDP64Reg8() {
        return regs[0x8];
    }

    public int readGDP64Reg9() {
        return regs[0x9];
    }

    public int readGDP64RegA() {
        return regs[0xA];
    }

    public int readGDP64RegB() {
        return regs[0xB];
    }

    public int readGDP64RegC() {
        return regs[0xC];
    }

    public int readGDP64RegD() {
        return regs[0xD];
    }

    public int readGDP64RegE() {
        return regs[0xE];
    }

    public int readGDP64RegF() {
        return regs[0xF];
    }

}
