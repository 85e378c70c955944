/*
 * Shows two 8-bit output ports as LED rows and two 8-bit input ports as rows of clickable switches
 * for an IOE hardware object. Each bit is one JLabel, and its enabled state is the bit's value: an
 * enabled label shows the red LED or the "on" switch, a disabled one shows the gray LED or the
 * "off" switch. Clicking a switch flips its label and sends the whole input byte to the IOE at
 * once. Output LEDs change only when outside code calls updateDisplay, which reads both output
 * bytes back from the IOE.
 */
package NKC.hardware;

import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IOE_Frame extends JPanel implements Frame {

    /**
     * Set by the second constructor or by setIOE, and it must be non-null before any switch is
     * clicked or updateDisplay runs, since both use it directly.
     */
    private IOE ioe;
    
    /**
     * Each icon is scaled once here and shared by all 16 labels of its kind.
     */
    private ImageIcon ledRed;
    private ImageIcon ledGray;
    private ImageIcon switchOn;
    private ImageIcon switchOff;

    /**
     * The array index is the bit number, so element 0 is the least significant bit.
     */
    private final JLabel[] outport0 = new JLabel[8];
    private final JLabel[] outport1 = new JLabel[8];
    private final JLabel[] inport0 = new JLabel[8];
    private final JLabel[] inport1 = new JLabel[8];

    /**
     * Constructor
     */
    public IOE_Frame() {
        super();
        
        // load Images as resources and scale 
        ImageIcon pngRed = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        // LEDs are scaled to 12x12 and switches to 12x18, matching the label sizes set in initUI.
        Image redScaled = pngRed.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH);
        ledRed = new ImageIcon(redScaled);

        ImageIcon pngGray = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        Image grayScaled = pngGray.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH);
        ledGray = new ImageIcon(grayScaled);

        ImageIcon pngOn = new ImageIcon(getClass().getResource("/resources/images/switchon.png"));
        Image onScaled = pngOn.getImage().getScaledInstance(12, 18, Image.SCALE_SMOOTH);
        switchOn = new ImageIcon(onScaled);

        ImageIcon pngOff = new ImageIcon(getClass().getResource("/resources/images/switchoff.png"));
        Image offScaled = pngOff.getImage().getScaledInstance(12, 18, Image.SCALE_SMOOTH);
        switchOff = new ImageIcon(offScaled);
        
        initUI();
    }

    /**
     * Constructor mit Hardware als Übergabeparameter
     * @param ioe
     */
    public IOE_Frame(IOE ioe) {
        // this() builds the whole UI first, so the panel is complete before the hardware reference
        // is stored.
        this();
        this.ioe = ioe;
    }
    
    /**
     * Hardware nachträglich setzen
     * @param ioe
     */
    public void setIOE(IOE ioe) {
        this.ioe = ioe;
    }
    
    /**
     * User Interface initialisieren
     */
    private void initUI() {
        // With no layout manager, every component needs the explicit location and size set below.
        setLayout(null);
        setBackground(Color.WHITE);
        
        // Output Ports 0 & 1
        JLabel lblOut0 = new JLabel("Output Port 0");
        lblOut0.setLocation(5, 5);
        lblOut0.setSize(100, 12);
        this.add(lblOut0);
        
        JLabel lblOut1 = new JLabel("Output Port 1");
        lblOut1.setLocation(5, 35);
        lblOut1.setSize(100, 12);
        this.add(lblOut1);    
        
        for (int i=0; i<8; i++) {
            // outports.
            // initial rot off
            outport0[i] = new JLabel();
            outport0[i].setIcon(ledRed);
            outport0[i].setDisabledIcon(ledGray);
            // x = 115 - 15*i puts bit 0 at x=115 and bit 7 at x=10, so each row reads most
            // significant bit first, like a written binary number.
            outport0[i].setLocation(115-15*i, 20);
            outport0[i].setSize(12, 12);
            // Starting disabled shows every output LED gray until the first updateDisplay.
            outport0[i].setEnabled(false);
            outport0[i].setVisible(true);
            this.add(outport0[i]);

            outport1[i] = new JLabel();
            outport1[i].setIcon(ledRed);
            outport1[i].setDisabledIcon(ledGray);
            outport1[i].setLocation(115-15*i, 50);
            outport1[i].setSize(12, 12);
            outport1[i].setEnabled(false);
            outport1[i].setVisible(true);
            this.add(outport1[i]);
        }
        
        // Input Ports 0 & 1
        JLabel lblIn0 = new JLabel("Input Port 0");
        lblIn0.setLocation(5, 70);
        lblIn0.setSize(100, 12);
        this.add(lblIn0);
        
        JLabel lblIn1 = new JLabel("Input Port 1");
        lblIn1.setLocation(5, 105);
        lblIn1.setSize(100, 12);
        this.add(lblIn1);    
        
        for (int i=0; i<8; i++) {
            // inports. 
            inport0[i] = new JLabel();
            // All switches start "off", but the IOE is not told so until the first click on that
            // port.
            inport0[i].setIcon(switchOn);
            inport0[i].setDisabledIcon(switchOff);
            inport0[i].setLocation(115-15*i, 85);
            inport0[i].setSize(12, 18);
            inport0[i].setEnabled(false);
            inport0[i].setVisible(true);
            this.add(inport0[i]);

            inport1[i] = new JLabel();
            inport1[i].setIcon(switchOn);
            inport1[i].setDisabledIcon(switchOff);
            inport1[i].setLocation(115-15*i, 120);
            inport1[i].setSize(12, 18);
            inport1[i].setEnabled(false);
            inport1[i].setVisible(true);
            this.add(inport1[i]);
        }
        for (int i=0; i<8; i++) {
            // The handler flips the clicked label and then recomputes the whole byte, not just the
            // one bit.
            inport0[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    boolean enabled = e.getComponent().isEnabled();
                    e.getComponent().setEnabled(!enabled);
                    updateIn0();
                }
            });
            inport1[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    boolean enabled = e.getComponent().isEnabled();
                    e.getComponent().setEnabled(!enabled);
                    updateIn1();
                }
            });
        }
    }
    
    /**
     * Packs the eight switch states into one value in 0..255. For example, if switches 0 and 3 are
     * on, value = 1 | 8 = 9, and setIn0(9) is called.
     */
    private void updateIn0() {
        int value = 0;
        for (int i=0; i<8; i++)
            if (inport0[i].isEnabled()) value |= (1<<i);
        ioe.setIn0(value);
    }
    private void updateIn1() {
        int value = 0;
        for (int i=0; i<8; i++)
            if (inport1[i].isEnabled()) value |= (1<<i);
        ioe.setIn1(value);
    }

    @Override
    public void updateDisplay() {
        int out0 = ioe.getOut0();
        int out1 = ioe.getOut1();
        for (int i=0; i<8; i++) {
            // Only bit i is tested, so bits above 7 are ignored. For example, out0 = 0x105 lights
            // LEDs 0 and 2.
            outport0[i].setEnabled((out0&(1<<i)) == (1<<i));
            outport1[i].setEnabled((out1&(1<<i)) == (1<<i));
        }
    } 
    
    /**
     * The panel has no thread of its own, and its rate setting does nothing. Redraws happen only
     * when updateDisplay is called from outside.
     */
    @Override
    public void startThread() {}
    @Override
    public void stopThread() {}
    @Override
    public void setFrameRate(int frameRate) {}

    /**
     * Width and height are fixed at 512 and 256. The current values come from the panel's actual
     * size.
     */
    @Override
    public int getMinWidth() {return 512;}
    @Override
    public int getMaxWidth() {return 512;}
    @Override
    public int getAktWidth() {return getWidth();}
    @Override
    public int getMinHeight() {return 256;}
    @Override
    public int getMaxHeight() {return 256;}
    @Override
    public int getAktHeight() {return getHeight();}  
}
