/*
 * Models the 68000/68008 core. It keeps data and address registers, SR, the inactive stack pointer
 * and a 65536-entry opcode table. The instruction handlers fill that table through addInstruction
 * when the core is constructed. execute() fetches the opcode at PC and dispatches to its handler
 * or to the illegal fallback. It adds the 68008 bus clocks that word and long accesses gathered in
 * busCycles. Effective addresses become Operand objects that read and write registers or memory
 * directly. raiseException pushes PC and SR onto the supervisor stack and loads PC from the vector
 * table. reset() reads vectors through mem, so an AddressSpace must be set first.
 */
package m68k.impl;

import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;
import m68k.impl.instructions.*;

/**
 * The 68000/68008 core: registers, memory access, effective addresses, exceptions and the opcode table.
 */
public class m68kCore implements NKC.Cpu, m68kCpu, InstructionSet {

    /**
     * 68008 switches on the 22-bit address mask and the bus-clock penalty; other values get
     * neither.
     */
    private final int cpuVersion;
    private final int[] dataRegs = new int[8];
    /** addrRegs[7] is the active stack pointer; the other one is kept in ssp or usp. */
    private final int[] addrRegs = new int[8];
    /**
     * Advanced by every fetch, so while a handler runs it points past the words consumed so far.
     */
    private int pc;
    private int sr;
    /**
     * Only one of ssp/usp is current at a time: the stack pointer of the inactive mode, swapped
     * with addrRegs[7] by setSR.
     */
    private int ssp;
    private int usp;
    /**
     * The address of the opcode word being executed; the return address for vectors 4, 8, 10 and
     * 11.
     */
    private int currentInstructionAddress;
    /**
     * Only stored and returned here; it does not change the clock counts.
     */
    private int frequency = 8000000;
    /**
     * Nesting depth used to indent trace lines; raiseException raises it and decrementCallLevel
     * lowers it, never below zero.
     */
    private int callLevel;
    /**
     * Set by stopCpu and cleared only by reset().
     */
    private boolean stopped;
    /** Extra clocks of the 68008's 8-bit bus: 4 per word and 8 per long access. */
    private int busCycles;
    private AddressSpace mem;
    private InOutSpace ios;
    /**
     * Indexed by the 16-bit opcode; null means no handler, and a later addInstruction for the same
     * opcode replaces the earlier one.
     */
    private final Instruction[] table = new Instruction[65536];
    /**
     * Filled by disassemble(); formatInstruction and shortFormat read it and need a prior
     * disassemble() call.
     */
    private DisassembledInstruction disassembled;

    /** Opcodes without handler, line A and line F: dc.w, raising vector 4, 10 or 11. */
    private final Instruction illegal = new Instruction() {
        public int execute(int opcode) {
            // Uses the top nibble: 0xA gives vector 10, 0xF vector 11 and anything else vector 4;
            // each of these stacks the instruction's own address.
            raiseException((opcode >> 12) == 0xA ? 10 : (opcode >> 12) == 0xF ? 11 : 4);
            return 34;
        }
        public DisassembledInstruction disassemble(int address, int opcode) {
            return new DisassembledInstruction(address, opcode, "dc.w", new DisassembledOperand(String.format("$%04x", opcode)));
        }
    };

    public m68kCore(int cpuVersion) {
        this.cpuVersion = cpuVersion;
        // Registration follows this array's order, so where two handlers claim the same opcode the
        // later one wins.
        InstructionHandler[] handlers = { new UNLK(this), new ADD(this), new SUB(this), new CMP(this), new NEG(this),
            new LOGIC(this), new SHIFT(this), new BIT(this), new BCD(this), new MULDIV(this), new MOVE(this),
            new MOVEM(this), new MOVEP(this), new ADDRESS(this), new MISC(this), new BRANCH(this), new SYSTEM(this) };
        for (InstructionHandler h : handlers) {
            h.register(this);
        }
    }

    // InstructionSet

    public void addInstruction(int opcode, Instruction i) {
        // The mask folds any int into 0..0xFFFF.
        table[opcode & 0xffff] = i;
    }

    public Instruction getInstructionFor(int opcode) {
        return table[opcode & 0xffff];
    }

