/*
 * Swing panel showing four floppy drives, A: to D:, with the image file name loaded in each, plus
 * buttons to load, eject and create disk image files, all handed to a FLO2 instance. Every button
 * reports to one shared listener, which dispatches on the action command string and then refreshes
 * the file-name labels from the FLO2. While a file chooser or the create dialog is open, the
 * controller's key dispatcher is switched off and is switched back on afterwards. The FLO2
 * reference must be set, by the constructor or setFLO2, before a button is used or updateDisplay
 * runs. The Frame methods report a fixed 512x256 size and have no thread.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FLO2_Frame extends JPanel implements Frame {

  // GUI Elements
  private JLabel picFLOPPY5;
  private JLabel picFLOPPY3;
  // Reference to floppy, for getting access to current floppy status
  private FLO2 flo;


  /**
   * Builds only the widgets; flo stays null until setFLO2 is called, and updateDisplay and every
   * button action dereference it.
   */
  public FLO2_Frame() {
    initUI();
  }

  /**
   * Chains to this() so the widgets exist before the drive reference is stored.
   */
  public FLO2_Frame(FLO2 flo) {
    this();
    this.flo = flo;
  }

  /**
   * One entry per drive: index 0-3 matches drives A: to D: and the digit at the end of the LOADn
   * and EJECTn commands.
   */
  private final JLabel[] DiskNameLabel = new JLabel[4];
  private final JLabel[] DiskFileLabel = new JLabel[4];
  private final JButton[] DiskLoadButton = new JButton[4];
  private final JButton[] DiskEjectButton = new JButton[4];
  private JButton createImageButton;

  private void initUI() {
    // Null layout: every component below is placed with explicit setLocation and setSize, so these
    // numbers alone decide the panel geometry.
    setLayout(null);
    setBackground(Color.WHITE);

    ImageIcon imgFloppy5 = new ImageIcon(getClass().getResource("/resources/images/floppy5.png"));
    // Scaled to 40x40 to match the size given to the label below.
    Image imgFloppy5Scaled = imgFloppy5.getImage().getScaledInstance(40, 40,  java.awt.Image.SCALE_SMOOTH);
    picFLOPPY5 = new JLabel(new ImageIcon(imgFloppy5Scaled));

    ImageIcon imgFloppy3 = new ImageIcon(getClass().getResource("/resources/images/floppy3.png"));
    Image imgFloppy3Scaled = imgFloppy3.getImage().getScaledInstance(40, 40,  java.awt.Image.SCALE_SMOOTH);
    picFLOPPY3 = new JLabel(new ImageIcon(imgFloppy3Scaled));
    
    picFLOPPY5.setLocation(5, 5);
    picFLOPPY5.setSize(40, 40);
    add(picFLOPPY5);
    
    picFLOPPY3.setLocation(50, 5);
    picFLOPPY3.setSize(40, 40);
    add(picFLOPPY3);

    createImageButton = new JButton("CREATE IMG FILE");
    createImageButton.setLocation(90, 5);
    createImageButton.setSize(128, 22);
    createImageButton.setFont(createImageButton.getFont().deriveFont(11f));
    createImageButton.setFocusable(false);
    createImageButton.setActionCommand("CREATE");
    createImageButton.addActionListener(listener);
    add(createImageButton);

    ImageIcon imgLoad = new ImageIcon(getClass().getResource("/resources/images/_open.png"));
    ImageIcon imgClose = new ImageIcon(getClass().getResource("/resources/images/_close.png"));

    // Rows start at y=55, and each following drive sits 22 pixels lower, so drive D: (i=3) is at
    // 55+3*22=121.
    int yposStart = 55;
    int rowHeight = 20;
    int rowDist = 22;
    int xposLabel = 5;
    int xposFile = 25;
    int xposLoad = 155;
    int xposEject = 185;
    
    for (int i = 0; i < 4; i++) {
      DiskNameLabel[i] = new JLabel();
      // 65+i gives the drive letter: i=0 gives 'A' and i=3 gives 'D'.
      DiskNameLabel[i].setText(String.valueOf((char)(65+i)) + ":");
      DiskNameLabel[i].setLocation(xposLabel, yposStart);
      DiskNameLabel[i].setSize(20, rowHeight);
      add(DiskNameLabel[i]);

      DiskFileLabel[i] = new JLabel();
      DiskFileLabel[i].setLocation(xposFile, yposStart);
      DiskFileLabel[i].setSize(125, rowHeight);
      add(DiskFileLabel[i]);
      
      DiskLoadButton[i] = new JButton();
      DiskLoadButton[i].setLocation(xposLoad, yposStart);
      DiskLoadButton[i].setSize(24,24);
      DiskLoadButton[i].setFocusable(false);
      // Drives 0 and 1 get the 5.25-inch tooltip and drives 2 and 3 the 8-inch one; only the
      // tooltip differs, and the load action is the same for all.
      if (i<2) {
        DiskLoadButton[i].setToolTipText("Insert 5.25\" disc (800 kB)");
      } else {
        DiskLoadButton[i].setToolTipText("Insert 8\" disc (250 kB)");
      }
      // The index is appended as one digit, which the listener reads back from the last character
      // of the command.
      DiskLoadButton[i].setActionCommand("LOAD"+i);
      DiskLoadButton[i].addActionListener(listener);
      DiskLoadButton[i].setIcon(imgLoad);
      add(DiskLoadButton[i]);

      DiskEjectButton[i] = new JButton();
      DiskEjectButton[i].setLocation(xposEject, yposStart);
      DiskEjectButton[i].setSize(24,24);
      DiskEjectButton[i].setFocusable(false);
      DiskEjectButton[i].setToolTipText("Eject disc");
      DiskEjectButton[i].setActionCommand("EJECT"+i);
      DiskEjectButton[i].addActionListener(listener);
      DiskEjectButton[i].setIcon(imgClose);
      add(DiskEjectButton[i]);
      yposStart += rowDist;
    }
  }

  /**
   * Copies the current image file name of each of the four drives from the FLO2 into the labels;
   * the listener calls it after every button action.
   */
  @Override
  public void updateDisplay() {
    for(int i=0; i<4; i++) {
      DiskFileLabel[i].setText(flo.getFileName(i));
    }
  }

  /**
   * Sets the tooltip of one drive's file-name label; drive must be 0-3 or the array access throws.
   */
  public void setToolTipText(int drive, String tooltip) {
    DiskFileLabel[drive].setToolTipText(tooltip);
  }
  
  /**
   * A field initialiser, so it is assigned before the constructor body calls initUI, and the
   * buttons receive a non-null listener.
   */
  ActionListener listener = (ActionEvent ae) -> {

    String command = ae.getActionCommand();
    
    if ("CREATE".equals(command)) {
      // Turned off before the modal dialog opens so keys typed into it are not passed on.
      Controller.disableKeyDispatcher();
      // The dialog is application-modal, so this call blocks until it closes and the dispatcher is
      // re-enabled only afterwards.
      showCreateImageDialog();
      // Queued after the key events still pending, so the Enter that closed the dialog is not typed
      // on the NKC.
      SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    }

    else if ("CREATE_OLD".equals(command)) {
      Controller.disableKeyDispatcher();
      
      String userHome = System.getProperty("user.home");
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setCurrentDirectory(new File(userHome+File.separator+"NKCEmu"+File.separator+"DISKS"));
      fileChooser.setDialogTitle("New Image file");
      
      int result = fileChooser.showSaveDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        String fname = selectedFile.getAbsolutePath();
        if (!fname.toUpperCase().endsWith(".IMG")) {
          selectedFile = new File(fname+".IMG");
        }
        flo.createImageFile(selectedFile, FLO2.DiskFormat.NKC_80);
      }
      
      SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    }

    else if (command.startsWith("LOAD")) {
      // Same key dispatcher handling as for CREATE, around the blocking open dialog.
      Controller.disableKeyDispatcher();
      
      String userHome = System.getProperty("user.home");
      JFileChooser fileChooser = new JFileChooser();
      // Browsing starts in the NKCEmu/DISKS folder under the user's home directory.
      fileChooser.setCurrentDirectory(new File(userHome+File.separator+"NKCEmu"+File.separator+"DISKS"));
      fileChooser.setDialogTitle("Load Image file");
      
      int result = fileChooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        // Takes the drive from the last character of the command, e.g. LOAD2 gives 2 (drive C:).
        int drive = Character.getNumericValue(command.charAt(command.length()-1));
        // Unlike creation, loading takes the chosen path as is and adds no .IMG suffix.
        flo.loadFile(selectedFile.getAbsolutePath(), drive);
      }
      
      SwingUtilities.invokeLater(Controller::enableKeyDispatcher);
    }
    
    else if (command.startsWith("EJECT")) {
      // Eject opens no dialog, so the key dispatcher is left alone.
      int drive = Character.getNumericValue(command.charAt(command.length()-1));
      flo.ejectDisk(drive);
    }
    
    // Runs for every command, including a cancelled chooser, so the labels show FLO2's state after
    // each action.
    this.updateDisplay();
  };
  
  /**
   * Recreated on each call of showCreateImageDialog; kept as fields so the key listener and the
   * Create handler can reach them.
   */
  private JDialog dialog;
  private JTextField fileNameField;
  private JButton saveButton;
  private JComboBox<String> selectionBox;
  
  /**
   * Builds and shows a modal dialog that asks for a disk format and a file name. It blocks until
   * the dialog closes and returns whatever text is then in the name field, whether or not an image
   * was created.
   */
  private String showCreateImageDialog() {
    
    // Dialog erstellen
    dialog = new JDialog();
    dialog.setLayout(new BorderLayout(10, 10));
    dialog.setResizable(false);
    dialog.setTitle("Create new disk image");
    // Application modality makes setVisible(true) at the end block the caller until dispose.
    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

    // GridBagLayout für die generischen Formelemente
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // Selection box
    gbc.gridx = 0;
    gbc.gridy = 0;
    mainPanel.add(new JLabel("Format"), gbc);
    selectionBox = new JComboBox<>();
    // The combo box holds descriptions, not enum values, in enum declaration order, so index 0 is
    // the first declared format.
    for (FLO2.DiskFormat format : FLO2.DiskFormat.values()) {
      selectionBox.addItem(format.getDescription());
    }
    selectionBox.setSelectedIndex(0);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    mainPanel.add(selectionBox, gbc);
    
    // Datei-Name-Feld
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0.0;
    mainPanel.add(new JLabel("Filename"), gbc);
    fileNameField = new JTextField(20);
    // Speichern-Button aktivieren/deaktivieren je nach Eingabe
    fileNameField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Re-checked on every key release; a name made only of spaces keeps Create disabled.
        saveButton.setEnabled(!fileNameField.getText().trim().isEmpty());
      }
    });
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    mainPanel.add(fileNameField, gbc);

    dialog.add(mainPanel, BorderLayout.CENTER);

    // Untere Leiste mit Buttons
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    // "Create"-Button
    saveButton = new JButton("Create");
    saveButton.setEnabled(false); // Anfangs deaktiviert
    saveButton.addActionListener(e -> {

      // Format
      String selectedOption = (String) selectionBox.getSelectedItem();
      // Used if no description matches. The loop maps the chosen text back to its enum, and if
      // several formats share a description the last one wins.
      FLO2.DiskFormat selectedFormat = FLO2.DiskFormat.NKC_80;
      for (FLO2.DiskFormat format : FLO2.DiskFormat.values()) {
        if (selectedOption.equals(format.getDescription())) {
         selectedFormat = format;
        }
      }

      // System.getProperty("user.home") liefert den Pfad zum HOME-Ordner, 
      // und File.separator sorgt für die korrekte Trenn-Slash im Dateisystem
      String fullPath = System.getProperty("user.home") + File.separator + "NKCEmu"+File.separator+"DISKS"+File.separator + fileNameField.getText();
      // The check is case-insensitive, so "disk.img" stays as typed while "disk" becomes
      // "disk.IMG".
      if (!fullPath.toUpperCase().endsWith(".IMG")) {
        fullPath += ".IMG";
      }
      File newImageFile = new File(fullPath);
      // An existing file is never overwritten: a message is shown and the dialog stays open for
      // another name.
      if (newImageFile.exists()) {
          JOptionPane.showMessageDialog(null, 
                "Image file already exists\n\n" + fullPath + "\n\nPlease choose a different filename.", 
                "Cannot create imafe file", 
                JOptionPane.INFORMATION_MESSAGE);
      } else {
        // The dialog closes only after the file was handed to FLO2 to be created.
        flo.createImageFile(newImageFile, selectedFormat);
        dialog.dispose();
      }
    });
    buttonPanel.add(saveButton);

    // "Abbrechen"-Button
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> {
      // Closing here makes setVisible return with no image created.
      dialog.dispose();
    });
    buttonPanel.add(cancelButton);

    dialog.add(buttonPanel, BorderLayout.SOUTH);

    // Dialog anzeigen
    dialog.pack();
    // Centred over the create button.
    dialog.setLocationRelativeTo(createImageButton);
    dialog.setVisible(true);
    
    // Reached only after dispose, because setVisible blocks under application modality.
    return fileNameField.getText();
  }
  
  /**
   * Replaces the drive reference used by updateDisplay and all button actions.
   */
  public void setFLO2(FLO2 flo) {
    this.flo = flo;
  }
  
// ----------------------------------------------------------------------------
// interface Frame
// ----------------------------------------------------------------------------

  @Override
  public void startThread() {
  }

  /**
   * There is no refresh thread to start or stop; the labels change only through updateDisplay.
   */
  @Override
  public void stopThread() {
  }

  @Override
  public void setFrameRate(int rate) {
    // nothing to do 
  }

  /**
   * Minimum and maximum are equal, so the panel is fixed at 512x256; the Akt values report the
   * actual component size.
   */
  @Override
  public int getMinWidth() {
    return 512;
  }

  @Override
  public int getMaxWidth() {
    return 512;
  }

  @Override
  public int getAktWidth() {
    return getWidth();
  }

  @Override
  public int getMinHeight() {
    return 256;
  }

  @Override
  public int getMaxHeight() {
    return 256;
  }

  @Override
  public int getAktHeight() {
    return getHeight();
  }
}
