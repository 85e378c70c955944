/*
 * Builds the emulator's main window and drives the emulation from it. It validates the
 * configuration named in the user preferences, builds the menu and toolbar, activates the
 * configuration, lays out the device panels and the monitor window, and starts the emulation
 * unless the configuration sets the no-autostart key. The run, stop, reset and step methods keep
 * the running flag, the toolbar and the menu in step with the emulation calls. The monitor, trace,
 * hex editor and memory map windows are built on first show and kept in fields, which their close
 * methods clear again. A global key dispatcher turns host keystrokes and clipboard text into codes
 * for the emulated keyboard, and three inject methods copy text files into emulated memory
 * starting at 0x040000.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Frame;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Frame;
import NKC.hardware.CPU_Frame;
import NKC.hardware.CPU_Frame_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Frame;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Frame;
import NKC.hardware.GDP64K_Frame_Thread;
import NKC.hardware.GDP64K_Screen;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Frame;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Frame;
import NKC.hardware.UHR;
import NKC.hardware.Z80_Frame;
import NKC.hardware.Z80_Frame_Thread;
import NKC.memory.IOSpace;
import NKC.memory.MemorySpace;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Controller extends javax.swing.JFrame {

    /**
     * Per-user preference node for this package; its "LastConfiguration" key names the
     * configuration loaded at startup, and selectConfig rewrites it only after a new file has
     * passed validation.
     */
    protected Preferences prefs; 

    /**
     * Emulated parts that the rest of this class reads: gdp, key and CENT_Frame are tested for
     * null and their work is skipped when they are absent, while cpu, emu and mem are used with no
     * such test.
     */
    protected Config      config;
    protected NKC.Cpu     cpu;
    protected Emulation   emu;
    protected MemorySpace mem;
    protected IOSpace     io;
    protected BANKBOOT    bankboot;
    protected GDP64K      gdp;
    protected KEY         key;
    protected FLO2        flo;
    protected CAS         cas;
    protected PROMER      promer;
    protected CENT        cent;
    protected UHR         uhr;
    protected IOE         ioe;
    
    /**
     * Device panels shown in the main window; each one is created and placed by the matching add
     * method below.
     */
    public CPU_Frame     CPU_Frame;
    public Z80_Frame     Z80_Frame;
    public GDP64K_Frame  GDP_Frame;
    public FLO2_Frame    FLO2_Frame;
    public CAS_Frame     CAS_Frame;
    public PROMER_Frame  PROMER_Frame;
    public CENT_Frame    CENT_Frame;
    public IOE_Frame     IOE_Frame;    
    
    protected CPU_Frame_Thread     cpuFrameThread;
    protected Z80_Frame_Thread     z80FrameThread;
    protected GDP64K_Frame_Thread  gdpFrameThread;    
    
    /**
     * Folder "NKCEmu" in the user's home directory, which receives the editable user files that
     * copyResources writes.
     */
    protected Path appDataPath;     
    
    /**
     * Subfolders that are created under appDataPath on every start, before any resource is copied
     * into them.
     */
    String[] userFolders = {"ASM", "CONFIG", "BOOT", "ROMS", "DISKS", "PROMER", "CAS", "CENT"};
    
    /**
     * Static so that other windows can reach the same menu through getCommonMenu.
     */
    static Menu menu;
        /**
         * Built on the first showMonitorWindow call that has a GDP64K; screen_xres and screen_yres
         * are read only at that moment, so setGDPRes has to come earlier to change the size.
         */
        private GDP64K_Screen screen;
        private int screen_xres = Constants.GDP64K_SCREEN_XRES;
        private int screen_yres = Constants.GDP64K_SCREEN_YRES;
        /**
         * The trace, hex edit and memory map windows are static and stay null while closed; their
         * close methods reset them, so the next show call builds a new window.
         */
        private static Trace trace;
        private static HexEdit hexedit;
        private static MemMap memmap;
        
    /**
     * True while the emulation has been started through this class; updateToolbar reads it to
     * enable the step buttons and to pick the run or stop icon.
     */
    boolean running;
        private ImageIcon iconRun;
        private ImageIcon iconStop;
        private ImageIcon iconStepIn;
        private ImageIcon iconStepOut;
        private ImageIcon iconStepOver;
        private ImageIcon iconMonitor;
        private ImageIcon iconTrace;
        private ImageIcon iconHexEdit;
        private ImageIcon iconMemMap;
        private ImageIcon iconScreenA;
        private ImageIcon iconScreen1;
        private ImageIcon iconScreen2;
        private ImageIcon iconScreen3;
        private ImageIcon iconScreen4;
        private javax.swing.JComboBox<String> configDropdown;
        private javax.swing.JButton resetButton;
        private javax.swing.JButton runButton;
        private javax.swing.JButton stepInButton;
        private javax.swing.JButton stepOutButton;
        private javax.swing.JButton stepOverButton;
        private javax.swing.JToggleButton toggleScreen;
        private javax.swing.JToggleButton screenAuto;
        private javax.swing.JToggleButton screen1;
        private javax.swing.JToggleButton screen2;
        private javax.swing.JToggleButton screen3;
        private javax.swing.JToggleButton screen4;
        private javax.swing.JToggleButton toggleTrace;
        private javax.swing.JToggleButton toggleHexEdit;
        /**
         * Static because closeMemMap is static and must clear this button's selection.
         */
        private static javax.swing.JToggleButton toggleMemMap;
        private javax.swing.JButton injectButton;
        private javax.swing.JButton fileButton;         
        
        private javax.swing.JToolBar toolbar;    
    
    /**
     * X position for the next device panel. Each add method moves it past the panel it has just
     * placed, and arrangeWindows uses it as the minimum window width.
     */
    private int frameLeftPos = 10;
    private final int frameDistance = 10;
    private final int labelTopPos   = 40;
    private final int frameTopPos   = 60;  
    private final int frameHeight   =150;

    /**
     * Set while the META (Command) key is held down; it switches the arrow keys to a second set of
     * codes and enables pasting with V.
     */
    private boolean CommandModeActive = false;
    
    /**
     * About window, created once by showAboutDialog and kept for later calls.
     */
    protected static javax.swing.JFrame about;

    
    /**
     * The order of the steps matters. config must be set before initToolBar reads its file list.
     * The toolbar and menu must exist before arrangeWindows, updateToolbar and doRun use their
     * buttons. updateToolbar also needs cpu for its call level.
     */
    public Controller() {
        
        this.prefs = java.util.prefs.Preferences.userNodeForPackage(Controller.class);
        
        String userHome = System.getProperty("user.home");        
        this.appDataPath = Paths.get(userHome, "NKCEmu");
        System.out.println("Application Data Path: " + this.appDataPath.toString());
        
        // A failed copy is only printed, and startup goes on with whatever the user folders
        // already hold.
        try {
            copyResources();
        } catch (IOException ex) {
            System.out.println("### ERROR copyResources");
        }        
        
        String lastConfig = prefs.get("LastConfiguration", "DEFAULT");
        System.out.println("Configuration File   : " + lastConfig);  
        
        // The file is checked before it is stored in config, so a file with errors never becomes
        // active. Errors end the program; warnings let the user choose.
        Config testconfig = new Config(this);
        testconfig.readConfigFile(lastConfig);
        testconfig.analyseConfig();
        if (testconfig.hasErrors()) {
            Object[] options = { "Beenden" };
            JOptionPane.showOptionDialog(null, "Die Konfigurationsdatei " + lastConfig + " enthält schwerwiegende Fehler\n\n" 
                                       + testconfig.getErrorText() + "\nDie Emulation kann nicht gestartet werden.", 
                                         "NKC Emulator Konfigurationsfehler", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                                         null, options, options[0]);            
            System.exit(0);
        }
        if (testconfig.hasWarnings()) {
            Object[] options = { "Trotzdem starten", "Beenden" };
            int wahl = JOptionPane.showOptionDialog(null, "Die Konfigurationsdatei " + lastConfig + " enthält Warnungen\n\n" 
                                                  + testconfig.getWarnText() + "\nDie Emulation wird möglicherweise nicht funktionieren.", 
                                                    "NKC Emulator Konfigurationsfehler", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, 
                                                    null, options, options[1]);
            // Index 1 ("Beenden") exits. Index 0, or closing the dialog (which returns -1), goes
            // on with the warned configuration.
            if (wahl == 1) System.exit(0);
        }   
        this.config = testconfig;
        // Konfiguration fehlerfrei, lade sie
                    
        initFrame();
        initToolBar();

        config.activateConfig();     
        
        // only when a keyboard is configured
        if (key != null) {
            // The dispatcher is registered with the focus manager, so it sees key events for every
            // window of the application. The arrow-key branches of TDispatcher call key without a
            // null test and rely on the condition above.
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.addKeyEventDispatcher(new TDispatcher());
        }            
        
        // Runs after activateConfig, so frameLeftPos already spans all panels the configuration
        // added.
        arrangeWindows();
        updateToolbar();
        // started once the windows have their places, so a breakpoint's trace opens beside them
        if (!config.has(Constants.CONFIG_KEY_NOAUTOSTART)) doRun();
    }
    
    /**
     * Creates every user folder first, then copies each entry named in /resources/userfiles.txt.
     * Blank lines and lines starting with '*' are skipped; for example, a list made of a path, an
     * empty line and "* note" copies only the path.
     */
    private void copyResources() throws IOException {

        List<String> resourcePaths = loadResourceList("/resources/userfiles.txt");        
        for (String folder : userFolders) {
            Files.createDirectories(appDataPath.resolve(folder));
        }
        
        for (String resource : resourcePaths) {
            // The non-short-circuit | evaluates both tests, which is harmless here because
            // startsWith also works on blank strings.
            if (!(resource.isBlank() | resource.startsWith("*"))) {        
                copyResource(resource);
            }
        }
    }    
 
    /**
     * Returns every line of the list, blank and '*' lines included; copyResources does the
     * filtering.
     */
    private List<String> loadResourceList(String listFile) throws IOException {
        
        try (InputStream in = getClass().getResourceAsStream(listFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    /**
     * An entry whose resource stream reports zero available bytes is treated as a folder and
     * created. Any other entry is copied only when the target does not exist yet, so files the
     * user has changed under appDataPath survive each start.
     */
    private void copyResource(String resource) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/resources/user/" + resource)) {
            Path targetPath = appDataPath.resolve(resource);
            if (in.available() == 0) {
                Files.createDirectories(targetPath);
            }
            else {
                Files.createDirectories(targetPath.getParent());
                if (!Files.exists(targetPath)) {
                    Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);                
                }
            }
        }
    }    
    
    /**
     * AbsoluteLayout places the toolbar and panels at the coordinates given by initToolBar and the
     * add methods. The window is not resizable because arrangeWindows computes its size.
     */
    private void initFrame() {

        setTitle("NDR Klein Computer Emulation");           
        setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        setResizable(false);  
        setFocusable(true);
        addFocusListener(getFocusAdapter());        
        addWindowListener(getWindowAdapter());
        addComponentListener(getComponentAdapter());  
        
        // The menu must exist before doRun and the other run methods, which call menu.update.
        menu = new Menu(this);
        setJMenuBar(menu.getJMenuBar());
        
    }
    
    public static Menu getCommonMenu() {
        return menu;
    }

    /**
     * Puts the main window at the top-left of the screen and the monitor directly below it. Width
     * is the larger of frameLeftPos and the monitor width, or the toolbar's preferred width when
     * there is no monitor. Example: two panels 200 wide move frameLeftPos from 10 to 220 to 430,
     * so a monitor 512 wide gives a width of 512.
     */
    private void arrangeWindows() {
        
        // The monitor is hidden while the bounds change and shown again afterwards, directly
        // below this window (setBounds fires componentMoved only when the window really moves).
        showMonitorWindow(false);
        
        int widthCTRL;
        if (screen != null) {
            widthCTRL = Math.max(this.frameLeftPos, screen.getWidth());
        }
        else {
            widthCTRL = Math.max(this.frameLeftPos, this.toolbar.getPreferredSize().width);
        }
        
        // Height comes from a fresh IOE_Frame's getMaxHeight, not from the panels the
        // configuration added.
        int heightCTRL = new IOE_Frame().getMaxHeight();
        
        // On macOS, main moves the menu bar to the top of the screen. On other systems the toolbar
        // height is added to the window.
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
            heightCTRL += this.toolbar.getHeight();
        }
        this.setBounds(0, 0, widthCTRL, heightCTRL);
        if (screen != null) screen.setLocation(0, heightCTRL);
        
        showMonitorWindow(true); 
        
    }

    /**
     * Has an effect only before the monitor is built, since showMonitorWindow reads these values
     * once.
     */
    public void setGDPRes(int x, int y) {
        this.screen_xres = x;
        this.screen_yres = y;
    }
    
    /**
     * Returns at once without a GDP64K, leaving toggleScreen untouched. Otherwise the monitor is
     * built once, in dark grey and white, with a frame rate of 2, and its updating is started
     * once; later calls only change its visibility.
     */
    public void showMonitorWindow(boolean state) {
    
        if (gdp == null) return;
        if (screen == null) {
            screen = new GDP64K_Screen(gdp, screen_xres, screen_yres);
            screen.setBackgroundColor(java.awt.Color.DARK_GRAY);
            screen.setForegroundColor(java.awt.Color.WHITE);
            screen.setTitle("MONITOR");
            screen.setFrameRate(2);
            screen.startUpdate();   
        }
        screen.setVisible(state);
        // Frame.NORMAL restores the window if it was iconified.
        screen.setState(java.awt.Frame.NORMAL);    
        
        // Keeps the toolbar toggle in step when the window is shown or hidden from code rather
        // than from the button.
        this.toggleScreen.setSelected(state);
    }    

    /**
     * On first use the new trace window is registered with emu, so the emulation writes its trace
     * output there.
     */
    public void showTrace(boolean state) {

        if (trace == null) {
            trace = new Trace();
            trace.setController(this);
            emu.setTraceScreen(trace);
        }
        trace.setVisible(state);
        trace.setState(java.awt.Frame.NORMAL);    
        toggleTrace.setSelected(state);       
    }    
    
    /**
     * Drops the window, so the next showTrace call builds a new one and registers it with emu
     * again.
     */
    public void closeTrace() {
     
        trace = null;
        toggleTrace.setSelected(false);
    }
    
    public boolean isTraceVisible() {
        
        if (trace == null) return false;
        return trace.isVisible();
    }
    
    /**
     * The memory data is handed over only when the editor is built. The key dispatcher is switched
     * off even when the editor is hidden, and keystrokes stay away from the emulated keyboard
     * until the main window is activated again.
     */
    public void showHexEdit(boolean state) {
        
        if (hexedit == null) {
            hexedit = new HexEdit();
            hexedit.setController(this);
            hexedit.transferMemoryData(mem);
        }
        hexedit.getMainFrame().setVisible(state);
        hexedit.getMainFrame().setState(java.awt.Frame.NORMAL);
        toggleHexEdit.setSelected(state);   
        disableKeyDispatcher();
    }   
    
    public void closeHexEdit() {
     
        hexedit = null;
        this.toggleHexEdit.setSelected(false);
    } 
    
    public boolean isHexEditVisible() {
        
        if (hexedit == null) return false;
        return hexedit.getMainFrame().isVisible();
    }
    
    /**
     * Static so that callers without a Controller instance can test whether an editor exists.
     */
    public static boolean hexEditExists() {
        
        if (hexedit == null) return false;
        else return true;
    }    
    
    /**
     * The memory map gets mem once, when it is built.
     */
    public void showMemMap(boolean state) {
        if (memmap == null) {
            memmap = new MemMap(mem);
        }            
        memmap.setVisible(state);
        memmap.setState(java.awt.Frame.NORMAL);    
        toggleMemMap.setSelected(state);      
    }     
    
    /**
     * Static because the memory map window calls it without a Controller reference.
     */
    public static void closeMemMap() {
            
            memmap = null;
            toggleMemMap.setSelected(false);
    } 
    
    public boolean isMemMapVisible() {
        
        if (memmap == null) return false;
        return memmap.isVisible();      
    }
    
    
    private FocusListener getFocusAdapter() {
        return new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e) {
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                focusGainedEx();
            }
        };
    }

    /**
     * Refreshes the shared menu, then attaches its bar to this frame again. A Swing component has
     * one parent at a time, so this moves the bar back from any other frame that set it.
     */
    private void focusGainedEx() {
        menu.update();
        this.setJMenuBar(menu.getJMenuBar());
    }    
    
    /**
     * An iconified main window is restored at once, so it never stays minimized. Activating it
     * switches the key dispatcher back on after showHexEdit turned it off.
     */
    private WindowAdapter getWindowAdapter() {
        return new java.awt.event.WindowAdapter() {
            
            @Override
            public void windowIconified(WindowEvent we) {
                Controller.this.setState(java.awt.Frame.NORMAL);
            }
            
            @Override
            public void windowActivated(WindowEvent we) {
                enableKeyDispatcher();
            }
        };
    }
    
    /**
     * Keeps the monitor glued under the main window: for example, a main window at (100,50) with
     * height 300 puts the monitor at (100,350).
     */
    private ComponentAdapter getComponentAdapter() {
        return new java.awt.event.ComponentAdapter() {

            @Override
            public void componentMoved(ComponentEvent e) {
                if (screen != null) {
                    Point mainLoc = getLocation();
                    screen.setLocation(mainLoc.x, mainLoc.y + getHeight());
                }
            }       
        };
    }
    
    protected boolean isRunning() {
        return running;
    }
    
    protected final void doReset() {
        emu.reset();
    }
    
    /**
     * running is flipped inside the condition. In both branches the toolbar and menu are updated
     * before emu is told to start or stop.
     */
    protected final void toggleRun() {
        if ((running = !running)) {
            updateToolbar();
            menu.update();
            emu.startEmulation(); 
        }
        else {
            updateToolbar();
            menu.update();
            emu.stopEmulation(); 
        }
    }
    
    protected final void doRun() {
        running=true;
        updateToolbar();
        menu.update();
        emu.startEmulation();         
    }
    
    public final void doStop() {
        running=false;
        updateToolbar();
        menu.update();
        emu.stopEmulation();   
    }
    
    /**
     * Changes only the running flag and the UI; emu is not called here.
     */
    public final void doBreakpoint() {
        running=false;
        updateToolbar();
        menu.update();
    }    
    
    /**
     * The trace window is opened before the step so the step has somewhere to show. The toolbar is
     * refreshed afterwards so step-out reflects the new call level.
     */
    protected final void doStep() {
        showTrace(true);
        emu.singleStepIn();  
        updateToolbar();
    }   

    protected final void doStepOut() {
        showTrace(true);
        emu.singleStepOut();     
        updateToolbar();
    }    

    protected final void doStepOver() {
        showTrace(true);
        emu.singleStepOver();    
        updateToolbar();
    }    
    
    /**
     * Checks the chosen file the same way the constructor does. When the file is refused, the
     * dropdown is set back to the stored name; its listener sees that this name equals the stored
     * one and does nothing, so no loop arises. An accepted file is stored first and takes effect
     * only in the restarted process.
     */
    protected void selectConfig(String filename) {
       
        Config testconfig = new Config(this);
        testconfig.readConfigFile(filename);
        testconfig.analyseConfig();
        if (testconfig.hasErrors()) {
            Object[] options = { "OK" };
            JOptionPane.showOptionDialog(null, "Die gewählte Konfigurationsdatei enthält schwewiegende Fehler\n\n" 
                                       + testconfig.getErrorText() + "\nDie bisherige Konfiguration bleibt aktiv.", 
                                         "Fehler in Konfigurationsdatei", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                                         null, options, options[0]);
            String lastConfig = prefs.get("LastConfiguration", "DEFAULT");
            configDropdown.setSelectedItem(lastConfig);
            return;
        }
        if (testconfig.hasWarnings()) {
            Object[] options = { "Trotzdem aktivieren", "Abbruch" };
            int wahl = JOptionPane.showOptionDialog(null, "Die gewählte Konfigurationsdatei enthält Warnungen\n\n" 
                                                  + testconfig.getWarnText() + "\nDie Emulation wird möglicherweise nicht funktionieren.", 
                                                    "Warnungen in Konfigurationsdatei", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, 
                                                    null, options, options[1]);
            // "Trotzdem aktivieren" (index 0) goes on to the restart; "Abbruch" (index 1) or closing
            // the dialog keeps the current configuration.
            if (wahl != 0) {
                configDropdown.setSelectedItem(prefs.get("LastConfiguration", "DEFAULT"));
                return;
            }
        }   
        
        prefs.put("LastConfiguration", filename);
        restartApp();
    }

    /**
     * Starts a new JVM with this one's class path and Controller as the main class, then exits.
     * Other JVM options of this process are not passed on. If the start throws, only a message is
     * printed and this instance keeps running, while the preference may already name the new
     * configuration.
     */
    public static void restartApp() {
        
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + "/bin/java";
        String currentJar = System.getProperty("java.class.path");
        ProcessBuilder builder = new ProcessBuilder(javaBin, "-cp", currentJar, Controller.class.getName());
        // the new instance writes to this one's console; an unread pipe would block it once full
        builder.inheritIO();
        try {
            builder.start();
            System.exit(0);
        } 
        catch (IOException e) {
            System.err.println("Restart Failed");
        }        
    }      
    
    /**
     * Step-in and step-over are enabled whenever the emulation is stopped; step-out also needs a
     * CPU call level above 0. Example: stopped at level 0 gives grey, disabled step-out. Each
     * button's text colour follows its enabled state.
     */
    private void updateToolbar() {  
    
        int level = cpu.getCallLevel();
        stepInButton.setEnabled(!running);
        stepInButton.setForeground(running ? Color.GRAY : Color.BLACK);
        stepOutButton.setEnabled(!running & (level > 0)); 
        stepOutButton.setForeground(stepOutButton.isEnabled() ? Color.BLACK : Color.GRAY );
        stepOverButton.setEnabled(!running);
        stepOverButton.setForeground(running ? Color.GRAY : Color.BLACK);
                
        if (running){
            runButton.setToolTipText("Stop emulation");
            runButton.setIcon(iconStop);
        }
        else{
            runButton.setToolTipText("Start emulation");
            runButton.setIcon(iconRun);
        }
    }    
            
    /**
     * Must run before any toolbar button is built; initToolBar calls it first.
     */
    private void loadIcons() {

        iconRun       = new ImageIcon(getClass().getResource("/resources/images/_run.png"));
        iconStop      = new ImageIcon(getClass().getResource("/resources/images/_stop.png"));
        iconMonitor   = new ImageIcon(getClass().getResource("/resources/images/_monitor.png"));
        iconTrace     = new ImageIcon(getClass().getResource("/resources/images/_trace.png"));
        iconHexEdit   = new ImageIcon(getClass().getResource("/resources/images/_hexedit.png"));  
        iconMemMap    = new ImageIcon(getClass().getResource("/resources/images/_memmap.png"));  
        iconStepIn    = new ImageIcon(getClass().getResource("/resources/images/_stepin.png"));
        iconStepOut   = new ImageIcon(getClass().getResource("/resources/images/_stepout.png"));
        iconStepOver  = new ImageIcon(getClass().getResource("/resources/images/_stepover.png"));
        iconScreenA   = new ImageIcon(getClass().getResource("/resources/images/_screena.png"));
        iconScreen1   = new ImageIcon(getClass().getResource("/resources/images/_screen1.png"));
        iconScreen2   = new ImageIcon(getClass().getResource("/resources/images/_screen2.png"));
        iconScreen3   = new ImageIcon(getClass().getResource("/resources/images/_screen3.png"));
        iconScreen4   = new ImageIcon(getClass().getResource("/resources/images/_screen4.png"));
    }       
    
    /**
     * Builds the toolbar in display order: configuration dropdown, reset, run/stop, the three step
     * buttons, monitor and page buttons, then the trace, hex edit and memory map toggles. None of
     * the buttons takes keyboard focus away from the frame.
     */
    private void initToolBar() {
        
        loadIcons();
        
        toolbar = new javax.swing.JToolBar();  
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        toolbar.setBorderPainted(false);

        List<String> configFiles = config.getConfigFiles();
        
        String lastConfig = prefs.get("LastConfiguration", "DEFAULT");
        configDropdown = new javax.swing.JComboBox<>(configFiles.toArray(new String[0]));
        configDropdown.setFocusable(false);
        // The stored name is preselected, so the listener's comparison starts out equal.
        configDropdown.setSelectedItem(lastConfig); 
        configDropdown.setMaximumRowCount(20);
        // selectConfig runs only when the selection differs from the stored name, so code that
        // restores the stored name does not start it again.
        configDropdown.addActionListener((ActionEvent evt) -> {
            
            String selectedConfig = (String) configDropdown.getSelectedItem();
            String actualConfig = prefs.get("LastConfiguration", "DEFAULT");
            if (!selectedConfig.equals(actualConfig))  {
                selectConfig(selectedConfig);
            }          
        });
        toolbar.add(configDropdown);     
        
        toolbar.add(new javax.swing.JToolBar.Separator());      
        
        resetButton = new javax.swing.JButton(" RESET ");
        resetButton.setFont(new java.awt.Font("Lucida Grande", 0, 14)); 
        resetButton.setFocusPainted(false);
        resetButton.setFocusable(false);
        resetButton.addActionListener((ActionEvent evt) -> {
            // Calls emu.reset directly, leaving the running flag and the toolbar unchanged.
            emu.reset();
        });   
        toolbar.add(resetButton);   
        
        toolbar.add(new javax.swing.JToolBar.Separator());
        
        runButton = new javax.swing.JButton(iconRun);
        runButton.setFocusPainted(false);
        runButton.setFocusable(false);
        runButton.addActionListener((ActionEvent evt) -> {
            toggleRun();
        });
        toolbar.add(runButton);   

        toolbar.add(new javax.swing.JToolBar.Separator());    
                                   
        stepInButton = new javax.swing.JButton(iconStepIn);
        stepInButton.setToolTipText("STEP IN - Executes one instruction"); 
        stepInButton.setFocusPainted(false);
        stepInButton.setFocusable(false);  
        stepInButton.addActionListener((ActionEvent evt) -> {
            doStep();
        });
        toolbar.add(stepInButton);   
        
        stepOutButton = new javax.swing.JButton(iconStepOut);
        stepOutButton.setToolTipText("STEP OUT - Executes until end of subroutine");         
        stepOutButton.setFocusPainted(false);
        stepOutButton.setFocusable(false);  
        stepOutButton.addActionListener((ActionEvent evt) -> {
            doStepOut();
        });
        toolbar.add(stepOutButton);          

        stepOverButton = new javax.swing.JButton(iconStepOver);
        stepOverButton.setToolTipText("STEP OVER - Executes one instruction / subroutine"); 
        stepOverButton.setFocusPainted(false);
        stepOverButton.setFocusable(false);  
        stepOverButton.addActionListener((ActionEvent evt) -> {
            doStepOver();
        });
        toolbar.add(stepOverButton);          
        
        toolbar.add(new javax.swing.JToolBar.Separator());  
        
        toggleScreen = new javax.swing.JToggleButton(iconMonitor);
        toggleScreen.setToolTipText("Toggle monitor window visibility");         
        toggleScreen.setFocusPainted(false);
        toggleScreen.setFocusable(false); 
        toggleScreen.addActionListener((ActionEvent evt) -> {
            showMonitorWindow(toggleScreen.isSelected());
        });
        toolbar.add(toggleScreen);  
        
        screenAuto = new javax.swing.JToggleButton(iconScreenA);
        screenAuto.setToolTipText("Automatic display according to ReadPage of GDP64K");         
        screenAuto.setFocusPainted(false);
        screenAuto.setFocusable(false); 
        // Automatic page display is the selected mode at start.
        screenAuto.setSelected(true);
        screenAuto.addActionListener((ActionEvent evt) -> {
            fixScreen("AUTO");
        });
        toolbar.add(screenAuto);         
        
        screen1 = new javax.swing.JToggleButton(iconScreen1);
        screen1.setToolTipText("Lock Display to page 0 of GDP64K");         
        screen1.setFocusPainted(false);
        screen1.setFocusable(false); 
        screen1.addActionListener((ActionEvent evt) -> {
            fixScreen("1");
        });
        toolbar.add(screen1);  

        screen2 = new javax.swing.JToggleButton(iconScreen2);
        screen2.setToolTipText("Lock Display to page 1 of GDP64K");         
        screen2.setFocusPainted(false);
        screen2.setFocusable(false); 
        screen2.addActionListener((ActionEvent evt) -> {
            fixScreen("2");
        });
        toolbar.add(screen2);  

        screen3 = new javax.swing.JToggleButton(iconScreen3);
        screen3.setToolTipText("Lock Display to page 2 of GDP64K");         
        screen3.setFocusPainted(false);
        screen3.setFocusable(false); 
        screen3.addActionListener((ActionEvent evt) -> {
            fixScreen("3");
        });
        toolbar.add(screen3);  

        screen4 = new javax.swing.JToggleButton(iconScreen4);
        screen4.setToolTipText("Lock Display to page 3 of GDP64K");         
        screen4.setFocusPainted(false);
        screen4.setFocusable(false); 
        screen4.addActionListener((ActionEvent evt) -> {
            fixScreen("4");
        });
        toolbar.add(screen4); 
        
        toolbar.add(new javax.swing.JToolBar.Separator()); 
        
        toggleTrace = new javax.swing.JToggleButton(iconTrace);  
        toggleTrace.setToolTipText("Toggle trace window visibility"); 
        toggleTrace.setFocusPainted(false);
        toggleTrace.setFocusable(false); 
        toggleTrace.addActionListener((ActionEvent evt) -> {
            showTrace(toggleTrace.isSelected());
        });
        toolbar.add(toggleTrace);         
        
        toggleHexEdit = new javax.swing.JToggleButton(iconHexEdit); 
        toggleHexEdit.setToolTipText("Toggle HEX edit window visibility"); 
        toggleHexEdit.setFocusPainted(false);
        toggleHexEdit.setFocusable(false); 
        toggleHexEdit.addActionListener((ActionEvent evt) -> {
            showHexEdit(toggleHexEdit.isSelected());
        });
        toolbar.add(toggleHexEdit);    
        
        toggleMemMap = new javax.swing.JToggleButton(iconMemMap); 
        toggleMemMap.setToolTipText("Toggle memory map window visibility"); 
        toggleMemMap.setFocusPainted(false);
        toggleMemMap.setFocusable(false); 
        toggleMemMap.addActionListener((ActionEvent evt) -> {
            showMemMap(toggleMemMap.isSelected());
        });
        toolbar.add(toggleMemMap);          

        // The toolbar sits at the window's top-left corner in a fixed area 1000 wide and 30 high.
        getContentPane().add(toolbar, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 1000, 30));
                
    }
    
    /**
     * Clears all five page buttons, then selects the one for cmd and sets the GDP64K read base.
     * Page n starts at (n-1) × 16384; for example, "3" gives 32768. Without a GDP64K, or with an
     * unknown cmd, all buttons stay cleared and the read base is not changed.
     */
    private void fixScreen(String cmd) {

        screenAuto.setSelected(false);
        screen1.setSelected(false);
        screen2.setSelected(false);
        screen3.setSelected(false);
        screen4.setSelected(false);
        // without a GDP64K there is no page to lock
        if (gdp == null) return;

        switch (cmd) {
            case "AUTO" :   screenAuto.setSelected(true);
                            // -1 hands the page choice back to the GDP64K's ReadPage.
                            gdp.setReadBaseOverride(-1);
                            break;
            case "1"    :   screen1.setSelected(true);
                            gdp.setReadBaseOverride(0);
                            break;
            case "2"    :   screen2.setSelected(true);
                            gdp.setReadBaseOverride(16384);
                            break;
            case "3"    :   screen3.setSelected(true);
                            gdp.setReadBaseOverride(32768);
                            break;
            case "4"    :   screen4.setSelected(true);
                            gdp.setReadBaseOverride(49152);
                            break;
        }

    }
    
    /**
     * Adapter with the ActionEvent signature that a menu or button listener expects.
     */
    private void injectFileAction(ActionEvent evt) {
        injectFile();
    }
    
    private void injectTextAction(ActionEvent evt) {
        injectText();
    }
    
    /**
     * Copies the chosen file byte by byte into memory from 0x040000, writing 0x0D before every
     * 0x0A, then a 0x00 terminator. Example: the 3 bytes "A", LF, "B" become 41 0D 0A 42 00, so
     * length is 5.
     */
    private void injectFile() {

        int startaddr = 0x040000;
        int length = 0x00000000;
        int ptr = startaddr;
        int content;
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(""));
        fileChooser.setDialogTitle(String.format("Choose a file to inject at address 0x%05X",startaddr));
        fileChooser.setMultiSelectionEnabled(false);

        int result = fileChooser.showOpenDialog(Controller.this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try (FileInputStream fis = new FileInputStream(file)) {
                while ((content=fis.read()) != -1) {
                    if (content==0x0A) {
                        mem.internalWriteByte(ptr, 0x0D);
                        ptr++;
                        length++;
                    }
                    mem.internalWriteByte(ptr, content);
                    ptr++;
                    length++;
                }
                mem.internalWriteByte(ptr, 0x00);
                length++;
                // The length counts the inserted CRs and the terminator, and it is stored as a
                // long at 0x03fffc, the 4 bytes just below the start address.
                mem.internalWriteLong(0x03fffc, length);
                System.out.println(String.format("File Injected: Start=%06X  Len=%06X", startaddr, length));
            }
            catch (IOException e) {
                System.err.println("File Injection failed");
            }
        }
    }

    /**
     * Same conversion as injectFile, but it reads edit.txt from the working directory and writes
     * no length word.
     */
    private void injectText() {
        
        int startaddr = 0x040000;
        int length = 0x00000000;
        int ptr = startaddr;
        int content;
       
        File file = new File("edit.txt");
        try (FileInputStream fis = new FileInputStream(file)) {
            while ((content=fis.read()) != -1) {
                if (content==0x0A) {
                    mem.internalWriteByte(ptr, 0x0D);
                    ptr++;
                    length++;
                }                
                
                mem.internalWriteByte(ptr, content);
                ptr++;
                length++;
            }
            mem.internalWriteByte(ptr, 0x00);
            length++;
            System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", startaddr, length));
        }
        catch (IOException e) {
            System.err.println("Text Injection File not found");
        }
    }    
    
    /**
     * Reads edit.txt line by line. Empty lines and lines starting with '*' are dropped, text from
     * ';' onwards is cut, leading whitespace becomes one space and trailing whitespace is removed;
     * each kept line ends with LF only. Example: "  LD A,1 ; x" becomes " LD A,1", and "   ;c"
     * becomes an empty line.
     */
    protected void injectPlain() {
        
        int ptr = 0x040000;

        String fileName = "edit.txt";
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("*")) {
                    int semicolonIndex = line.indexOf(";");
                    if (semicolonIndex != -1) {
                        line = line.substring(0, semicolonIndex);
                    }
                    line = line.replaceAll("^\\s+", " ").replaceAll("\\s+$", "");
                    content.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading File EDIT.TXT");
        }
        // Each char goes to memory as its int value through internalWriteByte.
        for (int i=0; i < content.length(); i++) {
            mem.internalWriteByte(ptr+i, content.charAt(i));
        }
        // The terminator is written even when reading failed, so empty content leaves a single 0
        // at 0x040000.
        mem.internalWriteByte(ptr+content.length(), 0);
        System.out.println(String.format("Text Injected: Start=%06X  Len=%06X", ptr, content.length()+1));        
    }
    
    /**
     * Places the label at y 40 and the panel at y 60, height 150, at the current x, then moves x
     * past the panel plus 10. Example: the first panel, 300 wide, lands at x 10 and the next one
     * at x 320.
     */
    protected void addCPU_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1)); 
        CPU_Frame = new CPU_Frame();
        this.getContentPane().add(CPU_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;     
    }

    /**
     * Same placement as addCPU_Frame; sets the public Z80_Frame field.
     */
    protected void addZ80_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        Z80_Frame = new Z80_Frame();
        this.getContentPane().add(Z80_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight));    

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;     
    }   
    
    /**
     * Same placement as addCPU_Frame; sets GDP_Frame.
     */
    protected void addGDP64K_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        GDP_Frame = new GDP64K_Frame();
        this.getContentPane().add(GDP_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight));    

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }     

    /**
     * Same placement as addCPU_Frame; sets FLO2_Frame.
     */
    protected void addFLO2_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        FLO2_Frame = new FLO2_Frame();
        this.getContentPane().add(FLO2_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }       
    
    /**
     * Same placement as addCPU_Frame; sets PROMER_Frame.
     */
    protected void addPROMER_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        PROMER_Frame = new PROMER_Frame();
        this.getContentPane().add(PROMER_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }      
    
    /**
     * Same placement as addCPU_Frame; sets CAS_Frame.
     */
    protected void addCAS_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        CAS_Frame = new CAS_Frame();
        this.getContentPane().add(CAS_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }   
    
    /**
     * Same placement as addCPU_Frame; sets CENT_Frame, which TDispatcher uses for Ctrl+P.
     */
    protected void addCENT_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        CENT_Frame = new CENT_Frame();
        this.getContentPane().add(CENT_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }     
    
    /**
     * Same placement as addCPU_Frame; sets IOE_Frame.
     */
    protected void addIOE_Frame(String labelText, int width) {
        
        javax.swing.JLabel label = new javax.swing.JLabel(labelText);
        this.getContentPane().add(label, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, labelTopPos, -1, -1));
        IOE_Frame = new IOE_Frame();
        this.getContentPane().add(IOE_Frame, new org.netbeans.lib.awtextra.AbsoluteConstraints(this.frameLeftPos, frameTopPos, width, frameHeight)); 

        this.frameLeftPos = this.frameLeftPos + width + this.frameDistance;         
    }     
    
        /**
         * Static switch shared by every dispatcher. While it is false, TDispatcher passes every
         * event through untouched.
         */
        private static boolean KeyDispatcherEnabled = true;

        public static void disableKeyDispatcher() {
            NKC.Controller.KeyDispatcherEnabled = false;
        }    

        public static void enableKeyDispatcher() {
            NKC.Controller.KeyDispatcherEnabled = true;        
        }

        /**
         * Always returns false, so every event still reaches the focused component; events it
         * handled are marked with consume. Pressed, released and typed events are each handled in
         * their own block.
         */
        private class TDispatcher implements KeyEventDispatcher {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {

                if (!NKC.Controller.KeyDispatcherEnabled) return false;
                  
                if (e.getID() == KeyEvent.KEY_RELEASED) {
                    int keycode = e.getKeyCode();
                    // Releasing META ends command mode.
                    if (keycode == KeyEvent.VK_META) {
                        CommandModeActive = false;
                    }
                }
                
                if (e.getID() == KeyEvent.KEY_PRESSED) {                   
                    int keycode = e.getKeyCode();
                    if (keycode == KeyEvent.VK_UNDEFINED) return false;
                    
                    // Pressing META only starts command mode; nothing is sent to the keyboard.
                    if (keycode == KeyEvent.VK_META) {
                        CommandModeActive = true;
                        return false;
                    }
                    
                    // Ctrl+P toggles the printer panel's Ctrl-P state and processing goes on, so
                    // the typed character still reaches key.
                    if (((keycode == KeyEvent.VK_P) & (e.isControlDown())) & (CENT_Frame != null)) {
                        CENT_Frame.toggleCtrlP();
                    }

                    if (!NKC.Controller.this.CommandModeActive) {
                        // Normal mode: each arrow key sends one fixed code, and Escape sends 0x0b
                        // followed by 'X'. Any other key is left for the typed-event block.
                        switch (keycode) {
                            case KeyEvent.VK_UP    : e.consume(); key.storeNewKey(0x05); return false;
                            case KeyEvent.VK_RIGHT : e.consume(); key.storeNewKey(0x04); return false;
                            case KeyEvent.VK_DOWN  : e.consume(); key.storeNewKey(0x18); return false;
                            case KeyEvent.VK_LEFT  : e.consume(); key.storeNewKey(0x13); return false;
                            case KeyEvent.VK_ESCAPE: e.consume(); key.storeNewKey(0x0b); key.storeNewKey('X'); return false;
                            default: break;
                        }
                    }
                    else {
                        // Command mode: the arrows send a second set of codes, and Command+V
                        // pastes the clipboard.
                        switch (keycode) {
                            case KeyEvent.VK_UP    : e.consume(); key.storeNewKey(0x18); return false;
                            case KeyEvent.VK_RIGHT : e.consume(); key.storeNewKey(0x06); return false;
                            case KeyEvent.VK_DOWN  : e.consume(); key.storeNewKey(0x03); return false;
                            case KeyEvent.VK_LEFT  : e.consume(); key.storeNewKey(0x01); return false;
                            case KeyEvent.VK_V     : e.consume(); pasteClipboard();      return false;
                            default: break;
                        }                        
                    }
                }
                
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    // The cast keeps only the low 8 bits and sign-extends them: 'ä' (U+00E4)
                    // becomes -28, and '€' (U+20AC) becomes 0xAC, that is -84.
                    int ch = (byte)e.getKeyChar();
                    boolean ctrl = e.isControlDown();
                    // VK_ENTER equals 10, so a typed LF without Ctrl is sent as 0x0D. With Ctrl
                    // held, the else branch sends 10 unchanged.
                    if (   (ch == KeyEvent.VK_ENTER) 
                         & (!ctrl) ) {
                        if (key!=null) {
                            key.storeNewKey(0x0d);
                            e.consume();
                        }
                    }
                    else {
                        if (key!=null) {
                            key.storeNewKey(ch);                    
                            e.consume();
                        }
                    }
                }
                    
                return false;
               
            }
        }            
               
        /**
         * Feeds clipboard text to the keyboard, turning line ends into 0x0D. CR LF becomes a space
         * followed by 0x0D, and a lone CR or LF followed by another character becomes 0x0D; a CR
         * or LF followed by another CR or LF is sent raw. Example: "A\r\nB" sends 'A', ' ', 0x0D,
         * 'B'.
         */
        protected void pasteClipboard() {

            String clp = ClipboardHandler.getClipboardContents();
            // Needed because the final step reads charAt(length-1).
            if (clp.isEmpty()) return;
            for (int i=0; i < clp.length()-1; i++) {
                char ch1 = clp.charAt(i);
                char ch2 = clp.charAt(i+1);
                if ((ch1 == '\r') & (ch2 == '\n')) {
                    key.storeNewKey(' ');
                    key.storeNewKey(0x0d);
                    i++;
                }
                else if ((ch1 == '\n') & (ch2 != '\n') & (ch2 != '\r')) key.storeNewKey(0x0d);
                else if ((ch1 == '\r') & (ch2 != '\n') & (ch2 != '\r')) key.storeNewKey(0x0d);
                else key.storeNewKey(ch1);
            }
            // The last character is sent as is, because the loop never reaches it, so a trailing
            // single CR or LF stays raw; a final CR LF pair was already sent by the loop.
            if (!clp.endsWith("\r\n")) key.storeNewKey(clp.charAt(clp.length()-1));
        }     
        
    /**
     * The macOS properties are set before any window exists. Nimbus is used when it is installed,
     * and a failure to set it is only logged. The Controller is built on the event thread, and on
     * macOS the About menu entry is tied to showAboutDialog.
     */
    public static void main(String args[]) {
        
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", "NKC Emulator");
        
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
        }
    
        java.awt.EventQueue.invokeLater(() -> {
            new Controller().setVisible(true);
        });

        if (System.getProperty("os.name").toLowerCase().contains("mac")) {                 
            if (Desktop.isDesktopSupported()) {                  
                Desktop desktop = Desktop.getDesktop();                  
                desktop.setAboutHandler(e -> showAboutDialog());                   
            }         
        }
    }

    /**
     * The window is built once and kept in the static field; later calls make that same window
     * visible again.
     */
    protected static void showAboutDialog() {
        if (about == null) {
    	    about = new About(); 
            about.setAlwaysOnTop(true);
        }
        else {
            about.setVisible(true);
        }
    }
        
}
