package NKC;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

/**
 * Base of the hex editor window: the nibble store, the text panel and the scrollbar over its rows.
 */
public class HexEdit2 {

    protected static HexEdit2Data nibbleData;
    protected static HexEdit2Text textPanel;
    protected JScrollBar textScroll;
    protected JFrame mainFrame;
    protected boolean overFlag;

    /**
     * Sets the scrollbar range to the rows of 16 bytes (32 nibbles) the store holds and hands its
     * model to the text panel, once per new row.
     */
    protected void refreshDataSize() {
        int rows = (nibbleData.size() + 31) >> 5;
        if (textScroll.getMaximum() != rows) {
            textScroll.setMaximum(rows);
            textPanel.setScrollModel(textScroll.getModel());
        }
    }
}
