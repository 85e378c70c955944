/*
 * Models a main memory of configurable size and a fixed 32 KB boot memory, each backed by a direct
 * ByteBuffer plus an array with one Address handler per byte address. The constructor registers
 * TypeNONE handlers everywhere; the set* methods then register RAM, ROM, NONE or driver handlers
 * over inclusive ranges, and the filename variants also load ROM bytes and a label file from the
 * user's NKCEmu folder. readX and writeX mask the address and dispatch to the handler there, using
 * the boot arrays while bank boot is active. Patch, save, load and direct accessors touch buffer
 * bytes without handlers.
 */
package NKC.memory;

import NKC.Controller;
import NKC.HexEdit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class MemorySpace implements AddressSpace {


    /**
     * Static, so constructing another MemorySpace replaces the buffer seen by every instance and
     * by getByteDirect/setByteDirect. The RAM and ROM handlers are given this buffer.
     */
    private static ByteBuffer main;

    private static ByteBuffer boot;

    /**
     * One entry per main address; readX and writeX index it with the masked address and call that
     * entry's getter or setter.
     */
    public Address[] mainhandlers;

    public Address[] boothandlers;


    private final int mainsize;

    private final int bootsize;

    /**
     * Equals mainsize - 1 and wraps addresses only when sizeKb is a power of two, e.g. 64 gives
     * 0xFFFF, so 0x12345 maps to 0x2345. Static like main.
     */
    private static int mainmask;

    private static int bootmask;

    /**
     * At most one Label per address, filled from .LBL files and by addLabel/replaceLabel.
     */
    public HashMap<Integer, Label> mainlabels;

    /**
     * Consulted by getLabel instead of mainlabels while bank boot is active.
     */
    public HashMap<Integer, String> bootlabels;

    /**
     * Kind of each main address as a MEMTYPE_ constant, starting at MEMTYPE_NONE (0) by array
     * default. setNONE, setRAM and setROM update it; setIO and the boot methods do not.
     */
    private final byte memtype[];

    public static final byte MEMTYPE_NONE = 0;
    public static final byte MEMTYPE_ROM = 1;
    public static final byte MEMTYPE_RAM = 2;
    public static final byte MEMTYPE_IO = 3;


    public enum LabelType {CODE, DATA}



    /**
     * Immutable address, name and type stored in mainlabels; the two-argument constructor defaults
     * the type to CODE.
     */
    public class Label {

        private final int labelAddr;

        private final String labelName;

        private final LabelType labelType;

        public Label(int addr, String name) {
            this.labelAddr = addr;
            this.labelName = name;
            labelType = LabelType.CODE;
        }

        public Label(int addr, String name, LabelType type) {
            this.labelAddr = addr;
            this.labelName = name;
            labelType = type;
        }

        public String getName() {
            return labelName;
        }

        public LabelType getType() {
            return labelType;
        }

        public int getAddr() {
            return labelAddr;
        }
    }



    /**
     * Static, so shared by all instances; while true, accesses whose low 16 address bits are at
     * most 0x7FFF go to boot memory.
     */
    private static boolean bankboot_active = false;


    public MemorySpace(int sizeKb) {

        // sizeKb is in kilobytes, e.g. 64 gives 65536 bytes.
        mainsize = sizeKb*1024;
        mainmask = mainsize-1;

        main = ByteBuffer.allocateDirect(mainsize);
        System.out.println("MainMemorySpace: "+mainsize+" bytes");

        bootsize = 32*1024;
        bootmask = bootsize-1;
        boot = ByteBuffer.allocateDirect(bootsize);
        System.out.println("BootMemorySpace: "+bootsize+" bytes");

        mainhandlers = new Address[mainsize];
        boothandlers = new Address[bootsize];

        memtype = new byte[mainsize];

        // Registers a new TypeNONE handler for every main address and then every boot address;
        // later set* calls register other handlers over chosen ranges.
        for (int addr=0; addr<mainsize; addr++) {
            (new TypeNONE(mainhandlers)).register(addr);
        }

        for (int addr=0; addr<bootsize; addr++) {
            (new TypeNONE(boothandlers)).register(addr);
        }

        mainlabels = new HashMap<Integer, Label>();
        bootlabels = new HashMap<Integer, String>();
    }

    /**
     * The address is not masked, so it must be below size().
     */
    public int getType(int address) {
        return memtype[address];
    }

    public static int getAddrMask() {
        return mainmask;
    }


    /**
     * Set by setBootROM when a boot image is placed at address 0; resetBANKBOOT re-enables the
     * overlay only then.
     */
    private boolean bankboot_loaded = false;

    /**
     * Without a boot image at 0 this leaves bankboot_active as it is, so an earlier deactivate
     * stays in effect.
     */
    public void resetBANKBOOT() {
        if (bankboot_loaded) {
            activateBANKBOOT();
        }
    }


    public void activateBANKBOOT() {
        bankboot_active = true;
    }

    public void deactivateBANKBOOT() {
        bankboot_active = false;
    }

    /**
     * The range includes endaddr; memtype is indexed without a range check, so endaddr must be
     * below size().
     */
    public final void setNONE(int startaddr, int endaddr) {
        System.out.println(String.format("MainMemorySpace: SetNONE from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeNONE(mainhandlers)).register(addr);
            this.memtype[addr] = MEMTYPE_NONE;
        }
    }

    public final void setBootNONE(int startaddr, int endaddr) {
        System.out.println(String.format("BootMemorySpace: SetNONE from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeNONE(boothandlers)).register(addr);
        }
    }

    public void setRAM(int startaddr, int endaddr) {
        // Only warns; the loop below still configures the addresses that fit and skips the rest,
        // e.g. on 64 KB a range 0xF000..0x1FFFF configures 0xF000..0xFFFF.
        if (endaddr>=memtype.length) {
            System.err.println("MainMemorySpace: SetRAM exceeds memory size !!!");
        }
        System.out.println(String.format("MainMemorySpace: SetRAM from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            if (addr<memtype.length) {
                (new TypeRAM(mainhandlers, main)).register(addr);
                this.memtype[addr] = MEMTYPE_RAM;
            }
        }
    }

    /**
     * The boot variants register handlers over the boot buffer only and leave memtype unchanged.
     */
    public void setBootRAM(int startaddr, int endaddr) {
        System.out.println(String.format("BootMemorySpace: SetRAM from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeRAM(boothandlers, boot)).register(addr);
        }
    }

    public void setROM(int startaddr, int endaddr) {
        System.out.println(String.format("MainMemorySpace: SetROM from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeROM(mainhandlers, main)).register(addr);
            this.memtype[addr] = MEMTYPE_ROM;
        }
    }

    public void setBootROM(int startaddr, int endaddr) {
        System.out.println(String.format("BootMemorySpace: SetROM from %04X to %04X", startaddr, endaddr));
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeROM(boothandlers, boot)).register(addr);
        }
    }


    /**
     * Passes the unmasked start address to the driver's register, unlike IOSpace.setIO, which
     * masks it; memtype keeps its previous value.
     */
    public void setIO(int startaddr, MemoryHandler driver) {
        System.out.println(String.format("SetIO at %08X with driver %s", startaddr, driver));
        driver.register(startaddr);
    }


    /**
     * Handlers are registered before loading, and the file bytes go straight into the buffer
     * rather than through those handlers.
     */
    public void setROM(int startaddr, int endaddr, String filename) {
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeROM(mainhandlers, main)).register(addr);
            this.memtype[addr] = MEMTYPE_ROM;
        }
        String userHome = System.getProperty("user.home");
        // The ROM file is looked up as user.home/NKCEmu/ROMS/filename.
        File file = new File(userHome + "/NKCEmu/ROMS/"+filename);
        try (FileInputStream fis = new FileInputStream(file)) {
            int content;
            int address = startaddr;
            // Copying stops at end of file or past endaddr. A shorter file leaves the remaining
            // bytes unchanged, and bytes beyond endaddr are ignored, e.g. a 4 KB file for
            // 0xE000..0xFFFF fills 0xE000..0xEFFF.
            while (((content = fis.read()) != -1) & (address <= endaddr)) {
                this.main.put(address++, (byte)content);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null,"ROM file not found: "+filename);
            System.err.println("MainMemorySpace: Fehler beim Lesen von: " + filename);
        }
        // The label file uses the ROM name with its last extension replaced, e.g. MON.BIN gives
        // MON.LBL and A.B.C gives A.B.LBL. A name without a dot just gets .LBL appended.
        if (filename.contains(".")) filename = filename.substring(0, filename.lastIndexOf('.'));
        File lblfile = new File(userHome + "/NKCEmu/ROMS/"+filename+".LBL");
        int labelcount = readLabelFile(lblfile);
        System.out.println(String.format("MainMemorySpace: SetROM from %04X to %04X with %s (%d Labels)", startaddr, endaddr, filename, labelcount));
    }

    /**
     * Each usable line holds an address, a name and an optional type, separated by whitespace.
     * Entries overwrite any earlier label at the same address, and every stored entry is counted,
     * duplicates included.
     */
    private int readLabelFile(File file) {
        int lblcount=0;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // Lines starting with * or // are comments, and a // later in a line cuts off the
                // rest.
                if (line.trim().startsWith("*") || line.trim().startsWith("//")) continue;
                if (line.contains("//")) line = line.substring(0, line.indexOf("//")).trim();
                // The split yields at most three parts, so anything after the type stays in the
                // third part, e.g. '1000 X DATA foo' gives type 'DATA FOO', which falls to CODE.
                String[] parts = line.trim().split("\\s+", 3);
                for (int i=0; i<parts.length; i++) {
                    parts[i] = parts[i].trim();
                }
                Integer addr;
                String label;
                LabelType lt;

                // Lines with one part, or whose address fails to parse, are skipped and not
                // counted.
                switch (parts.length) {
                    case 2:
                        addr = StringToInteger(parts[0]);
                        if (addr!=null) {
                            label = parts[1];
                            Label lbl = new Label(addr, label);
                            mainlabels.put(addr, lbl);
                            lblcount++;
                        }
                        break;
                    case 3:
                        addr = StringToInteger(parts[0]);
                        if (addr!=null) {
                            label = parts[1];
                            // The type match ignores case, e.g. '$0400 BUF data' gives a DATA
                            // label at 0x400.
                            String type = parts[2].toUpperCase();
                            switch (type) {
                                case "DATA":
                                    lt = LabelType.DATA;
                                    break;
                                case "CODE":
                                    lt = LabelType.CODE;
                                    break;
                                default:
                                    lt = LabelType.CODE;
                                    break;
                            }
                            Label lbl = new Label(addr, label, lt);
                            mainlabels.put(addr, lbl);
                            lblcount++;
                        }
                        break;
                }
            }
        } catch (IOException e) {
        }
        // An IOException, including a missing label file, ends reading and returns the count so
        // far, or 0 if the file could not be opened.
        return lblcount;
    }

    /**
     * Parses hex only, with an optional 0x/0X or $ prefix or an h/H suffix; a bare number is hex
     * too, so '10' gives 16. Parsing as long and then casting keeps the low 32 bits, e.g.
     * 'FFFFFFFF' becomes -1. Any parse failure returns null.
     */
    private Integer StringToInteger(String str) {
        try {
            if (str.startsWith("0x") | str.startsWith("0X")) {
                return (int) Long.parseLong(str.substring(2), 16);
            } else if (str.startsWith("$")) {
                return (int) Long.parseLong(str.substring(1), 16);
            } else if (str.endsWith("h") | str.endsWith("H")) {
                return (int) Long.parseLong(str.substring(0, str.length()-1), 16);
            } else {
                return (int) Long.parseLong(str, 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Uses the same copy rules as setROM but reads from user.home/NKCEmu/BOOT/. A failure is only
     * logged, and no label file is read, so the log always reports 0 labels.
     */
    public void setBootROM(int startaddr, int endaddr, String filename) {
        for (int addr=startaddr; addr<=endaddr; addr++) {
            (new TypeROM(boothandlers, boot)).register(addr);
        }
        String userHome = System.getProperty("user.home");
        File file = new File(userHome + "/NKCEmu/BOOT/"+filename);

        try (FileInputStream fis = new FileInputStream(file)) {
            int content;
            int address = startaddr;
            while (((content = fis.read()) != -1) & (address <= endaddr)) {
                this.boot.put(address++, (byte)content);
            }
        } catch (IOException e) {
            System.err.println("BootMemorySpace: Fehler beim Lesen von: " + filename);
        }
        // Set whenever startaddr is 0, independent of whether the file was read; resetBANKBOOT
        // depends on it.
        if (startaddr==0x0000){
            this.bankboot_loaded = true;
        }
        System.out.println(String.format("BootMemorySpace: SetROM from %04X to %04X with %s (%d Labels)", startaddr, endaddr, filename, 0));
    }






    /**
     * Writes the raw bytes of main memory, bypassing handlers; an I/O error is reported.
     */
    public void saveMEM(int start, int length, String filename) {
        File file = new File(filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Indexes are absolute and unmasked, covering start through start+length-1; length 0
            // leaves an empty file.
            for (int addr=start; addr<start+length; addr++) {
                fos.write(main.get(addr) & 0xff);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null,"Memory could not be saved: "+filename);
        }
    }

    /**
     * Fills exactly length bytes from start: the file's first bytes, then 0xFF for the rest. For
     * example, length 0x100 with a 0x40-byte file copies 0x40 bytes and sets
     * start+0x40..start+0xFF to 0xFF. I/O errors are ignored, and if the file cannot be opened
     * nothing is written.
     */
    public void loadMEM(int start, int length, String filename) {
        File file = new File(filename);
        int content;
        int addr=0;
        try (FileInputStream fis = new FileInputStream(file)) {
            while (((content = fis.read()) != -1) & (addr < length)) {
                main.put(start+addr, (byte)content);
                addr++;
            }
            // addr holds the number of bytes copied; adding start turns it into the first absolute
            // address to pad.
            for (addr+=start; addr<start+length; addr++) {
                main.put(addr, (byte)0xff);
            }
        } catch (IOException e) {
        }
    }



    // 0x4E71 is the 68000 NOP opcode
    public void patchNOP(int address, int times) {
        // Each pass writes the big-endian pair 4E 71, so times=2 at 0x1000 fills 0x1000..0x1003,
        // and times of 0 or less writes nothing. Addresses are absolute buffer indexes, neither
        // masked nor routed through handlers.
        while (times>0) {
            this.main.put(address++, (byte)0x4e);
            this.main.put(address++, (byte)0x71);
            times--;
        }
    }

    public void patchByte(int address, int value) {
        this.main.put(address, (byte)(value & 0xff));
    }

    /**
     * Big-endian: 0x1234 puts 0x12 at address and 0x34 at address+1.
     */
    public void patchWord(int address, int value) {
        this.main.put(address,   (byte)((value & 0xff00) >> 8));
        this.main.put(address+1, (byte)((value & 0x00ff)));
    }

    /**
     * Big-endian, e.g. 0x12345678 gives 12 34 56 78. The top-byte shift is arithmetic, but the
     * byte cast keeps only the low eight bits, so sign extension has no effect.
     */
    public void patchLong(int address, int value) {
        this.main.put(address,   (byte)((value & 0xff000000) >> 24));
        this.main.put(address+1, (byte)((value & 0x00ff0000) >> 16));
        this.main.put(address+2, (byte)((value & 0x0000ff00) >> 8));
        this.main.put(address+3, (byte)((value & 0x000000ff)));
    }

    /**
     * Boot counterparts of the patch methods, writing into the boot buffer with the same byte
     * order.
     */
    public void patchNOPBoot(int address, int times) {
        while (times>0) {
            this.boot.put(address++, (byte)0x4e);
            this.boot.put(address++, (byte)0x71);
            times--;
        }
    }

    public void patchByteBoot(int address, int value) {
        this.boot.put(address, (byte)(value & 0xff));
    }

    public void patchWordBoot(int address, int value) {
        this.boot.put(address,   (byte)((value & 0xff00) >> 8));
        this.boot.put(address+1, (byte)((value & 0x00ff)));
    }

    public void patchLongBoot(int address, int value) {
        this.boot.put(address,   (byte)((value & 0xff000000) >> 24));
        this.boot.put(address+1, (byte)((value & 0x00ff0000) >> 16));
        this.boot.put(address+2, (byte)((value & 0x0000ff00) >> 8));
        this.boot.put(address+3, (byte)((value & 0x000000ff)));
    }




    public void reset() {
    }


    @Override
    public int getStartAddress() {
        return 0;
    }

    /**
     * Inclusive last address, mainsize - 1, whereas size() returns mainsize.
     */
    @Override
    public int getEndAddress() {
        return mainsize-1;
    }


    /**
     * Masked by mainmask but bypasses handlers, bank boot and the hex editor mirror.
     */
    public static int getByteDirect(int addr) {
        addr = addr & mainmask;
        return main.get(addr) & 0xff;
    }

    public static void setByteDirect(int addr, int value) {
        addr = addr & mainmask;
        main.put(addr, (byte)value);
    }


    // while bank boot is active, the boot memory overlays the lower 32 KB
    public int readByte(int addr) {
        int v;
        // The check uses only the low 16 bits, so it repeats in every 64 KB block: 0x12000 reads
        // boot address 0x2000, while 0x18000 reads main memory.
        if (bankboot_active & ((addr & 0xffff)<=0x7fff)) {
            addr = addr & bootmask;
            v = this.boothandlers[addr].getByte(addr);

            return v & 0xff;
        } else {
            addr = addr & mainmask;
            v = this.mainhandlers[addr].getByte(addr);
            return v & 0xff;
        }

    }

    public int readWord(int addr) {
        int v;
        // The 0x7FFE limit keeps both bytes of the word inside boot memory, so a word at 0x7FFF is
        // read from main.
        if (bankboot_active & (addr & 0xffff)<=0x7ffe) {
            addr = addr & bootmask;
            v = this.boothandlers[addr].getWord(addr);
            return v & 0xffff;
        } else {
            addr = addr & mainmask;
            v = this.mainhandlers[addr].getWord(addr);
            return v & 0xffff;
        }
    }

    public int readLong(int addr) {
        int v;
        // The 0x7FFC limit keeps all four bytes in boot memory. Unlike the byte and word reads,
        // the result is returned unmasked.
        if (bankboot_active & (addr & 0xffff)<=0x7ffc) {
            addr = addr & bootmask;
            v = this.boothandlers[addr].getLong(addr);
            return v;
        } else {
            addr = addr & mainmask;
            v = this.mainhandlers[addr].getLong(addr);
            return v;
        }
    }

    public void writeByte(int addr, int value) {
        if (bankboot_active & ((addr & 0xffff)<=0x7fff)) {
            addr = addr & bootmask;
            this.boothandlers[addr].setByte(addr, value);
        } else {
            addr = addr & mainmask;
            this.mainhandlers[addr].setByte(addr, value);
            // Only main-memory writes are mirrored to the hex editor, using the masked address.
            if (Controller.hexEditExists()) {
                HexEdit.writeByte(addr, value);
            }
        }
    }

    public void writeWord(int addr, int value) {
        if (bankboot_active & (addr & 0xffff)<=0x7ffe) {
            addr = addr & bootmask;
            this.boothandlers[addr].setWord(addr, value);
        } else {
            addr = addr & mainmask;
            this.mainhandlers[addr].setWord(addr, value);
            if (Controller.hexEditExists()) {
                HexEdit.writeWord(addr, value);
            }
        }
    }

    public void writeLong(int addr, int value) {
        if (bankboot_active & (addr & 0xffff)<=0x7ffc) {
            addr = addr & bootmask;
            this.boothandlers[addr].setLong(addr, value);
        } else {
            addr = addr & mainmask;
            this.mainhandlers[addr].setLong(addr, value);
            if (Controller.hexEditExists()) {
                HexEdit.writeLong(addr, value);
            }
        }
    }

    /**
     * The internal accessors call the public ones, so they follow the same bank boot routing and
     * hex editor mirroring.
     */
    public int internalReadByte(int addr) {
        return readByte(addr);
    }

    public int internalReadWord(int addr) {
        return readWord(addr);
    }

    public int internalReadLong(int addr) {
        return readLong(addr);
    }

    public void internalWriteByte(int addr, int value) {
        writeByte(addr, value);
    }

    public void internalWriteWord(int addr, int value) {
        writeWord(addr, value);
    }

    public void internalWriteLong(int addr, int value) {
        writeLong(addr, value);
    }

    public int size() {
        return mainsize;
    }

    /**
     * The first name registered at an address wins, whereas replaceLabel overwrites. Labels added
     * here are CODE.
     */
    public void addLabel(int addr, String label) {
        if (mainlabels.containsKey(addr)) {
            return;
        }
        mainlabels.put(addr, new Label(addr, label));
    }

    public void replaceLabel(int addr, String label) {
        mainlabels.put(addr, new Label(addr, label));
    }

    /**
     * Returns the field itself, so a caller's changes affect later lookups.
     */
    public HashMap<Integer, Label> getLabels() {
        return mainlabels;
    }

    /**
     * While bank boot is active only bootlabels is consulted. Null means there is no label at the
     * unmasked address.
     */
    public String getLabel(int addr) {
        if (bankboot_active) {
            return bootlabels.get(addr);
        }
        Label label = mainlabels.get(addr);
        if (label != null) {
            return label.getName();
        }
        return null;
    }
}