    /** The instruction of the opcode word at address, or the dc.w pseudo-instruction. */
    public Instruction getInstructionAt(int address) {
        // Reads through mem directly, so no 68008 bus clocks are counted and PC does not move.
        Instruction i = table[mem.readWord(address) & 0xffff];
        return i == null ? illegal : i;
    }

    // NKC.Cpu

    public void setAddressSpace(AddressSpace mem) { this.mem = mem; }
    public AddressSpace getAddressSpace() { return mem; }
    public void setInOutSpace(InOutSpace ios) { this.ios = ios; }
    public InOutSpace getInOutSpace() { return ios; }

    /** SSP from address 0, PC from address 4, supervisor mode with interrupt mask 7. */
    public void reset() {
        // 0x2700 is S set, interrupt mask 7, T clear and all flags clear. SR is assigned directly,
        // so setSR's stack swap does not run and usp keeps its value.
        sr = 0x2700;
        // Vector 0 supplies both A7 and the saved supervisor pointer.
        addrRegs[7] = ssp = readMemoryLong(0);
        pc = readMemoryLong(4);
        callLevel = 0;
        stopped = false;
    }

    /** Runs the instruction at PC; returns its clock cycles (4 while stopped). */
    public int execute() {
        // While stopped no opcode is fetched and each call returns 4 clocks.
        if (stopped) {
            return 4;
        }
        // Cleared per instruction so the 68008 penalty counts only this instruction's accesses.
        busCycles = 0;
        // Recorded before the fetch moves PC past the opcode.
        currentInstructionAddress = pc;
        int opcode = fetchPCWord();
        // fetchPCWord returns 0..0xFFFF, so the opcode needs no further mask to index the table.
        Instruction i = table[opcode];
        int cycles = (i == null ? illegal : i).execute(opcode);
        // busCycles stays 0 except on the 68008.
        return cycles + busCycles;
    }

    public void stop() { stopCpu(); }

    public int getPC() { return pc; }

    public void disassemble(int addr) {
        // The opcode is read through mem so tracing adds no bus clocks.
        disassembled = getInstructionAt(addr).disassemble(addr, mem.readWord(addr) & 0xffff);
    }

    public String formatInstruction() { return formatInstruction(0); }

    /**
     * The last disassembled instruction as a trace line: address, instruction words, label, then
     * "| " per call level before mnemonic and operands.
     */
    public String formatInstruction(int level) {
        // Address as 6 hex digits, then one 4-digit group per instruction word, label from column
        // 40, call-level bars from 52, mnemonic after the bars and operands from 60 + 2 * level.
        // At level 1 the mnemonic starts at 54 and operands at 62.
        StringBuilder buffer = new StringBuilder(String.format("%06x  ", disassembled.address));
        // disassembled.size() is walked in steps of 2 as a byte offset, one word per step.
        for (int i = 0; i < disassembled.size(); i += 2) {
            buffer.append(String.format("%04x ", mem.readWord(disassembled.address + i) & 0xffff));
        }
        pad(buffer, 40);
        String label = mem.getLabel(disassembled.address);
        if (label != null) {
            buffer.append(label).append(':');
        }
        pad(buffer, 52);
        for (int i = 0; i < level; i++) {
            buffer.append("| ");
        }
        pad(buffer, 52 + 2 * level);
        buffer.append(disassembled.mnemonic);
        if (disassembled.op1 != null) {
            // If the mnemonic already reaches the column, pad adds nothing and the operand follows
            // directly.
            pad(buffer, 60 + 2 * level);
            buffer.append(disassembled.op1.operand);
            if (disassembled.op2 != null) {
                buffer.append(',').append(disassembled.op2.operand);
            }
        }
        return buffer.toString();
    }

    private static void pad(StringBuilder buffer, int column) {
        while (buffer.length() < column) {
            buffer.append(' ');
        }
    }

    public String shortFormat() {
        StringBuilder buffer = new StringBuilder();
        disassembled.shortFormat(buffer);
        return buffer.toString();
    }

