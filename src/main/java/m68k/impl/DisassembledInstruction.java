/*
 * Holds one disassembled instruction: its address, opcode word, mnemonic and up to two operands.
 * size() adds the opcode word to the operands' extension bytes, and shortFormat() prints the text.
 */
package m68k.impl;

/**
 * A disassembled 68000 instruction: mnemonic and operands in Motorola syntax.
 */
public class DisassembledInstruction {

    public final int address;
    public final int opcode;
    public final String mnemonic;
    public final DisassembledOperand op1;
    public final DisassembledOperand op2;

    public DisassembledInstruction(int address, int opcode, String mnemonic) {
        this(address, opcode, mnemonic, null, null);
    }

    public DisassembledInstruction(int address, int opcode, String mnemonic, DisassembledOperand op1) {
        this(address, opcode, mnemonic, op1, null);
    }

    public DisassembledInstruction(int address, int opcode, String mnemonic, DisassembledOperand op1, DisassembledOperand op2) {
        this.address = address;
        this.opcode = opcode;
        this.mnemonic = mnemonic;
        this.op1 = op1;
        this.op2 = op2;
    }

    /** Bytes of the whole instruction: the opcode word and the operands' extension words. */
    public int size() {
        // Example: an op1 of 4 extension bytes and an op2 of 2 give 2 + 4 + 2 = 8 bytes.
        return 2 + (op1 == null ? 0 : op1.bytes) + (op2 == null ? 0 : op2.bytes);
    }

    /** Appends "mnemonic op1,op2". */
    public void shortFormat(StringBuilder buffer) {
        buffer.append(mnemonic);
        // A single operand sits in op1, so op2 is printed only after it, joined by a comma with no
        // space.
        if (op1 != null) {
            buffer.append(' ').append(op1.operand);
            if (op2 != null) {
                buffer.append(',').append(op2.operand);
            }
        }
    }
}
