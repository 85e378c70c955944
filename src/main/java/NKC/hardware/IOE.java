/*
 * Holds the state of an I/O card with two output and two input registers. Writing an output
 * register updates the controller's IOE_Frame display at once. The input registers are set and
 * read without side effects, and reset clears only the outputs. IOE_Driver connects reads to the
 * inputs and writes to the outputs.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

public class IOE implements Hardware {
  
  /**
   * Kept as a full 32-bit int; IOE_Driver.register masks the base with MemorySpace.getAddrMask()
   * before using it as a table index.
   */
  public static final int DEFAULT_ADDR = 0xFFFFFF30;
  
  
  private int baseaddr;
  /**
   * Used only to reach IOE_Frame, which must be set before any output write.
   */
  private final Controller controller;

  private int out0;
  private int out1;
  private int in0;
  private int in1;

  // Konstruktor
  public IOE(Controller control) {
    controller = control;
  }
  
  // ---------------------------------------------------------------------------
	// Basisadresse setzen / auslesen
	// ---------------------------------------------------------------------------
  @Override
  public void setBaseAddr(int addr) {
    baseaddr = addr;
  }

  @Override
  public int getBaseAddr() {
    return baseaddr;
  }
  
	// ---------------------------------------------------------------------------
	// Reset (nur die Output - Register werden zurückgesetzt)
  // ---------------------------------------------------------------------------
	@Override
  public void reset() {
    // Inputs keep their values, and no display refresh happens here.
    this.out1 = 0x00;
    this.out0 = 0x00;
  }
  
	// ---------------------------------------------------------------------------
	// Setzen der Output - Register, Anzeige wird aktualisiert
  // ---------------------------------------------------------------------------
  protected void setOut0(int data) {
    // Stored as given, without masking to a byte, then shown through the frame.
    out0 = data;
    controller.IOE_Frame.updateDisplay();
  }
  protected void setOut1(int data) {
    out1 = data;
    controller.IOE_Frame.updateDisplay();
  }
  
  // ---------------------------------------------------------------------------
	// Rückgabe der Output - Register
  // ---------------------------------------------------------------------------
  protected int getOut0() {
    return out0;
  }
  protected int getOut1() {
    return out1;
  }
  
  // ---------------------------------------------------------------------------
	// Setzen der Input - Register
	// ---------------------------------------------------------------------------
  protected void setIn0(int value) {
    in0 = value;
  }
  protected void setIn1(int value) {
    in1 = value;
  }
  
  // ---------------------------------------------------------------------------
	// Rückgabe der Input - Register
	// ---------------------------------------------------------------------------
  protected int getIn0() {
    return in0;
  }
  protected int getIn1() {
    return in1;
  }
}
