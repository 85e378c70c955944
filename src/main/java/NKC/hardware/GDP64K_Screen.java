package NKC.hardware;

import java.awt.Color;

import javax.swing.JFrame;

/**
 * TODO skeleton, filled in under its issue.
 */
public class GDP64K_Screen extends JFrame {

    private final GDP64K gdp;

    public GDP64K_Screen(GDP64K gdp, int xres, int yres) {
        this.gdp = gdp;
    }

    public void setBackgroundColor(Color c) {
    }

    public void setForegroundColor(Color c) {
    }

    public void setFrameRate(int rate) {
    }

    public void startUpdate() {
    }

    public long updateScreen() {
        return 0;
    }

    public static void copyScreenToClipboard() {
    }
}
