package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * EPROM burner card holding one 2764 (8 KB) that the program reads and programs through its ports.
 */
public class PROMER implements Hardware {

    /**
     * 8 KB is a power of two, so EPROM_SIZE - 1 = 0x1FFF masks an address into the chip.
     */
    public static final int EPROM_SIZE = 8 * 1024;
    // Control port: bits 0-4 are address bits A8-A12, bit 7 enables programming
    public static final int PROG_BIT = 0x80;

    private final Controller controller;
    private int baseaddr;
    private final byte[] eprom = new byte[EPROM_SIZE];
    private int addressLow;
    private int control;
    private String fileText;

    public PROMER(Controller control) {
        controller = control;
        // A new card starts as an erased chip, every byte 0xFF.
        eraseEPROM();
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    // Ends programming and clears the address; the EPROM keeps its content, and the panel, added
    // after the configuration's image was loaded, is shown its name.
    @Override
    public void reset() {
        addressLow = 0;
        // setControl rather than a plain assignment, so an active program bit also switches the
        // panel's LED off.
        setControl(0);
        if (controller != null && controller.PROMER_Frame != null) {
            controller.PROMER_Frame.getFileLabel().setText(fileText);
        }
    }

    public void eraseEPROM() {
        Arrays.fill(eprom, (byte) 0xFF);
        // This text is what reset shows on the panel until a file is loaded or saved.
        fileText = "Buffer is empty";
    }

    // Bytes beyond the file stay erased; a longer file is cut at the EPROM size.
    public void loadEPROM(File file) {
        // Erased first, so bytes past a short file read 0xFF, and if the file cannot be opened the
        // buffer is empty with its label.
        eraseEPROM();
        try (FileInputStream in = new FileInputStream(file)) {
            // readNBytes stops at EPROM_SIZE bytes or at the end of the file.
            in.readNBytes(eprom, 0, EPROM_SIZE);
            // The label changes only when the read succeeds.
            fileText = file.getName();
        } catch (IOException e) {
            System.err.println("PROMER: could not read " + file);
        }
    }

    public void saveEPROM(File file) {
        try {
            // All 8 KB are written, erased bytes included.
            Files.write(file.toPath(), eprom);
            fileText = file.getName();
        } catch (IOException e) {
            System.err.println("PROMER: could not write " + file);
        }
    }

    private int address() {
        // A8-A12 come from control: control 0x83 and addressLow 0x45 give 0x0345; the mask drops
        // the program bit and bits 5-6.
        return ((control << 8) | addressLow) & (EPROM_SIZE - 1);
    }

    protected int readData() {
        return eprom[address()] & 0xFF;
    }

    // Programming can only clear bits, as on a real EPROM; without the program bit a write is ignored.
    protected void writeData(int value) {
        if ((control & PROG_BIT) != 0) {
            // ANDed with the old byte: writing 0x0F over 0xF3 leaves 0x03; only eraseEPROM sets
            // bits back to 1.
            eprom[address()] &= (byte) value;
        }
    }

    protected int getAddressLow() {
        return addressLow;
    }

    protected void setAddressLow(int value) {
        addressLow = value & 0xFF;
    }

    protected int getControl() {
        return control;
    }

    // Switches the panel's LED when the program bit changes.
    protected void setControl(int value) {
        boolean programming = (value & PROG_BIT) != 0;
        // Compared before control is overwritten, so the LED is touched only when the program bit
        // flips.
        boolean changed = programming != ((control & PROG_BIT) != 0);
        control = value & 0xFF;
        if (changed && controller != null && controller.PROMER_Frame != null) {
            if (programming) {
                controller.PROMER_Frame.ledON();
            } else {
                controller.PROMER_Frame.ledOFF();
            }
        }
    }
}
