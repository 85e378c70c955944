/*
 * Drives each peripheral card through the port table its driver fills, the way a running program
 * would, and checks what comes back on the ports and in saved files. Every test registers a driver
 * at a base port, after which in and out dispatch through h by the full port number. The card
 * objects are built without a controller. Tape, printer, EPROM and disk image files go to a
 * per-test temporary directory.
 */
package NKC.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Constants;
import NKC.memory.Address;
import NKC.memory.MemorySpace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardsTest {

    /**
     * Holds one handler slot per 16-bit port, filled by a driver's register; an unfilled slot
     * makes in or out fail with a NullPointerException.
     */
    private final Address[] h = new Address[65536];
    private final MemorySpace mem = new MemorySpace(64);

    @TempDir
    Path dir;

    private int in(int port) {
        return h[port].getByte(port);
    }

    private void out(int port, int value) {
        h[port].setByte(port, value);
    }

    @Test
    void keysReachTheProgramOnceWithStrobeAndTheDilSwitch() {
        KEY key = new KEY(null);
        new KEY_Driver(key, h).register(0x68);
        assertEquals(0, in(0x68));
        key.storeNewKey('A');
        key.storeNewKey(-0x3F); // 0xC1 from the dispatcher's signed byte
        // Bit 7 is the strobe: 'A' (0x41) reads as 0xC1 until port 0x69 is read. Then the second
        // key, stored from -0x3F, shows as 0xC1, and after the next read of 0x69 it shows as 0x41
        // without strobe.
        assertEquals(0xC1, in(0x68));
        assertEquals(0xC1, in(0x68), "strobe stays until port 1 is read");
        assertEquals(Constants.KEY_DIL_DEFAULT, in(0x69));
        assertEquals(0xC1, in(0x68));
        key.setDIL(0x12);
        assertEquals(0x12, in(0x69));
        assertEquals(0x41, in(0x68), "read key, no strobe");
        assertEquals(0x12, in(0x69));
        assertEquals(0x41, in(0x68), "queue empty: still no strobe");
        key.storeNewKey('B'); // as KEYS does before the start's reset
        key.reset();
        assertEquals(0xC2, in(0x68), "queued keys stay on a reset");
        in(0x69);
        // a 68000 sees the card at 0xFFFFFF68, masked into the memory space
        new KEY_Driver(key, h).register(0xFFFFFF68);
        key.storeNewKey('C');
        assertEquals(0xC3, in(0xFF68));
    }

    @Test
    void tapeWrittenSavedEjectedLoadedReadsBackEqual() throws Exception {
        CAS cas = new CAS(null);
        new CAS_Driver(cas, h).register(0xCA);
        // A fresh card can send but has nothing to receive.
        assertEquals(CAS.STATUS_TXRDY, in(0xCB) & (CAS.STATUS_TXRDY | CAS.STATUS_RXRDY));
        for (int i = 0; i < 2000; i++) {
            // Values above 0xFF keep only their low byte, as the read-back of i & 0xFF shows, and
            // each write adds one byte to the tape.
            out(0xCA, i);
        }
        File file = dir.resolve("T.CAS").toFile();
        cas.saveCAS(file);
        assertEquals(2000, file.length());
        cas.ejectTape();
        assertEquals(0, in(0xCB) & CAS.STATUS_RXRDY);
        cas.loadCAS(file);
        for (int i = 0; i < 2000; i++) {
            assertEquals(CAS.STATUS_RXRDY, in(0xCB) & CAS.STATUS_RXRDY);
            assertEquals(i & 0xFF, in(0xCA));
        }
        assertEquals(0, in(0xCB) & CAS.STATUS_RXRDY);
        // rewinding and writing overwrites in place, the rest of the tape stays
        cas.rewindTape();
        out(0xCA, 0x99);
        cas.rewindTape();
        assertEquals(0x99, in(0xCA));
        // The first byte now holds 0x99, the second still holds 1, and the saved file keeps its
        // 2000 bytes.
        assertEquals(1, in(0xCA));
        cas.saveCAS(file);
        assertEquals(2000, file.length());
    }

    @Test
    void printedTextIsCountedSavedAndCleared() throws Exception {
        CENT cent = new CENT(null);
        new CENT_Driver(cent, h).register(0x48);
        assertEquals(CENT.STATUS_READY, in(0x49));
        for (char c : "Hi\r\n".toCharArray()) {
            out(0x48, c);
            // A byte counts as printed only when a write to port 0x49 follows its data write.
            out(0x49, 0);
        }
        out(0x48, 'x'); // latched, never strobed
        assertEquals(4, cent.getBufferSize());
        File file = dir.resolve("P.TXT").toFile();
        cent.saveText(file);
        assertEquals("Hi\r\n", Files.readString(file.toPath()));
        cent.clearBuffer();
        assertEquals(0, cent.getBufferSize());
    }

    @Test
    void epromIsErasedProgrammedSavedAndLoadedBack() throws Exception {
        PROMER promer = new PROMER(null);
        new PROMER_Driver(promer, h).register(0x80);
        out(0x81, 0x34);
        out(0x82, 0x12);
        // Address 0x1234 is set with the low byte at 0x81 and the high byte at 0x82, and the data
        // goes to 0x80.
        out(0x80, 0x00);
        assertEquals(0xFF, in(0x80), "no program bit: no change");
        out(0x82, PROMER.PROG_BIT | 0x12);
        out(0x80, 0xF0);
        out(0x80, 0x3C);
        // Each programming write ANDs into the cell: 0xFF & 0xF0 = 0xF0, then 0xF0 & 0x3C = 0x30.
        assertEquals(0x30, in(0x80), "programming only clears bits");
        out(0x82, 0xE0 | 0x12); // bits above A12 do not address the 2764
        assertEquals(0x30, in(0x80));
        File file = dir.resolve("E.BIN").toFile();
        promer.saveEPROM(file);
        assertEquals(PROMER.EPROM_SIZE, file.length());
        promer.eraseEPROM();
        assertEquals(0xFF, in(0x80));
        promer.loadEPROM(file);
        assertEquals(0x30, in(0x80));
        out(0x82, 0x00);
        assertEquals(0xFF, in(0x80));
    }

    @Test
    void clockGivesTodaysDateInBcd() {
        UHR uhr = new UHR(null);
        new UHR_Driver(uhr, h).register(0xFE);
        LocalDate today = LocalDate.now();
        int[] date = new int[3];
        for (int i = 0; i < 3; i++) {
            // Registers 3, 4 and 5 select day, month and two-digit year, and each arrives as BCD
            // at 0xFF, so 0x25 decodes to 2*10+5 = 25.
            out(0xFE, 3 + i);
            int bcd = in(0xFF);
            date[i] = (bcd >> 4) * 10 + (bcd & 0x0F);
        }
        assertArrayEquals(new int[] {today.getDayOfMonth(), today.getMonthValue(),
                today.getYear() % 100}, date);
        out(0xFE, 2);
        int hour = in(0xFF);
        assertTrue(hour <= 0x23 && (hour & 0x0F) <= 9, "hour in BCD");
    }

    @Test
    void programSwitchesTheBootRomOff() {
        mem.setRAM(0, 0xFFFF);
        mem.setBootRAM(0, 0x7FFF);
        // With the boot overlay active, the write at 0x100 lands in boot RAM. Writing 0 to 0xC8
        // switches the overlay off, so the same address then reads the main RAM, which is still 0.
        mem.activateBANKBOOT();
        mem.writeByte(0x100, 0x55);
        assertEquals(0x55, mem.readByte(0x100));
        new BANKBOOT_Driver(new BANKBOOT(null, mem), h).register(0xC8);
        out(0xC8, 0);
        assertEquals(0, mem.readByte(0x100));
    }

    @Test
    void programWritesAndReadsASectorOfADiskImage() {
        FLO2 flo = new FLO2(null);
        File image = dir.resolve("D.IMG").toFile();
        flo.createImageFile(image, FLO2.DiskFormat.NKC_80);
        flo.loadFile(image, 0);
        new FLO2_Driver(flo, h).register(0xC0);
        out(0xC4, 0x01);
        // Track 3 goes to 0xC1 and sector 2 to 0xC2 before command 0xA0. The status read at 0xC4
        // shows DRQ while data is wanted and INTRQ once all 1024 bytes are in.
        out(0xC1, 3);
        out(0xC2, 2);
        out(0xC0, 0xA0);
        assertEquals(0x80, in(0xC4) & 0xC0, "DRQ");
        for (int i = 0; i < 1024; i++) {
            out(0xC3, i * 7);
        }
        assertEquals(0x40, in(0xC4) & 0xC0, "INTRQ");
        out(0xC2, 1);
        out(0xC0, 0x80);
        // A fresh image reads 0xE5 in sectors that were never written.
        assertEquals(0xE5, in(0xC3), "other sector untouched");
        out(0xC2, 2);
        out(0xC0, 0x80);
        for (int i = 0; i < 1024; i++) {
            assertEquals((i * 7) & 0xFF, in(0xC3));
        }
        // After the full read the status is 0 and the track register still holds 3.
        assertEquals(0, in(0xC0));
        assertEquals(3, in(0xC1));
    }

    @Test
    void readAddressWithoutAnImageAndWriteTrackFromTheTracksFirstSector() throws Exception {
        FLO2 flo = new FLO2(null);
        new FLO2_Driver(flo, h).register(0xC0);
        out(0xC4, 0x01);
        out(0xC0, 0xC0);
        assertEquals(0x40, in(0xC4) & 0xC0, "INTRQ");
        // Command 0xC0 with no image loaded ends at once with INTRQ and status 0x80.
        assertEquals(0x80, in(0xC0), "read address, no image: not ready");
        File image = dir.resolve("T.IMG").toFile();
        flo.createImageFile(image, FLO2.DiskFormat.NKC_80);
        flo.loadFile(image, 0);
        out(0xC1, 2);
        out(0xC2, 3);
        out(0xC0, 0xF0);
        // Command 0xF0 fills track 2 from its first sector even though 0xC2 holds 3. In the image
        // a track starts every 10*1024 bytes, and the byte 5*1024 further in stays 0xE5.
        for (int i = 0; i <= 5 * 1024; i++) {
            out(0xC3, 0x11);
        }
        byte[] data = Files.readAllBytes(image.toPath());
        assertEquals(0x11, data[2 * 10 * 1024], "first byte of track 2");
        assertEquals((byte) 0xE5, data[2 * 10 * 1024 + 5 * 1024], "side 1 untouched");
    }
}
