package de.lorvovio.android.mdc;

/**
 * Holds one string, set to a fixed constant by the constructor; setA4 replaces it and getA4
 * returns it.
 */
public class SSLKeyD {
    private String keyPart;

    public SSLKeyD() {
        this.keyPart = "KEY_PART_D_PLACEHOLDER";
    }

    public String getA4() {
        return keyPart;
    }

    public void setA4(String keyPart) {
        this.keyPart = keyPart;
    }
}
