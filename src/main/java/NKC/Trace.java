package NKC;

import javax.swing.JFrame;

/**
 * TODO skeleton, filled in under its issue.
 */
public class Trace extends JFrame {

    private Controller controller;

    public Trace() {
    }

    public void setController(Controller control) {
        controller = control;
    }

    public void log(String line) {
    }

    public static void selectAll() {
    }

    public static void copySelection() {
    }
}
