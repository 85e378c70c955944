/*
 * Contract for an int-addressed memory region: byte, word and long reads and writes, internal
 * access variants, bounds, size and per-address labels. MemorySpace implements it by dispatching
 * each access to a per-address handler.
 */
package NKC.memory;

public interface AddressSpace {

    void reset();

    int getStartAddress();
    int getEndAddress();

    int readByte(int addr);
    int readWord(int addr);
    int readLong(int addr);

    void writeByte(int addr, int value);
    void writeWord(int addr, int value);
    void writeLong(int addr, int value);

    int internalReadByte(int addr);
    int internalReadWord(int addr);
    int internalReadLong(int addr);

    void internalWriteByte(int addr, int value);
    void internalWriteWord(int addr, int value);
    void internalWriteLong(int addr, int value);


    int size();

    void addLabel(int addr, String label);
    String getLabel(int addr);

}
