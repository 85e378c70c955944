/*
 * Shows the emulated memory in a Swing window as a text panel with a vertical scrollbar, and keeps
 * a static store with one entry per nibble in step with that memory. transferMemoryData fills the
 * store from memory one byte at a time, widening the scrollbar as rows fill, then tells the panel
 * to start at the beginning. The static write methods copy memory writes into the store by nibble
 * index and repaint the panel. rewriteNibble and rewriteASCII go the other way and write straight
 * into memory. The static fields point at the most recently built instance, so the constructor
 * must run before any static method.
 */
package NKC;

import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Hex editor window over the emulated memory. The nibble store keeps two entries per byte, high
 * nibble first, and the static write methods address it through the static nibbleData
 * and textPanel.
 */
public class HexEdit
{
    /**
     * Shared by every static method; writes whose top nibble index is at or past its size are
     * dropped.
     */
    protected static HexEditData nibbleData;
    /**
     * Repainted after each store write; it also listens to the scrollbar.
     */
    protected static HexEditText textPanel;
    protected JScrollBar textScroll;
    protected JFrame mainFrame;
    protected boolean overFlag;

    private static final String WINDOW_TITLE = "HEX Editor";
    private static final int INITIAL_WIDTH = 880;
    private static final int INITIAL_HEIGHT = 510;

    /**
     * Set through setController; windowClosed calls into it, so it must be set before the window
     * can close.
     */
    private Controller controller;

    public HexEdit()
    {
        // transferMemoryData later replaces this store with one sized for the whole memory.
        nibbleData = new HexEditData(0x0);
        
        JPanel boxedPanel = new JPanel();
        boxedPanel.setLayout(new BoxLayout(boxedPanel, BoxLayout.Y_AXIS));
        JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        flowPanel.add(boxedPanel);

        textPanel = new HexEditText();
        textPanel.setFocusable(true);
        
        textPanel.setPreferredSize(new Dimension(600, 400));  // anything but minimum size
        // Starts at value 0, extent 1, range 0 to 1; refreshDataSize raises the maximum to the row
        // count.
        textScroll = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);

        // Wheel turns over the scrollbar and thumb moves on its model both reach the panel, so
        // either one scrolls the view.
        textScroll.addMouseWheelListener(textPanel);
        textScroll.setEnabled(true);
        textScroll.setFocusable(true);
        textScroll.getModel().addChangeListener(textPanel);
        
        mainFrame = new JFrame(WINDOW_TITLE);
        mainFrame.addWindowListener(getWindowAdapter());
        mainFrame.addFocusListener(getFocusAdapter());
        
        mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mainFrame.setType(Window.Type.NORMAL);

        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int max_width = gd.getDisplayMode().getWidth();
        int max_height = gd.getDisplayMode().getHeight();
                
        // On a 1920 by 1080 screen this puts the corner at 960 - 440 = 520 and 540 - 255 = 285.
        mainFrame.setLocation(max_width/2 - INITIAL_WIDTH / 2, max_height/2 - INITIAL_HEIGHT / 2);  // center screen
        mainFrame.setSize(INITIAL_WIDTH, INITIAL_HEIGHT);  // default window size
        // The minimum and maximum widths are both 880, so a resize can only change the height.
        mainFrame.setMaximumSize(new Dimension(INITIAL_WIDTH, max_height));  // set hight here
        mainFrame.setMinimumSize(new Dimension(INITIAL_WIDTH, 100));  // minimum window size
        mainFrame.setResizable(true);
        
        Container panelMain = mainFrame.getContentPane();
        panelMain.add(textPanel, BorderLayout.CENTER);
        panelMain.add(textScroll, BorderLayout.EAST);

        // Updated first so the Run and step items match the emulator state before the shared bar
        // is attached here.
        Menu menu = Controller.getCommonMenu();
        menu.update();
        mainFrame.setJMenuBar(menu.getJMenuBar());

