package NKC.hardware;

/**
 * Refresh thread of the CPU panel: the loop of Z80_Frame_Thread.
 */
public final class CPU_Frame_Thread extends Z80_Frame_Thread {

    /**
     * Frame and framerate go to Z80_Frame_Thread as given, and nothing is added.
     */
    public CPU_Frame_Thread(CPU_Frame frame, int framerate) {
        super(frame, framerate);
    }
}
