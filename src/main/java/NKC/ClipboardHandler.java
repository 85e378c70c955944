package NKC;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Reads text from the system clipboard.
 */
public class ClipboardHandler {

    /**
     * The clipboard's text, or an empty string where it holds none.
     */
    public static String getClipboardContents() {
        // Any failure, e.g. a HeadlessException or a clipboard held by another program, is only
        // logged; the caller then gets an empty string.
        try {
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return (String) contents.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception e) {
            System.err.println("Clipboard not readable: " + e.getMessage());
        }
        return "";
    }
}
