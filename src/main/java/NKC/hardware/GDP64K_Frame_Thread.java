package NKC.hardware;

/**
 * Refresh thread of the GDP64K panel: the loop of Z80_Frame_Thread.
 */
public final class GDP64K_Frame_Thread extends Z80_Frame_Thread {

    /**
     * Frame and framerate go to Z80_Frame_Thread as given, and nothing is added.
     */
    public GDP64K_Frame_Thread(GDP64K_Frame frame, int framerate) {
        super(frame, framerate);
    }
}
