package NKC;

/**
 * Compile-time switches, folder and file names, configuration keys and allowed values shared
 * across the emulator.
 */
public class Constants {

    // DEBUG DISPLAY STATUS
    public static final boolean DEBUG_STARTUP = true;
    /**
     * Flags are static final, so changing one needs a recompile; any code they guard is dropped
     * when the flag is false.
     */
    public static final boolean DEBUG_FLOPPY = false;

    // CTRL-R
    public static final boolean CTRLR_ENABLE_INJECT_TEXT = false;
    /**
     * Both injection switches are off, so the paths they guard stay inactive until set to true.
     */
    public static final boolean CTRLR_ENABLE_INJECT_FILE = false;
    
    // Trace
    public static final boolean TRACE_INDENT_LOG = true;
    public static final boolean TRACE_WHILE_RUNNING = true;

    // FOLDER AND FILE NAMES
    public static final String USER_DATA_FOLDER = "NKCEmu";
    public static final String CONFIG_FILES_FOLDER = "CONFIG";
    public static final String BOOT_IMAGES_FOLDER = "BOOT";
    public static final String ROM_IMAGES_FOLDER = "ROMS";
    public static final String FLO2_IMAGES_FOLDER = "DISKS";
    public static final String CAS_FILES_FOLDER = "CAS";
    public static final String PROMER_FILES_FOLDER = "PROMER";
    public static final String CENT_FILES_FOLDER = "CENT";

    /**
     * Extensions are upper case with the dot included, so comparisons must use the same case and
     * form.
     */
    public static final String CAS_FILES_EXTENSION = ".CAS";
    public static final String PROMER_FILES_EXTENSION = ".BIN";
    public static final String CENT_FILES_EXTENSION = ".TXT";
    public static final String DISKS_FILES_EXTENSION = ".IMG";    
    
    // TOP LEVEL CONFIG STORAGE KEY
    public static final String PREFS_KEY_LASTCONFIG = "LastConfiguration";

    // SETTINGS KEYS
    public static final String CONFIG_KEY_CPU      = "CPU";		// returns a String
    public static final String CONFIG_KEY_CLOCK    = "CLOCK";		// Expects an Integer < Max Clock
    public static final String CONFIG_KEY_MEMORY   = "MEMORY";		// Expects an Integer of valid page size
    public static final String CONFIG_KEY_BANKBOOT = "BANKBOOT";	// Expects two Integer, baseaddr, and mask
    public static final String CONFIG_KEY_KEY      = "KEY";			// Expects a single Integer, baseaddr
    public static final String CONFIG_KEY_KEYDIL   = "KEYSWITCH";	// Expects Integer <0x0FF to change DIL, or 0 disable it
    /**
     * Default switch pattern used when KEYSWITCH is not configured.
     */
    public static final int KEY_DIL_DEFAULT = 0xe7;					// DEFAULT DIL KEYSWITCH SETTING
    public static final String CONFIG_KEY_GDP64K   = "GDP64K";		// Expects an Integer representing baserow
    public static final String CONFIG_KEY_FLO2     = "FLO2"; 		// Holds Datastore and baseaddr
    public static final String CONFIG_KEY_PROMER   = "PROMER"; 		// Expects a read-only file in bin format, baseaddr
    public static final String CONFIG_KEY_CAS      = "CAS"; 	    // Expects a filename and baseaddr
    public static final String CONFIG_KEY_CENT     = "CENT"; 	    // Expects a filename and baseaddr
    public static final String CONFIG_KEY_UHR      = "UHR"; 	    // Expects a baseaddr and buffer
    public static final String CONFIG_KEY_IOE      = "IOE"; 	    // Expects a baseaddr and a list of port-numbers
    public static final String CONFIG_KEY_GDPFONT  = "GDPFONT";		// Loads a GDP character generator

    public static final String CONFIG_KEY_FRAMES = "FRAMES";		// Expects a comma-separted list of FLO2, CAS, PROMER, CENT, IOE, CPU or GDP64K
    
    public static final String CONFIG_KEY_ROM   = "ROM"; 			// Expects a start address, end address and filename
    public static final String CONFIG_KEY_RAM   = "RAM";			// Expects a start address, and end address
    public static final String CONFIG_KEY_BOOTROM  = "BOOTROM";		// Expects a start address, size, and filename
    public static final String CONFIG_KEY_BOOTRAM  = "BOOTRAM";		// Expects a start address, and size 

    public static final String CONFIG_KEY_PATCHBYTE    = "PATCHBYTE"; 		// Expects an address and a byte value
    public static final String CONFIG_KEY_PATCHWORD    = "PATCHWORD";
    public static final String CONFIG_KEY_PATCHLONG    = "PATCHLONG";
    public static final String CONFIG_KEY_PATCHNOP     = "PATCHNOP";
    public static final String CONFIG_KEY_PATCHBOOTBYTE    = "PATCHBOOTBYTE"; 	// Expects an address and a byte value
    public static final String CONFIG_KEY_PATCHBOOTWORD    = "PATCHBOOTWORD";
    public static final String CONFIG_KEY_PATCHBOOTLONG    = "PATCHBOOTLONG";
    public static final String CONFIG_KEY_PATCHBOOTNOP     = "PATCHBOOTNOP";
    public static final String CONFIG_KEY_KEYS  = "KEYS"; 			// Expects a string of key characters

    public static final String CONFIG_KEY_DISK  = "DISK"; 			// Expects a filename for loading a disk
    public static final String CONFIG_KEY_BP    = "BP"; 			// Expects an address for a fixed breakpoint
    
    public static final String CONFIG_KEY_NOAUTOSTART    = "NOAUTOSTART"; 		// No arguments
    

    // VALID VALUES
    public static final String VALID_CPU_TYPES = "68008|68000|Z80|Z80A|Z80B";
    /**
     * Memory sizes are listed as plain numbers, without a unit.
     */
    public static final String VALID_MEM_SIZES = "64|128|256|512|1024|2048";
    /**
     * Must cover every frame name that FRAMES may list.
     */
    public static final String VALID_FRAMES = "FLO2|CAS|PROMER|CENT|IOE|CPU|GDP64K";

    // GDP64K DEFAULT SETTINGS
    public static final int GDP64K_SCREEN_XRES = 2;		// Text zoom factor in X direction        
    public static final int GDP64K_SCREEN_YRES = 2;		// Text zoom factor in Y direction
    public static final String GDP64K_DEFAULT_FONT = "STANDARD"; // Name of default font to load at startup

}
