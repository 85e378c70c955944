package NKC;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Trace window: the log of executed instructions, one a line, kept scrolled to the end.
 */
public class Trace extends JFrame {

    private static final String WINDOW_TITLE = "Trace";

    // The window the static Edit menu actions work on: the one created last.
    private static Trace current;

    private Controller controller;
    private final JTextArea logText = new JTextArea();

    public Trace() {
        super(WINDOW_TITLE);
        // The window built last becomes the target of selectAll and copySelection, even while an
        // older one is still open.
        current = this;
        logText.setEditable(false);
        logText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        add(new JScrollPane(logText), BorderLayout.CENTER);
        setSize(600, 800);
        // Disposing fires windowClosed, which clears current and tells the controller the trace is
        // closed.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        WindowAdapter adapter = getWindowAdapter();
        addWindowListener(adapter);
        addWindowFocusListener(adapter);
    }

    public void setController(Controller control) {
        controller = control;
        // Beside the main window, or at the screen's right edge, not over its toolbar at the
        // default place (0, 0).
        setLocation(Math.min(control.getX() + control.getWidth(),
                getGraphicsConfiguration().getBounds().width - getWidth()), control.getY());
    }

    /**
     * May be called from the emulation thread; the text is appended on the event dispatch thread.
     */
    public void log(String line) {
        SwingUtilities.invokeLater(() -> {
            logText.append(line + "\n");
            // Moving the caret to the document's end keeps the newest line in view.
            logText.setCaretPosition(logText.getDocument().getLength());
        });
    }

    public static void selectAll() {
        if (current != null) {
            // Focus is requested first so the selected text shows highlighted.
            current.logText.requestFocusInWindow();
            current.logText.selectAll();
        }
    }

    public static void copySelection() {
        // Nothing is copied when no window exists or nothing is selected, since getSelectedText
        // gives null then.
        String selected = current == null ? null : current.logText.getSelectedText();
        if (selected != null)
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selected), null);
    }

    private WindowAdapter getWindowAdapter() {
        return new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                // An older window closing must not clear the reference to a newer one.
                if (current == Trace.this)
                    current = null;
                // Emulation.startTrace builds a trace without a controller.
                if (controller != null)
                    controller.closeTrace();
            }

            @Override
            public void windowGainedFocus(WindowEvent we) {
                // Takes the shared menu bar, as HexEdit does, so Select all and Copy selection
                // are at hand. Keys typed here (Ctrl+A, Ctrl+C) stay out of the NKC keyboard.
                Controller.disableKeyDispatcher();
                Menu menu = Controller.getCommonMenu();
                if (menu != null) {
                    menu.update();
                    setJMenuBar(menu.getJMenuBar());
                }
            }
        };
    }
}
