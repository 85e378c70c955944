/*
 * Shows the nibble store of HexEdit.nibbleData as rows of 16 bytes, that is 32 nibbles. The row of
 * nibble index n is n >> 5 and its byte is n >> 1. The cursor is a nibble index, and mouse clicks,
 * arrow keys and typed characters all move it through moveTo. Typed input first goes to memory
 * through HexEdit and is then copied into the store, so the display shows what was written.
 * Scrolling runs through a BoundedRangeModel set by setScrollModel, whose value is copied into
 * topRow in stateChanged, and every model use checks for null.
 */
package NKC;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text panel of the hex editor: address, hex and ASCII columns of 16 bytes a row from the nibble
 * store, with a cursor whose typed digits and characters are written into the emulated memory.
 */
public class HexEditText extends JPanel implements MouseWheelListener, ChangeListener {

    // Character columns of a row: "AAAAAA  HH HH .. HH  ASCII", so the hex part takes 16*3 columns.
    private static final int HEX_COLUMN = 8;
    /**
     * "%06X  " takes 8 columns and 16 bytes of "HH " take 48 more, which reaches column 56. The
     * leading blank of the ASCII part puts its first character at 57.
     */
    private static final int ASCII_COLUMN = 57;
    /**
     * A pixel offset used both for drawing and for mapping clicks to columns.
     */
    private static final int MARGIN = 4;
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * A monospaced font, so the width of '0' turns a pixel x into a column.
     */
    private final Font textFont = new Font(Font.MONOSPACED, Font.PLAIN, 14);
    private final FontMetrics metrics = getFontMetrics(textFont);
    private BoundedRangeModel scrollModel;
    private int topRow;
    /**
     * A nibble index into the store; in the ASCII column it stays even, because clicks there give
     * even indexes and steps there are 2.
     */
    private int cursor;
    private boolean asciiColumn;

