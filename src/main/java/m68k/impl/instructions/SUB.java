package m68k.impl.instructions;

import m68k.impl.m68kCpu;

/**
 * SUB, SUBA, SUBI, SUBQ and SUBX: the forms of ADD that subtract.
 */
public class SUB extends ADD {

	public SUB(m68kCpu cpu) {
		// All behaviour is ADD's; the true selects its subtracting forms.
		super(cpu, true);
	}
}
