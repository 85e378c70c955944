package z80.impl;

import NKC.Cpu;
import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

/**
 * The Z80 instruction set: registers, flags and a switch decoder over the x/y/z fields of each opcode.
 */
public abstract class z80Core implements Cpu {

	// Definitions shared among the z80 classes

	// FLAGS
	public static final int CARRY_MASK = 0x01;
	/**
	 * N flag, kept separate from carry in bit 0.
	 */
	public static final int ADDSUB_MASK = 0x02;
	/**
	 * Parity and overflow share bit 2. The instruction decides which meaning the bit carries.
	 */
	public static final int PARITY_MASK = 0x04;
	public static final int OVERFLOW_MASK = 0x04;
	/**
	 * Bits 3 and 5 have no flag name here and are grouped as FLAG_53_MASK.
	 */
	public static final int BIT3_MASK = 0x08;
	public static final int HALFCARRY_MASK = 0x10;
	public static final int BIT5_MASK = 0x20;
	public static final int ZERO_MASK = 0x40;
	public static final int SIGN_MASK = 0x80;
		
	// 5-3 => flags
	public static final int FLAG_53_MASK = BIT5_MASK | BIT3_MASK;
	// Z,S => flags
	public static final int FLAG_SZ_MASK = ZERO_MASK | SIGN_MASK;
	// S,Z,H,N => flags
	public static final int FLAG_SZHN_MASK = SIGN_MASK | ZERO_MASK | HALFCARRY_MASK | ADDSUB_MASK;
	// Z,P,S => flags
	public static final int FLAG_SZP_MASK  = ZERO_MASK | PARITY_MASK | SIGN_MASK;
	// Z,H,P,S => flags
	public static final int FLAG_SZHP_MASK = FLAG_SZP_MASK | HALFCARRY_MASK;

	/**
	 * Zilog calls the different interrupt handling styles interrupt modes, or just IM0, IM1, and IM2. 
	 *
	 */
	public enum IntMode {
		IM0, 	// 8-bit interrupt vector must be supplied by external hardware, e.g. a 8259A PIC
		IM1, 	// Rst38 is called
		IM2		// z80 builds a 16 bit address out of I and the interrupt vector
	}

	protected AddressSpace mem;
	protected InOutSpace io;
	protected boolean execDone;
	protected int frequency;

	private int a, f, b, c, d, e, h, l;
	private int ax, fx, bx, cx, dx, ex, hx, lx;
	private int pc, sp, ix, iy, i, r;
	private boolean iff1, iff2;
	private IntMode im;
	private int callLevel;

	// 0, 0xDD (IX) or 0xFD (IY) while an instruction runs; T-states added by prefix and displacement
	private int prefix;
	private int extra;

	// Flags S, Z, 5, 3 of a byte, and with parity
	private static final int[] SZ53 = new int[256];
	private static final int[] SZ53P = new int[256];
	// Flag tested by the conditions NZ/Z, NC/C, PO/PE, P/M
	private static final int[] COND = { ZERO_MASK, CARRY_MASK, PARITY_MASK, SIGN_MASK };
	/**
	 * Indexed by y & 3 of the IM opcode, so y 0 and 1 both give IM0 and y 4 to 7 repeat the first
	 * four.
	 */
	private static final IntMode[] MODES = { IntMode.IM0, IntMode.IM0, IntMode.IM1, IntMode.IM2 };

	static {
		for (int n = 0; n < 256; n++) {
			SZ53[n] = n == 0 ? ZERO_MASK : n & (SIGN_MASK | FLAG_53_MASK);
			// P is set for an even count of one bits: 0x03 has two and gets P, 0x07 has three and
			// does not.
			SZ53P[n] = SZ53[n] | ((Integer.bitCount(n) & 1) == 0 ? PARITY_MASK : 0);
		}
	}

	public void setAddressSpace(AddressSpace as) { mem = as; }
	public AddressSpace getAddressSpace() { return mem; }
	public void setInOutSpace(InOutSpace ios) { io = ios; }
	public InOutSpace getInOutSpace() { return io; }

