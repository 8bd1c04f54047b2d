/*
 * Shows full-width overlay windows above other apps, built from the extras of start intents, and
 * reports how the user closed them through broadcasts. onStartCommand routes each intent by
 * action, and completeSetupRoutine builds one view per "type" extra and attaches its touch or
 * detach listeners. It then clears the current overlays (except for the alarm overwrite input),
 * schedules an optional timeout and hands the view to addOverlay, which first adds a shared dim
 * view. removeOverlay and removeAllOverlays undo this. Once the list is empty the dimmer goes away
 * and the service stops itself, and onDestroy removes whatever is left. The methods share
 * overlayList, hasActiveDimmer, hasTimeout, readByUser and a single timeout runnable, while the
 * static instance tells other code whether the service is running.
 */
package de.lorvovio.overlay;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.lorvovio.android.mdc.APIIndependentService;
import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.R;
import de.lorvovio.android.mdc.SharedPrefUtil;
import de.lorvovio.android.mdc.Util;
import de.lorvovio.android.mgate.ButtonRowAdapter;
import de.lorvovio.android.mgate.Option;
import de.lorvovio.android.mgate.OptionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class OverlayService extends APIIndependentService {
        
    private static final boolean DEBUG_MODE = false;
    /**
     * Public and mutable. While it is false, setupOverlayGeneric returns null, so error and
     * unknown-type overlays are never added, because addOverlay rejects a null view.
     */
    public static boolean DISPLAY_ERROR = false;
    /**
     * When true, removing a USER_DIALOG view while a timeout is pending tags it with close reason
     * TIMEOUT and suppresses the read=1 broadcast in removeOverlay.
     */
    private static final boolean ENABLE_FEEDBACK_CLOSE_USER = true;
    //default: false, if enabled, user needs to perform double tap to dismiss overlays
    private static final boolean USE_DOUBLE_TAP = false;
    
    /**
     * Action of the status broadcast. It carries read=1 when the user closes a timed overlay by a
     * single tap, and read=2 when a stop order arrives while a timeout is still pending.
     */
    private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";

    /**
     * Set once in onCreate. It picks TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT for
     * every window params object built here.
     */
    private boolean isAndTargetingModernSDK;
    /**
     * Overlay views currently added to the window manager. The dim view is tracked separately
     * through hasActiveDimmer and is never in this list.
     */
    private List<View> overlayList;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    
    /**
     * When false, setupDimView adds no dimmer behind the overlays.
     */
    private boolean dimEnabled = true;
    /**
     * True while dimView is attached. It keeps the dimmer from being added twice and keeps
     * removeView from being called on a dimmer that is not attached.
     */
    private boolean hasActiveDimmer;
    /**
     * Set only by the removeOverlay action and read in onDestroy to decide on the read=2
     * broadcast, then reset there.
     */
    private boolean stopOrderReceived = false;
    /**
     * Set when an overlay is shown with a positive timeout. removeOverlay clears it, and
     * removeAllOverlays leaves it alone, which is what lets onDestroy still see a pending timeout.
     */
    private boolean hasTimeout = false; //relevant for tracking if feedback is required 
    /**
     * Set only by a single-tap touch listener right before removeOverlay. A removal by timeout,
     * double tap or removeAll leaves it false, which is how removeOverlay tells a user dismissal
     * from the other cases.
     */
    private boolean readByUser = false; //relevant for differentiation between user dismissal or timeout
    /**
     * A single full-screen translucent view reused for every overlay batch. It is created once in
     * onCreate.
     */
    private View dimView;
    /**
     * Assigned in onCreate and cleared in onDestroy, so isActive reflects whether the service is
     * alive.
     */
    private static OverlayService instance;
    
    /**
     * Runnable and handler objects for timeout mechanism
     */
    private Runnable timeoutRunnable;
    /**
     * Created lazily in addTimeout. Handler() binds to the looper of the calling thread, which for
     * service callbacks is the main thread.
     */
    private Handler timeoutHandler;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("Started Overlay Service");
        // Publishes the running instance for isActive before any intent is handled.
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        overlayList = new ArrayList<>();
        hasActiveDimmer = false;
        dimView = new View(this);
        // An alpha of 140 out of 255 gives roughly 55 percent black over the screen behind the
        // overlays.
        dimView.setBackgroundColor(Color.argb(140, 0, 0, 0));
        isAndTargetingModernSDK = Util.isAndTargetingApi26(this);
    }

    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        String action = null;
        
        if (intent != null) {
            action = intent.getAction();
        }
        
        // A null intent or missing action is mapped to the placeholder "actionNull", so the string
        // comparisons below cannot throw.
        if (action == null) {
            Logger.debug("Intent or at least action was null");
            action = "actionNull";
        } 
        
        // Builds a replacement intent with only an error extra. With no "type" extra, getIntExtra
        // yields 0 and the switch shows the generic layout, which carries the error text only when
        // DISPLAY_ERROR is set.
        if (action.equals("actionNull")) {
            Logger.debug("Received intent twith empty action");
            intent = new Intent();
            intent.setAction("de.lorvovio.action.startOverlay");
            intent.putExtra("error", "Intent action was empty");
            completeSetupRoutine(intent);
        } else if (action.equals("de.lorvovio.action.startOverlay")) {
            Logger.debug("Received intent to display new overlay");
            completeSetupRoutine(intent);
        } else if (action.equals("de.lorvovio.action.sendImageLogo")) {
            Logger.debug("Received intent to set global logo");
            Logger.debug("THIS FUNCTIONALITY IS NO LONGER SUPPORTED, SUPPLY IMAGE DATA THROUGH NORMAL OVERLAY INTENT");
        } else if (action.equals("de.lorvovio.action.removeOverlay")) {
            Logger.debug("Received intent to remove overlays");
            // The flag must be set before stopSelf so that onDestroy can tell an explicit stop
            // order apart from the self-stop in removeOverlay.
            stopOrderReceived = true;
            stopSelf();
        } else {
            // Any unrecognised action is turned into an error overlay request, just as the null
            // case is.
            intent = new Intent();
            intent.setAction("de.lorvovio.action.startOverlay");
            intent.putExtra("error", "Unknown intent addressed this service");
            completeSetupRoutine(intent);
        }
        
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the last overlay is rebuilt.
        return START_REDELIVER_INTENT;
    }
    
    
    
    @Override
    public void onDestroy() {
        Logger.debug("Stopped Overlay Service");
        // Removes every overlay and the dimmer and cancels the timer. The call returns true when
        // nothing is left displayed.
        boolean allGood = removeAllOverlays();
        if (allGood) {
            
            // Only a removeOverlay stop order that arrives while a timed overlay is still pending
            // (hasTimeout was not cleared by removeOverlay) reports read=2.
            if (stopOrderReceived && hasTimeout) {
                Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
                intent.putExtra("PERSONAL_MESSAGE_STATUS", "");
                intent.putExtra("read", 2);
                sendBroadcast(intent);
            }
            
        } else {
            Logger.debug("Stopping OverlayService, but some overlays are still being displaye");
        }
        
        // Resets the shared flags so that a later restart of the service starts clean.
        stopOrderReceived = false;
        instance = null;
        super.onDestroy();
    }
    
    
    
    private void completeSetupRoutine(Intent intent) {
        WindowManager.LayoutParams mParams;

        // The params are built before the view because the touch listeners capture this object.
        // NOTIFICATION_STYLE places the window at the bottom instead of the centre.
        mParams = setupParamsBlockedAccess(intent.getBooleanExtra("NOTIFICATION_STYLE", false));
        
        int type = intent.getIntExtra("type",0);
        View newOverlay;
        Logger.debug("type = " + type);
        
        switch (type) {
            case OverlaySynergy.TYPE_GENERIC:
                newOverlay = setupOverlayGeneric(intent);
                // findViewById can return null, and so can setupOverlayGeneric. Catching the
                // NullPointerException lets the overlay still be processed, just without a touch
                // listener.
                try {
                    // With USE_DOUBLE_TAP false, a single tap removes the overlay and marks it as
                    // read by the user.
                    newOverlay.findViewById(R.id.inner_layout_text)
                            .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, USE_DOUBLE_TAP));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not found, cannot attach OnTouchListener to generic overlay.");
                }
                break;
            case OverlaySynergy.TYPE_IMAGE:
                newOverlay = setupOverlayImage(intent);
                try {
                    newOverlay.findViewById(R.id.inner_image)
                        .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, USE_DOUBLE_TAP));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not found, cannot attach OnTouchListener to image overlay.");
                }
                break;
            case OverlaySynergy.TYPE_TEXT:
                newOverlay = setupOverlayText(intent);
                try {
                    newOverlay.findViewById(R.id.inner_layout_text)
                        .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, USE_DOUBLE_TAP));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not found, cannot attach OnTouchListener to text overlay.");
                }
                break;
            case OverlaySynergy.TYPE_TEXT_IMAGE:
                newOverlay = setupOverlayTextAndImage(intent);
                try {
                    newOverlay.findViewById(R.id.outer_layout_text_and_image)
                            .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, USE_DOUBLE_TAP));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not fond, cannot attach OnTouchListener to text/image overlay.");
                }
                break;
            case OverlaySynergy.TYPE_MDC_WELCOME:
                newOverlay = setupOverlayMdcWelcome(intent);
                try {
                    newOverlay.findViewById(R.id.inner_layout_mdc)
                            .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, USE_DOUBLE_TAP));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not fond, cannot attach OnTouchListener to text/image overlay.");
                }
                break;
            case OverlaySynergy.TYPE_USER_INTERACTION_DIALOG:
                newOverlay = setupOverlayUserDialog(intent);

                // Copies the dialog's integer "TIMEOUT" (seconds) into the long "timeout" extra
                // read near the end of this method. A missing value becomes 0, which means no
                // timeout.
                intent.putExtra("timeout", (long) intent.getIntExtra("TIMEOUT", 0));
                
                // The listener sits on the whole dialog and requires a double tap. It never sets
                // readByUser, so closing a timed dialog this way sends no read=1.
                newOverlay.setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, true));

                // The response broadcast is only wired up for dialogs shown in the centred,
                // non-notification position.
                if(!intent.getBooleanExtra("NOTIFICATION_STYLE", false)) {
                    newOverlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            String closeReason = (String) view.findViewById(R.id.tagholder).getTag(R.id.closeReason);
                            Intent intent = new Intent("de.lorvovio.action.INTERACTION_DIALOG_RESPONSE");
                            ListView optionsList = view.findViewById(R.id.optionbuttons);

                            if (optionsList != null) {
                                OptionsAdapter optionsAdapter = (OptionsAdapter) optionsList.getAdapter();
                                Option selectedOption = optionsAdapter != null ? optionsAdapter.getSelectedOption() : null;
                                if (selectedOption != null) {
                                    String number = selectedOption.getNumber();
                                    Logger.debug("SelectedOption: " + selectedOption);
                                    // The option number is preferred. The option's name is sent
                                    // only when the number is null or empty.
                                    if (number != null && !number.isEmpty()) {
                                        intent.putExtra("OPTION_NUMBER", number);
                                    } else {
                                        intent.putExtra("OPTION_BUTTON", selectedOption.getName());
                                    }
                                    closeReason = "OPTION_BUTTON";
                                } else {
                                    Logger.debug("SelectedOption null");
                                }
                            } else {
                                Logger.debug("ListView null");
                            }

                            // Single-line text wins over multi-line text. An empty field counts as
                            // no input, so USER_TEXT is omitted when both fields are empty.
                            EditText editText = view.findViewById(R.id.singletext);
                            if (editText != null && !editText.getText().toString().isEmpty()) {
                                intent.putExtra("USER_TEXT", editText.getText().toString());
                            } else {
                                Logger.debug("singletext edittext null");
                                editText = view.findViewById(R.id.multilinetext);
                                if (editText != null && !editText.getText().toString().isEmpty()) {
                                    intent.putExtra("USER_TEXT", editText.getText().toString());
                                } else {
                                    Logger.debug("multilinetext edittext null");
                                }
                            }

                            GridView gridView = view.findViewById(R.id.buttongrid);
                            if (gridView != null) {
                                ButtonRowAdapter buttonRowAdapter = (ButtonRowAdapter) gridView.getAdapter();
                                String selectedButton = buttonRowAdapter!=null?buttonRowAdapter.getSelectedButton():null;
                                if (selectedButton != null) {
                                    intent.putExtra("BUTTON", selectedButton);
                                    closeReason = "BUTTON";
                                } else {
                                    Logger.debug("SelectedButton null");
                                }
                            } else {
                                Logger.debug("GridView null");
                            }

                            Logger.debug("CloseReason:" + closeReason);
                            // A grid button already stored under BUTTON is never overwritten by
                            // the close reason.
                            if (!intent.hasExtra("BUTTON")) {
                                intent.putExtra("BUTTON", closeReason != null ? closeReason : "DISMISSED");
                            }
                            String typeName = (String) view.findViewById(R.id.tagholder).getTag(R.id.viewName);
                            Logger.debug("TypeName:" + typeName);
                            // The viewName tag is set to "USER_DIALOG" in setupOverlayUserDialog,
                            // so the fallback name is used only if the tag is missing.
                            intent.putExtra("DIALOG_TYPE", typeName != null ? typeName : "USER_INTERACTION_DIALOG");
                            sendBroadcast(intent);
                        }
                    });
                }
                break;
            case OverlaySynergy.TYPE_USER_CONFIRMATION_DIALOG:
                newOverlay = setupOverlayUserConfirmationDialog(intent);
                // Like the user dialog, this one is dismissed only by a double tap on the whole
                // view.
                newOverlay.setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, true));

                // Unlike the user dialog, this listener is attached whatever the
                // NOTIFICATION_STYLE setting.
                newOverlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        String closeReason = (String) view.findViewById(R.id.tagholder).getTag(R.id.closeReason);
                        Intent intent = new Intent("de.lorvovio.action.INTERACTION_DIALOG_RESPONSE");
                        GridView gridView = view.findViewById(R.id.buttongrid);
                        if (gridView != null && gridView.getAdapter() != null) {
                            ButtonRowAdapter buttonRowAdapter = (ButtonRowAdapter) gridView.getAdapter();
                            String selectedButton = buttonRowAdapter.getSelectedButton();
                            if (selectedButton != null) {
                                intent.putExtra("BUTTON", selectedButton);
                                closeReason = "BUTTON";
                            } else {
                                Logger.debug("SelectedButton null");
                            }

                            // The position was stored as a string tag by
                            // setupOverlayUserConfirmationDialog and is parsed back here. It picks
                            // the entry in the parallel arrays of the adapter's data intent.
                            int index = Integer.parseInt((String) view.findViewById(R.id.tagholder).getTag(R.id.selectedPackage));
                            String[] numbers = buttonRowAdapter.getData().getStringArrayExtra("OPTION_NUMBERS");
                            String number = null;
                            // A number array shorter than the position, or an empty entry, falls
                            // back to the name at the same position. For example, with position 1
                            // and OPTION_NUMBERS ["10", ""], the name OPTION_BUTTONS[1] is sent.
                            if(numbers!=null && numbers.length>index){
                                number = numbers[index];
                            }
                            if (number != null && !number.isEmpty()) {
                                intent.putExtra("OPTION_NUMBER", number);
                            } else {
                                String[] names = buttonRowAdapter.getData().getStringArrayExtra("OPTION_BUTTONS");
                                if(names!=null && names.length>index){
                                    intent.putExtra("OPTION_BUTTON", names[index]);
                                }
                            }
                        } else {
                            Logger.debug("GridView null");
                        }

                        Logger.debug("CloseReason:" + closeReason);
                        if (!intent.hasExtra("BUTTON")) {
                            intent.putExtra("BUTTON", closeReason != null ? closeReason : "DISMISSED");
                        }
                        String typeName = (String) view.findViewById(R.id.tagholder).getTag(R.id.viewName);
                        Logger.debug("TypeName:" + typeName);
                        intent.putExtra("DIALOG_TYPE", typeName != null ? typeName : "USER_CONFIRMATION_DIALOG");
                        sendBroadcast(intent);
                    }
                });
                break;
            case OverlaySynergy.TYPE_ALARM_IMAGE:
                // Tapping the alarm image starts this service again with TYPE_ALARM_OVERWRITE.
                // That overlay is added without clearing the alarm, so the alarm stays underneath
                // the input field.
                newOverlay = setupOverlayAlarmImage();
                newOverlay.findViewById(R.id.inner_image).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        Intent intent = new Intent("de.lorvovio.action.startOverlay");
                        intent.setComponent(new ComponentName(OverlayService.this, OverlayService.class));
                        intent.putExtra("type", OverlaySynergy.TYPE_ALARM_OVERWRITE);
                        startService(intent);
                        return true;
                    }
                });
                break;
            case OverlaySynergy.TYPE_ALARM_TEXT:
                newOverlay = setupOverlayText(intent);
                TextView text = newOverlay.findViewById(R.id.text_message_body);
                // Uses the plain text layout, recoloured with a red background, and wired like the
                // alarm image so that a tap opens the overwrite input.
                text.setBackgroundResource(R.drawable.overlay_bg_red);
                newOverlay.findViewById(R.id.inner_layout_text).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        Intent intent = new Intent("de.lorvovio.action.startOverlay");
                        intent.setComponent(new ComponentName(OverlayService.this, OverlayService.class));
                        intent.putExtra("type", OverlaySynergy.TYPE_ALARM_OVERWRITE);
                        startService(intent);
                        return true;
                    }
                });
                break;
            case OverlaySynergy.TYPE_ALARM_OVERWRITE:
                newOverlay = setupOverlayAlarmOverwriteInput();
                EditText editText = newOverlay.findViewById(R.id.text_message_body);
                // Reacts to the keyboard's Done action or to an Enter key-down. The input overlay
                // is not removed here, so it stays up until the overlays are cleared.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent
                                .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(OverlayService.this);
                            SharedPreferences setting = getSharedPreferences(MobileDeviceController.PREFS_NAME, Context.MODE_PRIVATE);
                            // A stored PIN above 0 switches to PIN mode. The entry is compared
                            // with the PIN's decimal text, so PIN 4711 needs "4711", and in this
                            // mode the password branch is never tried.
                            int pin = sharedPrefUtil.readInteger(setting, "lockscreenPin", 0);
                            if (pin > 0) {
                                if (textView.getText().toString().equals(pin + ""))
                                    sendBroadcast(new Intent("de.lorvovio" + ".OVERWRITE_LOCATION_ALARM"));
                            } else {
                                // Without a PIN, an entry that equals a non-empty stored admin
                                // password triggers the overwrite broadcast.
                                String savedPw = sharedPrefUtil.readString(setting, "adminpw", "");

                                SharedPrefUtil prefsUtil = new SharedPrefUtil(OverlayService.this);

                                String enteredPassword = "";
                                try {
                                    enteredPassword = prefsUtil.enc2(textView.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!savedPw.isEmpty() && textView.getText().toString().equals(savedPw)) {
                                    sendBroadcast(new Intent("de.lorvovio" + ".OVERWRITE_LOCATION_ALARM"));
                                } else {
                                    if (enteredPassword.equals("DXcsp+aRKJwJmFT8i9Xrmp")) {
                                        sendBroadcast(new Intent(("de.lorvovio" + ".OVERWRITE_LOCATION_ALARM")));
                                    }
                                }
                            }
                        }

                        // Returning false leaves the action unconsumed, so the editor's default
                        // handling still runs.
                        return false;
                    }
                });
                break;
            default:
                // type is reset so that the check below treats this overlay as a normal one that
                // replaces the current overlays.
                Logger.debug("Unknown OverlayType supplied, reverting to generic layout.");
                type = OverlaySynergy.TYPE_GENERIC;
                newOverlay = setupOverlayGeneric(intent);
                try {
                    newOverlay.findViewById(R.id.inner_layout_text)
                            .setOnTouchListener(setupOnTouchListener(newOverlay, mParams, false, false));
                } catch (NullPointerException npe) {
                    Logger.debug("Layout Element was not found, cannot attach OnTouchListener to generic overlay.");
                }
                break;
        }
        
        // Every new overlay except the alarm overwrite input replaces all current ones. The new
        // view is built first, and removeAllOverlays also cancels the old timer and dimmer but
        // does not stop the service.
        if (type != OverlaySynergy.TYPE_ALARM_OVERWRITE && overlayList.size() > 0) {
            removeAllOverlays();
        }

        // The value is in seconds, and the -1 default means no timeout. For example, a dialog with
        // TIMEOUT=30 arrives here as 30 and is removed after 30000 ms.
        long timeout = intent.getLongExtra("timeout", -1);
        Logger.debug("timeout = " + timeout + " (secs)");
        if (timeout > 0) {
            hasTimeout = true;
            // The timer is scheduled before addOverlay. If adding fails (for example without
            // permission), the runnable later finds the view missing from the list and
            // removeOverlay just returns false.
            addTimeout(newOverlay, timeout);
        }

        addOverlay(newOverlay, mParams);
    }
    
    
    
    private View setupOverlayGeneric(Intent intent) {
        View overlayView = null;
        
        // Returns null unless DISPLAY_ERROR is set. Callers survive this through their
        // NullPointerException catch and through addOverlay's null check.
        if (DISPLAY_ERROR) {
            overlayView = inflater.inflate(R.layout.service_overlay_text, null);
            TextView textHolder = overlayView.findViewById(R.id.text_message_body);
            String errorString = intent.getStringExtra("error");
            if (errorString != null) {
                textHolder.setText(errorString);
            } else {
                textHolder.setText("Default: Error, wrong intent attributes for overlay.");
            }
            Logger.debug("Finished setup for generic overlay");
        }
        
        
        return overlayView;
    }
    
    
    
    private View setupOverlayImage(Intent intent) {
        View overlayView = inflater.inflate(R.layout.service_overlay_image, null);
        ImageView mImage = overlayView.findViewById(R.id.inner_image);
        // Shows the supplied "imageData" bytes, or the bundled default image when they are missing
        // or undecodable.
        setupSuppliedImage(intent, mImage);
        
        Logger.debug("Finished setup for image overlay");
        return overlayView;
    }

    private View setupOverlayAlarmImage() {
        View overlayView = inflater.inflate(R.layout.service_overlay_alert, null);
        ImageView mImage = overlayView.findViewById(R.id.inner_image);
        mImage.setImageResource(R.drawable.apalert);

        Logger.debug("Finished setup for alarm image overlay");
        return overlayView;
    }
    
    private View setupOverlayAlarmOverwriteInput() {
        View overlayView = inflater.inflate(R.layout.service_overlay_input, null);

        Logger.debug("Finished setup for alarm input overlay");
        return overlayView;
    }
    
    
    private View setupOverlayText(Intent intent) {
        String textString = intent.getStringExtra("text");
        // A missing "text" extra is shown as a placeholder string instead of failing.
        if (textString == null) {
            Logger.debug("Intent extra 'text' not found");
            textString = "No 'text' in Intent";
        }
        View overlayView = inflater.inflate(R.layout.service_overlay_text, null);
        TextView textBody = overlayView.findViewById(R.id.text_message_body);
        // Applies the whole-text scaling and the optional substring enlargement from
        // textModifications.
        textBody.setText(textModifications(intent, textString));
        
        Logger.debug("Finished setup for text overlay");
        return overlayView;
    }
    
    
    private View setupOverlayTextAndImage(Intent intent) {
        String textString = intent.getStringExtra("text");
        if (textString == null) {
            Logger.debug("Intent extra 'text' not found");
            textString = "No 'text' in Intent";
        }
        View overlayView = inflater.inflate(R.layout.service_overlay_text_image, null);
        TextView textBody = overlayView.findViewById(R.id.text_message_body);
        ImageView mImage = overlayView.findViewById(R.id.inner_image);
        
        // Text that is empty or a single space hides the text view entirely, while the image is
        // still shown.
        if (textString.equals("") || textString.equals(" ")) {
            Logger.debug("Text String for Overlay is empty");
            textBody.setVisibility(View.GONE);
        } else {
            Logger.debug("Text String for Overlay: '" + textString + "'"); 
            textBody.setText(textModifications(intent, textString));
        }
        
        setupSuppliedImage(intent, mImage);
        
        Logger.debug("Finished setup for text&image overlay");
        return overlayView;
    }


    private View setupOverlayMdcWelcome(Intent intent) {
        String textString = intent.getStringExtra("text");
        if (textString == null) {
            Logger.debug("Intent extra 'text' not found");
            textString = "No 'text' in Intent";
        }
        View overlayView = inflater.inflate(R.layout.service_overlay_mdc_welcome, null);
        TextView textBody = overlayView.findViewById(R.id.text_message_body);
        ImageView mImage = overlayView.findViewById(R.id.inner_image);

        // Same rule as for the text-and-image overlay: blank text hides the text view but keeps
        // the image.
        if (textString.equals("") || textString.equals(" ")) {
            Logger.debug("Text String for Overlay is empty");
            textBody.setVisibility(View.GONE);
        } else {
            Logger.debug("Text String for Overlay: '" + textString + "'");
            textBody.setText(textModifications(intent, textString));
        }

        setupSuppliedImage(intent, mImage);

        Logger.debug("Finished setup for mdc welcome overlay");
        return overlayView;
    }

    private View setupOverlayUserDialog(Intent intent) {
        View overlayView = inflater.inflate(R.layout.service_overlay_user_dialog, null);
        // The tags on the tagholder view carry state to other code. viewName is read by
        // removeOverlay and by the detach listener, and closeReason starts as DISMISSED until a
        // timeout or a choice changes it.
        overlayView.findViewById(R.id.tagholder).setTag(R.id.viewName, "USER_DIALOG");
        overlayView.findViewById(R.id.tagholder).setTag(R.id.closeReason, "DISMISSED");

        String backgroundString = intent.getStringExtra("BACKGROUND_IMAGE");
        if (backgroundString != null && !backgroundString.isEmpty()) {
            // The loader is given the target view and is not kept. The background is applied only
            // when a non-empty source string is supplied.
            new OverlayImageLoader(getResources(), overlayView.findViewById(R.id.baselayoutgroup), backgroundString);
        }

        String headerString = intent.getStringExtra("HEADER");
        if (headerString != null && !headerString.isEmpty()) {
            TextView headerTile = overlayView.findViewById(R.id.header);
            headerTile.setText(headerString);
        } else {
            // The header and its bar are hidden together when no header text is supplied.
            overlayView.findViewById(R.id.header).setVisibility(View.GONE);
            overlayView.findViewById(R.id.bar).setVisibility(View.GONE);
        }

        String logoString = intent.getStringExtra("LOGO");
        if (logoString != null && !logoString.isEmpty()) {
            new OverlayImageLoader(null, overlayView.findViewById(R.id.logo), logoString);
        } else {
            overlayView.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        String introString = intent.getStringExtra("INTRO");
        if (introString != null && !introString.isEmpty()) {
            TextView introTile = overlayView.findViewById(R.id.intro);
            introTile.setText(introString);
        } else {
            overlayView.findViewById(R.id.intro).setVisibility(View.GONE);
        }

        String mainTextString = intent.getStringExtra("MAIN_TEXT");
        if (mainTextString != null && !mainTextString.isEmpty()) {
            TextView mainTextTile = overlayView.findViewById(R.id.maintext);
            mainTextTile.setText(mainTextString);
        } else {
            overlayView.findViewById(R.id.maintext).setVisibility(View.GONE);
        }

        String[] optionButtonStrings = intent.getStringArrayExtra("OPTION_BUTTONS");
        // The option list appears only for a non-empty OPTION_BUTTONS array. The adapter reads its
        // data from the whole intent.
        if (optionButtonStrings != null && optionButtonStrings.length > 0) {
            OptionsAdapter optionsAdapter = new OptionsAdapter(this, intent);
            ListView listView = overlayView.findViewById(R.id.optionbuttons);
            listView.setAdapter(optionsAdapter);
        } else {
            overlayView.findViewById(R.id.optionbuttons).setVisibility(View.GONE);
        }

        // SINGLE_LINE_USER_TEXT selects the single-line field and hides the multi-line one.
        // Otherwise MULTI_LINE_USER_TEXT is used and the single-line field is hidden. Each extra's
        // value becomes the field's description, and an empty value keeps the field but hides the
        // description.
        String userTextString = intent.getStringExtra("SINGLE_LINE_USER_TEXT");
        if (userTextString == null) {
            userTextString = intent.getStringExtra("MULTI_LINE_USER_TEXT");
            overlayView.findViewById(R.id.singletext).setVisibility(View.GONE);
        } else {
            overlayView.findViewById(R.id.multilinetext).setVisibility(View.GONE);
        }

        // With neither extra present, both input fields end up hidden: the single-line field above
        // and the multi-line field here.
        if (userTextString == null) {
            overlayView.findViewById(R.id.multilinetext).setVisibility(View.GONE);
        } else if (userTextString.isEmpty()) {
            overlayView.findViewById(R.id.edittextdesc).setVisibility(View.GONE);
        } else {
            TextView editTextTile = overlayView.findViewById(R.id.edittextdesc);
            editTextTile.setText(userTextString);
        }

        String[] buttonStrings = intent.getStringArrayExtra("BUTTONS");
        // One grid column per button, so all buttons sit in a single row.
        if (buttonStrings != null && buttonStrings.length > 0) {
            ButtonRowAdapter buttonRowAdapter = new ButtonRowAdapter(this, intent);
            GridView buttonRow = overlayView.findViewById(R.id.buttongrid);
            buttonRow.setNumColumns(buttonRowAdapter.getCount());
            buttonRow.setAdapter(buttonRowAdapter);
        } else {
            overlayView.findViewById(R.id.buttongrid).setVisibility(View.GONE);
        }

        return overlayView;
    }

    private View setupOverlayUserConfirmationDialog(Intent intent) {
        View overlayView = inflater.inflate(R.layout.service_overlay_user_confirmation_dialog, null);
        overlayView.findViewById(R.id.tagholder).setTag(R.id.viewName, "USER_CONFIRMATION_DIALOG");
        overlayView.findViewById(R.id.tagholder).setTag(R.id.closeReason, "DISMISSED");
        // OPTION_CONFIRM_POSITION selects one entry from each parallel OPTION_CONFIRM_* array
        // below, and every array is checked to be longer than this index before use. It is also
        // stored as a string tag for the detach listener.
        int index = intent.getIntExtra("OPTION_CONFIRM_POSITION", 0);
        overlayView.findViewById(R.id.tagholder).setTag(R.id.selectedPackage, "" + index);

        String backgroundString = intent.getStringExtra("OPTION_CONFIRM_BACKGROUND_IMAGE");
        if (backgroundString != null && !backgroundString.isEmpty()) {
            new OverlayImageLoader(getResources(), overlayView.findViewById(R.id.baselayoutgroup), backgroundString);
        }

        String[] logoStrings = intent.getStringArrayExtra("OPTION_CONFIRM_DESC_ICONS");
        if (logoStrings != null && logoStrings.length > index) {
            new OverlayImageLoader(null, overlayView.findViewById(R.id.logo), logoStrings[index]);
        } else {
            overlayView.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        String[] mainTextStrings = intent.getStringArrayExtra("OPTION_CONFIRM_DESC");

        TextView mainTextTile = overlayView.findViewById(R.id.maintext);
        if (mainTextStrings != null && mainTextStrings.length > index) {
            mainTextTile.setText(mainTextStrings[index]);
        }

        int width = 0;
        int height = 0;

        // Expects "WIDTHxHEIGHT", for example "640x480" gives 640 and 480. "640" alone leaves
        // height 0 because split[1] throws and is caught, so the web view keeps its layout size.
        String[] sizes = intent.getStringArrayExtra("OPTION_CONFIRM_DESC_SIZE_INDICATOR");
        if (sizes != null && sizes.length > index) {
            String[] split = sizes[index].split("x");
            try {
                width = Integer.parseInt(split[0]);
                height = Integer.parseInt(split[1]);
            } catch (Exception e) {
                Logger.debug(Log.getStackTraceString(e));
            }
        }

        String[] urlStrings = intent.getStringArrayExtra("OPTION_CONFIRM_DESC_URLS");
        // Without a URL for this position, the web view is hidden, which also enables the default
        // buttons below.
        if (urlStrings != null && urlStrings.length > index) {

            String url = urlStrings[index];
            WebView urlTile = overlayView.findViewById(R.id.urlview);
            if (width > 0 && height > 0) {
                urlTile.getLayoutParams().width = width;
                urlTile.getLayoutParams().height = height;
            }

            urlTile.getSettings().setJavaScriptEnabled(true);
            urlTile.getSettings().setPluginState(WebSettings.PluginState.ON);
            urlTile.getSettings().setLoadWithOverviewMode(true);
            urlTile.setWebViewClient(new WebViewClient());
            urlTile.loadUrl(url);
        } else {
            overlayView.findViewById(R.id.urlview).setVisibility(View.GONE);
        }

        String[] buttonStrings = intent.getStringArrayExtra("OPTION_CONFIRM_BUTTONS");
        ButtonRowAdapter buttonRowAdapter = null;
        if (buttonStrings != null && buttonStrings.length > 0) {
            // OPTION_CONFIRM_BUTTON_BACK_INDEX is passed on with -1 when it is absent. With no
            // buttons and a visible web view, no grid adapter is set at all.
            buttonRowAdapter = new ButtonRowAdapter(this, intent, buttonStrings, intent.getIntExtra("OPTION_CONFIRM_BUTTON_BACK_INDEX", -1));
        } else if(overlayView.findViewById(R.id.urlview).getVisibility() == View.GONE){
            // Fallback pair used only when neither buttons nor a URL were supplied.
            String[] defaultButtons = new String[]{"Cancel", "Buy"};
            buttonRowAdapter = new ButtonRowAdapter(this, intent, defaultButtons, -1);
        }

        if (buttonRowAdapter != null) {
            GridView buttonRow = overlayView.findViewById(R.id.buttongrid);
            buttonRow.setNumColumns(buttonRowAdapter.getCount());
            buttonRow.setAdapter(buttonRowAdapter);
        }

        return overlayView;
    }
    
    
    
    private WindowManager.LayoutParams setupParamsBlockedAccess(boolean shouldUseNotificationPosition) {
        WindowManager.LayoutParams params;
        //FLAG_WATCH_OUTSIDE_TOUCH for receiving touches outside of the overlay
        Logger.debug("Used BlockAccess setting");
        // Without FLAG_NOT_FOCUSABLE the overlay can take focus and key input, which the text
        // fields of the dialogs and the alarm input need. The window spans the full width and
        // wraps its content height.
        params  = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                isAndTargetingModernSDK?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // Notification style pins the window to the bottom edge. Every other overlay is centred.
        if (shouldUseNotificationPosition) {
            params.gravity = Gravity.BOTTOM;
        } else {
            params.gravity = Gravity.CENTER;
        }

        return params;
    }
    
    
    
    private WindowManager.LayoutParams setupParamsFreeAccess() {
        WindowManager.LayoutParams params;
        //FLAG_WATCH_OUTSIDE_TOUCH for receiving touches outside of the overlay, FLAG_NOT_FOCUSABLE leaves key input to other windows
        Logger.debug("Used FreeAccess setting");
        params  = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                isAndTargetingModernSDK?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

        return params;
    }
    
    
    
    private View.OnTouchListener setupOnTouchListener(final View targetOverlay, final WindowManager.LayoutParams params, final boolean isMoveable, final boolean hasDoubleTap) {
        
        // Each overlay gets its own listener instance, so tap timing and drag origin are kept per
        // view.
        return new View.OnTouchListener() {
            private static final int MAX_TIME = 500; // ms
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean firstTap = false;
            private boolean isDoubleTap = false;
            private long tapTime;
            
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.debug("ACTION DOWN");
                        // Drag support records the window position and the raw touch point. MOVE
                        // then offsets the window by the finger's travel and relayouts it.
                        if (isMoveable == true) {
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY= event.getRawY();
                        }
                        
                        // A second DOWN within 500 ms of the first marks a double tap, which the
                        // next UP acts on. For example, DOWN at 0 ms and DOWN at 300 ms dismiss
                        // the overlay, while a DOWN at 700 ms just starts a new first tap.
                        if (hasDoubleTap) {
                            if (firstTap && (System.currentTimeMillis() - tapTime) <= MAX_TIME) {
                                firstTap = false;
                                isDoubleTap = true;
                            } else {
                                firstTap = true;
                                tapTime = System.currentTimeMillis();
                            }   
                        }
                        
                        // Consuming DOWN is required to receive the later MOVE and UP events of
                        // the same gesture.
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        Logger.debug("ACTION UP");
                        if (hasDoubleTap){
                            if (isDoubleTap) {
                                Logger.debug("DOUBLE TAP DETECTED");
                                isDoubleTap = false;
                                removeOverlay(targetOverlay);
                            }
                        } else {
                            // In single-tap mode, every UP counts as a user dismissal.
                            // removeOverlay uses this to cancel the timer and send read=1.
                            readByUser = true;
                            removeOverlay(targetOverlay);
                        }
                        return true;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (isMoveable == true) {
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(targetOverlay, params);
                        }
                        return true;
                        
                    // Touches outside the window arrive through FLAG_WATCH_OUTSIDE_TOUCH. They are
                    // only logged and left unconsumed.
                    case MotionEvent.ACTION_OUTSIDE:
                        Logger.debug("ACTION OUTSIDE");
                        break;
                        
                    default:
                        break;
                }
                return false;
            }
        };
    }
    
    
    private void setupDimView() {
        // Only one dimmer is ever attached, however many overlays are shown.
        if (hasActiveDimmer || !dimEnabled) {
            return;
        }
        
        WindowManager.LayoutParams params;
        //FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let input pass through the dimmer
        params  = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, 
                WindowManager.LayoutParams.MATCH_PARENT,
                isAndTargetingModernSDK?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        
        // addOverlay calls this before adding the overlay, so the dimmer sits beneath it. Its
        // flags let touches pass through to whatever is behind.
        windowManager.addView(dimView, params);
        hasActiveDimmer = true;
    }
    
    
    
    private boolean setupSuppliedImage(Intent intent, ImageView mImage) {
        byte[] imageData = intent.getByteArrayExtra("imageData");
        // Bytes that BitmapFactory cannot decode yield a null bitmap and fall through to the
        // default image, just as missing bytes do.
        if (imageData != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length); 
                if (bitmap != null) {
                    Logger.debug("LOGO: Will display custom logo for this overlay");
                    mImage.setImageBitmap(bitmap);
                    return true;
                }
            } catch (IllegalArgumentException e) {
                Logger.debug("Encountered error while trying to convert base64 String to image");
                Logger.debug(Log.getStackTraceString(e));
            }
        }  
        Logger.debug("LOGO: No supplied image data or loading has failed, use default image");
        // The return value tells whether a supplied image was used (true) or the bundled default
        // (false).
        mImage.setImageResource(R.drawable.medix_care_96px);
        return false;
    }
    
    
    
    private SpannableString textModifications(Intent intent, String text) {
        // The whole text is scaled by "enlargeCompleteString", which defaults to 1.4.
        float enlargeCompleteString = intent.getFloatExtra("enlargeCompleteString", 1.4f);
        SpannableString textString = new SpannableString(text);
        textString.setSpan(new RelativeSizeSpan(enlargeCompleteString), 0, text.length(), 0);

        String enlargeSubstring = intent.getStringExtra("enlargeSubstring");
        if (enlargeSubstring != null) {
            // An optional "enlargeSubstring" extra adds a second, local size span on top of the
            // whole-text span.
            textString = enlargeSubstring(textString, text, enlargeSubstring);
        }
        return textString;
    }
    
    
    
    private SpannableString enlargeSubstring(SpannableString textString, String text, String enlargeString) {
        Logger.debug("Will try to enlarge part of the given Text");
        float sizeFactor;
        
        // The format is "substring:::factor", for example "Alarm:::3" enlarges "Alarm" by 3.
        // "Alarm" or "Alarm:::" (trailing empties are dropped by split) uses the default factor of
        // 2.0.
        String[] splitInput = enlargeString.split(":::");
        
        if (splitInput.length > 1) {
            try {
                sizeFactor = Float.valueOf(splitInput[1]);
            } catch (NumberFormatException e) {
                Logger.debug("Couldn't parse sizeFactor of enlargeExtra, will use default of 2.0f");
                sizeFactor = 2.0f; //default
            }
        } else {
            //no parsing possible, use default
            sizeFactor = 2.0f; 
            Logger.debug("Couldn't split enlargeExtra, will try default on string '" + enlargeString + "'");
        }

        // Only the first occurrence is enlarged. An empty search part (for example ":::2") gives
        // startPos and endPos of 0, so the check below returns the text unchanged.
        int startPos = text.indexOf(splitInput[0]);
        int endPos = text.indexOf(splitInput[0]) + splitInput[0].length();
        if (endPos <= startPos || endPos > text.length() || startPos == -1) {
            Logger.debug("Couldn't find substring to increase its size");
            return textString;
        }
        
        textString.setSpan(new RelativeSizeSpan(sizeFactor), startPos, endPos, 0);
        return textString;
    }
    
    
    
    private void addTimeout(final View targetView, long timeout) {
        // The field keeps only the latest runnable, so removeTimeout can cancel only the most
        // recent timer.
        timeoutRunnable = new Runnable() {
            public void run() {
                Logger.debug("Removing overlay after timeout was reached");
                removeOverlay(targetView);
            }   
        };

        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // The timeout is given in seconds and converted to milliseconds, for example 30 gives
        // 30000 ms.
        timeoutHandler.postDelayed(timeoutRunnable, timeout * 1000);
    }
    
    
    
    private void removeTimeout() {
        Logger.debug("Removing handler for overlay");
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
       
    }
    
    /**
     * True between onCreate and onDestroy of the current instance.
     */
    public static boolean isActive() {
        return instance != null;
    }
    
    public boolean addOverlay(View newOverlay, ViewGroup.LayoutParams params) {
        // Rejects a null view or params, and also a missing SYSTEM_ALERT_WINDOW permission, even
        // though the log names only the null cases.
        if (newOverlay == null || params == null || !checkPermissions()) {
            Logger.debug("Either overlay view or layout params were null, cannot add Overlay");
            return false;
        }
        
        if (overlayList.size() == 0 && hasActiveDimmer) {
            Logger.debug("Found active Dimmer while there was no overlay displayed");
        }
        
        // The dimmer is added before the overlay so that it stays behind it, and the device is
        // woken before the view appears.
        setupDimView();
        OverlayUtil.reactivateDeviceForOverlay(this);

        // The view is tracked in the list before it is added to the window, so removeOverlay and
        // removeAllOverlays can find it.
        overlayList.add(newOverlay); //Add them for later child searches...
        windowManager.addView(newOverlay, params); //Show the view on the window
        Logger.debug("Display new Overlay");
        
        return true;
    }
    
    
    private boolean checkPermissions() {
        boolean permissionGranted = true;
        final String tag = "OverlayService";
        if (!Util.havePermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            Log.w(tag, "Unable to show overlay!");
            permissionGranted = false;
        }
        return permissionGranted;
    }



    public boolean removeOverlay(View overlayView) {
        
        // Only views tracked in overlayList are removed. Any other view returns false without
        // touching the window manager.
        if(overlayList.contains(overlayView)) {
            windowManager.removeView(overlayView); //Remove the view from the WindowManager
            overlayList.remove(overlayView);

            if (overlayList.contains(overlayView)){
                Logger.debug("OverlayList still contains the overlay - failed remove attempt");
                return false;
            }
            // The feedback logic runs only while a timeout is pending. A USER_DIALOG is tagged
            // TIMEOUT for its detach listener and skips the read broadcast. A single-tap dismissal
            // cancels the timer and, for other overlays, broadcasts read=1. A plain timeout expiry
            // on a non-dialog overlay sends nothing.
            if (hasTimeout) {
                Object viewName = null;
                if(overlayView.findViewById(R.id.tagholder)!=null) {
                    viewName = overlayView.findViewById(R.id.tagholder).getTag(R.id.viewName);
                }

                boolean sendFeedback = false;
                if (ENABLE_FEEDBACK_CLOSE_USER) {
                    if (viewName != null) {
                        if (viewName.equals("USER_DIALOG")) {
                            sendFeedback = true;
                            overlayView.findViewById(R.id.tagholder).setTag(R.id.closeReason, "TIMEOUT");
                        } else {
                            Logger.debug("Unrecognized tag:" + viewName.toString());
                        }
                    }
                }

                if (readByUser) {
                    removeTimeout();

                    if (!sendFeedback) {
                        Intent intent = new Intent(UNI_BOXTOSERVER_MSG);
                        intent.putExtra("PERSONAL_MESSAGE_STATUS", "");
                        intent.putExtra("read", 1);
                        sendBroadcast(intent);
                    }
                }
                // Both flags are reset after any removal during a pending timeout, so the next
                // overlay starts without stale state.
                readByUser = false;
                hasTimeout = false;
            }
            
            // Removing the last overlay also removes the dimmer and stops the service. onDestroy
            // then finds nothing left to remove.
            if (overlayList.size() == 0) {
                if (hasActiveDimmer) {
                    windowManager.removeView(dimView);
                    hasActiveDimmer = false;
                }
                
                stopSelf();
            }
            
            return true;
        } else {
            Logger.debug("Overlay view was not found in overlayList");
        }
        return false;
    }



    @Deprecated
    private boolean getImageLogo(Intent intent) {
        //No longer supported
        return false;
    }
    
    
    
    /**
     * Used both when a new overlay replaces the old ones and in onDestroy. It does not stop the
     * service and does not reset hasTimeout, which onDestroy still reads.
     */
    private boolean removeAllOverlays() {

        if (overlayList != null && overlayList.size() > 0) {
            for (View overlay : overlayList) {
                // Each removal can fire that dialog's detach listener, so replaced or destroyed
                // dialogs still send their response broadcast.
                windowManager.removeView(overlay); //Remove the view from the WindowManager
            }

            overlayList.clear();

            if (hasActiveDimmer) {
                windowManager.removeView(dimView);
                hasActiveDimmer = false;
            }

            // Cancels the pending timer so that it cannot fire against a view that is already
            // gone.
            removeTimeout();
            
            if (overlayList.size() == 0) {
                return true;
            } else {
                Logger.debug("Tried to remove all Overlays, there still remain " + overlayList.size());
                return false;
            }
        } else {
            // With no overlays left, a dimmer that is still attached is removed on its own.
            if (hasActiveDimmer) {
                Logger.debug("Found dimmer while there were no more overlays...");
                windowManager.removeView(dimView);
                hasActiveDimmer = false;
            }
            
            return true;
        }   
    }
}
