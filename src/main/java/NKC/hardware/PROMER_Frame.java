/*
 * Draws a PROM burner panel: a ZIF socket picture, a PROG LED, ERASE, LOAD and SAVE buttons, and a
 * label naming the buffer's file. The buttons hand the work to a PROMER object (eraseEPROM,
 * loadEPROM, saveEPROM) after a confirm or file dialog. While a dialog is open, the Controller's
 * key dispatcher is switched off, and it is switched back on later through invokeLater. The LED is
 * a red and a gray picture at the same spot, and ledON and ledOFF show exactly one of them.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PROMER_Frame extends JPanel implements Frame {

    /**
     * Must be set, by the second constructor or by setPROMER, before any button that reaches the
     * PROMER call is used.
     */
    private PROMER promer;
    
    private final JButton loadButton;
    private final JButton saveButton;
    private final JButton eraseButton;
    private final JLabel progLabel;
    /**
     * Shows the last loaded or saved file name, or "Buffer is empty" at start and after an erase.
     */
    private JLabel fileLabel;
    private JLabel picZIF;
    /**
     * The red and gray LED labels sit at the same position, and only one is visible at a time.
     */
    private JLabel picLEDred;
    private JLabel picLEDgray;

    /**
     * Constructor
     */
    public PROMER_Frame() {
        super();
        loadButton = new JButton("LOAD");
        saveButton = new JButton("SAVE");
        eraseButton = new JButton("ERASE");
        progLabel = new JLabel("PROG");
        fileLabel = new JLabel("");
        
        // PROM bauform aus Resource laden und verkleinert anzeigen
        ImageIcon imgZIF = new ImageIcon(getClass().getResource("/resources/images/zif28.jpg"));
        Image zifScaled = imgZIF.getImage().getScaledInstance(70, 120, Image.SCALE_SMOOTH);
        picZIF = new JLabel(new ImageIcon(zifScaled));
        
        // LED rot as resource verkleinert anzeigen
        ImageIcon pngRed = new ImageIcon(getClass().getResource("/resources/images/ledred.png"));
        Image redScaled = pngRed.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        picLEDred = new JLabel(new ImageIcon(redScaled));
        
        // LED grau as resource verkleinert anzeigen
        ImageIcon pngGray = new ImageIcon(getClass().getResource("/resources/images/ledgray.png"));
        Image grayScaled = pngGray.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        picLEDgray = new JLabel(new ImageIcon(grayScaled));
        // The three listener fields are instance initializers. They run after super() and before
        // the rest of this constructor, so they are already assigned when initUI registers them.
        initUI();
    }

    /**
     * Constructor mit Hardware als übergabeparameter
     * @param promer
     */
    public PROMER_Frame(PROMER promer) {
        this();
        this.promer = promer;
    }
    
    /**
     * Hardware Objekt nach Instanzbildung setzen
     * @param promer
     */
    public void setPROMER(PROMER promer) {
        this.promer = promer;
    }
    
    /**
     * User Interface initialisieren
     */
    private void initUI() {
        setLayout(null);
        setBackground(Color.WHITE);

        // PROM-Burner label + Erase, Load Save buttons
        if (picZIF != null) {
            picZIF.setLocation(0, 0);
            picZIF.setSize(70, 120);
            this.add(picZIF);
        }

        progLabel.setLocation(100, 10);
        progLabel.setSize(80, 20);
        this.add(progLabel);

        if (picLEDred != null) {
            picLEDred.setLocation(80, 12);
            picLEDred.setSize(16, 16);
            // Red hidden and gray shown means the LED starts off.
            picLEDred.setVisible(false);
            this.add(picLEDred);
        }
        if (picLEDgray != null) {
            picLEDgray.setLocation(80, 12);
            picLEDgray.setSize(16, 16);
            picLEDgray.setVisible(true);
            this.add(picLEDgray);
        }
        eraseButton.setToolTipText("Sets all bytes in 8 kB buffer to $FF.");
        eraseButton.setLocation(75, 35);
        eraseButton.setSize(65, 24);
        // A non-focusable button cannot take the keyboard focus, so clicking it leaves the focus
        // where it was.
        eraseButton.setFocusable(false);
        eraseButton.addActionListener(eraseActionListener);
        this.add(eraseButton);
        
        loadButton.setToolTipText("Load an IMG file up to 8 kB in size.");
        loadButton.setLocation(75, 65);
        loadButton.setSize(65, 24);
        loadButton.setFocusable(false);
        loadButton.addActionListener(loadActionListener);
        this.add(loadButton);

        saveButton.setToolTipText("Save programmed content as 8 kB IMG file.");
        saveButton.setLocation(75, 95);
        saveButton.setSize(65, 24);
        saveButton.setFocusable(false);
        saveButton.addActionListener(saveActionListener);
        this.add(saveButton);

        fileLabel.setText("Buffer is empty");
        fileLabel.setLocation(5, 125);
        fileLabel.setSize(200, 20);
        this.add(fileLabel);
    }
    
    ActionListener eraseActionListener = actionEvent -> {
        // UIManager.put changes a global default, so these button texts also apply to later option
        // panes that use the default yes/no labels.
        UIManager.put("OptionPane.noButtonText", "Keep content");
        UIManager.put("OptionPane.yesButtonText", "Erase EPROM");
        // The dialog's keys do not reach the NKC; the dispatcher is turned on again after the key
        // events still pending, so the Enter that closed the dialog is not typed on the NKC either.
        Controller.disableKeyDispatcher();
        int result = JOptionPane.showConfirmDialog(this, "When the EPROM is erased, the entire buffer will be filled with the value 0xFF.", "Erase EPROM ?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
        // Only "Erase EPROM" erases the buffer. Choosing "Keep content" or closing the dialog
        // leaves the buffer and the label unchanged.
        if (result == JOptionPane.YES_OPTION) {
            promer.eraseEPROM();
            fileLabel.setText("Buffer is empty");
            fileLabel.setForeground(Color.BLACK);
        }
    };
        
    /**
     * On cancel, nothing is loaded and the label keeps its text. The dispatcher is re-enabled
     * after either choice.
     */
    ActionListener loadActionListener = actionEvent -> {
        File selectedFile;
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        // The chooser starts in NKCEmu/PROMER under the user's home directory.
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "PROMER"));
        fileChooser.setDialogTitle("Choose an EPROM image file to load");
        fileChooser.setMultiSelectionEnabled(false);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
            fileLabel.setText(selectedFile.getName());
            promer.loadEPROM(selectedFile);
        }
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    };

    ActionListener saveActionListener = actionEvent -> {
        Controller.disableKeyDispatcher();
        String userHome = System.getProperty("user.home");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(userHome + File.separator + "NKCEmu" + File.separator + "PROMER"));
        fileChooser.setDialogTitle("Specify a filename for EPROM image");
        int result = fileChooser.showSaveDialog(this);
        File selectedFile;
        if (result == JFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
            String fname = selectedFile.getAbsolutePath();
            // The suffix check ignores case. "rom" becomes "rom.BIN", while "rom.bin" is kept as
            // it is.
            if (!fname.toUpperCase().endsWith(".BIN")) {
                selectedFile = new File(fname + ".BIN");
            }
            fileLabel.setText(selectedFile.getName());
            promer.saveEPROM(selectedFile);
        }
        SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    };

    /**
     * Anzeige update
     */
    @Override
    public void updateDisplay() {

    }

    // LED Anzeige an/aus
    public void ledON() {
        // Turning both visibilities together keeps exactly one of the two overlapping pictures
        // shown.
        picLEDred.setVisible(true);
        picLEDgray.setVisible(false);
    }
    
    public void ledOFF() {
        picLEDred.setVisible(false);
        picLEDgray.setVisible(true);
    }
    
    /**
     * Returns the same label that the erase, load and save listeners write into.
     */
    public JLabel getFileLabel() {
        return fileLabel;
    }
    
    /**
     * The panel has no thread of its own, and its rate setting does nothing.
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
    public int getMinWidth() {return 512;};
    @Override
    public int getMaxWidth() {return 512;};
    @Override
    public int getAktWidth() {return getWidth();};
    @Override
    public int getMinHeight() {return 256;};
    @Override
    public int getMaxHeight() {return 256;};
    @Override
    public int getAktHeight() {return getHeight();};
}