	/**
	 * Power-on state: PC 0, AF and SP 0xFFFF, interrupts off, IM0, call level 0.
	 */
	public void reset() {
		pc = 0;
		sp = 0xFFFF;
		a = f = 0xFF;
		i = r = 0;
		iff1 = iff2 = false;
		im = IntMode.IM0;
		callLevel = 0;
		execDone = false;
	}

	/**
	 * Runs one instruction and returns its T-states. HALT and a repeating block instruction that
	 * goes on leave PC on themselves.
	 */
	public int execute() {
		prefix = 0;
		extra = 0;
		// HALT is run here without moving PC, so the panel never shows PC behind a HALT
		if (read(pc) == 0x76) {
			r = (r & 0x80) | ((r + 1) & 0x7F);
			return 4;
		}
		int op = fetchOp();
		if (op == 0xDD || op == 0xFD) {
			prefix = op;
			extra = 4;
			op = fetchOp();
			// A second prefix drops the first and starts the next instruction
			if (op == 0xDD || op == 0xFD) {
				// PC goes back onto the second prefix so the next call decodes it afresh. Only 4
				// T-states count for the dropped one.
				pc = (pc - 1) & 0xFFFF;
				return 4;
			}
		}
		if (op == 0xED) {
			// ED ignores a DD/FD prefix, but its 4 T-states stay in extra.
			prefix = 0;
			return extra + execED();
		}
		int t = op == 0xCB ? execCB() : execMain(op);
		return t + extra;
	}

	public void stop() { execDone = true; }
	public int getPC() { return pc; }
	public int getCallLevel() { return callLevel; }
	public void incrementCallLevel() { callLevel++; }
	public void decrementCallLevel() { if (callLevel > 0) callLevel--; }
	public boolean hasPorts() { return true; }

	public int getRegA() { return a; }
	public int getRegB() { return b; }
	public int getRegC() { return c; }
	public int getRegD() { return d; }
	public int getRegE() { return e; }
	public int getRegH() { return h; }
	public int getRegL() { return l; }
	public int getRegF() { return f; }
	public int getRegAx() { return ax; }
	public int getRegBx() { return bx; }
	public int getRegCx() { return cx; }
	public int getRegDx() { return dx; }
	public int getRegEx() { return ex; }
	public int getRegHx() { return hx; }
	public int getRegLx() { return lx; }
	public int getRegFx() { return fx; }
	public int getRegPC() { return pc; }
	public int getRegSP() { return sp; }
	public int getRegIX() { return ix; }
	public int getRegIY() { return iy; }

	// --------------------------------------------------------------------------------------------

	private int read(int addr) { return mem.readByte(addr & 0xFFFF) & 0xFF; }
	private void write(int addr, int value) { mem.writeByte(addr & 0xFFFF, value & 0xFF); }
	/**
	 * Little-endian. At 0xFFFF the high byte comes from 0x0000 through the mask in read.
	 */
	private int read16(int addr) { return read(addr) | read(addr + 1) << 8; }
	private void write16(int addr, int value) { write(addr, value); write(addr + 1, value >> 8); }

	private int fetch8() {
		int v = read(pc);
		pc = (pc + 1) & 0xFFFF;
		return v;
	}

	/**
	 * Java evaluates left to right, so the low byte is fetched first.
	 */
	private int fetch16() { return fetch8() | fetch8() << 8; }

	// An opcode fetch (M1 cycle) counts up the low 7 bits of R
	private int fetchOp() {
		r = (r & 0x80) | ((r + 1) & 0x7F);
		return fetch8();
	}

	private void push(int value) {
		sp = (sp - 2) & 0xFFFF;
		write16(sp, value);
	}

	private int pop() {
		int v = read16(sp);
		sp = (sp + 2) & 0xFFFF;
		return v;
	}

	private void call(int addr) {
		push(pc);
		pc = addr;
		incrementCallLevel();
	}

	private void ret() {
		pc = pop();
		decrementCallLevel();
	}

	/**
	 * Even cc asks for the flag clear, odd cc for it set: cc 2 is NC, cc 5 is PE.
	 */
	private boolean cond(int cc) { return ((f & COND[cc >> 1]) != 0) == ((cc & 1) != 0); }

