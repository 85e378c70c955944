/*
 * Turns a configuration file into a running emulation in three steps that must be called in order.
 * readConfigFile splits each line into an entry of key and arguments and keeps its line number.
 * analyseConfig checks the entries and collects messages in the errors and warnings builders.
 * activateConfig relies on a configuration without errors: it builds the CPU, memory, I/O space
 * and Emulation, hands them to the controller, and then makes several passes over the same
 * entries. Those passes map memory first, then create cards, then apply settings, patches and
 * breakpoints, then open panels, and finally load disks and keys before a reset.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CENT;
import NKC.hardware.FLO2;
import NKC.hardware.GDP64K;
import NKC.hardware.IOE;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.UHR;
import NKC.memory.IOSpace;
import NKC.memory.MemorySpace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m68k.impl.m68kCore;

import z80.Z80A;
import z80.Z80B;

/**
 * Reads a configuration file from ~/NKCEmu/CONFIG, checks it, and builds the emulation from it:
 * memory, CPU, cards, patches and panels. Each line is a key followed by its arguments, separated by
 * blanks or commas; lines starting with '*', '#' or '//' are comments.
 */
public class Config {

    /**
     * Keys that create a card in activateConfig. A card line takes at most an optional base
     * address, and only PROMER and CAS may also name a file. A key in neither list is reported as
     * unknown.
     */
    private static final List<String> CARD_KEYS = Arrays.asList(Constants.CONFIG_KEY_BANKBOOT, Constants.CONFIG_KEY_KEY,
            Constants.CONFIG_KEY_GDP64K, Constants.CONFIG_KEY_FLO2, Constants.CONFIG_KEY_PROMER, Constants.CONFIG_KEY_CAS,
            Constants.CONFIG_KEY_CENT, Constants.CONFIG_KEY_UHR, Constants.CONFIG_KEY_IOE);
    private static final List<String> OTHER_KEYS = Arrays.asList(Constants.CONFIG_KEY_CPU, Constants.CONFIG_KEY_CLOCK,
            Constants.CONFIG_KEY_MEMORY, Constants.CONFIG_KEY_KEYDIL, Constants.CONFIG_KEY_GDPFONT, Constants.CONFIG_KEY_FRAMES,
            Constants.CONFIG_KEY_ROM, Constants.CONFIG_KEY_RAM, Constants.CONFIG_KEY_BOOTROM, Constants.CONFIG_KEY_BOOTRAM,
            Constants.CONFIG_KEY_PATCHBYTE, Constants.CONFIG_KEY_PATCHWORD, Constants.CONFIG_KEY_PATCHLONG, Constants.CONFIG_KEY_PATCHNOP,
            Constants.CONFIG_KEY_PATCHBOOTBYTE, Constants.CONFIG_KEY_PATCHBOOTWORD, Constants.CONFIG_KEY_PATCHBOOTLONG,
            Constants.CONFIG_KEY_PATCHBOOTNOP, Constants.CONFIG_KEY_KEYS, Constants.CONFIG_KEY_DISK, Constants.CONFIG_KEY_BP,
            Constants.CONFIG_KEY_NOAUTOSTART);

    /**
     * Receives the CPU, memory, I/O space, emulation, cards and panels that activateConfig builds.
     */
    private final Controller controller;
    /**
     * Root for every file the configuration names: configs, ROM and boot images, PROMER and CAS
     * files, disks and fonts.
     */
    private final Path userPath = Paths.get(System.getProperty("user.home"), Constants.USER_DATA_FOLDER);
    // one entry a line: the key, then its arguments
    private final List<String[]> entries = new ArrayList<>();
    /**
     * Runs parallel to entries, index for index, and holds the 1-based line in the file so that
     * messages point at the right line.
     */
    private final List<Integer> lineNumbers = new ArrayList<>();
    /**
     * One message per line, each ending in a newline; any text here makes hasErrors true.
     */
    private final StringBuilder errors = new StringBuilder();
    /**
     * Missing files and fonts land here, apart from errors.
     */
    private final StringBuilder warnings = new StringBuilder();

    public Config(Controller control) {
        controller = control;
    }

