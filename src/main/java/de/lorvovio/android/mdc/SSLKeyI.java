package de.lorvovio.android.mdc;

/**
 * Holds one string; the setter replaces the value set by the constructor.
 */
public class SSLKeyI {
    private String keyPart;

    public SSLKeyI() {
        this.keyPart = "KEY_PART_I_PLACEHOLDER";
    }

    public String getA9() {
        return keyPart;
    }

    public void setA9(String keyPart) {
        this.keyPart = keyPart;
    }
}
