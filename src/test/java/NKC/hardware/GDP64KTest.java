/*
 * Drives a graphics display processor through its I/O port handlers, then checks pixels and the
 * values read back from those ports. setUp builds a 64 KB memory space and the device, registers
 * the driver at port 0x70, and sends two commands to port 0x70. After that the tests reach ports
 * 0x60 and 0x70 to 0x7B through the shared array h. out, moveTo, x and y are thin helpers over
 * those handlers: coordinates travel as a high byte and a low byte on ports 0x78/0x79 for X and
 * 0x7A/0x7B for Y.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.*;

import NKC.memory.Address;
import NKC.memory.MemorySpace;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GDP64KTest {

    /**
     * Indexed directly by port number, so its 65536 slots cover every 16-bit port; the driver
     * fills the slots for the ports it registers.
     */
    private final Address[] h = new Address[65536];
    private GDP64K gdp;

    @BeforeEach
    void setUp() {
        new MemorySpace(64);
        gdp = new GDP64K(null);
        new GDP64K_Driver(gdp, h).register(0x70);
        out(0x70, 0x00, 0x02); // pen, pen down
    }

    private void out(int port, int... values) {
        for (int v : values) {
            // The port number is also passed as the address, and each value is written in order,
            // so one call can issue several commands in a row.
            h[port].setByte(port, v);
        }
    }

    private void moveTo(int x, int y) {
        // The high byte goes first; moveTo(10, 20) writes 0, 10 to ports 0x78/0x79 and 0, 20 to
        // ports 0x7A/0x7B.
        out(0x78, x >> 8);
        out(0x79, x);
        out(0x7A, y >> 8);
        out(0x7B, y);
    }

    private int x() {
        // Rebuilds the 16-bit X from the two readback bytes, for example 0x00 and 0x10 give 16.
        return h[0x78].getByte(0) << 8 | h[0x79].getByte(0);
    }

    private int y() {
        return h[0x7A].getByte(0) << 8 | h[0x7B].getByte(0);
    }

    @Test
    void characterIsDrawnFromTheFontAtCsizeAndAdvancesX() {
        out(0x73, 0x11);
        moveTo(10, 20);
        out(0x70, 'A');
        // A = .###. / #...# ... / ..... : top row at Y+7, bottom row empty
        assertTrue(gdp.getPixel(11, 27));
        assertFalse(gdp.getPixel(10, 27));
        assertTrue(gdp.getPixel(10, 21));
        assertFalse(gdp.getPixel(10, 20));
        // At CSIZE 0x11 a character advances X by 6 (5 columns plus a gap), from 10 to 16, and
        // leaves Y alone.
        assertEquals(16, x());
        assertEquals(20, y());
        // CSIZE 0x23 doubles the advance to 12, so X goes from 100 to 112.
        out(0x73, 0x23);
        moveTo(100, 0);
        out(0x70, 'A');
        assertTrue(gdp.getPixel(102, 21) && gdp.getPixel(103, 23));
        assertFalse(gdp.getPixel(101, 21));
        assertEquals(112, x());
        out(0x73, 0x00); // 0 means 16
        out(0x70, ' ');
        // At size 16 the advance is 6 × 16 = 96, so X goes from 112 to 208.
        assertEquals(208, x());
    }

    @Test
    void vectorsFollowDirectionDeltasAndLineType() {
        moveTo(100, 100);
        out(0x75, 10);
        out(0x77, 4);
        out(0x70, 0x11); // up right
        // With DELTAX 10 and DELTAY 4, the line runs from (100, 100) to (110, 104), so "up"
        // increases Y.
        assertTrue(gdp.getPixel(100, 100) && gdp.getPixel(110, 104) && gdp.getPixel(105, 102));
        assertEquals(110, x());
        assertEquals(104, y());
        out(0x70, 0x1D); // special vector down right, DX = DY = DELTAX
        assertTrue(gdp.getPixel(120, 94));
        assertEquals(94, y());
        out(0x70, 0x80 | 3 << 5 | 2 << 3 | 3); // short vector up left by 3, 2
        // Bits 5 to 6 hold DX 3, bits 3 to 4 hold DY 2 and the low bits hold direction 3, which
        // moves from (120, 94) to (117, 96).
        assertEquals(117, x());
        assertEquals(96, y());
        out(0x70, 0x80 | 1 << 5 | 1 << 3 | 4, 0x80 | 1 << 5 | 1 << 3 | 6); // down, then left
        // Direction 4 changes only Y and direction 6 only X, each by the one-step length: (117,
        // 96) to (117, 95) to (116, 95).
        assertEquals(116, x());
        assertEquals(95, y());
        moveTo(0, 200);
        out(0x72, 1); // dotted: 2 on, 2 off
        out(0x75, 8);
        out(0x70, 0x10);
        assertTrue(gdp.getPixel(1, 200) && gdp.getPixel(4, 200));
        assertFalse(gdp.getPixel(2, 200) || gdp.getPixel(3, 200));
    }

    @Test
    void controlCodes() {
        out(0x70, 0x0C); // fill with pen
        assertTrue(gdp.getPixel(511, 255));
        out(0x70, 0x01); // eraser
        moveTo(5, 5);
        out(0x70, 0x0A); // 5x8 block
        // The eraser block clears the 5 × 8 cell from (5, 5) to (9, 12) but not X = 10, which the
        // earlier fill had set.
        assertFalse(gdp.getPixel(5, 5) || gdp.getPixel(9, 12));
        assertTrue(gdp.getPixel(10, 5));
        out(0x70, 0x04);
        // Command 0x04 clears the screen whatever the pen mode is.
        assertFalse(gdp.getPixel(511, 255));
        out(0x70, 0x00, 0x03); // pen up: moves without drawing
        moveTo(0, 0);
        out(0x70, 'A');
        // With the pen up the character is not drawn, but X still advances by 6.
        assertFalse(gdp.getPixel(1, 7));
        assertEquals(6, x());
        moveTo(300, 200);
        out(0x70, 0x0D);
        assertEquals(0, x());
        assertEquals(200, y());
        moveTo(300, 200);
        out(0x70, 0x0E);
        assertEquals(300, x());
        assertEquals(0, y());
        moveTo(300, 200);
        out(0x70, 0x05);
        assertEquals(0, x() + y());
        out(0x73, 0x44);
        out(0x70, 0x07);
        // Command 0x07 restores CSIZE to 0x11 and zeroes port 0x71.
        assertEquals(0x11, h[0x73].getByte(0));
        assertEquals(0, h[0x71].getByte(0));
    }

    @Test
    void drawingGoesToTheWritePageAndTheScreenShowsTheDisplayedOrLockedPage() {
        out(0x60, 0x40); // write page 1, display page 0
        out(0x70, 0x0C);
        assertFalse(gdp.getPixel(0, 0));
        // 0x50 also shows page 1, where the fill went.
        out(0x60, 0x50);
        assertTrue(gdp.getPixel(0, 0));
        assertEquals(0x50, h[0x60].getByte(0));
        // The override replaces the page chosen through port 0x60 for display: base 0 shows page 0
        // and 0x4000 shows page 1. Passing -1 hands display back to port 0x60.
        gdp.setReadBaseOverride(0);
        assertFalse(gdp.getPixel(0, 0));
        gdp.setReadBaseOverride(0x4000);
        out(0x60, 0x00);
        assertTrue(gdp.getPixel(0, 0));
        gdp.setReadBaseOverride(-1);
        assertFalse(gdp.getPixel(0, 0));
    }

    @Test
    void panelStopsARefreshThatNeverStarted() {
        // stopThread must return within 5 seconds on a panel whose refresh thread was never
        // started.
        assertTimeoutPreemptively(Duration.ofSeconds(5), new GDP64K_Frame(gdp)::stopThread);
    }

    @Test
    void statusHasReadyAfterCommandsAndVblDuringBlanking() {
        out(0x70, 0x0C);
        assertEquals(0x04, h[0x70].getByte(0));
        gdp.vblStart();
        // Bit 0x04 means ready after a command; bit 0x02 is set only between vblStart and vblEnd.
        assertEquals(0x06, h[0x70].getByte(0));
        gdp.vblEnd();
        assertEquals(0x04, h[0x70].getByte(0));
    }

    @Test
    void fontIsLookedUpInTheConfigFolderBeforeTheClasspath(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        try {
            // user.home points at the temporary folder so loadFont looks in NKCEmu/CONFIG there;
            // the finally block restores the property for other tests.
            System.setProperty("user.home", home.toString());
            assertFalse(gdp.loadFont("NONE"));
            Path config = Files.createDirectories(home.resolve("NKCEmu/CONFIG"));
            // A comment line, then 96 characters × 8 rows of 0x1F, so every character, space
            // included, has lit pixels.
            Files.writeString(config.resolve("STANDARD.FNT"), "# all set\n" + "1F ".repeat(96 * 8));
            assertTrue(gdp.loadFont("STANDARD"));
            out(0x70, ' ');
            // A lit pixel from a space shows that the font came from the config folder.
            assertTrue(gdp.getPixel(0, 0));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
