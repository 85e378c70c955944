/*
 * Swing panel for the cassette device: LOAD and SAVE pick a file in a file chooser and hand it to
 * the attached CAS, REWIND and EJECT call the matching CAS methods, and a label shows the current
 * file name. The CAS must be set through the second constructor or setCAS before any button is
 * pressed, because every listener calls it directly. While a file dialog is open, the Controller's
 * key dispatcher is switched off, so typing in the dialog is not passed on as NKC key input.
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
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CAS_Frame extends JPanel implements Frame {

    private       CAS      cas;
    private final JButton  loadButton;
    private final JButton  saveButton;
    private final JButton  ejectButton;
    private final JButton  rewindButton;
    private       JLabel   fileLabel;
    /**
     * Exposed through getBufferLabel so other code can write into it; this panel only gives it the
     * initial "0".
     */
    private       JLabel   bufferLabel;
    private       JLabel   picCAS;


    public CAS_Frame () {
        this.loadButton   = new JButton("LOAD");
        this.saveButton   = new JButton("SAVE");
        this.ejectButton  = new JButton("EJECT");
        this.rewindButton = new JButton("REWIND");
        this.fileLabel    = new JLabel("Buffer is empty");
        this.bufferLabel  = new JLabel("0");

        // The picture is read from the classpath and scaled to the 80 x 50 slot that initUI gives
        // picCAS.
        ImageIcon iconCAS = new ImageIcon (getClass().getResource
            ("/resources/images/cas.jpg")
        );
        Image imgScaled = iconCAS.getImage().getScaledInstance (
            80, 50, Image.SCALE_SMOOTH
        );
        this.picCAS = new JLabel (new ImageIcon (imgScaled));

        initUI();
    }


    public CAS_Frame (CAS cas) {
        this();
        this.cas = cas;
    }


    public void setCAS (CAS cas) {
        this.cas = cas;
    }


    public JLabel getBufferLabel () {
        return bufferLabel;
    }


    public JLabel getFileLabel () {
        return fileLabel;
    }


    private void initUI () {
        // Null layout: every component is placed by the absolute setLocation and setSize calls
        // below.
        setLayout (null);
        this.setBackground (Color.WHITE);

        if (picCAS != null) {
            picCAS.setLocation (5,5);
            picCAS.setSize (80, 50);
            add (picCAS);
        }

        bufferLabel.setLocation (90,15);
        bufferLabel.setSize (100, 20);
        add (bufferLabel);

        loadButton.setToolTipText ("Load CAS file.");
        loadButton.setLocation (5,65);
        loadButton.setSize (60,24);
        // A non-focusable button never holds keyboard focus, so the space key can't trigger it
        // while the user is typing.
        loadButton.setFocusable (false);
        loadButton.addActionListener (loadActionListener);
        add (loadButton);

        saveButton.setToolTipText ("Save CAS file.");
        saveButton.setLocation (5,95);
        saveButton.setSize (60,24);
        saveButton.setFocusable (false);
        saveButton.addActionListener (saveActionListener);
        add (saveButton);

        rewindButton.setToolTipText ("Rewind Cassette");
        rewindButton.setLocation (70,65);
        rewindButton.setSize (75,24);
        rewindButton.setFocusable (false);
        rewindButton.addActionListener (rewindActionListener);
        add (rewindButton);

        ejectButton.setToolTipText ("Eject Cassette");
        ejectButton.setLocation (70,95);
        ejectButton.setSize (75,24);
        ejectButton.setFocusable (false);
        ejectButton.addActionListener (ejectActionListener);
        add (ejectButton);

        fileLabel.setLocation (5,125);
        fileLabel.setSize (200, 20);
        add (fileLabel);
    }


    ActionListener loadActionListener = (ActionEvent e) -> {
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        // Starts in NKCEmu/CAS under the user's home directory.
        fileChooser.setCurrentDirectory (
            new File (userHome
                + File.separator + "NKCEmu"
                + File.separator + "CAS"
            )
        );
        fileChooser.setDialogTitle ("Choose a CAS file to load");
        fileChooser.setMultiSelectionEnabled (false);
        int result = fileChooser.showOpenDialog (this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // The label is set before loadCAS runs, so it shows the chosen name even if loading
            // then fails.
            fileLabel.setText (file.getName());
            cas.loadCAS (file);
        }
        // Queued after the key events still pending, so the Enter that closed the dialog is not typed
        // on the NKC.
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    };


    ActionListener saveActionListener = (ActionEvent e) -> {
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty ("user.home");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory (
            new File (userHome
                + File.separator + "NKCEmu"
                + File.separator + "CAS"
            )
        );
        fileChooser.setDialogTitle ("Specify a name for CAS file");
        int result = fileChooser.showSaveDialog (this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String fname = file.getAbsolutePath();
            // Case-insensitive check: "tape.cas" is kept as it is, while "tape" becomes
            // "tape.CAS".
            if (!fname.toUpperCase().endsWith(".CAS")) {
                file = new File (fname + ".CAS");
            }
            fileLabel.setText (file.getName());
            cas.saveCAS (file);
        }
        // Re-enabled on a later event-queue turn, as in the load listener, also when the dialog
        // was cancelled.
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    };


    ActionListener rewindActionListener = (ActionEvent e) -> {
        cas.rewindTape();
    };


    /**
     * EJECT puts back the same text the constructor starts with.
     */
    ActionListener ejectActionListener = (ActionEvent e) -> {
        cas.ejectTape();
        fileLabel.setText ("Buffer is empty");
    };


    @Override
    public void updateDisplay () {
        // nothing to do here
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
