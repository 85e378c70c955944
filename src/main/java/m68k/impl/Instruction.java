package m68k.impl;

/**
 * One 68000 operation, registered for each opcode that it serves.
 */
public interface Instruction {

    /** Runs the operation (the opcode word has been fetched, PC points past it); returns the clock cycles. */
    int execute(int opcode);

    /** Disassembles the instruction at address whose first word is opcode, without side effects. */
    DisassembledInstruction disassemble(int address, int opcode);
}