	private int bc() { return b << 8 | c; }
	private int de() { return d << 8 | e; }
	private void setBC(int v) { b = (v >> 8) & 0xFF; c = v & 0xFF; }
	private void setDE(int v) { d = (v >> 8) & 0xFF; e = v & 0xFF; }

	// HL, or IX/IY under a prefix
	private int xy() { return prefix == 0xDD ? ix : prefix == 0xFD ? iy : h << 8 | l; }

	private void setXY(int v) {
		v &= 0xFFFF;
		if (prefix == 0xDD) ix = v;
		else if (prefix == 0xFD) iy = v;
		else { h = v >> 8; l = v & 0xFF; }
	}

	// Register pairs BC, DE, HL/IX/IY, SP
	private int getRP(int p) { return p == 0 ? bc() : p == 1 ? de() : p == 2 ? xy() : sp; }

	private void setRP(int p, int v) {
		if (p == 0) setBC(v);
		else if (p == 1) setDE(v);
		else if (p == 2) setXY(v);
		else sp = v & 0xFFFF;
	}

	// Registers B C D E H L - A by number; H and L stand for the high and low half of IX/IY under a prefix
	private int reg(int n) {
		switch (n) {
			case 0: return b;
			case 1: return c;
			case 2: return d;
			case 3: return e;
			case 4: return xy() >> 8;
			case 5: return xy() & 0xFF;
			default: return a;
		}
	}

	private void setReg(int n, int v) {
		v &= 0xFF;
		switch (n) {
			case 0: b = v; break;
			case 1: c = v; break;
			case 2: d = v; break;
			case 3: e = v; break;
			case 4: setXY((xy() & 0xFF) | v << 8); break;
			case 5: setXY((xy() & 0xFF00) | v); break;
			default: a = v;
		}
	}

	/**
	 * Address of (HL), or of (IX+d)/(IY+d) with the displacement fetched. The prefix is then spent,
	 * so a register operand of the same instruction means H or L itself.
	 */
	private int memHL() {
		if (prefix == 0) return h << 8 | l;
		// The displacement is signed: 0xFE gives IX-2.
		int addr = (xy() + (byte) fetch8()) & 0xFFFF;
		prefix = 0;
		// With the prefix's 4 this gives 19 for LD r,(IX+d): 7 + 4 + 8.
		extra += 8;
		return addr;
	}

	// Operand n of an instruction: a register, or for n = 6 the byte at addr
	private int get8(int n, int addr) { return n == 6 ? read(addr) : reg(n); }

	private void set8(int n, int addr, int v) {
		if (n == 6) write(addr, v);
		else setReg(n, v);
	}

	// --------------------------------------------------------------------------------------------

	// ADD ADC SUB SBC AND XOR OR CP
	private void alu(int op, int v) {
		// Only ADC (1) and SBC (3) take the incoming carry.
		int carry = (op == 1 || op == 3) ? f & CARRY_MASK : 0;
		int res;
		switch (op) {
			case 0: case 1:
				res = a + v + carry;
				// Overflow means both operands differ in sign from the result. Bit 7 shifted right
				// by 5 lands on P/V. 0x7F + 0x01 = 0x80 sets V and H, and res >> 8 is the carry,
				// at most 1.
				f = SZ53[res & 0xFF] | ((a ^ v ^ res) & HALFCARRY_MASK) | (((a ^ res) & (v ^ res) & 0x80) >> 5) | res >> 8;
				a = res & 0xFF;
				break;
			case 4: a &= v; f = SZ53P[a] | HALFCARRY_MASK; break;
			case 5: a ^= v; f = SZ53P[a]; break;
			case 6: a |= v; f = SZ53P[a]; break;
			default:
				res = a - v - carry;
				// A negative res has all high bits set, so (res >> 8) & 1 is the borrow: 0x00 -
				// 0x01 sets C.
				f = ADDSUB_MASK | SZ53[res & 0xFF] | ((a ^ v ^ res) & HALFCARRY_MASK) | (((a ^ v) & (a ^ res) & 0x80) >> 5) | ((res >> 8) & CARRY_MASK);
				// CP (7) leaves A unchanged and takes 5 and 3 from the operand, not the result.
				if (op == 7) f = (f & ~FLAG_53_MASK) | (v & FLAG_53_MASK);
				else a = res & 0xFF;
		}
	}

