package z80.impl;

/**
 * Definitions shared among the z80 classes. 
 * 
 */
public interface z80_2 {
	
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
	
}
