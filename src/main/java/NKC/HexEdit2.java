package NKC;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

/**
 * TODO skeleton, filled in under its issue.
 */
public class HexEdit2 {

    protected static HexEdit2Data nibbleData;
    protected static HexEdit2Text textPanel;
    protected JScrollBar textScroll;
    protected JFrame mainFrame;
    protected boolean overFlag;

    protected void refreshDataSize() {
    }
}