	private int inc8(int v) {
		v = (v + 1) & 0xFF;
		// V only when 0x7F became 0x80, H when the low nibble wrapped to 0. Carry is kept.
		f = (f & CARRY_MASK) | SZ53[v] | (v == 0x80 ? OVERFLOW_MASK : 0) | ((v & 0x0F) == 0 ? HALFCARRY_MASK : 0);
		return v;
	}

	private int dec8(int v) {
		v = (v - 1) & 0xFF;
		// V only when 0x80 became 0x7F, H when the low nibble borrowed to F.
		f = (f & CARRY_MASK) | ADDSUB_MASK | SZ53[v] | (v == 0x7F ? OVERFLOW_MASK : 0) | ((v & 0x0F) == 0x0F ? HALFCARRY_MASK : 0);
		return v;
	}

	// ADC HL (op 1), SBC HL (op 3), or ADD HL/IX/IY (op 0) which keeps S, Z and P/V
	private void alu16(int op, int v) {
		int hl = xy();
		int carry = op == 0 ? 0 : f & CARRY_MASK;
		int res = op == 3 ? hl - v - carry : hl + v + carry;
		// Sign overflow at bit 15, moved to bit 2 by >> 13.
		int ov = op == 3 ? (hl ^ v) & (hl ^ res) : ~(hl ^ v) & (hl ^ res);
		// 5 and 3 come from the high result byte, H from bit 12 of the xor and C from bit 16. A
		// negative SBC result sets C through its sign bits.
		int flags = ((res >> 8) & FLAG_53_MASK) | (((hl ^ v ^ res) >> 8) & HALFCARRY_MASK) | ((res >> 16) & CARRY_MASK);
		if (op == 0) f = (f & FLAG_SZP_MASK) | flags;
		else f = flags | ((res >> 8) & SIGN_MASK) | ((res & 0xFFFF) == 0 ? ZERO_MASK : 0) | ((ov >> 13) & OVERFLOW_MASK) | (op == 3 ? ADDSUB_MASK : 0);
		setXY(res);
	}

	// RLC RRC RL RR SLA SRA SLL SRL
	private int shift(int op, int v) {
		// Left shifts (even op) carry out bit 7, right shifts bit 0.
		int carry = (op & 1) == 0 ? v >> 7 : v & 1;
		switch (op) {
			case 0: v = v << 1 | carry; break;
			case 1: v = v >> 1 | carry << 7; break;
			case 2: v = v << 1 | (f & CARRY_MASK); break;
			case 3: v = v >> 1 | (f & CARRY_MASK) << 7; break;
			case 4: v = v << 1; break;
			case 5: v = v >> 1 | (v & 0x80); break;
			case 6: v = v << 1 | 1; break;
			default: v = v >> 1;
		}
		// A left shift can reach bit 8, which is dropped once the carry has been taken.
		v &= 0xFF;
		f = SZ53P[v] | carry;
		return v;
	}

	private void daa() {
		int lo = a & 0x0F, carry = f & CARRY_MASK, corr = 0;
		boolean sub = (f & ADDSUB_MASK) != 0;
		// Low nibble correction is 0x06, high 0x60 with C set. For example 0x15 + 0x27 = 0x3C
		// corrects to 0x42.
		if ((f & HALFCARRY_MASK) != 0 || lo > 9) corr = 0x06;
		if (carry != 0 || a > 0x99) {
			corr |= 0x60;
			carry = CARRY_MASK;
		}
		// After a subtraction, H stays set only while the low nibble still borrows below 6.
		int half = (sub ? (f & HALFCARRY_MASK) != 0 && lo < 6 : lo > 9) ? HALFCARRY_MASK : 0;
		a = (sub ? a - corr : a + corr) & 0xFF;
		f = SZ53P[a] | (f & ADDSUB_MASK) | half | carry;
	}

	// --------------------------------------------------------------------------------------------