        overFlag = true;
        mainFrame.setVisible(true);
    }

    public JFrame getMainFrame()
    {
        return mainFrame;
    }

    public void setController(Controller control)
    {
        controller = control;
    }

    /**
     * Masks the address to the memory, doubles it to a nibble index and adds 1 for the low nibble.
     * Address 0x10 writes index 0x21, then 0x20 for the high nibble. Only the highest index is
     * checked because the others are below it.
     */
    public static void writeByte(int addr, int data)
    {
        addr = ((addr & MemorySpace.getAddrMask()) << 1) + 1;
        if (addr >= nibbleData.size())
            return;

        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr, data);
        textPanel.repaint();
    }
    
    /**
     * Writes two bytes as four nibbles at indexes 2a to 2a+3. Each step shifts data right by 4, so
     * the least significant nibble lands at the highest index and the high byte at the lower
     * address. For address 0x10 and 0x1234, indexes 0x23, 0x22, 0x21 and 0x20 get values whose low
     * nibbles are 4, 3, 2 and 1.
     */
    public static void writeWord(int addr, int data)
    {
        addr = ((addr & MemorySpace.getAddrMask()) << 1) + 0x3;
        if (addr >= nibbleData.size())
            return;

        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr, data);
        textPanel.repaint();
    }

    /**
     * Same scheme for four bytes: eight nibbles from 2a to 2a+7, most significant nibble at the
     * lowest index.
     */
    public static void writeLong(int addr, int data)
    {
        addr = ((addr & MemorySpace.getAddrMask()) << 1) + 0x7;
        if (addr >= nibbleData.size())
            return;

        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr--, data);
        data >>= 0x4;
        nibbleData.put(addr, data);
        textPanel.repaint();
    }

    /**
     * An even position replaces the high nibble of the byte and an odd one the low nibble, writing
     * memory directly rather than the store. Position 5 is byte 2, low nibble: old 0xA3 with
     * nibble 7 becomes 0xA7. The nibble must be 0 to 15, since higher bits are ORed in beside it.
     */
    public static void rewriteNibble(int nibblePos, int nibble)
    {
        int addr = nibblePos >> 1;

        int old = MemorySpace.getByteDirect(addr);

        if ((nibblePos & 0x1) == 0)
        {
            int neu = (old & 0x0F) | (nibble << 4);
            MemorySpace.setByteDirect(addr, neu);
        } else {
            int neu = (old & 0xF0) | nibble;
            MemorySpace.setByteDirect(addr, neu);
        }
    }

    public static void rewriteASCII(int nibblePos, byte ascii)
    {
        // Both nibble positions of a byte map to the same address, so the whole byte is replaced
        // whichever nibble is selected.
        int addr = nibblePos >> 1;

        MemorySpace.setByteDirect(addr, ascii);
    }
    
    public void transferMemoryData(MemorySpace mem)
    {
        // The mem argument only supplies the length; the bytes come from the static MemorySpace
        // reads. An end address of 0xFFFF gives 0x10000 bytes and room for 0x20000 nibbles.
        int len = mem.getEndAddress()+1;
        nibbleData = new HexEditData(len*2);

        for (int i = 0; i < len; i++)
        {
            int data = MemorySpace.getByteDirect(i);
            nibbleData.append((data >> 4) & 0x0F);
            // Called after each append so the scroll range grows while loading; it only touches
            // the scrollbar when a new 32-nibble row starts.
            refreshDataSize();
            nibbleData.append(data & 0x0F);
            refreshDataSize();
        }

        // Runs after the store is full, so the panel starts from complete data.
        textPanel.beginFile();
    }

    private WindowAdapter getWindowAdapter()
    {
        return new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent we)
            {
                // With DISPOSE_ON_CLOSE this runs after the frame is disposed, and the controller
                // then drops its hex editor.
                super.windowClosed(we);
                controller.closeHexEdit();
            }

            @Override
            public void windowIconified(WindowEvent we)
            {
                // restore the window right away instead of keeping it iconified
                mainFrame.setState ( Frame.NORMAL );
            }

            @Override
            public void windowActivated(WindowEvent we)
            {
                Controller.disableKeyDispatcher();
            }
        };
    }

    private FocusListener getFocusAdapter()
    {
        return new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    focusGainedEx();
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                    focusLostEx();
                }
            };        
    }

    private void focusGainedEx()
    {
        // The menu bar is shared with other windows, and a Swing component has only one parent, so
        // it is fetched, updated and attached again on each focus gain.
        Menu menu = Controller.getCommonMenu();
        menu.update();
        mainFrame.setJMenuBar(menu.getJMenuBar());
    }

    private void focusLostEx()
    {}

    /**
     * Sets the scrollbar range to the rows of 16 bytes (32 nibbles) the store holds and hands its
     * model to the text panel, once per new row.
     */
    protected void refreshDataSize() {
        // Rounds up to whole rows: 33 nibbles give (33 + 31) >> 5 = 2 rows, and an empty store
        // gives 0.
        int rows = (nibbleData.size() + 31) >> 5;
        if (textScroll.getMaximum() != rows) {
            textScroll.setMaximum(rows);
            textPanel.setScrollModel(textScroll.getModel());
        }
    }
}
