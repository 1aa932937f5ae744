/*
 * Shows one currency page: a list built by CurrencyAdapter from the activity's full currency list
 * plus the item this page is for, which is taken from the fragment arguments. Tapping any entry
 * whose name is not "Dinar" opens a CurrencyDialogFragment for it as a child fragment.
 */
package lista.kursna.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import lista.kursna.android.MainActivity;
import lista.kursna.android.R;
import lista.kursna.android.entity.CurrencyItem;

import unnamed.CurrencyAdapter;

public class CurrencyFragment extends Fragment {
    private ListView listView;
    private CurrencyItem selectedItem;

    public static CurrencyFragment newInstance(final CurrencyItem item) {
        CurrencyFragment frag = new CurrencyFragment();
        Bundle args = new Bundle();
        args.putParcelable("currencyItem", item);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Read once in onCreate; with setRetainInstance the instance, and so this field, is kept
        // across configuration changes.
        selectedItem = getArguments().getParcelable("currencyItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_list, container, false);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CurrencyItem obj = (CurrencyItem) parent.getAdapter().getItem(position);
                // show details for non-rsd currencies
                if (!obj.name.equals("Dinar")) {
                    CurrencyDialogFragment f = CurrencyDialogFragment.newInstance(obj);
                    f.show(getChildFragmentManager(), "dialog");
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity parent = (MainActivity) getActivity();
        // Built here rather than in onCreateView because it needs the activity's list; it gets the
        // list object the activity holds at this moment.
        CurrencyAdapter adapter = new CurrencyAdapter(getActivity().getApplicationContext(), parent.currencies, selectedItem);
        listView.setAdapter(adapter);
    }
}
