package m68k.impl;

/**
 * TODO skeleton: the 68000/68008 core, filled in under its issue.
 */
public abstract class m68kCore implements NKC.Cpu, m68k_2, InstructionSet {

    public abstract Instruction getInstructionAt(int address);
}
