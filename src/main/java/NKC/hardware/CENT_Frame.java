/*
 * Swing panel for the printer device: it shows the attached CENT's buffer size, saves the buffer
 * as a text file, sends it to a printer, clears it, and shows a red LED whose visibility follows
 * toggleCtrlP. The CENT must be set through the second constructor or setCENT before a button is
 * used or updateDisplay is called, because each of them calls it directly. As on the cassette
 * panel, the Controller's key dispatcher is off while the file dialog is open.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CENT_Frame extends JPanel implements Frame {

    private       CENT     cent;
    private final JButton  saveButton;
    private final JButton  printButton;
    private final JButton  clearButton;
    private       JLabel   bufferLabel;
    private       JLabel   picCENT;
    private       JLabel   picLEDred;
    /**
     * Starts false to match the LED that initUI hides; each toggleCtrlP call flips both together,
     * so the LED is on after an odd number of calls.
     */
    private       boolean  stateCtrlP;


    public CENT_Frame () {
        this.saveButton  = new JButton("SAVE Text");
        this.printButton = new JButton("PRINT ...");
        // Gets no text: initUI gives it a close icon instead.
        this.clearButton = new JButton();
        this.bufferLabel = new JLabel("0");

        ImageIcon iconCENT = new ImageIcon (getClass().getResource
            ("/resources/images/epson.png")
        );
        Image epsonScaled = iconCENT.getImage().getScaledInstance (
            80, 50, Image.SCALE_SMOOTH
        );
        this.picCENT  = new JLabel (new ImageIcon (epsonScaled));

        ImageIcon pngRed = new ImageIcon (getClass().getResource
            ("/resources/images/ledred.png")
        );
        Image redScaled = pngRed.getImage().getScaledInstance (
            10, 10, Image.SCALE_SMOOTH
        );
        this.picLEDred = new JLabel (new ImageIcon (redScaled));

        initUI();
    }


    public CENT_Frame (CENT cent) {
        this();
        this.cent = cent;
    }


    public void setCENT (CENT cent) {
        this.cent = cent;
    }


    public JLabel getBufferLabel () {
        return bufferLabel;
    }


    /**
     * Only the LED reacts to the state; nothing else on the panel reads it.
     */
    public void toggleCtrlP () {
        stateCtrlP = !stateCtrlP;
        picLEDred.setVisible (stateCtrlP);
    }


    private void initUI () {
        // Absolute layout; the positions and sizes below are fixed pixel values.
        setLayout (null);
        this.setBackground (Color.WHITE);

        if (picCENT != null) {
            picCENT.setLocation (5,5);
            picCENT.setSize (80, 50);
            add (picCENT);
        }

        if (picLEDred != null) {
            picLEDred.setLocation (90,12);
            picLEDred.setSize (10, 10);
            picLEDred.setVisible (false);
            add (picLEDred);
        }

        saveButton.setToolTipText ("Saves buffer content in a text file");
        saveButton.setLocation (5,65);
        saveButton.setSize (100,24);
        saveButton.setFocusable (false);
        saveButton.addActionListener (saveActionListener);
        add (saveButton);

        printButton.setToolTipText ("Sends buffer content to physical printer");
        printButton.setLocation (5,95);
        printButton.setSize (100,24);
        printButton.setFocusable (false);
        printButton.addActionListener (printActionListener);
        add (printButton);

        bufferLabel.setLocation (5,125);
        bufferLabel.setSize (100, 20);
        add (bufferLabel);

        // Used at its natural size, unlike the two scaled pictures in the constructor.
        ImageIcon imgClose = new ImageIcon (getClass().getResource (
            "/resources/images/_close.png"));
        clearButton.setToolTipText ("Clears the buffer");
        clearButton.setLocation (80,125);
        clearButton.setSize (24,24);
        clearButton.setFocusable (false);
        clearButton.setIcon (imgClose);
        clearButton.addActionListener (clearActionListener);
        add (clearButton);
    }


    ActionListener saveActionListener = (ActionEvent e) -> {
        // An empty buffer ends here with a message, before the key dispatcher is disabled, so this
        // path has nothing to re-enable.
        if (cent.getBufferSize() == 0) {
            JOptionPane.showMessageDialog (null, "Buffer is empty!");
            return;
        }
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty ("user.home");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory (
            new File (userHome
                + File.separator + "NKCEmu"
                + File.separator + "CENT"
            )
        );
        fileChooser.setDialogTitle ("Save buffer content to text file");
        int result = fileChooser.showSaveDialog (this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String fname = file.getAbsolutePath();
            // Case-insensitive check: "out.txt" is kept, while "out" becomes "out.TXT".
            if (!fname.toUpperCase().endsWith(".TXT")) {
                file = new File (fname + ".TXT");
            }
            cent.saveText (file);
        }
        // Queued after the key events still pending, so the Enter that closed the dialog is not typed
        // on the NKC.
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    };


    ActionListener clearActionListener = (ActionEvent e) -> {
        // The shown count changes only at the next updateDisplay call; this listener does not
        // refresh bufferLabel.
        cent.clearBuffer();
    };


    ActionListener printActionListener = (ActionEvent e) -> {
        cent.printBuffer();
    };


    @Override
    public void updateDisplay () {
        // Writes the CENT's current buffer size as decimal text, e.g. a size of 42 shows "42".
        bufferLabel.setText (""+cent.getBufferSize());
    }


    @Override
    public void startThread () {
        // nothing to do here
    }


    @Override
    public void stopThread () {
        // nothing to do here
    }


    @Override
    public void setFrameRate (int value) {
        // nothing to do here
    }


    @Override
    public int getMinWidth () {
        return 512;
    }


    @Override
    public int getMaxWidth () {
        return 512;
    }


    @Override
    public int getAktWidth () {
        return this.getWidth();
    }


    @Override
    public int getMinHeight () {
        return 256;
    }


    @Override
    public int getMaxHeight () {
        return 256;
    }


    @Override
    public int getAktHeight () {
        return this.getHeight();
    }

}
