/*
 * Supplies the buttons of a dialog shown as an overlay. Labels come from the intent's string-array
 * extras or from a given array, are resolved to text once in setupButtons, and are bound to
 * recycled Button views in getView. A click stores the pressed label in selectedButton and then
 * asks OverlayService either to remove the overlay or, for the back button of a confirmation
 * dialog, to reopen the interaction dialog with the stored intent.
 */
package de.lorvovio.android.mgate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import de.lorvovio.android.mdc.R;
import de.lorvovio.overlay.OverlayImageLoader;
import de.lorvovio.overlay.OverlayService;
import de.lorvovio.overlay.OverlaySynergy;

import java.util.ArrayList;
import java.util.List;

public class ButtonRowAdapter extends BaseAdapter {
    /**
     * Index of the button that returns from a confirmation to the interaction dialog; -1 in plain
     * dialogs, where isConfirmDialog is false anyway.
     */
    private final int backPosition;
    private Context context;
    private List<DialogButton> buttons;
    /**
     * Label of the last pressed button, null until the first click.
     */
    private String selectedButton;
    private LayoutInflater inflater;
    private final boolean isConfirmDialog;
    /**
     * Intent that built the dialog; a back click in a confirmation dialog changes its action, type
     * extra and component in place and sends it again.
     */
    private final Intent data;

    public ButtonRowAdapter(Context c, Intent intent)    {
        context = c;
        isConfirmDialog = false;
        backPosition = -1;
        data = intent;
        inflater = LayoutInflater.from(c);
        // Requires a BUTTONS string-array extra; BUTTON_ICONS may be absent or shorter, and those
        // buttons then get no icon.
        setupButtons(intent.getStringArrayExtra("BUTTONS"),intent.getStringArrayExtra("BUTTON_ICONS"));
    }

    public ButtonRowAdapter(OverlayService c, Intent intent, String[] confirmButtons, int indexBack)    {
        context = c;
        isConfirmDialog = true;
        backPosition = indexBack;
        data = intent;
        inflater = LayoutInflater.from(c);
        setupButtons(confirmButtons,null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.dialogbuttonentry, null);
            ButtonRowAdapter.ViewHolder holder = new ButtonRowAdapter.ViewHolder();
            holder.view = (Button) view;
            view.setTag(holder);
        }
        if (position>=buttons.size())
            return view;
        DialogButton button = buttons.get(position);
        ButtonRowAdapter.ViewHolder holder = (ButtonRowAdapter.ViewHolder) view.getTag();
        holder.view.setText(button.getName());
        // A fresh listener on every bind ties the click to the position now shown, not to the one
        // from the recycled view's earlier use.
        holder.view.setOnClickListener(new PositionClickListener(position));
        String icon = button.getIcon();
        // A recycled button drops the icon of the button it showed before.
        holder.view.setCompoundDrawables(null, null, null, null);
        if ((icon!=null)&&(!icon.isEmpty()))    {
            new OverlayImageLoader(context.getResources(),holder.view,icon);
        }
        return view;
    }

    private void setupButtons(String[] rawButtons, String[] rawIcons) {
        buttons = new ArrayList<DialogButton>(rawButtons.length);
        // Each entry is either a resource reference or literal text, e.g. "android.R.string.ok"
        // drops its 17-character prefix and looks up "ok" among platform strings, while
        // "R.string.x" drops 9 characters and looks up "x" in the app's package. Icons are taken
        // by the raw index i, so a skipped entry does not shift the icons of later buttons.
        for (int i = 0;i<rawButtons.length;i++)   {
            if (rawButtons[i].startsWith("android.R.string."))   {
                int id = Resources.getSystem().getIdentifier(rawButtons[i].substring(17),"string","android");
                // An unknown resource name yields id 0 and the entry is left out, so getCount can
                // be smaller than the raw array.
                if (id>0)
                    buttons.add(new DialogButton(Resources.getSystem().getString(id),
                            ((rawIcons!=null)&&(rawIcons.length>i))?rawIcons[i]:null));
            }   else if (rawButtons[i].startsWith("R.string.")) {
                int id = context.getResources().getIdentifier(rawButtons[i].substring(9),"string",context.getPackageName());
                if (id>0)
                    buttons.add(new DialogButton(context.getResources().getString(id),
                            ((rawIcons!=null)&&(rawIcons.length>i))?rawIcons[i]:null));
            }   else
                buttons.add(new DialogButton(rawButtons[i],
                        ((rawIcons!=null)&&(rawIcons.length>i))?rawIcons[i]:null));
        }
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public Object getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getSelectedButton() {
        return selectedButton;
    }

    public Intent getData() {
        return data;
    }

    private class PositionClickListener implements View.OnClickListener {
        private int position;

        public PositionClickListener(int position)  {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            ButtonRowAdapter.this.selectedButton = ((Button)view).getText().toString();
            // Only the back button of a confirmation dialog reopens the dialog; every other click,
            // including every click in a plain dialog, removes the overlay.
            if ((ButtonRowAdapter.this.isConfirmDialog)&&(backPosition==position))    {
                ButtonRowAdapter.this.data.setAction("de.lorvovio.action.startOverlay");
                ButtonRowAdapter.this.data.putExtra("type",OverlaySynergy.TYPE_USER_INTERACTION_DIALOG);
                ButtonRowAdapter.this.data.setComponent(new ComponentName(ButtonRowAdapter.this.context,OverlayService.class));
                ButtonRowAdapter.this.context.startService(ButtonRowAdapter.this.data);
            }   else    {
                Intent remove = new Intent("de.lorvovio.action.removeOverlay");
                remove.setComponent(new ComponentName(ButtonRowAdapter.this.context,OverlayService.class));
                ButtonRowAdapter.this.context.startService(remove);
            }
        }
    }

    // View Holder used when recycling views
    static class ViewHolder {
        public Button view;
    }
}