	private int execMain(int op) {
		int y = (op >> 3) & 7, z = op & 7;
		switch (op >> 6) {
			case 0: return execBlock0(y, z);
			case 1: {
				if (op == 0x76) {	// HALT
					// Only a prefixed HALT reaches this point, since execute() catches a plain
					// 0x76 first. PC goes back onto the 0x76 so the next call repeats it there.
					pc = (pc - 1) & 0xFFFF;
					return 4;
				}
				int addr = (y == 6 || z == 6) ? memHL() : 0;
				set8(y, addr, get8(z, addr));
				return (y == 6 || z == 6) ? 7 : 4;
			}
			case 2: {
				int addr = z == 6 ? memHL() : 0;
				alu(y, get8(z, addr));
				return z == 6 ? 7 : 4;
			}
			default: return execBlock3(y, z);
		}
	}

	private int execBlock0(int y, int z) {
		int p = y >> 1, q = y & 1, v;
		switch (z) {
			case 0:
				switch (y) {
					case 0: return 4;
					case 1:	// EX AF,AF'
						v = a; a = ax; ax = v;
						v = f; f = fx; fx = v;
						return 4;
					case 2:	// DJNZ
						v = (byte) fetch8();
						b = (b - 1) & 0xFF;
						// The displacement was fetched first, so PC is past it whether or not the
						// jump is taken.
						if (b == 0) return 8;
						pc = (pc + v) & 0xFFFF;
						return 13;
					default:	// JR, JR cc
						v = (byte) fetch8();
						// y 3 is plain JR, and y 4 to 7 test NZ, Z, NC, C.
						if (y > 3 && !cond(y - 4)) return 7;
						pc = (pc + v) & 0xFFFF;
						return 12;
				}
			case 1:
				if (q == 0) setRP(p, fetch16());
				else alu16(0, getRP(p));
				return q == 0 ? 10 : 11;
			case 2: {
				int addr = p == 0 ? bc() : p == 1 ? de() : fetch16();
				if (p == 2) {
					if (q == 0) write16(addr, xy());
					else setXY(read16(addr));
					return 16;
				}
				if (q == 0) write(addr, a);
				else a = read(addr);
				return p == 3 ? 13 : 7;
			}
			case 3:
				// setRP masks, so 0xFFFF + 1 wraps to 0. No flags change.
				setRP(p, getRP(p) + (q == 0 ? 1 : -1));
				return 6;
			case 4: case 5: {
				int addr = y == 6 ? memHL() : 0;
				v = get8(y, addr);
				set8(y, addr, z == 4 ? inc8(v) : dec8(v));
				return y == 6 ? 11 : 4;
			}
			case 6: {
				// Read before memHL, which clears prefix.
				boolean index = prefix != 0;
				int addr = y == 6 ? memHL() : 0;
				set8(y, addr, fetch8());
				// LD (IX+d),n takes 19 T-states, 7 beside prefix and displacement
				return y == 6 && !index ? 10 : 7;
			}
			default:
				switch (y) {
					case 4: daa(); break;
					case 5:	// CPL
						a ^= 0xFF;
						f = (f & (FLAG_SZP_MASK | CARRY_MASK)) | HALFCARRY_MASK | ADDSUB_MASK | (a & FLAG_53_MASK);
						break;
					case 6:	// SCF
						f = (f & FLAG_SZP_MASK) | CARRY_MASK | (a & FLAG_53_MASK);
						break;
					case 7:	// CCF: H takes the old carry
						f = (f & FLAG_SZP_MASK) | ((f & CARRY_MASK) << 4) | (~f & CARRY_MASK) | (a & FLAG_53_MASK);
						break;
					default:	// RLCA RRCA RLA RRA keep S, Z and P/V
						// shift sets every flag, so S, Z and P/V are saved first. H and N end
						// cleared.
						v = f & FLAG_SZP_MASK;
						a = shift(y, a);
						f = v | (f & CARRY_MASK) | (a & FLAG_53_MASK);
				}
				return 4;
		}
	}

