package NKC;

import NKC.memory.MemorySpace;

import javax.swing.JFrame;

/**
 * TODO skeleton, filled in under its issue.
 */
public class MemMap extends JFrame {

    public MemMap(MemorySpace mem) {
    }
}
