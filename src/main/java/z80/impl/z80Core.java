package z80.impl;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

/**
 * TODO skeleton: the Z80 core, filled in under its issue.
 */
public abstract class z80Core implements Cpu, z80_2 {

	protected AddressSpace mem;
	protected InOutSpace io;
	protected boolean execDone;
	protected int frequency;

	public void setAddressSpace(AddressSpace as) { mem = as; }
	public AddressSpace getAddressSpace() { return mem; }
	public void setInOutSpace(InOutSpace ios) { io = ios; }
	public InOutSpace getInOutSpace() { return io; }
	public void reset() { }
	public int execute() { return 4; }
	public void stop() { }
	public int getPC() { return 0; }
	public int getCallLevel() { return 0; }
	public void incrementCallLevel() { }
	public void decrementCallLevel() { }
	public boolean hasPorts() { return true; }
	public int getRegA() { return 0; }
	public int getRegB() { return 0; }
	public int getRegC() { return 0; }
	public int getRegD() { return 0; }
	public int getRegE() { return 0; }
	public int getRegH() { return 0; }
	public int getRegL() { return 0; }
	public int getRegF() { return 0; }
	public int getRegAx() { return 0; }
	public int getRegBx() { return 0; }
	public int getRegCx() { return 0; }
	public int getRegDx() { return 0; }
	public int getRegEx() { return 0; }
	public int getRegHx() { return 0; }
	public int getRegLx() { return 0; }
	public int getRegFx() { return 0; }
	public int getRegPC() { return 0; }
	public int getRegSP() { return 0; }
	public int getRegIX() { return 0; }
	public int getRegIY() { return 0; }
}
