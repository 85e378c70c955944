package m68k.impl.instructions;

import m68k.impl.m68k_2;

/**
 * SUB, SUBA, SUBI, SUBQ and SUBX: the forms of ADD that subtract.
 */
public class SUB extends ADD {

	public SUB(m68k_2 cpu) {
		super(cpu, true);
	}
}
