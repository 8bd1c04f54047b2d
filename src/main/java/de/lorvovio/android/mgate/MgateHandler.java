/*
 * Stores the device setup that arrives as intent extras in the "MgatePref" shared preferences, and
 * answers other apps' requests from that stored data. handleNewConfig compares each incoming extra
 * with the stored value through the putIfChanged overloads. It stages every difference in one
 * editor and commits only when at least one value changed, stamping CONFIG_LASTUPDATE, which
 * isConfigured tests. The singleton also keeps in-memory allow-duration maps for blocked apps and
 * channels, built from parallel index-aligned lists, and arms delayed loader messages 31, 32 and
 * 33. The request handlers read the stored data and these maps, then broadcast channel lists,
 * guest data, SIP setup or restriction responses.
 */
package de.lorvovio.android.mgate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import de.lorvovio.android.mdc.LocaleUtil;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.OMConfigServ;
import de.lorvovio.android.mdc.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class MgateHandler {

    private static final String TAG = "MgateHandler";

    public static final String PREFS_NAME = "MgatePref";
    // SIP passwords and patient data reach only apps holding this signature permission
    private static final String PRIVATE_DATA_PERMISSION = "de.lorvovio.permission.PRIVATE_DATA";
    /**
     * Serves as both the Android Context and the source of the UI loader; getInstance replaces it
     * on every call after the first.
     */
    private MobileDeviceController mContext;
    /**
     * Maps a package name to its allowed time window; stays null until a non-empty blocked-app
     * list is loaded in the constructor or changed by handleNewConfig.
     */
    private Map<String, AllowDuration> appAllowDurationMap;
    /**
     * Keys are channel names or patterns that may contain "*", matched in
     * handleTVChannelUsageRequest; null until a blocked-channel list is loaded or changed.
     */
    private Map<String, AllowDuration> chAllowDurationMap;

    private static MgateHandler instance;

    /**
     * Only the first call runs the constructor, which loads the maps and schedules messages; later
     * calls just swap the context, so state built earlier is kept.
     */
    public static MgateHandler getInstance(MobileDeviceController c) {
        if (instance == null) {
            instance = new MgateHandler(c);
        } else {
            instance.setContext(c);
        }
        return instance;
    }

    /**
     * Rebuilds the in-memory state from committed preferences: blocked apps and channels from
     * their three parallel JSON lists, then the periodic message 33 from the stored interval.
     */
    private MgateHandler(MobileDeviceController c) {
        this.mContext = c;

        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // getStringArrayPref returns an empty list for an absent key, so with no stored blocked
        // apps the map build is skipped and appAllowDurationMap stays null, which the usage
        // handlers treat as allow all.
        List<String> blockedAppsList = getStringArrayPref(settings, "BLOCKED_APPS_PCK");
        if (blockedAppsList != null && !blockedAppsList.isEmpty()) {
            List<String> startTimeList = getStringArrayPref(settings, "BLOCKED_APPS_START");
            List<String> endTimeList = getStringArrayPref(settings, "BLOCKED_APPS_END");
            buildAppAllowDurationMap(blockedAppsList, startTimeList, endTimeList);
        }

        List<String> blockedChannelList = getStringArrayPref(settings, "BLOCKED_CH_NAME");
        if (blockedChannelList != null && !blockedChannelList.isEmpty()) {
            List<String> startTimeList = getStringArrayPref(settings, "BLOCKED_CH_START");
            List<String> endTimeList = getStringArrayPref(settings, "BLOCKED_CH_END");
            buildChAllowDurationMap(blockedChannelList, startTimeList, endTimeList);
        }

        // The interval is kept as a string because handleNewConfig stores it through the String
        // overload; the default "0" means no periodic message is scheduled.
        int interval = Integer.parseInt(settings.getString("CHECK_INTERVAL_FOR_NEW_CONFIG", "0"));
        MobileDeviceController.UiAsyncLoader uiAsyncLoader = mContext.getUiAsyncLoader();
        // Clearing pending what-33 messages first lets the reloaded interval replace an earlier
        // schedule instead of adding a second one; for example "600" posts one message 600000 ms
        // ahead.
        uiAsyncLoader.removeMessages(33);
        if (interval > 0) {
            Message message = uiAsyncLoader.obtainMessage(33);
            Bundle bundle = new Bundle();
            bundle.putInt("INTERVAL", interval);
            message.setData(bundle);
            uiAsyncLoader.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(interval));
        }
    }

    private void setContext(MobileDeviceController c) {
        this.mContext = c;
    }

    /**
     * CONFIG_LASTUPDATE is written only at the end of handleNewConfig when something changed, so
     * this stays false until a first configuration that differed from the defaults has been
     * committed.
     */
    public boolean isConfigured() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong("CONFIG_LASTUPDATE", 0) > 0;
    }

    /**
     * All puts share one editor, so nothing is visible to preference readers until the final
     * commit; map rebuilds and broadcasts happen earlier, using intent values rather than stored
     * ones.
     */
    public void handleNewConfig(Intent intent) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Collects whether any compared value differed; it decides only whether CONFIG_LASTUPDATE
        // is stamped and the editor committed.
        boolean restartApp = false;

        // The whole blocked-app group is skipped when the package array is absent; the start and
        // end arrays are only examined when it is present.
        String[] blockedAppsList = intent.getStringArrayExtra("BLOCKED_APPS_PCK");
        if (blockedAppsList != null) {
            List<String> currentList = getStringArrayPref(settings, "BLOCKED_APPS_PCK");
            List<String> currentStartList = getStringArrayPref(settings, "BLOCKED_APPS_START");
            List<String> currentEndList = getStringArrayPref(settings, "BLOCKED_APPS_END");
            
            // Each inner result is passed to the next call as its changed flag, and a true flag
            // forces a rewrite. If only the package list differs, START and END are rewritten with
            // their unchanged values, so the three parallel lists are stored together.
            restartApp |= putIfChanged(
                putIfChanged(
                    putIfChanged(false, "BLOCKED_APPS_PCK", blockedAppsList, currentList, editor),
                    "BLOCKED_APPS_START", intent.getStringArrayExtra("BLOCKED_APPS_START"), currentStartList, editor),
                "BLOCKED_APPS_END", intent.getStringArrayExtra("BLOCKED_APPS_END"), currentEndList, editor);
            
            if (restartApp) {
                // Built from the intent arrays because the new lists are only staged in the editor
                // and not yet readable from preferences.
                buildAppAllowDurationMap(Arrays.asList(blockedAppsList),
                        Arrays.asList(intent.getStringArrayExtra("BLOCKED_APPS_START")),
                        Arrays.asList(intent.getStringArrayExtra("BLOCKED_APPS_END")));
            }
        }

        String[] blockedChannelList = intent.getStringArrayExtra("BLOCKED_CH_NAME");
        if (blockedChannelList != null) {
            List<String> currentList = getStringArrayPref(settings, "BLOCKED_CH_NAME");
            List<String> currentStartList = getStringArrayPref(settings, "BLOCKED_CH_START");
            List<String> currentEndList = getStringArrayPref(settings, "BLOCKED_CH_END");

            // Same three-list chaining as the app group; restartCh is kept separately so only the
            // channel map is rebuilt when only channels changed.
            boolean restartCh = putIfChanged(
                putIfChanged(
                    putIfChanged(false, "BLOCKED_CH_NAME", blockedChannelList, currentList, editor),
                    "BLOCKED_CH_START", intent.getStringArrayExtra("BLOCKED_CH_START"), currentStartList, editor),
                "BLOCKED_CH_END", intent.getStringArrayExtra("BLOCKED_CH_END"), currentEndList, editor);

            if (restartCh) {
                buildChAllowDurationMap(Arrays.asList(blockedChannelList),
                        Arrays.asList(intent.getStringArrayExtra("BLOCKED_CH_START")),
                        Arrays.asList(intent.getStringArrayExtra("BLOCKED_CH_END")));
            }
            
            restartApp |= restartCh;
        }

        // A boolean extra has no null to signal absence, so hasExtra decides whether the stored
        // value is kept.
        if (intent.hasExtra("SIP_CHARGEABLE")) {
            boolean value = intent.getBooleanExtra("SIP_CHARGEABLE", false);
            // The boolean overload counts an absent key as changed, so the first delivery always
            // triggers both broadcasts below.
            boolean changed = putIfChanged("SIP_CHARGEABLE", value, settings, editor);
            if (changed) {
                restartApp |= changed;

                // Two trigger broadcasts carry the same value, one for the outgoing and one for
                // the incoming call permission mode, and neither requires a receiver permission.
                Intent triggerIntent = new Intent("de.lorvovio.sipclient.Trigger");
                triggerIntent.putExtra("de.lorvovio.sipclient.TriggerMode", SipConstants.MODE_FLAG_PERMISSION_CALL_OUT);
                triggerIntent.putExtra("de.lorvovio.sipclient.permissionExtraValue", value);
                mContext.sendBroadcast(triggerIntent);

                Intent triggerIntent2 = new Intent("de.lorvovio.sipclient.Trigger");
                triggerIntent2.putExtra("de.lorvovio.sipclient.TriggerMode", SipConstants.MODE_FLAG_PERMISSION_CALL_IN);
                triggerIntent2.putExtra("de.lorvovio.sipclient.permissionExtraValue", value);
                mContext.sendBroadcast(triggerIntent2);
            }
        }
        boolean sipChanged = false;
        // Profiles are numbered from 1 to the amount, so 2 covers suffixes 1 and 2; a missing or
        // zero amount skips all SIP handling.
        int sipProfileAmount = intent.getIntExtra("SIP_PROFILES_AMOUNT", 0);
        if (sipProfileAmount > 0) {
            sipChanged |= putIfChanged("SIP_PROFILES_AMOUNT", sipProfileAmount, settings, editor);
            for (int i=1;i<=sipProfileAmount;i++) {
                // The non-short-circuit | makes all seven comparisons run and stage their puts;
                // with || the later keys would be skipped once an earlier one changed. Null extras
                // leave stored values alone.
                sipChanged |= putIfChanged("sipPrefix"+i, intent.getStringExtra("SIP_PREFIX"+i), settings, editor)
                | putIfChanged("sipUserName"+i, intent.getStringExtra("SIP_USER"+i), settings, editor)
                | putIfChanged("sipDomain"+i, intent.getStringExtra("SIP_SERVER"+i), settings, editor)
                | putIfChanged("sipDisplayName"+i, intent.getStringExtra("SIP_DISPLAY_NAME"+i), settings, editor)
                | putIfChanged("sipPassword"+i, intent.getStringExtra("SIP_PASS"+i), settings, editor)
                | putIfChanged("sipProxy"+i, intent.getStringExtra("SIP_PROXY"+i), settings, editor)
                | putIfChanged("sipPort"+i, intent.getStringExtra("SIP_PORT"+i), settings, editor);
            }
        }

        if (sipChanged) {
            restartApp |= sipChanged;
            // The broadcast takes its values from the intent, not from preferences, so a profile
            // field missing from the intent is sent as null even if a stored value exists.
            Intent sipIntent = new Intent("de.lorvovio.sipclient.setup");
            if (sipProfileAmount>0) {
                sipIntent.putExtra("de.lorvovio.sipclient.profileAmount", sipProfileAmount);
            }
            for (int i=1;i<=sipProfileAmount;i++) {
                sipIntent.putExtra("sipPrefix"+i, intent.getStringExtra("SIP_PREFIX"+i));
                sipIntent.putExtra("sipUserName"+i, intent.getStringExtra("SIP_USER"+i));
                sipIntent.putExtra("sipDomain"+i, intent.getStringExtra("SIP_SERVER"+i));
                sipIntent.putExtra("sipDisplayName"+i, intent.getStringExtra("SIP_DISPLAY_NAME"+i));
                sipIntent.putExtra("sipPassword"+i, intent.getStringExtra("SIP_PASS"+i));
                sipIntent.putExtra("sipProxy"+i, intent.getStringExtra("SIP_PROXY"+i));
                sipIntent.putExtra("sipPort"+i, intent.getStringExtra("SIP_PORT"+i));
            }
            if (sipProfileAmount>0) {
                // The extras include SIP passwords, so only receivers holding
                // PRIVATE_DATA_PERMISSION get this broadcast.
                mContext.sendBroadcast(sipIntent, PRIVATE_DATA_PERMISSION);
            }
        }

        // The | again evaluates both comparisons, so both IDs are staged even if the first one
        // changed.
        restartApp |= putIfChanged("PAT_UUID", intent.getStringExtra("PAT_UUID"), settings, editor)
        | putIfChanged("PAT_HL7ID", intent.getStringExtra("PAT_HL7ID"), settings, editor);

        boolean languageChanged = putIfChanged("PAT_LANGUAGE", intent.getStringExtra("PAT_LANGUAGE"), settings, editor);
        if (languageChanged) {
            restartApp = true;
        }

        // A changed locale takes precedence. The language is applied only when the locale already
        // committed before this call is empty or absent, because settings reads committed data,
        // not the editor.
        boolean localeChanged = putIfChanged("PAT_LOCALE", intent.getStringExtra("PAT_LOCALE"), settings, editor);
        if (localeChanged) {
            restartApp = true;
            OMConfigServ.changeLocale(mContext, LocaleUtil.localeFromString(intent.getStringExtra("PAT_LOCALE")));
        } else if (languageChanged && settings.getString("PAT_LOCALE","").isEmpty()) {
            OMConfigServ.changeLocale(mContext, LocaleUtil.localeFromString(intent.getStringExtra("PAT_LANGUAGE")));
        }

        // Missing strings are skipped, but missing ints and booleans are not. An absent PAT_GENDER
        // yields -1 and overwrites a stored 2, and an absent PAT_PIN_AUTH writes false.
        restartApp |= putIfChanged("PAT_CARD_PIN", intent.getStringExtra("PAT_CARD_PIN"), settings, editor)
        | putIfChanged("PAT_PHONE_LOGICAL", intent.getStringExtra("PAT_PHONE_LOGICAL"), settings, editor)
        | putIfChanged("PAT_PATIENTID", intent.getStringExtra("PAT_PATIENTID"), settings, editor)
        | putIfChanged("PAT_SALUTATION", intent.getStringExtra("PAT_SALUTATION"), settings, editor)
        | putIfChanged("PAT_FIRSTNAME", intent.getStringExtra("PAT_FIRSTNAME"), settings, editor)
        | putIfChanged("PAT_LASTNAME", intent.getStringExtra("PAT_LASTNAME"), settings, editor)
        | putIfChanged("PAT_DAYOFBIRTH_YEAR", intent.getIntExtra("PAT_DAYOFBIRTH_YEAR", -1), settings, editor)
        | putIfChanged("PAT_DAYOFBIRTH_MONTH", intent.getIntExtra("PAT_DAYOFBIRTH_MONTH", -1), settings, editor)
        | putIfChanged("PAT_DAYOFBIRTH_DAY", intent.getIntExtra("PAT_DAYOFBIRTH_DAY", -1), settings, editor)
        | putIfChanged("PAT_GENDER", intent.getIntExtra("PAT_GENDER", -1), settings, editor)
        | putIfChanged("PAT_PIN_AUTH", intent.getBooleanExtra("PAT_PIN_AUTH", false), settings, editor)
        | putIfChanged("PAT_CARD_AUTH", intent.getBooleanExtra("PAT_CARD_AUTH", false), settings, editor)
        | putIfChanged("DEVICE_LOCATION", intent.getStringExtra("DEVICE_LOCATION"), settings, editor)
        | putIfChanged("DEVICE_PHONE_PHYSICAL", intent.getStringExtra("DEVICE_PHONE_PHYSICAL"), settings, editor)
        | putIfChanged("PROFILE_NAME", intent.getStringExtra("PROFILE_NAME"), settings, editor);


        // Six parallel channel lists are chained like the blocked lists, but the chain only forces
        // rewrites of keys after the first change. A change in CHANNEL_ICON alone writes only
        // CHANNEL_ICON.
        String[] channelNames = intent.getStringArrayExtra("CHANNEL_NAME");
        if (channelNames != null) {
            boolean changed = putIfChanged(
                putIfChanged(
                    putIfChanged(
                        putIfChanged(
                            putIfChanged(false, "CHANNEL_NAME", channelNames, settings, editor),
                            "CHANNEL_IP", intent.getStringArrayExtra("CHANNEL_IP"), settings, editor),
                        "CHANNEL_PORT", intent.getStringArrayExtra("CHANNEL_PORT"), settings, editor),
                    "CHANNEL_LANGUAGE", intent.getStringArrayExtra("CHANNEL_LANGUAGE"), settings, editor),
                "CHANNEL_RADIO", intent.getStringArrayExtra("CHANNEL_RADIO"), settings, editor);

            changed = putIfChanged(changed, "CHANNEL_ICON", intent.getStringArrayExtra("CHANNEL_ICON"), settings, editor);

            if (changed) {
                // This timestamp is what handleTVChannelListRequest compares with the requester's
                // lastUpdate to decide whether the full list must be resent.
                editor.putLong("CHANNEL_LASTUPDATE", System.currentTimeMillis());
            }
            
            restartApp |= changed;
        }

        // The comparison is on strings, so "0600" after "600" counts as a change; the rescheduling
        // then mirrors the constructor.
        if (putIfChanged("CHECK_INTERVAL_FOR_NEW_CONFIG", intent.getStringExtra("CHECK_INTERVAL_FOR_NEW_CONFIG"), settings, editor)) {
            restartApp = true;
            int interval = Integer.parseInt(intent.getStringExtra("CHECK_INTERVAL_FOR_NEW_CONFIG"));
            MobileDeviceController.UiAsyncLoader uiAsyncLoader = mContext.getUiAsyncLoader();
            uiAsyncLoader.removeMessages(33);
            if (interval > 0) {
                Message message = uiAsyncLoader.obtainMessage(33);
                Bundle bundle = new Bundle();
                bundle.putInt("INTERVAL", interval);
                message.setData(bundle);
                uiAsyncLoader.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(interval));
            }
        }

        if (restartApp) {
            // Stamping this key makes isConfigured true; commit writes synchronously, and its
            // boolean result is not checked.
            editor.putLong("CONFIG_LASTUPDATE", System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Puts the given data if these are different
     * @param key preference key
     * @param value new value
     * @param preferences SharedPreferences to use
     * @param editor SharedPreferenceEditor to use
     * @return true if data has changed
     */
    public static boolean putIfChanged(final String key, final String value,
                                       final SharedPreferences preferences, final SharedPreferences.Editor editor) {

        boolean changed = false;
        // If no value got transmitted, don't change the values.
        if (value == null) {
            return false;
        }
        // A null default makes a key that was never stored always count as changed, so its first
        // non-null value is always written.
        final String currentValue = preferences.getString(key, null);
        if (currentValue == null || !currentValue.equals(value)) {
            editor.putString(key, value);
            changed = true;
        }
        return changed;
    }

    /**
     * -1 serves as both the absent-key default and a storable value. Storing -1 for an absent key
     * therefore reports no change and writes nothing, while 3 over a stored -1 reports a change.
     */
    private static boolean putIfChanged(String key, int value, SharedPreferences settings, SharedPreferences.Editor editor) {
        boolean changed;
        int currentValue = settings.getInt(key, -1);
        if (currentValue != value) {
            editor.putInt(key, value);
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Booleans have no sentinel value, so contains separates an absent key, which is always
     * written and reported changed, from a stored one that is compared.
     */
    private static boolean putIfChanged(String key, boolean value, SharedPreferences settings, SharedPreferences.Editor editor) {
        boolean changed = true;
        if (settings.contains(key)) {
            if (settings.getBoolean(key, false) != value) {
                editor.putBoolean(key, value);
            } else {
                changed = false;
            }
        } else {
            editor.putBoolean(key, value);
        }
        return changed;
    }

    /**
     * List.equals compares element by element in order, so ["a","b"] against stored ["b","a"]
     * counts as a change. An empty array is stored as a removed key and reads back as an empty
     * list, which compares equal.
     */
    private static boolean putIfChanged(boolean changed, String key, String[] value, SharedPreferences settings, SharedPreferences.Editor editor) {
        List<String> newList = Arrays.asList(value);
        List<String> currentList = getStringArrayPref(settings, key);
        if (changed || !newList.equals(currentList) || !currentList.equals(newList)) {
            setStringArrayPref(editor, key, newList);
            changed = true;
        }
        return changed;
    }

    /**
     * Same check as the overload above, but against a list the caller read beforehand, so
     * handleNewConfig reads each stored list only once.
     */
    private static boolean putIfChanged(boolean changed, String key, String[] value, List<String> currentList, SharedPreferences.Editor editor) {
        List<String> newList = Arrays.asList(value);
        if (changed || !newList.equals(currentList) || !currentList.equals(newList)) {
            setStringArrayPref(editor, key, newList);
            changed = true;
        }
        return changed;
    }

    /**
     * startList and endList must be index-aligned with appList and at least as long; a duplicate
     * package keeps its last window. Pending message 31 is cancelled, then one message is posted
     * per currently allowed package, delayed by getNextEnd() minus the current time in
     * milliseconds.
     */
    private void buildAppAllowDurationMap(List<String> appList, List<String> startList, List<String> endList) {
        MobileDeviceController.UiAsyncLoader uiAsyncLoader = mContext.getUiAsyncLoader();
        uiAsyncLoader.removeMessages(31);
        appAllowDurationMap = new HashMap<String, AllowDuration>(appList.size());
        for (int i = 0; i < appList.size(); i++) {
            AllowDuration duration = new AllowDuration(startList.get(i), endList.get(i));
            appAllowDurationMap.put(appList.get(i), duration);
        }
        for (Map.Entry<String, AllowDuration> entry : appAllowDurationMap.entrySet()) {
            if (entry.getValue().isAllowed()) {
                Message message = uiAsyncLoader.obtainMessage(31);
                Bundle bundle = new Bundle();
                bundle.putString("packageName", entry.getKey());
                message.setData(bundle);
                uiAsyncLoader.sendMessageDelayed(message, entry.getValue().getNextEnd() - System.currentTimeMillis());
            }
        }
    }

    /**
     * Mirrors the app version with message 32, keyed by CHANNEL_NAME in the bundle; the keys may
     * be "*" patterns, and they are stored as given.
     */
    private void buildChAllowDurationMap(List<String> channelList, List<String> startList, List<String> endList) {
        MobileDeviceController.UiAsyncLoader uiAsyncLoader = mContext.getUiAsyncLoader();
        uiAsyncLoader.removeMessages(32);
        chAllowDurationMap = new HashMap<String, AllowDuration>(channelList.size());
        for (int i = 0; i < channelList.size(); i++) {
            AllowDuration duration = new AllowDuration(startList.get(i), endList.get(i));
            chAllowDurationMap.put(channelList.get(i), duration);
        }
        for (Map.Entry<String, AllowDuration> entry : chAllowDurationMap.entrySet()) {
            if (entry.getValue().isAllowed()) {
                Message message = uiAsyncLoader.obtainMessage(32);
                Bundle bundle = new Bundle();
                bundle.putString("CHANNEL_NAME", entry.getKey());
                message.setData(bundle);
                uiAsyncLoader.sendMessageDelayed(message, entry.getValue().getNextEnd() - System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns false without broadcasting when no channels are stored. A request for list names
     * gets the single name "default". Otherwise the requester's cached state decides between a
     * bare end marker and a full resend.
     */
    public boolean handleTVChannelListRequest(Intent intent) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        List<String> channelNames = getStringArrayPref(prefs, "CHANNEL_NAME");

        if (channelNames.isEmpty()) {
            return false;
        }

        if (intent.hasExtra("GET_CHANNELLISTNAMES")) {
            Intent intentListNames = new Intent("de.lorvovio.action.ChannelListNames");
            intentListNames.putExtra("listNames", new String[] { "default" });
            mContext.sendBroadcast(intentListNames);
            return true;
        }

        String listName = intent.getStringExtra("tvChannelListName");

        long lastUpdate = prefs.getLong("CHANNEL_LASTUPDATE", 0);

        // A missing lastUpdate reads as 0 and a missing channelCount as -1, which never equals a
        // list size, so a request without channelCount always gets the full list.
        if (intent.getLongExtra("lastUpdate", 0) == lastUpdate && intent.getIntExtra("channelCount", -1) == channelNames.size()) {
            Intent intentUpdateChannelMap = new Intent("de.lorvovio.action.UpdateChannelMap");
            intentUpdateChannelMap.putExtra("startUpdate", false);
            intentUpdateChannelMap.putExtra("listName", listName);
            intentUpdateChannelMap.putExtra("lastUpdate", lastUpdate);
            intentUpdateChannelMap.putExtra("chType", 4);
            mContext.sendBroadcast(intentUpdateChannelMap);
        } else {
            List<String> channelIps = getStringArrayPref(prefs, "CHANNEL_IP");
            List<String> channelPorts = getStringArrayPref(prefs, "CHANNEL_PORT");
            List<String> channelLanguages = getStringArrayPref(prefs, "CHANNEL_LANGUAGE");
            List<String> channelIsRadios = getStringArrayPref(prefs, "CHANNEL_RADIO");
            List<String> channelIcons = getStringArrayPref(prefs, "CHANNEL_ICON");

            // The full resend brackets the channels with a startUpdate=true marker and a
            // startUpdate=false marker carrying lastUpdate, and all three messages use the same
            // chType.
            Intent intentUpdateChannelMap = new Intent("de.lorvovio.action.UpdateChannelMap");
            intentUpdateChannelMap.putExtra("startUpdate", true);
            intentUpdateChannelMap.putExtra("listName", listName);
            intentUpdateChannelMap.putExtra("isDefault", true);
            intentUpdateChannelMap.putExtra("language", "none");
            intentUpdateChannelMap.putExtra("protocol", "udp");
            intentUpdateChannelMap.putExtra("chType", 4);
            mContext.sendBroadcast(intentUpdateChannelMap);

            // The IP, port, language, radio and icon lists must be at least as long as the name
            // list, since index i is read from each; progNr counts from 0.
            for (int i = 0; i < channelNames.size(); i++) {
                Intent intentAddProgramm = new Intent("de.lorvovio.action.AddProgramToTV");
                intentAddProgramm.putExtra("progNr", i);
                intentAddProgramm.putExtra("chName", channelNames.get(i));
                intentAddProgramm.putExtra("chType", 4);
                intentAddProgramm.putExtra("chIp", channelIps.get(i));
                intentAddProgramm.putExtra("chPort", channelPorts.get(i));
                // Boolean.parseBoolean yields true only for "true", ignoring case, so any other
                // stored text marks the channel as not audio-only.
                intentAddProgramm.putExtra("audioOnly", Boolean.parseBoolean(channelIsRadios.get(i)));
                intentAddProgramm.putExtra("language", channelLanguages.get(i));
                intentAddProgramm.putExtra("verimatrix", false);
                intentAddProgramm.putExtra("listName", listName);
                intentAddProgramm.putExtra("chIcon", channelIcons.get(i));
                mContext.sendBroadcast(intentAddProgramm);
            }

            Intent intentUpdateChannelMap2 = new Intent("de.lorvovio.action.UpdateChannelMap");
            intentUpdateChannelMap2.putExtra("startUpdate", false);
            intentUpdateChannelMap2.putExtra("listName", listName);
            intentUpdateChannelMap2.putExtra("lastUpdate", lastUpdate);
            intentUpdateChannelMap2.putExtra("chType", 4);
            mContext.sendBroadcast(intentUpdateChannelMap2);
        }
        return true;
    }

    /**
     * Nothing is broadcast until a configuration has been committed; absent strings are sent as
     * empty.
     */
    public void handleGuestInfoRequest() {
        if (!isConfigured()) {
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Intent intent = new Intent("de.lorvovio.action.MGATEDATA");

        intent.putExtra("title", prefs.getString("PAT_SALUTATION", ""));
        intent.putExtra("first_name", prefs.getString("PAT_FIRSTNAME", ""));
        intent.putExtra("last_name", prefs.getString("PAT_LASTNAME", ""));
        // The date is built as year, month and day with zero padding, so 1985, 3, 7 gives
        // "19850307", and keys never stored give "00000000".
        intent.putExtra("date_of_birth", String.format(Locale.ROOT, "%04d%02d%02d",
                prefs.getInt("PAT_DAYOFBIRTH_YEAR", 0),
                prefs.getInt("PAT_DAYOFBIRTH_MONTH", 0),
                prefs.getInt("PAT_DAYOFBIRTH_DAY", 0)));
        intent.putExtra("gender", prefs.getInt("PAT_GENDER", -1));
        // The locale is preferred over the language, and an empty string is sent when neither is
        // stored.
        intent.putExtra("language", (prefs.contains("PAT_LOCALE") ? prefs.getString("PAT_LOCALE","") :
                (prefs.contains("PAT_LANGUAGE") ? prefs.getString("PAT_LANGUAGE","") : "")));

        intent.putExtra("uuid", prefs.getString("PAT_UUID", ""));
        intent.putExtra("patient_id", prefs.getString("PAT_PATIENTID", ""));
        intent.putExtra("hl7id", prefs.getString("PAT_HL7ID", ""));
        intent.putExtra("card_number", prefs.getString("PAT_CARD_PIN", ""));
        intent.putExtra("logical_phone_number", prefs.getString("PAT_PHONE_LOGICAL", ""));

        mContext.sendBroadcast(intent, PRIVATE_DATA_PERMISSION);
    }

    /**
     * The incoming intent is reused with only its action changed, so the request's extras are
     * echoed back. Packages not in the map are allowed; false means nothing was sent.
     */
    public boolean handleAppUsageRequest(Intent intent) {
        if (!isConfigured()) {
            return false;
        }

        // With no blocked-app list, every package is allowed.
        if (appAllowDurationMap == null || appAllowDurationMap.isEmpty()) {
            intent.setAction("de.lorvovio.APP_RESTRICTION_RESPONSE");
            mContext.sendBroadcast(intent);
            return true;
        }

        AllowDuration duration = appAllowDurationMap.get(intent.getStringExtra("PACKAGENAME"));

        if (duration != null && !duration.isAllowed()) {
            Util.log(TAG, "Blocking App "+ intent.getStringExtra("PACKAGENAME") + " because of AllowDuration is outdated " + duration);
            return false;
        }

        intent.setAction("de.lorvovio.APP_RESTRICTION_RESPONSE");
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Answers like handleAppUsageRequest, but channel keys are matched case-insensitively and may
     * be "*" patterns; the first matching key found decides.
     */
    public boolean handleTVChannelUsageRequest(Intent intent) {
        if (!isConfigured()) {
            return false;
        }

        if (chAllowDurationMap == null || chAllowDurationMap.isEmpty()) {
            intent.setAction("de.lorvovio.CH_RESTRICTION_RESPONSE");
            mContext.sendBroadcast(intent);
            return true;
        }

        AllowDuration duration = null;
        String chName = intent.getStringExtra("CHANNEL_NAME");

        // Keys may contain "*" as wildcard at the start, the end, both or in the middle
        for (String key : chAllowDurationMap.keySet()) {
            if (key.contains("*")) {
                if (key.startsWith("*") && key.endsWith("*")) {
                    // replace drops every "*", so "*news*" matches "BBC News 24" as a substring,
                    // and "*a*b*" looks for "ab".
                    if (chName.toLowerCase().contains(key.replace("*", "").toLowerCase())) {
                        duration = chAllowDurationMap.get(key);
                        break;
                    }
                } else if (key.startsWith("*")) {
                    // "*HD" checks the suffix only, for example matching "ARD HD".
                    if (chName.toLowerCase().endsWith(key.substring(1).toLowerCase())) {
                        duration = chAllowDurationMap.get(key);
                        break;
                    }
                } else if (key.endsWith("*")) {
                    // "sport*" checks the prefix only, for example matching "Sport1".
                    if (chName.toLowerCase().startsWith(key.substring(0, key.length() - 1).toLowerCase())) {
                        duration = chAllowDurationMap.get(key);
                        break;
                    }
                } else if (key.contains("*")) {
                    // With stars only inside, "ARD*HD" splits into "ARD" and "HD" and matches "ARD
                    // Das Erste HD"; for "a*b*c" only the first two parts are used.
                    String[] str = key.split("\\*");
                    if (chName.toLowerCase().startsWith(str[0].toLowerCase())
                        && chName.toLowerCase().endsWith(str[1].toLowerCase())) {
                        duration = chAllowDurationMap.get(key);
                        break;
                    }
                }
            } else {
                if (chName.equalsIgnoreCase(key)) {
                    duration = chAllowDurationMap.get(key);
                    break;
                }
            }
        }

        if (duration != null && !duration.isAllowed()) {
            Util.log(TAG, "Blocking Channel "+ chName + " because of AllowDuration is outdated " + duration);
            return false;
        }

        intent.setAction("de.lorvovio.CH_RESTRICTION_RESPONSE");
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Replays the stored SIP state from committed preferences, without checking isConfigured; the
     * triggers go out only if SIP_CHARGEABLE was ever stored, and the setup only when at least one
     * profile is stored.
     */
    public void handleSIPSetupRequest() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs.contains("SIP_CHARGEABLE")) {
            boolean value = prefs.getBoolean("SIP_CHARGEABLE", false);
            Intent triggerIntent = new Intent("de.lorvovio.sipclient.Trigger");
            triggerIntent.putExtra("de.lorvovio.sipclient.TriggerMode", SipConstants.MODE_FLAG_PERMISSION_CALL_OUT);
            triggerIntent.putExtra("de.lorvovio.sipclient.permissionExtraValue", value);
            mContext.sendBroadcast(triggerIntent);

            Intent triggerIntent2 = new Intent("de.lorvovio.sipclient.Trigger");
            triggerIntent2.putExtra("de.lorvovio.sipclient.TriggerMode", SipConstants.MODE_FLAG_PERMISSION_CALL_IN);
            triggerIntent2.putExtra("de.lorvovio.sipclient.permissionExtraValue", value);
            mContext.sendBroadcast(triggerIntent2);
        }

        int sipProfileAmount = prefs.getInt("SIP_PROFILES_AMOUNT", 0);
        Intent intent = new Intent("de.lorvovio.sipclient.setup");
        if (sipProfileAmount>0) {
            intent.putExtra("de.lorvovio.sipclient.profileAmount", sipProfileAmount);
        }
        // Values come from preferences, so a field never stored is sent as null.
        for (int i=1;i<=sipProfileAmount;i++) {
            intent.putExtra("sipPrefix"+i, prefs.getString("sipPrefix"+i, null));
            intent.putExtra("sipUserName"+i, prefs.getString("sipUserName"+i, null));
            intent.putExtra("sipDomain"+i, prefs.getString("sipDomain"+i, null));
            intent.putExtra("sipDisplayName"+i, prefs.getString("sipDisplayName"+i, null));
            intent.putExtra("sipPassword"+i, prefs.getString("sipPassword"+i, null));
            intent.putExtra("sipProxy"+i, prefs.getString("sipProxy"+i, null));
            intent.putExtra("sipPort"+i, prefs.getString("sipPort"+i, null));
        }
        if (sipProfileAmount>0) {
            mContext.sendBroadcast(intent, PRIVATE_DATA_PERMISSION);
        }
    }

    /**
     * An empty list is written as null, which removes the key, so getStringArrayPref later returns
     * an empty list for it.
     */
    private static void setStringArrayPref(SharedPreferences.Editor editor, String key, List<String> values) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        } else {
            editor.putString(key, null);
        }
    }

    /**
     * Never returns null. An absent key or unparseable text yields an empty list; the JSON
     * exception is only printed.
     */
    private static List<String> getStringArrayPref(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        List<String> values = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    String value = a.optString(i);
                    values.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Static, so it works without the singleton; true when either stored name part is non-empty,
     * for example a first name alone.
     */
    public static boolean isPatientNameAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String firstName = prefs.getString("PAT_FIRSTNAME", "");
        String lastName = prefs.getString("PAT_LASTNAME", "");

        return !(firstName + lastName).isEmpty();
    }
}
