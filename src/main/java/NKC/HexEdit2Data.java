package NKC;

/**
 * TODO skeleton, filled in under its issue.
 */
public class HexEdit2Data {

    public HexEdit2Data(int size) {
    }

    public int size() {
        return 0;
    }

    public void put(int index, int value) {
    }

    public void append(int value) {
    }
}
