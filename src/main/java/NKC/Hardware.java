package NKC;

/**
 * A card on the NKC bus: it sits at a base address and can be reset.
 */
public interface Hardware {

    public void setBaseAddr(int addr);
    public int getBaseAddr();
    public void reset();
}
