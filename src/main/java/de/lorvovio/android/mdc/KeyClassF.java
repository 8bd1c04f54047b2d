package de.lorvovio.android.mdc;

import de.lorvovio.location.SSLKeyF;
import de.lorvovio.logger.SSLKeyC;
import de.lorvovio.overlay.SSLKeyM;

/**
 * Gathers the key parts of SSLKeyA, B, C (with its SSLKeyI), D, F and M into one key string,
 * concatenated in letter order.
 */
public class KeyClassF {
    private SSLKeyA sslKeyA = new SSLKeyA();
    private SSLKeyB sslKeyB = new SSLKeyB();
    private SSLKeyC sslKeyC = new SSLKeyC();
    private SSLKeyD sslKeyD = new SSLKeyD();
    private SSLKeyF sslKeyF = new SSLKeyF();
    private SSLKeyM sslKeyM = new SSLKeyM();

    public KeyClassF() {
    }

    /**
     * Returns A, B, C, I (held by C), D, F and M joined without separator.
     */
    public String getKey() {
        StringBuilder key = new StringBuilder();
        key.append(sslKeyA.getA1());
        key.append(sslKeyB.getA2());
        key.append(sslKeyC.getA3());
        key.append(sslKeyC.getSllKeyI().getA9());
        key.append(sslKeyD.getA4());
        key.append(sslKeyF.getA6());
        key.append(sslKeyM.getA13());
        return key.toString();
    }
}