    /**
     * Always 8 MHz, whatever setFrequency stored.
     */
    public int getNominalFrequency() { return 8000000; }
    public void setFrequency(int freq) { frequency = freq; }
    public int getFrequency() { return frequency; }
    public String getProcessorName() { return "Motorola " + getProcessorNameShort(); }
    public String getProcessorNameShort() { return Integer.toString(cpuVersion); }
    /**
     * 22 address bits on the 68008, 24 otherwise.
     */
    public int getAddressMask() { return cpuVersion == 68008 ? 0x3FFFFF : 0xFFFFFF; }
    public int getCallLevel() { return callLevel; }
    public void incrementCallLevel() { callLevel++; }
    /**
     * Stays at 0 when already there, so an extra return does not go negative.
     */
    public void decrementCallLevel() { if (callLevel > 0) callLevel--; }
    public boolean hasPorts() { return false; }

    // m68kCpu: registers

    public int getCpuVersion() { return cpuVersion; }

    public int getDataRegisterByte(int reg) { return dataRegs[reg] & 0xff; }
    /**
     * The casts sign-extend: a low byte of 0x80 gives -128.
     */
    public int getDataRegisterByteSigned(int reg) { return (byte) dataRegs[reg]; }
    public int getDataRegisterWord(int reg) { return dataRegs[reg] & 0xffff; }
    public int getDataRegisterWordSigned(int reg) { return (short) dataRegs[reg]; }
    public int getDataRegisterLong(int reg) { return dataRegs[reg]; }
    /**
     * Only the low byte (or word below) is replaced; the rest of the register stays.
     */
    public void setDataRegisterByte(int reg, int value) { dataRegs[reg] = (dataRegs[reg] & ~0xff) | (value & 0xff); }
    public void setDataRegisterWord(int reg, int value) { dataRegs[reg] = (dataRegs[reg] & ~0xffff) | (value & 0xffff); }
    public void setDataRegisterLong(int reg, int value) { dataRegs[reg] = value; }

    public int getAddrRegisterWord(int reg) { return addrRegs[reg] & 0xffff; }
    public int getAddrRegisterLong(int reg) { return addrRegs[reg]; }
    /**
     * (short) sign-extends the word to all 32 bits, e.g. 0x8000 becomes 0xFFFF8000.
     */
    public void setAddrRegisterWord(int reg, int value) { addrRegs[reg] = (short) value; }
    public void setAddrRegisterLong(int reg, int value) { addrRegs[reg] = value; }

    public void setPC(int address) { pc = address; }
    public int fetchPCWord() {
        // Read before PC moves, so the word comes from the old PC.
        int value = readMemoryWord(pc);
        pc += 2;
        return value;
    }

    public int fetchPCWordSigned() { return (short) fetchPCWord(); }

    public int fetchPCLong() {
        int value = readMemoryLong(pc);
        pc += 4;
        return value;
    }

    public int getSR() { return sr; }

    public void setSR(int value) {
        // Keeps T (bit 15), S (bit 13), the interrupt mask (bits 10-8) and the five flags; every
        // other bit reads back as 0.
        value &= 0xA71F;
        // Swaps only when S changes: entering supervisor mode saves A7 to usp and loads ssp,
        // leaving does the reverse; writing the same mode twice swaps nothing.
        if (((sr ^ value) & SUPERVISOR_FLAG) != 0) {
            if ((value & SUPERVISOR_FLAG) != 0) {
                usp = addrRegs[7];
                addrRegs[7] = ssp;
            } else {
                ssp = addrRegs[7];
                addrRegs[7] = usp;
            }
        }
        sr = value;
    }

    public int getCCRegister() { return sr & 0x1F; }
    /**
     * Keeps the system byte and replaces the flags; bits 5-7 become 0.
     */
    public void setCCRegister(int value) { sr = (sr & 0xFF00) | (value & 0x1F); }
    public boolean isFlagSet(int flag) { return (sr & flag) != 0; }
    public void setFlags(int flags) { sr |= flags; }
    public void clrFlags(int flags) { sr &= ~flags; }
    public boolean isSupervisorMode() { return (sr & SUPERVISOR_FLAG) != 0; }

    public boolean testCC(int condition) {
        boolean c = (sr & C_FLAG) != 0, v = (sr & V_FLAG) != 0, z = (sr & Z_FLAG) != 0, n = (sr & N_FLAG) != 0;
        // Conditions 12-15 compare N with V; e.g. 14 (GT) is true only when Z is clear and N
        // equals V.
        switch (condition & 15) {
            case 0: return true;
            case 1: return false;
            case 2: return !c && !z;
            case 3: return c || z;
            case 4: return !c;
            case 5: return c;
            case 6: return !z;
            case 7: return z;
            case 8: return !v;
            case 9: return v;
            case 10: return !n;
            case 11: return n;
            case 12: return n == v;
            case 13: return n != v;
            case 14: return !z && n == v;
            default: return z || n != v;
        }
    }

