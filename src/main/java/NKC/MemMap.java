package NKC;

import NKC.memory.Address;
import NKC.memory.MemorySpace;
import NKC.memory.TypeNONE;
import NKC.memory.TypeRAM;
import NKC.memory.TypeROM;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Memory map window: the address ranges of the main memory and what lies behind each.
 */
public class MemMap extends JFrame {

    private static final String WINDOW_TITLE = "Memory Map";
    /**
     * Indexed by MemorySpace's type number, so the order must follow its MEMTYPE values.
     */
    private static final String[] TYPE_NAMES = {"NONE", "ROM", "RAM", "I/O"};

    public MemMap(MemorySpace mem) {
        super(WINDOW_TITLE);
        // The map is read once when the window opens; later changes to the memory are not shown.
        JTextArea mapText = new JTextArea(String.join("\n", ranges(mem)));
        mapText.setEditable(false);
        mapText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        add(new JScrollPane(mapText), BorderLayout.CENTER);
        setSize(300, 400);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                // windowClosed fires after the dispose done by DISPOSE_ON_CLOSE, and the closing
                // is reported to Controller.
                Controller.closeMemMap();
            }
        });
    }

    /**
     * One line per run of addresses of the same type, e.g. "000000-00FFFF  ROM". MemorySpace never
     * marks I/O, so an address whose handler is neither ROM, RAM nor NONE counts as I/O: a driver
     * placed there by MemorySpace.setIO.
     */
    public static List<String> ranges(MemorySpace mem) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int addr = 0; addr < mem.size(); addr++) {
            int type = typeAt(mem, addr);
            // The last address always closes the final run, so every address falls in exactly one
            // line.
            if (addr + 1 == mem.size() || typeAt(mem, addr + 1) != type) {
                lines.add(String.format("%06X-%06X  %s", start, addr, TYPE_NAMES[type]));
                start = addr + 1;
            }
        }
        return lines;
    }

    private static int typeAt(MemorySpace mem, int addr) {
        Address handler = mem.mainhandlers[addr];
        if (handler instanceof TypeROM || handler instanceof TypeRAM || handler instanceof TypeNONE)
            return mem.getType(addr);
        return MemorySpace.MEMTYPE_IO;
    }
}