    /**
     * Appends to entries and never clears them, so reading twice accumulates both files. A read
     * failure becomes an error message instead of an exception, and the lines read before it are
     * kept.
     */
    public void readConfigFile(String name) {
        File file = userPath.resolve(Constants.CONFIG_FILES_FOLDER).resolve(name).toFile();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Counts every physical line, including the blank and comment lines skipped below.
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                // The test runs after trim, so indented comment lines are skipped as well.
                if (line.isEmpty() || line.startsWith("*") || line.startsWith("#") || line.startsWith("//")) continue;
                // The limit of 2 splits only at the first run of blanks: the key, and everything
                // after it.
                String[] parts = line.split("\\s+", 2);
                // Keys are upper-cased and so match in any case, while arguments keep their case
                // because file names depend on it.
                String key = parts[0].toUpperCase();
                String rest = parts.length > 1 ? parts[1].trim() : "";
                // KEYS keeps its text as it is, blanks included
                String[] args = key.equals(Constants.CONFIG_KEY_KEYS) ? new String[] {rest}
                        : (rest.isEmpty() ? new String[0] : rest.split("[\\s,]+"));
                // The layout is {key, arg1, arg2, ...}; "rom 0,8000h boot.bin" becomes {"ROM",
                // "0", "8000h", "boot.bin"}. An empty rest yields no arguments, because splitting
                // "" would give one empty string.
                String[] entry = new String[args.length + 1];
                entry[0] = key;
                System.arraycopy(args, 0, entry, 1, args.length);
                entries.add(entry);
                lineNumbers.add(number);
            }
        } catch (IOException e) {
            // Only the unreadable file is reported; entries from earlier files stay.
            errors.append("Datei nicht lesbar: ").append(file).append('\n');
        }
    }

    /**
     * Appends every problem it finds instead of stopping at the first, so one run lists them all.
     * It can be called only once per reading, since a second call would repeat the messages.
     */
    public void analyseConfig() {
        // first() ignores a CPU or MEMORY line that has no argument, so such a line counts as
        // missing.
        String cpu = first(Constants.CONFIG_KEY_CPU);
        String memory = first(Constants.CONFIG_KEY_MEMORY);
        // The CPU name is upper-cased before the regex test; the memory size is matched as
        // written.
        if (cpu == null) errors.append("Kein CPU-Eintrag\n");
        else if (!cpu.toUpperCase().matches(Constants.VALID_CPU_TYPES)) errors.append("Unbekannte CPU: ").append(cpu).append('\n');
        if (memory == null) errors.append("Kein MEMORY-Eintrag\n");
        else if (!memory.matches(Constants.VALID_MEM_SIZES)) errors.append("Ungültige Speichergröße: ").append(memory).append('\n');

        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            String where = "Zeile " + lineNumbers.get(i) + ": ";
            String key = e[0];
            // An unknown key skips all further checks on its line.
            if (!CARD_KEYS.contains(key) && !OTHER_KEYS.contains(key)) {
                errors.append(where).append("Unbekannter Schlüssel ").append(key).append('\n');
                continue;
            }
            // Only the leading arguments must be numbers; extra arguments pass this test.
            int numbers = numbersExpected(key);
            // e.length - 1 is the number of arguments, because e[0] is the key.
            if (e.length - 1 < numbers) {
                errors.append(where).append(key).append(" erwartet ").append(numbers).append(" Zahlen\n");
                continue;
            }
            for (int a = 1; a <= numbers; a++) {
                if (parseNumber(e[a]) == null) errors.append(where).append("Keine Zahl: ").append(e[a]).append('\n');
            }
            // A frame name must also be a key present in the file, so FRAMES GDP64K needs a GDP64K
            // line; CPU is the one exception.
            if (key.equals(Constants.CONFIG_KEY_FRAMES)) {
                for (int a = 1; a < e.length; a++) {
                    String frame = e[a].toUpperCase();
                    if (!frame.matches(Constants.VALID_FRAMES)) errors.append(where).append("Unbekannter Frame: ").append(e[a]).append('\n');
                    else if (!frame.equals("CPU") && !has(frame)) errors.append(where).append("Frame ").append(frame).append(" ohne Karte\n");
                }
            }
            // ROM and BOOTROM need a fourth element, the image file, after the start and length.
            if ((key.equals(Constants.CONFIG_KEY_ROM) || key.equals(Constants.CONFIG_KEY_BOOTROM)) && e.length < 4) errors.append(where).append(key).append(" ohne Datei\n");
            // The optional second argument, the NOP count, is not covered by numbersExpected and
            // is checked here.
            if ((key.equals(Constants.CONFIG_KEY_PATCHNOP) || key.equals(Constants.CONFIG_KEY_PATCHBOOTNOP)) && e.length > 2 && parseNumber(e[2]) == null) errors.append(where).append("Keine Zahl: ").append(e[2]).append('\n');
            // A missing image is only a warning here.
            if (key.equals(Constants.CONFIG_KEY_ROM) && e.length > 3) checkFile(where, Constants.ROM_IMAGES_FOLDER, e[3]);
            if (key.equals(Constants.CONFIG_KEY_BOOTROM) && e.length > 3) checkFile(where, Constants.BOOT_IMAGES_FOLDER, e[3]);
            // For DISK the last argument is the file, looked up directly under userPath.
            if (key.equals(Constants.CONFIG_KEY_DISK)) checkFile(where, "", e[e.length - 1]);
            // For PROMER and CAS the file is the first argument that is not a number, and it is
            // looked up in the folder of that card.
            if ((key.equals(Constants.CONFIG_KEY_PROMER) || key.equals(Constants.CONFIG_KEY_CAS)) && fileArgument(e) != null) {
                checkFile(where, key.equals(Constants.CONFIG_KEY_CAS) ? Constants.CAS_FILES_FOLDER : Constants.PROMER_FILES_FOLDER, fileArgument(e));
            }
            // A font is looked for as NAME.FNT in the config folder and then as a classpath
            // resource. Only when both fail is there a warning.
            if (key.equals(Constants.CONFIG_KEY_GDPFONT) && e.length > 1 && !userPath.resolve(Constants.CONFIG_FILES_FOLDER).resolve(e[1] + ".FNT").toFile().exists()
                    && Config.class.getResource("/resources/fonts/" + e[1] + ".FNT") == null) {
                warnings.append(where).append("Zeichensatz nicht gefunden: ").append(e[1]).append('\n');
            }
            // only the PROMER and CAS lines take a file besides their base address
            if (CARD_KEYS.contains(key) && fileArgument(e) != null && !key.equals(Constants.CONFIG_KEY_PROMER) && !key.equals(Constants.CONFIG_KEY_CAS)) {
                // On other card lines a non-number can only be a mistyped base address.
                errors.append(where).append("Keine Zahl: ").append(fileArgument(e)).append('\n');
            }
        }
        // these cards update their panel themselves
        for (String card : new String[] {Constants.CONFIG_KEY_IOE, Constants.CONFIG_KEY_FLO2}) {
            // framesList upper-cases its names, so the comparison with the card key matches
            // whatever case FRAMES used.
            if (has(card) && !framesList().contains(card)) errors.append(card).append(" braucht den Frame ").append(card).append(" in FRAMES\n");
        }
        // activateConfig uses controller.flo, controller.key and controller.gdp for these lines,
        // and without the card they would still be null.
        if (has(Constants.CONFIG_KEY_DISK) && !has(Constants.CONFIG_KEY_FLO2)) errors.append("DISK braucht FLO2\n");
        if ((has(Constants.CONFIG_KEY_KEYS) || has(Constants.CONFIG_KEY_KEYDIL)) && !has(Constants.CONFIG_KEY_KEY)) errors.append("KEYS und KEYSWITCH brauchen KEY\n");
        if (has(Constants.CONFIG_KEY_GDPFONT) && !has(Constants.CONFIG_KEY_GDP64K)) errors.append("GDPFONT braucht GDP64K\n");
    }

    /**
     * True as soon as any error message was added.
     */
    public boolean hasErrors() {
        return errors.length() > 0;
    }

    public String getErrorText() {
        return errors.toString();
    }

    public boolean hasWarnings() {
        return warnings.length() > 0;
    }

    public String getWarnText() {
        return warnings.toString();
    }

    /**
     * Assumes analyseConfig found no errors: a missing CPU or MEMORY line, or a non-number where
     * number() is used, ends in a NullPointerException. Each later pass depends on objects made by
     * the earlier ones.
     */
    public void activateConfig() {
        String type = first(Constants.CONFIG_KEY_CPU).toUpperCase();
        // The memory size comes from the first MEMORY argument, parsed like any other number, so
        // 0x100000 and 100000h give the same size.
        MemorySpace mem = new MemorySpace(parseNumber(first(Constants.CONFIG_KEY_MEMORY)));
        Cpu cpu;
        // Z80 and Z80A both give a Z80A. Any other type is parsed as a decimal int for m68kCore,
        // so CPU 68000 becomes m68kCore(68000).
        switch (type) {
            case "Z80B": cpu = new Z80B(); break;
            case "Z80":
            case "Z80A": cpu = new Z80A(); break;
            default:     cpu = new m68kCore(Integer.parseInt(type)); break;
        }
        // Without CLOCK the CPU keeps the frequency it starts with.
        if (has(Constants.CONFIG_KEY_CLOCK)) cpu.setFrequency(parseNumber(first(Constants.CONFIG_KEY_CLOCK)));
        IOSpace io = null;
        // Only CPUs with ports get a 256-port I/O space; for the others io stays null and is
        // passed on as null.
        if (cpu.hasPorts()) {
            io = new IOSpace(256);
            cpu.setInOutSpace(io);
        }
        Emulation emu = new Emulation(cpu, mem, io, controller);
        controller.cpu = cpu;
        controller.mem = mem;
        controller.io = io;
        controller.emu = emu;

        // Memory pass, in file order. RAM and ROM hand over start and length as given. The boot
        // versions turn them into an inclusive end: start E000h with length 2000h ends at FFFFh.
        for (String[] e : entries) {
            switch (e[0]) {
                case Constants.CONFIG_KEY_RAM:     emu.attachRAM(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_ROM:     emu.attachROM(number(e, 1), number(e, 2), e[3]); break;
                case Constants.CONFIG_KEY_BOOTROM: mem.setBootROM(number(e, 1), number(e, 1) + number(e, 2) - 1, e[3]); break;
                case Constants.CONFIG_KEY_BOOTRAM: mem.setBootRAM(number(e, 1), number(e, 1) + number(e, 2) - 1); break;
                default: break;
            }
        }
        // the cards come after the memory, so that their addresses are not mapped over
        for (String[] e : entries) {
            // The first argument is the base only if it parses; otherwise null selects the attach
            // overload without an address. PROMER with only a file therefore gets the default
            // base.
            Integer base = e.length > 1 ? parseNumber(e[1]) : null;
            switch (e[0]) {
                case Constants.CONFIG_KEY_BANKBOOT:
                    controller.bankboot = new BANKBOOT(controller, mem);
                    if (base == null) emu.attachBANKBOOT(controller.bankboot); else emu.attachBANKBOOT(controller.bankboot, base);
                    break;
                case Constants.CONFIG_KEY_KEY:
                    controller.key = new KEY(controller);
                    if (base == null) emu.attachKEY(controller.key); else emu.attachKEY(controller.key, base);
                    break;
                case Constants.CONFIG_KEY_GDP64K:
                    controller.gdp = new GDP64K(controller);
                    if (base == null) emu.attachGDP(controller.gdp); else emu.attachGDP(controller.gdp, base);
                    break;
                case Constants.CONFIG_KEY_FLO2:
                    controller.flo = new FLO2(controller);
                    if (base == null) emu.attachFLO2(controller.flo); else emu.attachFLO2(controller.flo, base);
                    break;
                case Constants.CONFIG_KEY_PROMER:
                    controller.promer = new PROMER(controller);
                    if (base == null) emu.attachPROMER(controller.promer); else emu.attachPROMER(controller.promer, base);
                    // The EPROM file is loaded only after the card is attached.
                    if (fileArgument(e) != null) controller.promer.loadEPROM(userFile(Constants.PROMER_FILES_FOLDER, fileArgument(e)));
                    break;
                case Constants.CONFIG_KEY_CAS:
                    controller.cas = new CAS(controller);
                    if (base == null) emu.attachCAS(controller.cas); else emu.attachCAS(controller.cas, base);
                    if (fileArgument(e) != null) controller.cas.loadCAS(userFile(Constants.CAS_FILES_FOLDER, fileArgument(e)));
                    break;
                case Constants.CONFIG_KEY_CENT:
                    controller.cent = new CENT(controller);
                    if (base == null) emu.attachCENT(controller.cent); else emu.attachCENT(controller.cent, base);
                    break;
                case Constants.CONFIG_KEY_UHR:
                    controller.uhr = new UHR(controller);
                    if (base == null) emu.attachUHR(controller.uhr); else emu.attachUHR(controller.uhr, base);
                    break;
                case Constants.CONFIG_KEY_IOE:
                    controller.ioe = new IOE(controller);
                    if (base == null) emu.attachIOE(controller.ioe); else emu.attachIOE(controller.ioe, base);
                    break;
                default: break;
            }
        }

        // These settings run after the card pass, because KEYDIL and GDPFONT call controller.key
        // and controller.gdp, which that pass creates.
        for (String[] e : entries) {
            switch (e[0]) {
                case Constants.CONFIG_KEY_KEYDIL:        controller.key.setDIL(number(e, 1)); break;
                case Constants.CONFIG_KEY_GDPFONT:       controller.gdp.loadFont(e[1]); break;
                case Constants.CONFIG_KEY_PATCHBYTE:     emu.patchByte(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_PATCHWORD:     emu.patchWord(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_PATCHLONG:     mem.patchLong(number(e, 1), number(e, 2)); break;
                // The NOP count is 1 when the line gives only the address.
                case Constants.CONFIG_KEY_PATCHNOP:      emu.patchNOP(number(e, 1), e.length > 2 ? number(e, 2) : 1); break;
                case Constants.CONFIG_KEY_PATCHBOOTBYTE: mem.patchByteBoot(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_PATCHBOOTWORD: mem.patchWordBoot(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_PATCHBOOTLONG: mem.patchLongBoot(number(e, 1), number(e, 2)); break;
                case Constants.CONFIG_KEY_PATCHBOOTNOP:  mem.patchNOPBoot(number(e, 1), e.length > 2 ? number(e, 2) : 1); break;
                case Constants.CONFIG_KEY_BP:            emu.addBreakpoint(number(e, 1)); break;
                default: break;
            }
        }

        // Panels open in the order of FRAMES, and a name listed twice is added twice.
        for (String frame : framesList()) {
            addFrame(frame, cpu);
        }

        // DISK passes its last argument as the file, with the preceding number when the line has
        // more than one argument, or 0 when it names only a file.
        for (String[] e : entries) {
            if (e[0].equals(Constants.CONFIG_KEY_DISK)) {
                controller.flo.loadFile(e[e.length - 1], e.length > 2 ? number(e, 1) : 0);
            }
            if (e[0].equals(Constants.CONFIG_KEY_KEYS)) {
                // Each character of the raw KEYS text, blanks included, is queued into the
                // keyboard card in order.
                for (char ch : e[1].toCharArray()) controller.key.storeNewKey(ch);
            }
        }

        controller.setGDPRes(Constants.GDP64K_SCREEN_XRES, Constants.GDP64K_SCREEN_YRES);
        emu.setLogIndentation(Constants.TRACE_INDENT_LOG);
        // The reset runs last, once memory, cards, patches and panels are all in place.
        emu.reset();
    }

    /**
     * Adds a panel to the main window, gives it its card or CPU and starts its refresh.
     */
    private void addFrame(String name, Cpu cpu) {
        // Names come upper-cased from framesList. The default branch builds the IOE panel for any
        // name not matched above.
        Frame frame;
        switch (name) {
            case "CPU":
                // A CPU with ports gets the Z80 panel and any other the general CPU panel, each
                // with its own size value.
                if (cpu.hasPorts()) {
                    controller.addZ80_Frame(cpu.getProcessorName(), 300);
                    controller.Z80_Frame.attachCPU(cpu);
                    frame = controller.Z80_Frame;
                } else {
                    controller.addCPU_Frame(cpu.getProcessorName(), 420);
                    controller.CPU_Frame.attachCPU(cpu);
                    frame = controller.CPU_Frame;
                }
                break;
            case "GDP64K":
                controller.addGDP64K_Frame("GDP64K", 310);
                controller.GDP_Frame.attachGDP(controller.gdp);
                frame = controller.GDP_Frame;
                break;
            case "FLO2":
                controller.addFLO2_Frame("FLO2", 220);
                controller.FLO2_Frame.setFLO2(controller.flo);
                frame = controller.FLO2_Frame;
                break;
            case "PROMER":
                controller.addPROMER_Frame("PROMER", 220);
                controller.PROMER_Frame.setPROMER(controller.promer);
                frame = controller.PROMER_Frame;
                break;
            case "CAS":
                controller.addCAS_Frame("CAS", 220);
                controller.CAS_Frame.setCAS(controller.cas);
                frame = controller.CAS_Frame;
                break;
            case "CENT":
                controller.addCENT_Frame("CENT", 220);
                controller.CENT_Frame.setCENT(controller.cent);
                frame = controller.CENT_Frame;
                break;
            default:
                controller.addIOE_Frame("IOE", 220);
                controller.IOE_Frame.setIOE(controller.ioe);
                frame = controller.IOE_Frame;
                break;
        }
        // The refresh thread starts only after the panel has its card or CPU.
        frame.startThread();
    }

    /**
     * The configurations in ~/NKCEmu/CONFIG, sorted by name.
     */
    public List<String> getConfigFiles() {
        // listFiles gives null when the folder is missing or unreadable, and the list then stays
        // empty. Only visible regular files are listed.
        List<String> names = new ArrayList<>();
        File[] files = userPath.resolve(Constants.CONFIG_FILES_FOLDER).toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.isHidden()) names.add(f.getName());
            }
        }
        // sort(null) uses natural String order, which is case-sensitive, so upper-case names come
        // before lower-case ones.
        names.sort(null);
        return names;
    }

    /**
     * A number as decimal, or as hex with a 0x or $ prefix or an h suffix; null if it is none.
     */
    static Integer parseNumber(String text) {
        // Examples: "0x1F", "$1F" and "1Fh" all give 31, and "-$10" gives -16. The value is parsed
        // as a long and cast to int, so FFFFFFFFh becomes -1 and wider values lose their upper
        // bits. A bare prefix such as "0x" or "h" leaves an empty string and gives null.
        try {
            String t = text.trim();
            boolean negative = t.startsWith("-");
            if (negative) t = t.substring(1);
            long value;
            if (t.startsWith("0x") || t.startsWith("0X")) value = Long.parseLong(t.substring(2), 16);
            else if (t.startsWith("$")) value = Long.parseLong(t.substring(1), 16);
            else if (t.endsWith("h") || t.endsWith("H")) value = Long.parseLong(t.substring(0, t.length() - 1), 16);
            else value = Long.parseLong(t);
            return (int) (negative ? -value : value);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Counts the leading arguments that must be numbers. Keys that return 0, such as the cards,
     * FRAMES, KEYS and DISK, need none; CPU is checked on its own in analyseConfig.
     */
    private static int numbersExpected(String key) {
        switch (key) {
            case Constants.CONFIG_KEY_CLOCK:
            case Constants.CONFIG_KEY_MEMORY:
            case Constants.CONFIG_KEY_KEYDIL:
            case Constants.CONFIG_KEY_BP:
            case Constants.CONFIG_KEY_PATCHNOP:
            case Constants.CONFIG_KEY_PATCHBOOTNOP:
                return 1;
            case Constants.CONFIG_KEY_ROM:
            case Constants.CONFIG_KEY_RAM:
            case Constants.CONFIG_KEY_BOOTROM:
            case Constants.CONFIG_KEY_BOOTRAM:
            case Constants.CONFIG_KEY_PATCHBYTE:
            case Constants.CONFIG_KEY_PATCHWORD:
            case Constants.CONFIG_KEY_PATCHLONG:
            case Constants.CONFIG_KEY_PATCHBOOTBYTE:
            case Constants.CONFIG_KEY_PATCHBOOTWORD:
            case Constants.CONFIG_KEY_PATCHBOOTLONG:
                return 2;
            default:
                return 0;
        }
    }

    private void checkFile(String where, String folder, String name) {
        // A missing file only warns.
        if (!userFile(folder, name).exists()) warnings.append(where).append("Datei nicht gefunden: ").append(userFile(folder, name)).append('\n');
    }

    /**
     * An empty folder resolves to userPath itself, which is how DISK files are found.
     */
    private File userFile(String folder, String name) {
        return userPath.resolve(folder).resolve(name).toFile();
    }

    /** The first argument of a card line that is no number: its file. */
    private static String fileArgument(String[] e) {
        // "PROMER 0 a.bin" and "PROMER a.bin" both give "a.bin"; a line of only numbers gives
        // null.
        for (int a = 1; a < e.length; a++) {
            if (parseNumber(e[a]) == null) return e[a];
        }
        return null;
    }

    private static int number(String[] e, int index) {
        // Unboxing a null from parseNumber throws, which is why callers depend on analyseConfig
        // having checked the argument.
        return parseNumber(e[index]);
    }

    boolean has(String key) {
        // True for any line with the key, whether or not it has arguments.
        return entries.stream().anyMatch(e -> e[0].equals(key));
    }

    private String first(String key) {
        // Returns the first argument of the first line with this key that has one, or null.
        return entries.stream().filter(e -> e[0].equals(key) && e.length > 1).map(e -> e[1]).findFirst().orElse(null);
    }

    private List<String> framesList() {
        // Joins the arguments of every FRAMES line, upper-cased and in file order, keeping
        // duplicates.
        List<String> frames = new ArrayList<>();
        for (String[] e : entries) {
            if (e[0].equals(Constants.CONFIG_KEY_FRAMES)) {
                for (int a = 1; a < e.length; a++) frames.add(e[a].toUpperCase());
            }
        }
        return frames;
    }
}
