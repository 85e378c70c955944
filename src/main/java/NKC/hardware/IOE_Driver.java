/*
 * Maps the IOE's two ports into the emulated address space by placing one Address handler per port
 * into a caller-supplied table, at the masked base address and the address after it. Byte reads
 * return that port's input register and byte writes set its output register. Word and long reads
 * return 0, and word and long writes are ignored. The table is indexed directly by address.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

public class IOE_Driver implements MemoryHandler {

  // "einbinden" der notwendigen Adressen
  protected final Address[] handlers;
  protected int baseAddress;

  // Hardware
  protected IOE ioe;
    
  // ---------------------------------------------------------------------------
  // Konstruktor ****************************************************************
	// Die IOE sieht nach aussen wie ein Speicher aus: sie wird daher als
  // MemoryHandler implementiert.
	// Die Adressen zeigen auf Register, aber keinen Speicher (RAM)!
	// ---------------------------------------------------------------------------
  public IOE_Driver(IOE ioe, Address[] hnd) {
    // Keeps the caller's array itself, so register writes into the shared table.
    handlers = hnd;
    this.ioe = ioe;
  }
  
  // ---------------------------------------------------------------------------
  // Registriert die beiden Port-Adressen ab der Basisadresse
  // ---------------------------------------------------------------------------
  @Override
  public void register(int base) {
    // Masking turns a base such as IOE.DEFAULT_ADDR into an index within the address space.
    this.baseAddress = base & MemorySpace.getAddrMask();

    // Hardware definieren
    Address hw;

    // Port 0
    int addr = baseAddress;
    // The addr parameter of each method is ignored; each handler object is bound to one port.
    hw = new Address() {

      @Override
      public int getByte(int addr) {
        return ioe.getIn0();
      }

      @Override
      public int getWord(int addr) {
        return 0;
      }

      @Override
      public int getLong(int addr) {
        return 0;
      }

      @Override
      public void setByte(int addr, int value) {
        ioe.setOut0(value);
      }

      @Override
      public void setWord(int addr, int value) {
      }

      @Override
      public void setLong(int addr, int value) {
      }

    };
    // Replaces whatever handler held this address before.
    handlers[addr] = hw;
    
    // Port 1
    addr++;
    // Port 1 sits one byte above the base: a masked base n puts it at n+1.
    hw = new Address() {

      @Override
      public int getByte(int addr) {
        return ioe.getIn1();
      }

      @Override
      public int getWord(int addr) {
        return 0;
      }

      @Override
      public int getLong(int addr) {
        return 0;
      }

      @Override
      public void setByte(int addr, int value) {
        ioe.setOut1(value);
      }

      @Override
      public void setWord(int addr, int value) {
      }

      @Override
      public void setLong(int addr, int value) {
      }

    };
    handlers[addr] = hw;
  }

  // ---------------------------------------------------------------------------
  // Bezeichner für Debugger
  // ---------------------------------------------------------------------------
  @Override
  public String toString() {
    return "IOE";
  }
 
}