    /**
     * The active pointer is addrRegs[7]; the other mode's pointer is in its field.
     */
    public int getSSP() { return isSupervisorMode() ? addrRegs[7] : ssp; }
    public int getUSP() { return isSupervisorMode() ? usp : addrRegs[7]; }
    /**
     * In user mode the USP is the live A7, so it is written there.
     */
    public void setUSP(int value) { if (isSupervisorMode()) usp = value; else addrRegs[7] = value; }

    public void pushWord(int value) {
        // The stack grows down: decrement first, then write at the new top.
        addrRegs[7] -= 2;
        writeMemoryWord(addrRegs[7], value);
    }

    public void pushLong(int value) {
        addrRegs[7] -= 4;
        writeMemoryLong(addrRegs[7], value);
    }

    public int popWord() {
        // Read at the current top, then the pointer moves up.
        int value = readMemoryWord(addrRegs[7]);
        addrRegs[7] += 2;
        return value;
    }

    public int popLong() {
        int value = readMemoryLong(addrRegs[7]);
        addrRegs[7] += 4;
        return value;
    }

    // m68kCpu: memory

    private void busAccess(int cycles) {
        // Only the 68008 counts these clocks; other versions ignore them.
        if (cpuVersion == 68008) {
            busCycles += cycles;
        }
    }

    /**
     * Byte accesses call no busAccess and add no clocks.
     */
    public int readMemoryByte(int addr) { return mem.readByte(addr) & 0xff; }
    public int readMemoryWord(int addr) { busAccess(4); return mem.readWord(addr) & 0xffff; }
    public int readMemoryWordSigned(int addr) { return (short) readMemoryWord(addr); }
    public int readMemoryLong(int addr) { busAccess(8); return mem.readLong(addr); }
    public void writeMemoryByte(int addr, int value) { mem.writeByte(addr, value & 0xff); }
    public void writeMemoryWord(int addr, int value) { busAccess(4); mem.writeWord(addr, value & 0xffff); }
    public void writeMemoryLong(int addr, int value) { busAccess(8); mem.writeLong(addr, value); }

    // m68kCpu: effective addresses

    /** An effective address resolved for one access; index 0..11 as Operand.index(). */
    private final class EffectiveAddress implements Operand {
        /**
         * 0 Dn, 1 An, 2 (An), 3 (An)+, 4 -(An), 5 d16(An), 6 d8(An,Xn), 7 abs.w, 8 abs.l, 9
         * d16(PC), 10 d8(PC,Xn), 11 immediate.
         */
        private final int index;
        private final int reg;
        private final Size size;
        /**
         * The memory address for indexes 2-10, the immediate value itself for 11, and 0 for
         * registers.
         */
        private final int address;

        EffectiveAddress(int index, int reg, Size size, int address) {
            this.index = index;
            this.reg = reg;
            this.size = size;
            this.address = address;
        }

        public int get() {
            switch (index) {
                // Register reads are masked to the size, so they come back zero-extended.
                case 0: return dataRegs[reg] & size.mask();
                case 1: return addrRegs[reg] & size.mask();
                case 11: return address & size.mask();
            }
            switch (size) {
                // Memory is read at each get, so two gets are two bus accesses.
                case BYTE: return readMemoryByte(address);
                case WORD: return readMemoryWord(address);
                default: return readMemoryLong(address);
            }
        }

        public int getSigned() { return size.signExtend(get()); }

        public void set(int value) {
            switch (index) {
                // Only the bits of the size in Dn change.
                case 0: dataRegs[reg] = (dataRegs[reg] & ~size.mask()) | (value & size.mask()); return;
                // An is written sign-extended to 32 bits, so a word 0xFFFE sets the whole register
                // to -2.
                case 1: addrRegs[reg] = size.signExtend(value); return;
                // A write to an immediate operand is ignored.
                case 11: return;
            }
            switch (size) {
                case BYTE: writeMemoryByte(address, value); return;
                case WORD: writeMemoryWord(address, value); return;
                default: writeMemoryLong(address, value);
            }
        }

