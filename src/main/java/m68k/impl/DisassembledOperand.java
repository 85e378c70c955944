package m68k.impl;

/**
 * An operand as text in Motorola syntax, with the number of extension bytes that it takes.
 */
public class DisassembledOperand {

    public final String operand;
    public final int bytes;

    public DisassembledOperand(String operand) {
        this(operand, 0);
    }

    /**
     * bytes counts extension bytes after the opcode word, 0 for a register; size() adds them up.
     */
    public DisassembledOperand(String operand, int bytes) {
        this.operand = operand;
        this.bytes = bytes;
    }
}
