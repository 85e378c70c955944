package NKC.hardware;

import NKC.Constants;
import NKC.Controller;
import NKC.Hardware;

import java.util.ArrayDeque;

/**
 * Keyboard card: queues the keys typed on the host and hands them to the program one at a time.
 */
public class KEY implements Hardware {

    private final Controller controller;
    private int baseaddr;
    private final ArrayDeque<Integer> keys = new ArrayDeque<>();
    private int lastKey;
    private int dil = Constants.KEY_DIL_DEFAULT;

    public KEY(Controller control) {
        controller = control;
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    // Keys typed ahead (and the configuration's KEYS, queued before the start's reset) stay queued.
    @Override
    public synchronized void reset() {
        lastKey = 0;
    }

    // Called from the key dispatcher; chars above 0x7F arrive as negative bytes.
    public synchronized void storeNewKey(int key) {
        // The mask turns a negative byte back into 0..255, so -1 is queued as 0xFF.
        keys.add(key & 0xFF);
    }

    public void setDIL(int value) {
        // Only the low 8 bits are kept, the width of the port.
        dil = value & 0xFF;
    }

    // Data port: the waiting key with the strobe (bit 7); once cleared, the last key without it.
    protected synchronized int readData() {
        Integer key = keys.peek();
        // peek leaves the key queued, so repeated data reads give the same key with bit 7 set:
        // 0x41 reads as 0xC1.
        return (key != null) ? key | 0x80 : lastKey & 0x7F;
    }

    // Second port: the DIL switch; reading it clears the strobe, so the next queued key follows.
    protected synchronized int readDIL() {
        Integer key = keys.poll();
        if (key != null) {
            // With an empty queue lastKey keeps the previous key, which the data port then shows
            // without the strobe.
            lastKey = key;
        }
        return dil;
    }
}
