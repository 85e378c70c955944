/*
 * Holds a name for each of the 256 I/O port numbers. Every entry starts as "undefined" and the
 * constructor then names the ports of the emulated hardware. getName masks any address to 8 bits
 * before the lookup.
 */
package NKC;

public class Ports
{
    /**
     * Indexed directly by port number.
     */
    private final String[] inPorts;

    public Ports()
    {
        inPorts = new String[0x100];

        for (int i = 0; i < inPorts.length; i++)
            inPorts[i] = "undefined";

        addImplementedHardware();
    }

    /**
     * Overwrites any earlier name; the port must be 0 to 255 or the array store throws.
     */
    private void add(int port, String name)
    {
        inPorts[port] = name;
    }

    private void addImplementedHardware()
    {
        add(0x68, "KEY_DATA");
        add(0x69, "KEY_69");
        add(0x60, "GDP_PAGE");
        add(0x70, "GDP_CTRL0");
        add(0x71, "GDP_CTRL1");
        add(0x30, "IOE_PORT0");
        add(0x31, "IOE_PORT1");
        add(0xCA, "CAS_CA");
        add(0xCB, "CAS_CB");
        add(0x80, "PROMER_DATA");
        add(0x81, "PROMER_A1");
        add(0x82, "PROMER_A2");
        add(0xFA, "UHR_FA");
        add(0xFB, "UHR_FB");
        add(0x48, "CENT_48");
        add(0x49, "CENT_49");

        add(0xC8, "BANKBOOT_C8");
        add(0xC0, "FLO2_C0");
        add(0xC1, "FLO2_C1");
        add(0xC2, "FLO2_C2");
        add(0xC3, "FLO2_C3");
        add(0xC4, "FLO2_C4");
        add(0xC5, "FLO2_C5");
        add(0xC6, "FLO2_C6");
        add(0xC7, "FLO2_C7");
    }

    public String getName(int addr)
    {
        // make sure we only return the first 256 ports
        addr &= 0xFF;
        // 0x1C8 reads entry 0xC8, "BANKBOOT_C8", and -56 masks to 0xC8 as well.
        return inPorts[addr];
    }
}
