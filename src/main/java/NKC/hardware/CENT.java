/*
 * Emulates a printer card by collecting printed bytes. The program latches a byte with setData,
 * then any write to the strobe port appends that latched byte to a growing byte buffer. The status
 * port always reports ready, so the program never waits. The buffer stays until clearBuffer.
 * saveText writes its raw bytes, and printBuffer decodes them as ISO-8859-1 and lays them out in
 * pages. After each change, showSize updates the panel's size label when the panel exists.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;

/**
 * Centronics printer card: what the program prints is collected in a buffer to save or print.
 */
public class CENT implements Hardware {

    // Status port: bit 0 busy (never set), bit 1 ready (always set)
    public static final int STATUS_READY = 0x02;

    private final Controller controller;
    private int baseaddr;
    /**
     * Holds every strobed byte in order and is emptied only by clearBuffer, so its size is the
     * count of bytes printed since the last clear.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Strobing does not clear the latch, so two strobes without a new setData append the same byte
     * twice.
     */
    private int data;

    public CENT(Controller control) {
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

    /**
     * Leaves the buffer and the latch untouched, so collected text survives a machine reset.
     */
    @Override
    public void reset() {
    }

    public int getBufferSize() {
        return buffer.size();
    }

    public void saveText(File file) {
        try {
            // Writes the bytes without any charset conversion; on failure the buffer is kept and
            // only a message goes to stderr.
            Files.write(file.toPath(), buffer.toByteArray());
        } catch (IOException e) {
            System.err.println("CENT: could not write " + file);
        }
    }

    public void clearBuffer() {
        buffer.reset();
        showSize();
    }

    // Prints the buffer as monospaced lines, page by page, on a printer the user picks.
    public void printBuffer() {
        // ISO-8859-1 turns each byte into exactly one char, so no byte is lost. The split accepts
        // CRLF, CR or LF alike: "A\r\nB\rC" gives three lines.
        String[] lines = buffer.toString(StandardCharsets.ISO_8859_1).split("\r\n|\r|\n");
        PrinterJob job = PrinterJob.getPrinterJob();
        // Without a default print service there is nothing to show a dialog for, so the user is
        // told instead.
        if (job.getPrintService() == null) {
            tell("No printer found.");
            return;
        }
        job.setPrintable((Graphics g, PageFormat pf, int page) -> {
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
            int height = g.getFontMetrics().getHeight();
            int perPage = Math.max(1, (int) (pf.getImageableHeight() / height));
            if (page * perPage >= lines.length) {
                return Printable.NO_SUCH_PAGE;
            }
            for (int i = 0; i < perPage && page * perPage + i < lines.length; i++) {
                // The baseline of line i sits (i+1) font heights below the imageable top, so the
                // first line's ascent stays inside the printable area.
                g.drawString(lines[page * perPage + i], (int) pf.getImageableX(),
                        (int) pf.getImageableY() + (i + 1) * height);
            }
            return Printable.PAGE_EXISTS;
        });
        try {
            // printDialog returns false when the user cancels, and then nothing is printed.
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            tell("Printing failed: " + e.getMessage());
        }
    }

    private void tell(String text) {
        // A headless JVM cannot show a dialog, so the message goes to stderr.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("CENT: " + text);
        } else {
            JOptionPane.showMessageDialog(null, text);
        }
    }

    protected void setData(int value) {
        data = value & 0xFF;
    }

    protected int getData() {
        return data;
    }

    // Any write to the strobe port puts the latched byte into the buffer.
    protected void strobe() {
        buffer.write(data);
        showSize();
    }

    protected int readStatus() {
        return STATUS_READY;
    }

    private void showSize() {
        if (controller != null && controller.CENT_Frame != null) {
            controller.CENT_Frame.getBufferLabel().setText("" + buffer.size());
        }
    }
}
