package m68k.impl.instructions;

import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.m68k_2;

/**
 * TODO skeleton, filled in under its issue.
 */
public class CMP implements InstructionHandler {

	protected final m68k_2 cpu;

	public CMP(m68k_2 cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
	}
}
