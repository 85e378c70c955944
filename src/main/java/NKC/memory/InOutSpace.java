/*
 * Contract for a masked port I/O space, implemented by IOSpace.
 */
package NKC.memory;



public interface InOutSpace {

    void reset();

    int getStartAddress();

    int getEndAddress();

    int size();

    int getMask();

    int inPort(int port);

    void outPort(int port, int value);

}
