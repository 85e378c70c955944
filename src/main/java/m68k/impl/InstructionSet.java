package m68k.impl;

/**
 * The table of the 65536 opcode words.
 */
public interface InstructionSet {

    /**
     * opcode is the whole 16-bit word, 0..65535.
     */
    void addInstruction(int opcode, Instruction i);

    /** The instruction registered for this opcode word, or null. */
    Instruction getInstructionFor(int opcode);
}
