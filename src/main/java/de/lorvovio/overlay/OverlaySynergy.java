package de.lorvovio.overlay;

/**
 * This class contains constants/values shared between the broadcast sender and overlay service.
 */
public final class OverlaySynergy {
    /**
     * OverlayBroadcastReceiver forwards exactly these three actions to OverlayService, so senders
     * must broadcast these exact strings.
     */
    public static final String REMOVE_OVERLAY = "de.lorvovio.action.removeOverlay";
    public static final String ACTION_OVERLAY = "de.lorvovio.action.startOverlay";
    public static final String ACTION_LOGO =    "de.lorvovio.action.sendImageLogo";

    /**
     * Intent extra keys; the sender and the service must use the same names.
     */
    public static final String NAME_TYPE =                  "type";
    public static final String NAME_TEXT =                  "text";
    public static final String NAME_LOGO_BYTES =            "imageData";
    public static final String NAME_ERROR =                 "error";
    public static final String NAME_ENLARGE_SUBSTRING =     "enlargeSubstring";
    public static final String NAME_ENLARGE_COMPLETE =      "enlargeCompleteString";
    public static final String NAME_TIMEOUT =               "timeout";

    /**
     * Overlay type codes, consecutive from 0 to 9; the sender and the service must agree on each
     * number.
     */
    public static final int TYPE_GENERIC =              0x0;
    public static final int TYPE_IMAGE =                0x1;
    public static final int TYPE_TEXT =                 0x2;
    public static final int TYPE_TEXT_IMAGE =           0x3;
    public static final int TYPE_MDC_WELCOME =          0x4;
    public static final int TYPE_USER_INTERACTION_DIALOG =  0x5;
    public static final int TYPE_USER_CONFIRMATION_DIALOG = 0x6;
    public static final int TYPE_ALARM_IMAGE =              0x7;
    public static final int TYPE_ALARM_TEXT =               0x8;
    public static final int TYPE_ALARM_OVERWRITE =          0x9;
}
