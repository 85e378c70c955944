package m68k.impl;

/**
 * An effective address resolved for one access of a given size: reading and writing it has no
 * further side effect (the (An)+ and -(An) updates and the extension words were taken when it was
 * resolved), so a read-modify-write resolves once, then calls get() and set().
 */
public interface Operand {

    /** The value, zero-extended (masked to the size). */
    int get();

    /** The value, sign-extended to 32 bits. */
    int getSigned();

    /** Writes the value cut to the size; a data register keeps its upper bits. */
    void set(int value);

    /** The memory address of a memory operand (the control modes' target); -1 for a register or immediate. */
    int getAddress();

    /** The addressing mode as index 0..11: Dn, An, (An), (An)+, -(An), d16(An), d8(An,Xn), abs.w, abs.l, d16(PC), d8(PC,Xn), #imm. */
    int index();
}
