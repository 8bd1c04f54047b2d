/*
 * Gathers shared constants: intent action names, keys for extras and settings, call states, mode
 * codes and permission request codes. Classes that implement the interface can use them without
 * qualifying them.
 */
package de.lorvovio.android.mgate;

public interface SipConstants {
    String ACTION_UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";
    String ACTION_TRIGGER = "de.lorvovio.sipclient.Trigger";
    String ACTION_SETUP_INTENT = "de.lorvovio.sipclient.setup";
    String ACTION_REQUEST_SIP_DATA = "de.lorvovio.sipclient.RequestSipData";
    String ACTION_INCOMING_CALL = "de.lorvovio.sipclient.IncomingCall";
    String ACTION_INIT_PROFILE = "de.lorvovio.sipclient.InitSipProfile";
    String ACTION_CALL_PERMISSION_REQUEST = "de.lorvovio.sipclient.permissionRequest";
    String ACTION_CALL_PERMISSION_RESPONSE = "de.lorvovio.sipclient.permissionResponse";

    /**
     * Keys for the SIP connection fields; the keys that follow carry the full dotted prefix
     * instead.
     */
    String SIP_DISPLAY_NAME = "sipDisplayName";
    String SIP_USER = "sipUserName";
    String SIP_PASSWORD = "sipPassword";
    String SIP_PREFIX = "sipPrefix";
    String SIP_PROXY = "sipProxy";
    String SIP_PORT = "sipPort";
    String SIP_DOMAIN = "sipDomain";
    String SIP_CALL_IN_PERMISSION_REQUIRED = "de.lorvovio.sipclient.CallInPermissionRequirement";
    String SIP_CALL_OUT_PERMISSION_REQUIRED = "de.lorvovio.sipclient.CallOutPermissionRequirement";
    String SIP_PRIORITY_CALLER = "de.lorvovio.sipclient.priorityCaller";
    String SIP_PROFILES_AMOUNT = "de.lorvovio.sipclient.profileAmount";
    String SIP_PROFILE_CURRENT = "de.lorvovio.sipclient.profileCurrent";
    String SIP_PROFILE_VALID = "de.lorvovio.sipclient.profileValid";

    String EXTRA_NEED_SETUP = "de.lorvovio.sipclient.NeedSetup";
    String EXTRA_CALL_IS_OUTGOING = "de.lorvovio.sipclient.CallType";
    String EXTRA_TRIGGER_MODE = "de.lorvovio.sipclient.TriggerMode";
    String EXTRA_APP_STARTED = "de.lorvovio.sipclient.AppStarted";
    String EXTRA_LOGLIST_ENTRIES = "de.lorvovio.sipclient.LogListEntries";
    String EXTRA_CALL_PERMISSION_RECIPIENT = "de.lorvovio.sipclient.permissionExtraRecipient";
    String EXTRA_CALL_PERMISSION_VALUE = "de.lorvovio.sipclient.permissionExtraValue";

    /**
     * Equals 900000 milliseconds.
     */
    long KEEP_ALIVE_INTERVAL = 15 * 60 * 1000;// 15 minutes in millis

    int CALL_ATTEMPT_CONNECTION_TIMEOUT = 30;

    /**
     * Two distinct codes, so a permission result can be matched to the request that caused it.
     */
    int REQUEST_PERMISSION_ALERT_WINDOW = 2278;
    int REQUEST_PERMISSION_USE_SIP = 2279;

    /**
     * Call states numbered 1 to 9 with no gaps.
     */
    int STATE_ON_READY = 1;
    int STATE_ON_CALLING = 2;
    int STATE_ON_RINGING = 3;
    int STATE_ON_RINGING_BACK = 4;
    int STATE_ON_CALL_HELD = 5;
    int STATE_ON_CALL_BUSY = 6;
    int STATE_ON_CALL_ESTABLISHED = 7;
    int STATE_ON_CALL_ENDED = 8;
    int STATE_ON_ERROR = 9;

    /**
     * Each number is the matching enum constant's ordinal plus one, e.g. RINGING has ordinal 0 and
     * CALL_INFO_RINGING is 1.
     */
    int CALL_INFO_RINGING = 1;
    int CALL_INFO_ESTABLISHED = 2;
    int CALL_INFO_BUSY = 3;
    enum CallInfoState {RINGING,ESTABLISHED,BUSY}

    int MAX_PRIORITY_CALLERS = 5;

    /**
     * In decimal these are 31, 32 and 33; together with 0x63 (99) and the modes below, no two mode
     * numbers here are equal.
     */
    int MODE_FLAG_PERMISSION_CALL_OUT = 0x1f;
    int MODE_FLAG_PERMISSION_CALL_IN = 0x20;
    int MODE_CALL_KILL = 0x21;

    int MODE_RESET_PERSONAL = 0x63;

    int MODE_DEBUG = 1;
    int MODE_KEEP_ALIVE = 10;
    int MODE_FIRST_LAUNCH = 11;
    int MODE_LOG_DELETE = 20;
    int MODE_LOG_SAVE = 21;
    int MODE_LOG_LOAD = 22;
    int MODE_CONTACTS_LOAD = 23;
    int MODE_CONTACTS_DELETE = 24;
    int MODE_PRIORITY_LOAD = 25;
    int MODE_PRIORITY_DELETE = 26;
    int MODE_PROFILES_DELETE = 34;

    /**
     * Ends with a slash so a resource name or id can be appended to form an android.resource URI.
     */
    String RESOURCE_CONSTANT = "android.resource://de.lorvovio.android.app.nocacheclear.sipclient/";
}
