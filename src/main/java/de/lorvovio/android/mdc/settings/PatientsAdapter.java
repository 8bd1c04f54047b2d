/*
 * Binds Patient objects to list rows for both the admission and the discharge screen, choosing its
 * behaviour from getType of the owning TimeoutActivity. getView enables a row's button when the
 * patient is not on the room (admission) or is on the room (discharge), and attaches a
 * LoginListener only to enabled rows. Admission clicks broadcast a login request with the
 * patient's case id. Discharge clicks, or Done on the reason field, broadcast a logout that
 * carries any entered reason. Every send also calls resetTimeout on the activity, so its
 * inactivity timer restarts.
 */
package de.lorvovio.android.mdc.settings;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.lorvovio.android.mdc.R;

import java.util.List;

public class PatientsAdapter extends BaseAdapter {
    /**
     * This one reference supplies the system services, getString, sendBroadcast, the screen type
     * and the timeout reset.
     */
    private final TimeoutActivity context;
    private final LayoutInflater inflater;
    private final List<Patient> objects;
    
    private static final String UNI_BOXTOSERVER_MSG = "de.lorvovio.action.UNI_BOXTOSERVER_MSG";

    public PatientsAdapter(TimeoutActivity context, List<Patient> objects) {
        this.context = context;
        this.objects = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each row-dependent setting below (listeners, background, reason
        // visibility) is set explicitly on both branches.
        if (convertView == null)
    		convertView = inflater.inflate(R.layout.admissionentry, null);

        final Patient item = (Patient) getItem(position);

        TextView text = convertView.findViewById(R.id.admissionpatientinfo);
        text.setText(item.toString());

        Button admit = convertView.findViewById(R.id.admissionbtn);
        if (context.getType() == TimeoutActivityType.ADMISSION)
            admit.setEnabled(!item.isOnRoom());
        else {
            admit.setEnabled(item.isOnRoom());
            admit.setText(context.getString(R.string.execute));
            // Only on-room rows get a reason field, because only they can be discharged. Pressing
            // Done on the keyboard sends the same logout as the button.
            if (item.isOnRoom()) {
                EditText editText = convertView.findViewById(R.id.movereason);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Intent i = new Intent(UNI_BOXTOSERVER_MSG);
                            i.putExtra("local", true);
                            i.putExtra("de.lorvovio.action.PATIENT_LOGOUT", "");
                            i.putExtra("informWithADTA08", true);
                            String s = v.getText().toString();
                            // An empty reason leaves out locationChange entirely rather than
                            // sending an empty string.
                            if (!TextUtils.isEmpty(s))
                                i.putExtra("locationChange", s);

                            i.setPackage("de.lorvovio.android.mdc");
                            context.sendBroadcast(i);
                            context.resetTimeout();

                            handled = true;
                            Toast.makeText(context.getContext(), R.string.discharging, Toast.LENGTH_LONG).show();
                        }
                        return handled;
                    }
                });
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                // hold a handle to the EditText for when the admission button is clicked
                admit.setTag(editText);
            } else {
                View reason=convertView.findViewById(R.id.movereason);
                reason.setVisibility(View.GONE);
            }
        }
        
        // The border marks opposite rows on each screen: on admission it marks rows that cannot be
        // admitted, and on discharge it marks rows that can be discharged.
        if (admit.isEnabled()) {
            if (context.getType() == TimeoutActivityType.ADMISSION)
                text.setBackgroundResource(0);
            else
                text.setBackgroundResource(R.drawable.textviewborder);
            
            // The row position is captured now and looked up through getItem at click time. On
            // admission, a tap on the text acts like the button.
            LoginListener listener = new LoginListener(position);
            admit.setOnClickListener(listener);
            if (context.getType() == TimeoutActivityType.ADMISSION)
                text.setOnClickListener(listener);
        } else {
            // Clearing the listeners keeps a recycled view from keeping the click target of the
            // row it showed before.
            admit.setOnClickListener(null);
            text.setOnClickListener(null);
            if (context.getType() == TimeoutActivityType.ADMISSION)
                text.setBackgroundResource(R.drawable.textviewborder);
            else
                text.setBackgroundResource(0);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across list replacements.
        return i;
    }


    /**
     * Handles clicks on enabled row buttons, and on admission also on the row text. It branches on
     * the screen type at click time.
     */
    private class LoginListener implements View.OnClickListener {
        private final int position;

        public LoginListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (context.getType() == TimeoutActivityType.ADMISSION) {
                Intent i = new Intent(UNI_BOXTOSERVER_MSG);
                i.putExtra("local", true);
                i.putExtra("de.lorvovio.action.PATIENT_LOGIN_REQUEST", "");
                // urid carries the case id of the patient at the captured position, and FIDONLY is
                // set to true.
                i.putExtra("urid", ((Patient) getItem(position)).getCaseId());
                i.putExtra("FIDONLY", true);
                i.setPackage("de.lorvovio.android.mdc");
                
                context.sendBroadcast(i);
                context.resetTimeout();
                Toast.makeText(context.getContext(), R.string.admitting, Toast.LENGTH_LONG).show();
            } else {
                Intent i = new Intent(UNI_BOXTOSERVER_MSG);
                i.putExtra("local", true);
                i.putExtra("de.lorvovio.action.PATIENT_LOGOUT", "");
                i.putExtra("informWithADTA08", true);
                // The tag is the reason EditText stored in getView. A null tag or an empty reason
                // sends the logout without locationChange.
                Object tag = v.getTag();
                if (tag != null) {
                    String reason = ((EditText) tag).getText().toString();
                    if (!TextUtils.isEmpty(reason))
                        i.putExtra("locationChange", reason);
                }
                
                i.setPackage("de.lorvovio.android.mdc");
                context.sendBroadcast(i);
                context.resetTimeout();
                Toast.makeText(context.getContext(), R.string.discharging, Toast.LENGTH_LONG).show();
            }
        }
    }
}