    public HexEditText() {
        setBackground(Color.WHITE);
        addMouseWheelListener(this);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // Example: a click at column 15 gives hex = 7, byte 7 / 3 = 2, and 7 % 3 = 1, the
                // low nibble, so the nibble is row * 32 + 5. The blank column after a byte also
                // maps to its low nibble, and columns past the row end clamp to byte 15.
                int row = topRow + e.getY() / metrics.getHeight();
                int column = (e.getX() - MARGIN) / metrics.charWidth('0');
                // Clicks on the address columns do nothing.
                if (column < HEX_COLUMN)
                    return;
                asciiColumn = column >= ASCII_COLUMN;
                int hex = column - HEX_COLUMN;
                moveTo((row << 5) + (asciiColumn ? Math.min(column - ASCII_COLUMN, 15) << 1
                        : (Math.min(hex / 3, 15) << 1) + Math.min(hex % 3, 1)));
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // In the ASCII column the cursor moves by whole bytes; up and down move by 32
                // nibbles, one row. moveTo drops moves that leave the store, so the cursor stops
                // at either end.
                int step = asciiColumn ? 2 : 1;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:  moveTo(cursor - step); break;
                    case KeyEvent.VK_RIGHT: moveTo(cursor + step); break;
                    case KeyEvent.VK_UP:    moveTo(cursor - 32); break;
                    case KeyEvent.VK_DOWN:  moveTo(cursor + 32); break;
                    default: break;
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                typeChar(e.getKeyChar());
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Setting the model again after a resize lets the extent follow the new height.
                if (scrollModel != null)
                    setScrollModel(scrollModel);
            }
        });
    }

    /**
     * The model's value is the top row; its extent becomes the number of rows that fit.
     */
    void setScrollModel(BoundedRangeModel model) {
        scrollModel = model;
        // The extent is the number of whole rows that fit, and at least 1: a height of 170 px with
        // 17 px lines gives 10.
        model.setExtent(Math.max(1, getHeight() / metrics.getHeight()));
    }

    /**
     * Puts the cursor and the view back at the first nibble in the hex column for newly loaded
     * data.
     */
    public void beginFile() {
        cursor = 0;
        topRow = 0;
        asciiColumn = false;
        if (scrollModel != null)
            scrollModel.setValue(0);
        requestFocusInWindow();
        repaint();
    }

    /**
     * A hex digit replaces the nibble at the cursor, a printable character in the ASCII column the
     * whole byte; memory is written through HexEdit and the store follows.
     */
    private void typeChar(char ch) {
        HexEditData data = HexEdit.nibbleData;
        // Past the end of the store, for example in an empty one, typing does nothing.
        if (cursor >= data.size())
            return;
        if (asciiColumn) {
            // Only printable ASCII, 0x20 to 0x7E, is written.
            if (ch < 0x20 || ch > 0x7E)
                return;
            HexEdit.rewriteASCII(cursor, (byte)ch);
            // put keeps the low 4 bits, so 'A' (0x41) stores 4 and then 1.
            data.put(cursor, ch >> 4);
            data.put(cursor + 1, ch);
            moveTo(cursor + 2);
        } else {
            // Character.digit accepts both cases and returns -1 for anything else.
            int digit = Character.digit(ch, 16);
            if (digit < 0)
                return;
            HexEdit.rewriteNibble(cursor, digit);
            data.put(cursor, digit);
            // After a low nibble the cursor moves on to the high nibble of the next byte.
            moveTo(cursor + 1);
        }
    }

    /**
     * Moves the cursor to a nibble inside the store, ignoring targets outside it, and scrolls its
     * row into view.
     */
    private void moveTo(int nibble) {
        // An out-of-range target leaves the cursor where it was, but the panel still repaints.
        if (nibble >= 0 && nibble < HexEdit.nibbleData.size()) {
            cursor = nibble;
            // A row above the view scrolls it to the top. A row below the view becomes the last
            // visible row: with extent 10 and topRow 0, row 10 sets the value to 1. topRow itself
            // changes only through stateChanged.
            int row = cursor >> 5;
            if (scrollModel != null && row < topRow)
                scrollModel.setValue(row);
            else if (scrollModel != null && row >= topRow + scrollModel.getExtent())
                scrollModel.setValue(row - scrollModel.getExtent() + 1);
        }
        repaint();
    }

    private String formatRow(int row) {
        HexEditData data = HexEdit.nibbleData;
        // The address is the row's first byte, row << 4, so row 3 shows 000030.
        StringBuilder hex = new StringBuilder(String.format("%06X  ", row << 4));
        StringBuilder ascii = new StringBuilder(" ");
        for (int index = row << 5; index < (row + 1) << 5; index += 2) {
            // An unpaired last nibble, or bytes beyond the store, leave three blanks so the ASCII
            // column keeps its place; no ASCII character is added.
            if (index + 1 >= data.size()) {
                hex.append("   ");
                continue;
            }
            int value = data.get(index) << 4 | data.get(index + 1);
            hex.append(HEX_DIGITS.charAt(data.get(index))).append(HEX_DIGITS.charAt(data.get(index + 1))).append(' ');
            // Bytes outside 0x20 to 0x7E show as '.'.
            ascii.append(value >= 0x20 && value < 0x7F ? (char)value : '.');
        }
        return hex.append(ascii).toString();
    }

    /**
     * The cursor is filled in the column being edited and outlined in the other.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setFont(textFont);
        int lineHeight = metrics.getHeight();
        int charWidth = metrics.charWidth('0');
        // byteInRow is the byte within the row: cursor 37 gives (37 & 31) >> 1 = 2, and in the hex
        // column its low nibble sits at column 8 + 2 * 3 + 1 = 15.
        int byteInRow = (cursor & 31) >> 1;
        int hexX = MARGIN + (HEX_COLUMN + byteInRow * 3 + (asciiColumn ? 0 : cursor & 1)) * charWidth;
        // In the ASCII column the hex highlight covers both digits of the byte.
        int hexWidth = asciiColumn ? 2 * charWidth : charWidth;
        int asciiX = MARGIN + (ASCII_COLUMN + byteInRow) * charWidth;
        // Drawing stops when the panel is full or the rows run past the store.
        for (int row = topRow, y = 0; y < getHeight() && row << 5 < HexEdit.nibbleData.size(); row++, y += lineHeight) {
            if (row == cursor >> 5) {
                g.setColor(Color.CYAN);
                g.fillRect(asciiColumn ? asciiX : hexX, y, asciiColumn ? charWidth : hexWidth, lineHeight);
                g.setColor(Color.GRAY);
                g.drawRect(asciiColumn ? hexX : asciiX, y, (asciiColumn ? hexWidth : charWidth) - 1, lineHeight - 1);
            }
            g.setColor(Color.BLACK);
            g.drawString(formatRow(row), MARGIN, y + metrics.getAscent());
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (scrollModel != null)
            scrollModel.setValue(scrollModel.getValue() + e.getUnitsToScroll());
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // topRow changes only here, from the model's value.
        topRow = ((BoundedRangeModel)e.getSource()).getValue();
        repaint();
    }
}
