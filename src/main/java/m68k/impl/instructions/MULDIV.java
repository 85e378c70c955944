package m68k.impl.instructions;

import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.m68k_2;

/**
 * TODO skeleton, filled in under its issue.
 */
public class MULDIV implements InstructionHandler {

	protected final m68k_2 cpu;

	public MULDIV(m68k_2 cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
	}
}