	private int execBlock3(int y, int z) {
		int p = y >> 1, v;
		switch (z) {
			case 0:
				if (!cond(y)) return 5;
				ret();
				return 11;
			case 1:
				if ((y & 1) == 0) {	// POP
					v = pop();
					// p 3 is AF here, not SP.
					if (p == 3) {
						a = v >> 8;
						f = v & 0xFF;
					} else setRP(p, v);
					return 10;
				}
				switch (p) {
					case 0: ret(); return 10;
					case 1:	// EXX
						v = b; b = bx; bx = v;
						v = c; c = cx; cx = v;
						v = d; d = dx; dx = v;
						v = e; e = ex; ex = v;
						v = h; h = hx; hx = v;
						v = l; l = lx; lx = v;
						return 4;
					case 2: pc = xy(); return 4;
					default: sp = xy(); return 6;
				}
			case 2:
				v = fetch16();
				if (cond(y)) pc = v;
				return 10;
			case 3:
				switch (y) {
					case 0: pc = fetch16(); return 10;
					// A goes on the high byte of the port address.
					case 2: io.outPort(fetch8() | a << 8, a); return 11;
					case 3: a = io.inPort(fetch8() | a << 8) & 0xFF; return 11;
					case 4:	// EX (SP),HL
						v = read16(sp);
						write16(sp, xy());
						setXY(v);
						return 19;
					case 5:	// EX DE,HL
						// Swaps HL itself. A prefix does not redirect it to IX or IY.
						v = d; d = h; h = v;
						v = e; e = l; l = v;
						return 4;
					default:	// DI, EI
						iff1 = iff2 = y == 7;
						return 4;
				}
			case 4:
				v = fetch16();
				if (!cond(y)) return 10;
				call(v);
				return 17;
			case 5:
				if ((y & 1) == 0) {	// PUSH
					push(p == 3 ? a << 8 | f : getRP(p));
					return 11;
				}
				call(fetch16());
				return 17;
			case 6:
				alu(y, fetch8());
				return 7;
			default:	// RST
				// The target is y * 8, so y 7 calls 0x38.
				call(y << 3);
				return 11;
		}
	}

	// CB and DD CB / FD CB: rotates and shifts, BIT, RES, SET
	private int execCB() {
		boolean index = prefix != 0;
		int addr = 0;
		if (index) {
			addr = memHL();
			extra -= 4;	// 23 T-states, 20 for BIT
		}
		// In DD CB d op the displacement comes before the opcode. The opcode is then read as data
		// and does not count up R.
		int op = index ? fetch8() : fetchOp();
		int y = (op >> 3) & 7, z = op & 7;
		int n = index ? 6 : z;
		if (n == 6 && !index) addr = memHL();
		int v = get8(n, addr);
		switch (op >> 6) {
			case 0: v = shift(y, v); break;
			case 1: {
				int bit = v & (1 << y);
				// Bits 5 and 3 come from the operand, or for (IX+d) from the high byte of the address
				f = (f & CARRY_MASK) | HALFCARRY_MASK | (bit == 0 ? ZERO_MASK | PARITY_MASK : bit & SIGN_MASK) | ((n == 6 ? addr >> 8 : v) & FLAG_53_MASK);
				return n == 6 ? 12 : 8;
			}
			case 2: v &= ~(1 << y); break;
			default: v |= 1 << y;
		}
		set8(n, addr, v);
		// DD CB d op with a register field also copies the result to that register
		if (index && z != 6) setReg(z, v);
		return n == 6 ? 15 : 8;
	}

