package m68k.impl;

/**
 * The 68000 as an instruction handler sees it. Register and memory values are ints; a "get" of a
 * byte or word is zero-extended unless it says Signed; a "set" of a byte or word changes only those
 * bits of a data register.
 */
public interface m68kCpu {

    // CCR flags in SR
    int C_FLAG = 0x01;
    int V_FLAG = 0x02;
    int Z_FLAG = 0x04;
    int N_FLAG = 0x08;
    int X_FLAG = 0x10;
    /**
     * S and T; setSR keeps only the bits of $A71F.
     */
    int SUPERVISOR_FLAG = 0x2000;
    int TRACE_FLAG = 0x8000;

    /** 68000, 68008 or 68010. */
    int getCpuVersion();

    /**
     * The core indexes its register arrays with reg directly, so it must be 0..7.
     */
    int getDataRegisterByte(int reg);
    int getDataRegisterByteSigned(int reg);
    int getDataRegisterWord(int reg);
    int getDataRegisterWordSigned(int reg);
    int getDataRegisterLong(int reg);
    void setDataRegisterByte(int reg, int value);
    void setDataRegisterWord(int reg, int value);
    void setDataRegisterLong(int reg, int value);

    /** A7 is SSP in supervisor mode, USP in user mode. */
    int getAddrRegisterWord(int reg);
    int getAddrRegisterLong(int reg);
    /** Sign-extends the word to the whole register, as MOVEA.W does. */
    void setAddrRegisterWord(int reg, int value);
    void setAddrRegisterLong(int reg, int value);

    int getPC();
    void setPC(int address);
    /** The word at PC, zero-extended; PC += 2. */
    int fetchPCWord();
    int fetchPCWordSigned();
    /** The long at PC; PC += 4. */
    int fetchPCLong();

    int getSR();
    /** Sets the whole SR; A7 follows the S bit. */
    void setSR(int value);
    int getCCRegister();
    /**
     * In m68kCore only the low five bits change, and the system byte stays.
     */
    void setCCRegister(int value);
    boolean isFlagSet(int flag);
    /**
     * In m68kCore both act on the whole SR, not only on the CCR.
     */
    void setFlags(int flags);
    void clrFlags(int flags);
    boolean isSupervisorMode();
    /** Condition 0..15 (T F HI LS CC CS NE EQ VC VS PL MI GE LT GT LE) against the CCR. */
    boolean testCC(int condition);

    int getSSP();
    int getUSP();
    /**
     * In supervisor mode this sets the saved USP; otherwise it sets A7.
     */
    void setUSP(int value);

    void pushWord(int value);
    void pushLong(int value);
    int popWord();
    int popLong();

    int readMemoryByte(int addr);
    int readMemoryWord(int addr);
    /**
     * The word sign-extended, so $8000 gives -32768.
     */
    int readMemoryWordSigned(int addr);
    int readMemoryLong(int addr);
    void writeMemoryByte(int addr, int value);
    void writeMemoryWord(int addr, int value);
    void writeMemoryLong(int addr, int value);

    /**
     * Resolves the effective address of mode (opcode bits 5-3) and reg (bits 2-0) for an access of
     * the size: takes its extension words from PC and applies (An)+ / -(An) (by 2 for a byte on
     * A7). Mode 7 reg 4 is the immediate operand.
     */
    Operand resolveSrcEA(int mode, int reg, Size size);
    /** As resolveSrcEA, for the destination of a move or the target of a read-modify-write. */
    Operand resolveDstEA(int mode, int reg, Size size);

    /** Disassembles an effective address whose extension words start at address, without side effects. */
    DisassembledOperand disassembleEA(int address, int mode, int reg, Size size);

    /**
     * Takes the exception of vector number (e.g. 5 division by zero, 6 CHK, 7 TRAPV, 8 privilege,
     * 32+n TRAP #n): SR and PC are pushed on the supervisor stack, S set, T cleared, PC from the
     * vector. Traps push the PC after the instruction; the privilege violation and illegal opcodes
     * push the address of the instruction.
     */
    void raiseException(int vector);
    /** Privilege violation (vector 8), for a privileged instruction in user mode. */
    void raisePrivilegeException();

    /** STOP: the core waits (execute returns without running anything) until reset. */
    void stopCpu();
    /** RESET instruction: resets the cards, not the CPU. */
    void resetExternal();

    /**
     * The depth that indents trace lines; raiseException raises it, and in m68kCore
     * decrementCallLevel never goes below 0.
     */
    void incrementCallLevel();
    void decrementCallLevel();
}
