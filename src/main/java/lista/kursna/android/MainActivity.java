/*
 * Hosts the exchange-rate screen: a toolbar, a date line, a progress bar and a tabbed pager whose
 * first page is a calculator and whose other pages each show one currency. Rates are fetched off
 * the main thread by a CurrencyFetcher run on a single-thread executor. Its callback stores the
 * new list in the public currencies field, which the pages read through the activity, and then
 * rebuilds the pager on the UI thread. A loading flag keeps at most one request in flight, and a
 * stored timestamp in seconds makes onResume refetch once eight hours have passed. The list, the
 * date text and the selected tab survive recreation through the saved-state bundle.
 */
package lista.kursna.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lista.kursna.android.entity.CurrencyItem;
import lista.kursna.android.fragments.CalcFragment;
import lista.kursna.android.fragments.CurrencyFragment;

import unnamed.CurrencyCallback;
import unnamed.CurrencyFetcher;
import unnamed.CurrencyUtils;

public class MainActivity extends AppCompatActivity {
    private TextView dateText;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private boolean loading = false;
    /**
     * Public so the page fragments can read it by casting their activity; a load replaces the
     * whole list object rather than filling this one.
     */
    public ArrayList<CurrencyItem> currencies = new ArrayList<>();
    /**
     * Pager position to show; position 0 is the calculator, so the default 1 opens the first
     * currency page.
     */
    private int selectedTab = 1;
    private CurrencyCallback loadCallback;
    private ExecutorService executor;

    /*
    Init
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init executor service
        executor = Executors.newSingleThreadExecutor();

        setContentView(R.layout.main);
        dateText = findViewById(R.id.txtCurDate);
        tabLayout = findViewById(R.id.tabLayout);
        pager = findViewById(R.id.pager);
        progressBar = findViewById(R.id.progressBar);

        // restore saved state
        if (savedInstanceState != null) {
            // The saved value comes from getSelectedTabPosition, which returns -1 when no tab is
            // selected; that case is mapped back to 1 below.
            selectedTab = savedInstanceState.getInt("selectedTab", 1);
            currencies = savedInstanceState.getParcelableArrayList("currencyList");
            dateText.setText(savedInstanceState.getString("date", ""));
            if (selectedTab == -1) {
                selectedTab = 1;
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Must be assigned before loadCurrencies at the end of onCreate, which hands it to the
        // fetcher; both handlers may run off the main thread, so every view change goes through
        // runOnUiThread.
        loadCallback = new CurrencyCallback() {
            @Override
            public void onLoaded(ArrayList<CurrencyItem> newList, final String dateRange) {
                // The list is swapped before the UI runnable runs, so showCurrencies rebuilds the
                // pages from the new data.
                currencies = newList;
                loading = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        dateText.setText(dateRange);
                        showCurrencies();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof InterruptedException) {
                    // interrupted requests are ignored
                } else {
                    e.printStackTrace();
                    // Any other failure ends the load and shows a dialog that cannot be cancelled;
                    // its only button closes the activity.
                    loading = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(getString(R.string.no_connection_error))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
        };

        // load currencies
        if (currencies.isEmpty()) {
            // With no list yet a fetch starts; a list restored from saved state is shown at once
            // without a network request.
            loadCurrencies();
        } else {
            showCurrencies();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while a fetch is running. ts is in seconds and stays 0 until a load has been
        // started, so only a recorded load can age out: with ts = 1000 and a clock of 30000 s the
        // gap is 29000, above 28800 (eight hours), and a refetch starts.
        if (!loading) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            long lastUpdate = prefs.getLong("ts", 0);
            if (lastUpdate > 0 && (System.currentTimeMillis() / 1000) - lastUpdate > 28800L) {
                loadCurrencies();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already submitted fetch finish but rejects new tasks, which is why
        // loadCurrencies checks for a shut-down executor before submitting.
        executor.shutdown();
    }

    /*
    Data Actions
     */

    private void loadCurrencies() {
        // check if request is in progress
        if (loading) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The timestamp is written when the request starts, so the eight-hour check in onResume
        // counts from the last attempt, whether it succeeded or not.
        prefs.edit().putLong("ts", System.currentTimeMillis() / 1000).apply();

        progressBar.setVisibility(View.VISIBLE);

        // Set before submitting and cleared by the callback, so refresh taps and onResume calls
        // during a fetch are ignored.
        loading = true;

        // recreate the executor if it is no longer usable
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // CurrencyFetcher is a Runnable; the single worker thread runs submitted fetches one after
        // another.
        executor.execute(new CurrencyFetcher(loadCallback));
    }

    private void showCurrencies() {
        // Setting the adapter again and calling notifyDataSetChanged, together with POSITION_NONE,
        // makes the pager rebuild every page from the current list. Once the tabs exist, the
        // one the user is on is kept.
        if (tabLayout.getTabCount() > 0) {
            selectedTab = tabLayout.getSelectedTabPosition();
        }
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        pagerAdapter.notifyDataSetChanged();
        // setCurrentItem and the explicit select below keep the pager and the tab strip on the
        // same position after setupWithViewPager has rebuilt the tabs.
        pager.setCurrentItem(selectedTab);
        tabLayout.invalidate();
        // the tab may not be available
        try {
            tabLayout.getTabAt(selectedTab).select();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The three keys match the ones read in onCreate; the tab comes from the tab strip, so -1
        // is saved when none is selected.
        super.onSaveInstanceState(outState);

        // save selected tab
        outState.putInt("selectedTab", tabLayout.getSelectedTabPosition());
        // save currencies
        outState.putParcelableArrayList("currencyList", currencies);
        // save date
        outState.putString("date", dateText.getText().toString());
    }

    /*
    Options Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                loadCurrencies();
                break;
            case R.id.menu_share:
                // Plain-text share through the system chooser, with subject and body taken from
                // string resources.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                break;
            case R.id.menu_about:
                String appName = getString(R.string.app_name);
                String appVersion = getString(R.string.about_version);
                String appUrl = getString(R.string.www_url_short);
                String appDisclaimer = getString(R.string.about_text);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.menu_about))
                        .setMessage(appName + " " + appVersion + "2.0\n" + appUrl + "\n\n" + appDisclaimer)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                break;
            // Unhandled items return false so the framework can pass them on.
            default:
                return false;
        }
        return true;
    }

    /*
    TabPagerAdapter
     */

    final class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Titles here and the codes used in getItem are indexed by the same position, so both
         * arrays in CurrencyUtils must stay aligned, with the calculator at 0.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return CurrencyUtils.currencyNames[position];
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {

            return CurrencyUtils.currencyNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Before the first load every page is an empty placeholder fragment; after the load,
            // showCurrencies makes the pager request all pages again.
            if (currencies.size() > 0) {
                if (position == 0) {
                    return new CalcFragment();
                } else {
                    CurrencyItem cItem = null;
                    String curIso = CurrencyUtils.currencyCodes[position];
                    // Scans the whole list and keeps the last item whose iso matches; cItem stays
                    // null when no item has that code.
                    for (CurrencyItem currency : currencies) {
                        cItem = (currency.iso.equals(curIso)) ? currency : cItem;
                    }
                    return CurrencyFragment.newInstance(cItem);
                }
            } else {
                return new Fragment();
            }
        }
    }

}