        /**
         * -1 for register and immediate operands, which have no memory address.
         */
        public int getAddress() { return index < 2 || index == 11 ? -1 : address; }

        public int index() { return index; }
    }

    /** Base plus the 8-bit displacement and the sign-extended or long index register of the brief extension word. */
    private int indexed(int base, int ext) {
        // Bit 15 picks An or Dn, bits 14-12 the register, bit 11 long or sign-extended word. With
        // base 0x1000, ext 0x20FE and D2 = 0x00010004 the result is 0x1000 + (-2) + 4 = 0x1002.
        int value = (ext & 0x8000) != 0 ? addrRegs[(ext >> 12) & 7] : dataRegs[(ext >> 12) & 7];
        return base + (byte) ext + ((ext & 0x800) != 0 ? value : (short) value);
    }

    public Operand resolveSrcEA(int mode, int reg, Size size) {
        // A byte (An)+ or -(An) on A7 steps by 2, so A7 stays even.
        int step = reg == 7 && size == Size.BYTE ? 2 : size.byteCount();
        int address = 0;
        switch (mode) {
            case 0: case 1: break;
            case 2: address = addrRegs[reg]; break;
            // The post-increment happens here at resolve time, before any get or set.
            case 3: address = addrRegs[reg]; addrRegs[reg] += step; break;
            // The pre-decrement happens before the address is taken.
            case 4: address = addrRegs[reg] -= step; break;
            case 5: address = addrRegs[reg] + fetchPCWordSigned(); break;
            case 6: address = indexed(addrRegs[reg], fetchPCWord()); break;
            default:
                switch (reg) {
                    case 0: address = fetchPCWordSigned(); break;
                    case 1: address = fetchPCLong(); break;
                    // Java reads pc before the fetch moves it, so the base is the extension word's
                    // address; with the extension at 0x1002 holding 0x0010 the address is 0x1012.
                    case 2: address = pc + fetchPCWordSigned(); break;
                    // Arguments are evaluated left to right, so pc is again the extension word's
                    // address.
                    case 3: address = indexed(pc, fetchPCWord()); break;
                    // A long immediate takes 4 bytes; byte and word take one word, and get() masks
                    // a byte to its low 8 bits.
                    case 4: address = size == Size.LONG ? fetchPCLong() : fetchPCWord(); break;
                    // Mode 7 with reg 5-7 has no addressing mode.
                    default: throw new IllegalArgumentException("mode 7 reg " + reg);
                }
                // Mode 7 maps to indexes 7-11; the register number is not used for them.
                return new EffectiveAddress(7 + reg, 0, size, address);
        }
        return new EffectiveAddress(mode, reg, size, address);
    }

    public Operand resolveDstEA(int mode, int reg, Size size) {
        // Destinations resolve exactly like sources, including the (An)+ / -(An) update.
        return resolveSrcEA(mode, reg, size);
    }

    /** Signed hex in Motorola syntax: $1f or -$1f. */
    public static String hex(int value) {
        // For Integer.MIN_VALUE the negation stays negative, and toHexString gives "-$80000000".
        return value < 0 ? "-$" + Integer.toHexString(-value) : "$" + Integer.toHexString(value);
    }

    private String indexText(int ext) {
        // E.g. ext 0x20FE gives ",d2.w)".
        return ((ext & 0x8000) != 0 ? ",a" : ",d") + ((ext >> 12) & 7) + ((ext & 0x800) != 0 ? ".l)" : ".w)");
    }

