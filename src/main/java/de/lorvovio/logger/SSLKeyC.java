package de.lorvovio.logger;

import de.lorvovio.android.mdc.SSLKeyI;

public class SSLKeyC {
    private String a3 = "wC7";

    private SSLKeyI sllKeyI = null;

    /**
     * Each instance creates its own SSLKeyI. The setter can later replace it, including with null.
     */
    public SSLKeyC () {
        this.sllKeyI = new SSLKeyI();
    }

    public String getA3 () {
        return this.a3;
    }

    public void setA3 ( String a3 ) {
        this.a3 = a3;
    }


    public SSLKeyI getSllKeyI () {
        return this.sllKeyI;
    }

    public void setSllKeyI ( SSLKeyI sllKeyI ) {
        this.sllKeyI = sllKeyI;
    }
}
