/*
 * Shows currency items in an Android list, giving each item's middle rate against a chosen base
 * currency. The constructor copies the items, records the base item's middle rate and parity, and
 * drops the base entry from the copy. getView builds two text lines per row from those stored
 * values and reuses row views through a ViewHolder kept in the view's tag. Observer registration
 * does nothing, so data changes are never signalled to the list.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lista.kursna.android.R;
import lista.kursna.android.entity.CurrencyItem;

public final class CurrencyAdapter implements ListAdapter {

    /**
     * Copy of the input list with the base currency's entry removed; rows are read from it by
     * position.
     */
    private ArrayList<CurrencyItem> items;
    private CurrencyItem baseItem;
    /**
     * Middle rate of the base currency, found by id in the constructor; stays 0.0 when no item
     * matches.
     */
    private double baseRate;
    /**
     * Base currency's parity, starting at 1; it scales converted rates and picks the unit label.
     */
    private int amount;
    private LayoutInflater inflater;
    private Context context;

    // Na osnovu date valute formira bazni element
    public CurrencyAdapter(Context context, ArrayList<CurrencyItem> items, CurrencyItem baseItem) {
        this.amount = 1;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.baseItem = baseItem;
        // bazna valuta se pamti i uklanja iz liste
        ArrayList<CurrencyItem> tempItems = new ArrayList<CurrencyItem>();
        tempItems.addAll(items);
        // Matching is by id; if several items match, the last one's rate and parity win, and when
        // none matches selectedIndex stays 0, so the first item is removed anyway.
        if (items.size() > 0) {
            int selectedIndex = 0;
            for (int i = 0; i < tempItems.size(); i++) {
                if (tempItems.get(i).id == baseItem.id) {
                    this.baseRate = tempItems.get(i).middle;
                    this.amount = tempItems.get(i).parity;
                    selectedIndex = i;
                }
            }
            tempItems.remove(selectedIndex);
        }
        this.items = tempItems;
    }

    /**
     * No-op: the adapter keeps no observers and never notifies any.
     */
    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {}

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final boolean isEnabled(int position) {
        return true;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change when items move; hasStableIds therefore reports false.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return 1;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        String middleText;
        String middleReverseText;
        CurrencyItem item = items.get(position);

        // With the dinar as base, item.middle is shown as is, and the reverse is 1/middle times
        // parity: middle 117.2 with parity 1 gives 0.0085.
        if (baseItem.iso.equals("RSD")) {
            middleText = baseItem.sign + " " + item.middle;
            middleReverseText = baseItem.sign + " " + CurrencyUtils.unitLabel(1) + " = " + item.sign + " " + CurrencyUtils.roundToFourPlaces(1.0 / item.middle * item.parity);
        } else {
            // Other bases divide by the base rate and scale by its parity: item middle 117.2,
            // baseRate 100.0 and amount 1 give 1.172, and the reverse 1/117.2*100*1 rounds to
            // 0.8532.
            middleText = baseItem.sign + " " + CurrencyUtils.roundToFourPlaces(item.middle / baseRate * amount);
            middleReverseText = baseItem.sign + " " + CurrencyUtils.unitLabel(amount) + " = " + item.sign + " " + CurrencyUtils.roundToFourPlaces(1.0 / item.middle * baseRate * item.parity);
        }

        ViewHolder holder;

        // A recycled row already carries its ViewHolder as its tag, so its child views are reused
        // rather than looked up again.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item, parent, false);

            holder.flag = convertView.findViewById(R.id.imgCurFlag);
            holder.name = convertView.findViewById(R.id.txtCurName);
            holder.middle = convertView.findViewById(R.id.txtCurMiddle);
            holder.middleReverse = convertView.findViewById(R.id.txtCurMiddleReverse);
            holder.parity = convertView.findViewById(R.id.txtCurParity);
            convertView.setTag(holder);
        }

        holder.name.setText(item.name);
        holder.middle.setText(middleText);
        holder.middleReverse.setText(middleReverseText);

        // The parity line appears only for items quoted per more than one unit; setting GONE
        // matters for recycled rows that had it visible.
        if(item.parity > 1) {
            holder.parity.setVisibility(View.VISIBLE);
            holder.parity.setText("Za " + item.parity + " " + item.iso);
        } else
            holder.parity.setVisibility(View.GONE);

        try {
            // The drawable is found by the name flag_ plus the lower-case ISO code; any exception
            // hides the image but keeps its space.
            int resId = context.getResources().getIdentifier("flag_" + item.iso.toLowerCase(), "drawable", context.getPackageName());
            holder.flag.setImageResource(resId);
            holder.flag.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.flag.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean isEmpty() {
        return items.size() == 0;
    }

    /**
     * Caches a row's five child views and is stored as the row view's tag.
     */
    static final class ViewHolder {
        ImageView flag;
        TextView name;
        TextView middle;
        TextView middleReverse;
        TextView parity;
    }
}