    public DisassembledOperand disassembleEA(int address, int mode, int reg, Size size) {
        // The word at address is read whatever the mode; it goes through mem, so no bus clocks are
        // counted and PC is not used.
        int ext = mem.readWord(address) & 0xffff;
        switch (mode) {
            case 0: return new DisassembledOperand("d" + reg);
            case 1: return new DisassembledOperand("a" + reg);
            case 2: return new DisassembledOperand("(a" + reg + ")");
            case 3: return new DisassembledOperand("(a" + reg + ")+");
            case 4: return new DisassembledOperand("-(a" + reg + ")");
            case 5: return new DisassembledOperand(hex((short) ext) + "(a" + reg + ")", 2);
            case 6: return new DisassembledOperand(hex((byte) ext) + "(a" + reg + indexText(ext), 2);
        }
        switch (reg) {
            case 0: return new DisassembledOperand(String.format("$%04x.w", ext), 2);
            case 1: return new DisassembledOperand(String.format("$%08x.l", mem.readLong(address)), 4);
            case 2: return new DisassembledOperand(hex((short) ext) + "(pc)", 2);
            case 3: return new DisassembledOperand(hex((byte) ext) + "(pc" + indexText(ext), 2);
            case 4:
                return size == Size.LONG ? new DisassembledOperand("#$" + Integer.toHexString(mem.readLong(address)), 4)
                    : new DisassembledOperand("#$" + Integer.toHexString(ext & size.mask()), 2);
            // An undefined mode 7 register shows "?" and claims no extension bytes.
            default: return new DisassembledOperand("?", 0);
        }
    }

    /** An Instruction made of its two operations. */
    public static Instruction instruction(IntUnaryOperator execute, BiFunction<Integer, Integer, DisassembledInstruction> disassemble) {
        // Adapts two functions into one Instruction, so handlers can register method references.
        return new Instruction() {
            public int execute(int opcode) { return execute.applyAsInt(opcode); }
            public DisassembledInstruction disassemble(int address, int opcode) { return disassemble.apply(address, opcode); }
        };
    }

    /** Sets of addressing modes, as bit masks over the index 0..11 of Operand.index(). */
    public static final int EA_ALL = 0xFFF, EA_DATA = 0xFFD, EA_ALTERABLE = 0x1FF, EA_DATA_ALTERABLE = 0x1FD,
        EA_MEMORY_ALTERABLE = 0x1FC, EA_CONTROL = 0x7E4, EA_CONTROL_ALTERABLE = 0x1E4;

    /** The index 0..11 of mode (opcode bits 5-3) and reg (bits 2-0); 12 for none. */
    public static int eaIndex(int mode, int reg) {
        // E.g. mode 7 with reg 4 gives 11 (immediate) and mode 7 with reg 5 gives 12.
        return mode < 7 ? mode : reg < 5 ? 7 + reg : 12;
    }

    /** True if mode and reg give an addressing mode of the set. */
    public static boolean eaAllowed(int mode, int reg, int set) {
        int index = eaIndex(mode, reg);
        // Index 12 is rejected whatever the set holds.
        return index < 12 && ((set >> index) & 1) != 0;
    }

    /** Clocks of the 68000 to compute and fetch an effective address (index 0..11) of the size. */
    public static int eaCycles(int index, Size size) {
        // Indexed like Operand.index(); long memory and immediate operands add 4, so d16(An) costs
        // 8 for a word and 12 for a long.
        int cycles = new int[] {0, 0, 4, 4, 6, 8, 10, 8, 12, 8, 10, 4}[index];
        return size == Size.LONG && index > 1 ? cycles + 4 : cycles;
    }

    // m68kCpu: exceptions and control

    public void raiseException(int vector) {
        // Captured before S is set, so the stacked SR keeps the interrupted mode.
        int oldSr = sr;
        // Vectors 4, 8, 10 and 11 return to the opcode's own address; all others return to PC,
        // which already points past the instruction and its extension words.
        int returnAddress = vector == 4 || vector == 8 || vector == 10 || vector == 11 ? currentInstructionAddress : pc;
        // Setting S swaps A7 to the supervisor stack before anything is pushed.
        setSR((sr | SUPERVISOR_FLAG) & ~TRACE_FLAG);
        // PC goes first and SR second, so SR ends at the lower address, the new top of stack.
        pushLong(returnAddress);
        pushWord(oldSr);
        // Each vector is a long at vector * 4; vector 5 is read from 0x14 and TRAP #1 (vector 33)
        // from 0x84.
        pc = readMemoryLong(vector * 4);
        // the handler returns with RTE, which lowers the call level again
        callLevel++;
    }

    public void raisePrivilegeException() { raiseException(8); }

    /**
     * Stays set until reset(); execute() only returns 4 meanwhile.
     */
    public void stopCpu() { stopped = true; }

    /**
     * Resets the address space only; no register of the core changes.
     */
    public void resetExternal() { mem.reset(); }
}
