package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Cassette card: a tape buffer the program writes and reads byte by byte, kept in .CAS files.
 */
public class CAS implements Hardware {

    // Status port bits, as on an 8251 UART: ready to write, byte available to read, transmitter empty
    public static final int STATUS_TXRDY   = 0x01;
    public static final int STATUS_RXRDY   = 0x02;
    public static final int STATUS_TXEMPTY = 0x04;

    private final Controller controller;
    private int baseaddr;
    private byte[] tape = new byte[0];
    /**
     * The count of valid bytes. The tape array may be longer, because writeData grows it in steps.
     */
    private int size;
    private int position;
    private String fileText = "Buffer is empty";

    public CAS(Controller control) {
        controller = control;
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    // The tape stays where it is on a reset; the panel, added after the configuration's tape was
    // loaded, is shown it.
    @Override
    public void reset() {
        showTape(null);
    }

    public synchronized void loadCAS(File file) {
        try {
            tape = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            System.err.println("CAS: could not read " + file);
            // An unreadable file leaves an empty tape rather than the previous one.
            tape = new byte[0];
        }
        size = tape.length;
        position = 0;
        showTape(file.getName());
    }

    public synchronized void saveCAS(File file) {
        try {
            // Only the written part is saved, not the spare room left by growing.
            Files.write(file.toPath(), Arrays.copyOf(tape, size));
            fileText = file.getName();
        } catch (IOException e) {
            System.err.println("CAS: could not write " + file);
        }
    }

    public synchronized void rewindTape() {
        position = 0;
        showTape(null);
    }

    public synchronized void ejectTape() {
        tape = new byte[0];
        size = 0;
        position = 0;
        // After an eject, the file label shows the empty-buffer text.
        showTape("Buffer is empty");
    }

    // The next byte of the tape, or 0 at its end.
    protected synchronized int readData() {
        // Bytes are signed, so the mask keeps values at 0-255. At the end, 0 is returned and
        // position stays put.
        int value = (position < size) ? tape[position++] & 0xFF : 0;
        showTape(null);
        return value;
    }

    // Writes over the tape at its position, extending it at the end.
    protected synchronized void writeData(int value) {
        // After a rewind, position is below size and existing bytes are overwritten. The array
        // grows only when writing at its very end.
        if (position == tape.length) {
            // The array grows to at least 1024 bytes and then doubles: 0, 1024, 2048.
            tape = Arrays.copyOf(tape, Math.max(1024, 2 * tape.length));
        }
        tape[position++] = (byte) value;
        size = Math.max(size, position);
        showTape(null);
    }

    protected synchronized int readStatus() {
        // Writing is always possible, and RXRDY is set only while unread bytes remain: 0x07 at
        // position 3 of 10, 0x05 at the end.
        return STATUS_TXRDY | STATUS_TXEMPTY | ((position < size) ? STATUS_RXRDY : 0);
    }

    // Shows position/size in the panel's buffer label and the file label text, kept when given.
    private void showTape(String text) {
        if (text != null) {
            fileText = text;
        }
        // The panel may not exist yet, but fileText still keeps the label text.
        if (controller == null || controller.CAS_Frame == null) {
            return;
        }
        controller.CAS_Frame.getBufferLabel().setText(position + " / " + size);
        controller.CAS_Frame.getFileLabel().setText(fileText);
    }
}
