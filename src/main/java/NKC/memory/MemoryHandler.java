package NKC.memory;

/**
 * Puts its Address objects into the handler table it was given, from a base address on.
 */
public interface MemoryHandler {

    /**
     * base is an index into the handler table; a handler may fill one slot or several from it.
     */
    void register(int base);
}
