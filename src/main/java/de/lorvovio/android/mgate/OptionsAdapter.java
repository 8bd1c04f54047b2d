/*
 * Turns parallel string-array extras of an intent into option rows, each with an icon, a name
 * button, a price and a description, and binds them to recycled rows. Pressing a name stores the
 * shown name and article number in selectedOption. It then asks OverlayService, reusing the same
 * intent, to show a confirmation dialog for that position, or to remove the overlay when no
 * confirmation applies.
 */
package de.lorvovio.android.mgate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvovio.android.mdc.R;
import de.lorvovio.overlay.OverlayImageLoader;
import de.lorvovio.overlay.OverlayService;
import de.lorvovio.overlay.OverlaySynergy;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends BaseAdapter {
    private Context context;
    private List<Option> options;
    /**
     * Built from the pressed button's text and article number only; null until the first click.
     */
    private Option selectedOption;
    private LayoutInflater inflater;
    /**
     * Intent carrying the option arrays; a click on the confirmation path adds extras to it and
     * resends it.
     */
    private Intent data;

    public OptionsAdapter(Context c, Intent intent)    {
        context = c;
        inflater = LayoutInflater.from(c);
        data = intent;
        String[] buttons = intent.getStringArrayExtra("OPTION_BUTTONS");
        String[] numbers = intent.getStringArrayExtra("OPTION_NUMBERS");
        String[] prices = intent.getStringArrayExtra("OPTION_PRICES");
        String[] descriptions = intent.getStringArrayExtra("OPTION_DESCRIPTION");
        String[] icons = intent.getStringArrayExtra("OPTION_ICONS");
        // OPTION_BUTTONS must be present and fixes the row count. Each other array may be missing
        // or shorter, and positions past its end get null, e.g. three buttons with two prices
        // leave the third price null.
        options = new ArrayList<Option>(buttons.length);
        for (int i = 0;i<buttons.length;i++)    {
            options.add(new Option(buttons[i],
                    ((numbers!=null)&&(numbers.length>i))?numbers[i]:null,
                    ((prices!=null)&&(prices.length>i))?prices[i]:null,
                    ((descriptions!=null)&&(descriptions.length>i))?descriptions[i]:null,
                    ((icons!=null)&&(icons.length>i))?icons[i]:null));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.optionentry, null);
            OptionsAdapter.ViewHolder holder = new OptionsAdapter.ViewHolder();
            holder.view = view;
            view.setTag(holder);
        }
        if (position>=options.size())
            return view;
        Option option = options.get(position);
        OptionsAdapter.ViewHolder holder = (OptionsAdapter.ViewHolder) view.getTag();
        String icon = option.getIcon();
        ImageView imageView = holder.view.findViewById(R.id.option_icon);
        // A recycled row drops the icon of the option it showed before.
        imageView.setImageDrawable(null);
        if ((icon!=null)&&(!icon.isEmpty()))    {
            new OverlayImageLoader(context.getResources(),imageView,icon);
        }
        Button nameButton = holder.view.findViewById(R.id.option_button);
        nameButton.setText(option.getName());
        // The article number and position travel on the button as tags, so the click handler reads
        // them from the clicked view; the position is stored as a string and parsed back on click.
        nameButton.setTag(R.id.buttonArticleNumber,option.getNumber());
        nameButton.setTag(R.id.buttonPosition,position+"");
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object o = view.getTag(R.id.buttonArticleNumber);
                String articleNumber = null;
                if (o!=null)
                    articleNumber = (String)o;
                OptionsAdapter.this.selectedOption = new Option(((Button)view).getText().toString(),articleNumber);
                // The mere presence of OPTION_CONFIRM_DESC selects the confirmation path, even
                // when the array turns out too short for this position.
                if (OptionsAdapter.this.data.hasExtra("OPTION_CONFIRM_DESC"))    {
                    int pos = Integer.parseInt((String)view.getTag(R.id.buttonPosition));
                    // These changes are made to the intent in place before the length check, so
                    // they stay on it even when the overlay is removed instead.
                    OptionsAdapter.this.data.setAction("de.lorvovio.action.startOverlay");
                    OptionsAdapter.this.data.putExtra("type",OverlaySynergy.TYPE_USER_CONFIRMATION_DIALOG);
                    OptionsAdapter.this.data.setComponent(new ComponentName(OptionsAdapter.this.context,OverlayService.class));
                    OptionsAdapter.this.data.putExtra("OPTION_CONFIRM_POSITION",pos);
                    String[] desc = OptionsAdapter.this.data.getStringArrayExtra("OPTION_CONFIRM_DESC");
                    // A missing description for the pressed position removes the overlay, e.g. two
                    // descriptions and position 2 give desc.length 2 <= 2.
                    if ((desc==null) || (desc.length<=pos)) {
                        Intent remove = new Intent("de.lorvovio.action.removeOverlay");
                        remove.setComponent(new ComponentName(OptionsAdapter.this.context,OverlayService.class));
                        OptionsAdapter.this.context.startService(remove);
                    }   else
                        OptionsAdapter.this.context.startService(OptionsAdapter.this.data);
                }   else    {
                    Intent remove = new Intent("de.lorvovio.action.removeOverlay");
                    remove.setComponent(new ComponentName(OptionsAdapter.this.context,OverlayService.class));
                    OptionsAdapter.this.context.startService(remove);
                }
            }
        });
        TextView price = holder.view.findViewById(R.id.option_price);
        // Text is set on every bind so a recycled row never keeps an earlier option's price or
        // description; a null value shows as empty text.
        price.setText(option.getPrice());
        TextView desc = holder.view.findViewById(R.id.option_description);
        desc.setText(option.getDescription());
        return view;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Option getSelectedOption() {
        return selectedOption;
    }

    // View Holder used when recycling views
    static class ViewHolder {
        public View view;
    }
}
