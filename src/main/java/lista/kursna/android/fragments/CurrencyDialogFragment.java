/*
 * Shows one currency's buy, middle and sell rates in a dialog titled with its name, with a flag
 * icon looked up by ISO code. The item travels in the fragment arguments, so instances must come
 * from newInstance for the arguments to exist when onCreateDialog runs, including after
 * recreation.
 */
package lista.kursna.android.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lista.kursna.android.R;
import lista.kursna.android.entity.CurrencyItem;

public class CurrencyDialogFragment extends DialogFragment {

    public static CurrencyDialogFragment newInstance(final CurrencyItem currency) {
        CurrencyDialogFragment frag = new CurrencyDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("currencyItem", currency);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Map<String, String>> list = new ArrayList<>();
        Bundle args = getArguments();
        CurrencyItem item = args.getParcelable("currencyItem");
        Map<String, String> map;

        map = new HashMap<>();
        map.put("name", "Kupovni");
        // A rate of 0, which fromNode stores when buy or sell is absent, is shown as "--"; the
        // middle rate is always shown.
        map.put("value", item.buy == 0 ? "--" : "RSD " + item.buy);
        list.add(map);

        map = new HashMap<>();
        map.put("name", "Srednji");
        map.put("value", "RSD " + item.middle);
        list.add(map);

        map = new HashMap<>();
        map.put("name", "Prodajni");
        map.put("value", item.sell == 0 ? "--" : "RSD " + item.sell);
        list.add(map);

        // Each map's name and value keys fill the two text views of one row, in list order.
        SimpleAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), list,
                R.layout.list_item_dialog, new String[]{"name", "value"}, new int[]{R.id.txtCurName, R.id.txtCurMiddle});

        // calculate icon ID
        int flagId = 0;
        try {
            // Locale.US keeps the lowercasing independent of the device language, so "EUR" gives
            // "flag_eur"; getIdentifier returns 0 when no such drawable exists, the same value
            // kept when an exception is caught.
            String flagName = "flag_" + item.iso.toLowerCase(Locale.US);
            flagId = this.getResources().getIdentifier(flagName, "drawable", this.getContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new AlertDialog.Builder(getActivity())
                .setIcon(flagId)
                .setTitle(item.name)
                .setPositiveButton("OK", null)
                .setAdapter(adapter, null)
                .create();
    }
}
