package de.lorvovio.android.mdc;

/**
 * Holds one string, set to a fixed constant by the constructor; setA2 replaces it and getA2
 * returns it.
 */
public class SSLKeyB {
    private String keyPart;

    public SSLKeyB() {
        this.keyPart = "KEY_PART_B_PLACEHOLDER";
    }

    public String getA2() {
        return keyPart;
    }

    public void setA2(String keyPart) {
        this.keyPart = keyPart;
    }
}
