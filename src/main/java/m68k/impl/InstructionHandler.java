package m68k.impl;

/**
 * A group of 68000 operations that adds its opcodes to the instruction set.
 */
public interface InstructionHandler {

    /**
     * Adds each opcode word the group serves; a word never added has no instruction.
     */
    void register(InstructionSet is);
}
