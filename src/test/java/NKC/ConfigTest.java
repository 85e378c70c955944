/*
 * Runs the configuration reader on files written into a temporary home directory and checks which
 * bad lines become errors, which become only warnings, and that the default setup starts a running
 * emulator. Each test writes its own file through read, which parses and then analyses it, so the
 * collected error and warning texts can be searched for quoted pieces.
 */
package NKC;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z80.impl.z80Core;

class ConfigTest {

    static Path home;

    @BeforeAll
    static void userHome() throws Exception {
        home = Files.createTempDirectory("nkchome");
        // user.home points at a fresh temp directory for the whole class and is set before any
        // Config is built, so each file the tests write under NKCEmu/CONFIG is the one read back
        // by name.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("NKCEmu/CONFIG"));
    }

    static Config read(String name, String text) throws Exception {
        Files.writeString(home.resolve("NKCEmu/CONFIG").resolve(name), text);
        Config config = new Config(null);
        // Reading comes before analysing, and the error and warning texts are inspected only after
        // both steps.
        config.readConfigFile(name);
        config.analyseConfig();
        return config;
    }

    @Test
    void errorsAreCollected() throws Exception {
        Config config = read("BAD", "CPU 6502\nMEMORY 100\nFOO 1\nRAM 0x0000 zero\nIOE\nFRAMES CPU, VDU\n");
        String text = config.getErrorText();
        assertTrue(config.hasErrors());
        for (String part : new String[] {"6502", "100", "FOO", "zero", "VDU", "IOE braucht"}) {
            assertTrue(text.contains(part), part + " in " + text);
        }
        // A file with no CPU line still yields an error that names CPU.
        assertTrue(read("EMPTY", "* nothing\n").getErrorText().contains("CPU"));
    }

    @Test
    void missingFileOrNopCountIsAnError() throws Exception {
        String text = read("NOFILE", "CPU Z80\nMEMORY 64\nROM 0 $0FFF\nBOOTROM 0 $8000\nPATCHNOP 0x800 two\nPATCHBOOTNOP 0 3x\n").getErrorText();
        for (String part : new String[] {"Zeile 3: ROM", "Zeile 4: BOOTROM", "Zeile 5: Keine Zahl: two", "Zeile 6: Keine Zahl: 3x"}) {
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    @Test
    void missingRomIsAWarning() throws Exception {
        // Lower-case cpu and the address forms $0, 1FFFh and 0x2000 all pass, and the missing ROM
        // file is reported only as a warning.
        Config config = read("WARN", "cpu z80\nMEMORY 64\nROM $0 1FFFh NOSUCH.BIN\nRAM 0x2000 0xFFFF\nKEY -152\n");
        assertFalse(config.hasErrors(), config.getErrorText());
        assertTrue(config.hasWarnings());
        assertTrue(config.getWarnText().contains("NOSUCH.BIN"));
        List<String> files = new Config(null).getConfigFiles();
        // The list of config files must come back sorted by name.
        assertEquals(files.stream().sorted().toList(), files);
        assertTrue(files.contains("WARN"));
    }

    @Test
    void defaultConfigurationStarts() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        Controller[] controller = new Controller[1];
        // The controller is built on the event thread, and the one-element array carries it out of
        // the lambda.
        java.awt.EventQueue.invokeAndWait(() -> controller[0] = new Controller());
        Controller c = controller[0];
        assertTrue(Files.isDirectory(home.resolve("NKCEmu/ROMS")));
        assertTrue(c.cpu instanceof z80Core);
        assertTrue(c.isRunning());
        assertNotNull(c.IOE_Frame);
        assertNotNull(c.GDP_Frame);
        java.awt.EventQueue.invokeAndWait(() -> c.doStop());
        c.dispose();
    }
}
