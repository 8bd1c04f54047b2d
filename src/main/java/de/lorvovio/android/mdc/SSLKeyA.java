package de.lorvovio.android.mdc;

/**
 * Holds one string, set to a fixed constant by the constructor; setA1 replaces it and getA1
 * returns it.
 */
public class SSLKeyA {
    private String keyPart;

    public SSLKeyA() {
        this.keyPart = "KEY_PART_A_PLACEHOLDER";
    }

    public String getA1() {
        return keyPart;
    }

    public void setA1(String keyPart) {
        this.keyPart = keyPart;
    }
}
