/*
 * Shows the GDP64K picture in a window of fixed size. updateScreen copies all 512x256 pixels from
 * gdp.getPixel into the int array behind a BufferedImage, and the panel scales that image to its
 * own size when painted. startUpdate creates a GDP64K_Thread with the card and this window and
 * hands it the stored frame rate. Colour changes take effect at the next updateScreen.
 * copyScreenToClipboard renders the most recently built window's panel into an image on the
 * clipboard.
 */
package NKC.hardware;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * MONITOR window: the GDP64K's displayed (or locked) page, zoomed by xres and yres.
 */
public class GDP64K_Screen extends JFrame {

    // the last screen built, for Edit > Take screenshot
    private static GDP64K_Screen current;

    private final GDP64K gdp;
    private final BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
    /**
     * This is the image's own backing array, so writes appear in the image without setRGB; the
     * index is row*512+x, with row 0 at the top.
     */
    private final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    private final JPanel panel;
    private int foreground = Color.WHITE.getRGB();
    private int background = Color.BLACK.getRGB();
    /**
     * Kept here so a rate set before startUpdate reaches the thread when it is created.
     */
    private int frameRate = 2;
    private GDP64K_Thread thread;

    public GDP64K_Screen(GDP64K gdp, int xres, int yres) {
        this.gdp = gdp;
        panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Scales the 512x256 image to the panel: with xres 2 and yres 2 the panel is
                // 1024x512, and each GDP pixel becomes a 2x2 block.
                g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            }
        };
        panel.setPreferredSize(new Dimension(512 * xres, 256 * yres));
        add(panel);
        // The window cannot be resized, so the zoom set by xres and yres stays as built.
        setResizable(false);
        pack();
        current = this;
    }

    public void setBackgroundColor(Color c) {
        background = c.getRGB();
    }

    public void setForegroundColor(Color c) {
        foreground = c.getRGB();
    }

    public void setFrameRate(int rate) {
        frameRate = rate;
        if (thread != null) {
            thread.setFrameRate(rate);
        }
    }

    public void startUpdate() {
        // The field is set before start, so a setFrameRate call during the run reaches the thread
        // that is running.
        thread = new GDP64K_Thread(gdp, this);
        thread.setFrameRate(frameRate);
        thread.start();
    }

    // redraws the picture (row 0 of the image is the top line, Y 255) and returns the time taken in ns
    public long updateScreen() {
        long start = System.nanoTime();
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 512; x++) {
                // Flips vertically: Y 255 goes to image row 0 and Y 0 to row 255.
                pixels[(255 - y) * 512 + x] = gdp.getPixel(x, y) ? foreground : background;
            }
        }
        // repaint only schedules painting, so the returned time covers the pixel copy alone.
        panel.repaint();
        return System.nanoTime() - start;
    }

    public static void copyScreenToClipboard() {
        if (current == null) {
            return;
        }
        // Uses the panel's current size, so the screenshot includes the zoom.
        BufferedImage shot = new BufferedImage(current.panel.getWidth(), current.panel.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        current.panel.paint(g);
        g.dispose();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                // Returns the same image on every request; it was painted once, when the copy was
                // made.
                return shot;
            }
        }, null);
    }
}
