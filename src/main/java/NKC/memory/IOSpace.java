/*
 * Dispatches port reads and writes to one Address handler per port, in a space of 256 or 65536
 * ports. Ports are masked to the space size before use. A port with no handler reads as 0 and
 * ignores writes, and reads are cut to 8 bits.
 */
package NKC.memory;

public class IOSpace implements InOutSpace {

    public Address[] iohandlers;
    private final int iosize;

    private final int iomask;


    /**
     * Any other size is reported and leaves size and mask at 0 with an empty handler array.
     */
    public IOSpace(int size) {
        switch (size) {
            case 256:
                iomask = 0xff;
                break;
            case 65536:
                iomask = 0xffff;
                break;
            default:
                iomask = 0;
                size = 0;
                System.err.println("IOSpace ERROR, unsupported size");
                break;
        }
        iosize = size;

        iohandlers = new Address[iosize];
    }


    /**
     * The start port is masked first, e.g. 0x1FF in a 256-port space registers at 0xFF.
     */
    public void setIO(int startaddr, MemoryHandler driver) {
        System.out.println(String.format("SetIO at %04X with driver %s", startaddr, driver));

        driver.register(startaddr & iomask);
    }

    public void reset() {
    }

    public int getStartAddress() {
        return 0;
    }

    public int getEndAddress() {
        return iosize;
    }

    public int size() {
        return iosize;
    }

    public int getMask() {
        return iomask;
    }


    public int inPort(int port) {
        port = (port & iomask);
        int result = 0;
        if (iohandlers[port] != null) {
            result = iohandlers[port].getByte(port);
        }

        return (result & 0xff);
    }

    public void outPort(int port, int value) {
        port = (port & iomask);
        if (iohandlers[port] != null) {
            iohandlers[port].setByte(port, value);
        }
    }
}