	private int execED() {
		int op = fetchOp();
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, v;
		if ((op >> 6) == 2 && z < 4 && y >= 4) return execBlockInstruction(y, z);
		// Every other ED opcode outside 0x40-0x7F is an 8 T-state no-op.
		if ((op >> 6) != 1) return 8;
		switch (z) {
			case 0:	// IN r,(C); IN (C) sets the flags only
				v = io.inPort(bc()) & 0xFF;
				if (y != 6) setReg(y, v);
				f = (f & CARRY_MASK) | SZ53P[v];
				return 12;
			case 1:
				io.outPort(bc(), y == 6 ? 0 : reg(y));
				return 12;
			case 2:
				// Even y is SBC HL,rp and odd y is ADC HL,rp. prefix is 0 here, so HL is used.
				alu16((y & 1) == 0 ? 3 : 1, getRP(p));
				return 15;
			case 3:
				v = fetch16();
				if ((y & 1) == 0) write16(v, getRP(p));
				else setRP(p, read16(v));
				return 20;
			case 4:	// NEG
				v = a;
				a = 0;
				alu(2, v);
				return 8;
			case 5:	// RETN, RETI
				// Both RETN and RETI restore iff1 from iff2.
				iff1 = iff2;
				ret();
				return 14;
			case 6:
				im = MODES[y & 3];
				return 8;
			default:
				switch (y) {
					case 0: i = a; return 9;
					case 1: r = a; return 9;
					case 2: case 3:	// LD A,I and LD A,R
						a = y == 2 ? i : r;
						f = (f & CARRY_MASK) | SZ53[a] | (iff2 ? PARITY_MASK : 0);
						return 9;
					case 4: case 5: {	// RRD, RLD
						int addr = h << 8 | l;
						v = read(addr);
						if (y == 4) {
							// write keeps the low byte only. A 0x12 with (HL) 0x34 gives (HL) 0x23
							// and A 0x14.
							write(addr, a << 4 | v >> 4);
							a = (a & 0xF0) | (v & 0x0F);
						} else {
							write(addr, v << 4 | (a & 0x0F));
							a = (a & 0xF0) | v >> 4;
						}
						f = (f & CARRY_MASK) | SZ53P[a];
						return 18;
					}
					default: return 8;
				}
		}
	}

	/**
	 * LDI CPI INI OUTI (y 4), the decrementing forms (y 5) and the repeating ones (y 6, 7). A
	 * repeating form that goes on sets PC back onto itself and takes 21 T-states.
	 */
	private int execBlockInstruction(int y, int z) {
		int dir = (y & 1) == 0 ? 1 : -1;
		int hl = h << 8 | l, v, k;
		boolean again;
		switch (z) {
			case 0:
				v = read(hl);
				write(de(), v);
				setDE(de() + dir);
				setBC(bc() - 1);
				again = bc() != 0;
				v += a;
				// Bit 3 of the byte plus A stays, and bit 1 moves to bit 5. P/V stays set while BC
				// is not 0.
				f = (f & (FLAG_SZ_MASK | CARRY_MASK)) | (v & BIT3_MASK) | ((v << 4) & BIT5_MASK) | (again ? OVERFLOW_MASK : 0);
				break;
			case 1: {
				v = read(hl);
				int res = (a - v) & 0xFF;
				int half = (a ^ v ^ res) & HALFCARRY_MASK;
				setBC(bc() - 1);
				// The repeat stops on a match or when BC reaches 0, while P/V shows only BC.
				again = bc() != 0 && res != 0;
				k = res - (half >> 4);
				f = (f & CARRY_MASK) | ADDSUB_MASK | (SZ53[res] & FLAG_SZ_MASK) | half | (k & BIT3_MASK) | ((k << 4) & BIT5_MASK) | (bc() != 0 ? OVERFLOW_MASK : 0);
				break;
			}
			default:
				if (z == 2) {
					v = io.inPort(bc()) & 0xFF;
					write(hl, v);
					k = v + ((c + dir) & 0xFF);
					b = (b - 1) & 0xFF;
				} else {
					// B is decremented before the output, so the port address holds the new B.
					b = (b - 1) & 0xFF;
					v = read(hl);
					io.outPort(bc(), v);
					k = v + ((hl + dir) & 0xFF);
				}
				again = b != 0;
				// N copies bit 7 of the byte, and a sum k over 0xFF sets H and C.
				f = SZ53[b] | ((v >> 6) & ADDSUB_MASK) | (k > 0xFF ? HALFCARRY_MASK | CARRY_MASK : 0) | (SZ53P[(k & 7) ^ b] & PARITY_MASK);
		}
		hl = (hl + dir) & 0xFFFF;
		h = hl >> 8;
		l = hl & 0xFF;
		if (y < 6 || !again) return 16;
		// PC goes back onto the ED prefix so the instruction runs again.
		pc = (pc - 2) & 0xFFFF;
		return 21;
	}
}
