/*
 * Drives MainActivity through Robolectric's lifecycle against a local FeedServer that serves the
 * FEED rates, then checks what the screen shows. Each test gets a fresh temp file and server from
 * startFeed, with the JVM-wide HTTP proxy properties pointed at it, so request counts start at
 * zero. The helpers loaded and awaitLoad carry the activity through create and resume. They then
 * pump the main looper until the progress bar hides, which is the sign that the background fetch
 * has posted its result. Page, tab and keypad helpers let each test read a list row, a dialog or
 * the calculator display.
 */
package lista.kursna.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import feed.FeedServer;
import lista.kursna.android.entity.CurrencyItem;
import lista.kursna.android.fragments.CalcFragment;
import lista.kursna.android.fragments.CurrencyFragment;
import unnamed.CurrencyUtils;

/** The jobs, each through MainActivity as the host starts it, against the stub feed server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The asserted strings below are computed from these rates: RSD at 1 as the base, EUR middle
     * 117.2, USD 100 with no buy or sell, and JPY quoted per 100 units at 64. Changing a number
     * here changes the expected text in several tests.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rates date=\"16.12.2026.\">\n"
            + " <c id=\"941\" name=\"Dinar\" iso=\"RSD\" sign=\"RSD\" parity=\"1\" middle=\"1\"/>\n"
            + " <c id=\"978\" name=\"Evro\" iso=\"EUR\" sign=\"€\" parity=\"1\" buy=\"116\" middle=\"117.2\" sell=\"118\"/>\n"
            + " <c id=\"840\" name=\"Dolar\" iso=\"USD\" sign=\"$\" parity=\"1\" middle=\"100\"/>\n"
            + " <c id=\"756\" name=\"Franak\" iso=\"CHF\" sign=\"CHF\" parity=\"1\" middle=\"125\"/>\n"
            + " <c id=\"826\" name=\"Funta\" iso=\"GBP\" sign=\"£\" parity=\"1\" middle=\"134\"/>\n"
            + " <c id=\"36\" name=\"Australijski\" iso=\"AUD\" sign=\"A$\" parity=\"1\" middle=\"66\"/>\n"
            + " <c id=\"124\" name=\"Kanadski\" iso=\"CAD\" sign=\"C$\" parity=\"1\" middle=\"72\"/>\n"
            + " <c id=\"392\" name=\"Jen\" iso=\"JPY\" sign=\"¥\" parity=\"100\" middle=\"64\"/>\n"
            + "</rates>\n";

    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;

    @Before
    public void startFeed() throws IOException {
        // FEED is written as UTF-8 so signs such as € reach the app intact.
        Path feed = tmp.newFile("rates.xml").toPath();
        Files.write(feed, FEED.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back through port().
        server = new FeedServer(feed, 0);
        // The proxy properties are process-wide and stay set after the test;
        // failedLoadShowsDialogThatClosesTheScreen depends on overriding them after this has run.
        proxyTo(server.port());
    }

    @After
    public void stopFeed() {
        // As an @After method this runs even when the test failed, so no server is left running.
        server.stop();
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The fetch runs on the executor and posts back: run the main looper until the bar is gone. */
    static void awaitLoad(Activity activity) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds: the sleep gives the executor thread time
        // to finish, and idle then runs whatever it posted to the main looper. If the bar is still
        // visible after the last round, the assertion fails rather than the test hanging.
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 1000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * Setup is split so the test can check that the bar already shows after create alone, before
     * start. The lifecycle is then finished with a null saved state, and the helper waits for the
     * load.
     */
    private static MainActivity loaded(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity activity = controller.create().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        controller.start().postCreate(null).resume().visible();
        awaitLoad(activity);
        return activity;
    }

    /**
     * Scans the activity's fragments. A null iso takes the first fragment of the type; otherwise
     * the CurrencyItem stored under "currencyItem" in its arguments must carry that iso. When no
     * such page exists, it throws AssertionError.
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type, String iso) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && (iso == null
                    || iso.equals(((CurrencyItem) f.getArguments().getParcelable("currencyItem")).iso))) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName() + " " + iso);
    }

    private static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling after the tab change lets the page switch settle on the main looper before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExecutorService executor(MainActivity activity) throws ReflectiveOperationException {
        // Reads MainActivity's private field by name, so renaming or retyping that field breaks
        // this helper.
        Field executor = MainActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return (ExecutorService) executor.get(activity);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsDateTabsAndSelectsDinar() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));

        assertEquals("16.12.2026.", ((TextView) activity.findViewById(R.id.txtCurDate)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The tab titles must match CurrencyUtils.currencyNames in order, and position 1 is the
        // one selected after the load.
        assertEquals(9, tabs.getTabCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(CurrencyUtils.currencyNames[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(8, activity.currencies.size());
    }

    @Test
    public void currencyTabListsTheOthersInItsCurrency() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        ListView dinar = page(activity, CurrencyFragment.class, "RSD").getView().findViewById(R.id.listView);
        // Row 0 of the dinar list is the euro; its reverse line is 1 / 117.2 = 0.00853, shown as
        // 0.0085.
        View euroInDinar = dinar.getAdapter().getView(0, null, dinar);
        assertEquals("Evro", text(euroInDinar, R.id.txtCurName));
        assertEquals("RSD 117.2", text(euroInDinar, R.id.txtCurMiddle));
        assertEquals("RSD 1.00 = € 0.0085", text(euroInDinar, R.id.txtCurMiddleReverse));

        selectTab(activity, 2);
        ListView euro = page(activity, CurrencyFragment.class, "EUR").getView().findViewById(R.id.listView);
        ListAdapter adapter = euro.getAdapter();
        // The page's own currency is left out, so 8 currencies give 7 rows.
        assertEquals(7, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            assertFalse("EUR".equals(((CurrencyItem) adapter.getItem(i)).iso));
        }
        // On the euro page, rates are divided by 117.2: the dollar's 100 / 117.2 = 0.8532, and the
        // reverse is 117.2 / 100 = 1.172. Its parity of 1 hides the parity line.
        View dollar = adapter.getView(1, null, euro);
        assertEquals("Dolar", text(dollar, R.id.txtCurName));
        assertEquals("€ 0.8532", text(dollar, R.id.txtCurMiddle));
        assertEquals("€ 1.00 = $ 1.172", text(dollar, R.id.txtCurMiddleReverse));
        assertEquals(View.GONE, dollar.findViewById(R.id.txtCurParity).getVisibility());
        // Row 6 is the yen: 64 / 117.2 = 0.5461 stays per 100 units, which the now-visible parity
        // line states.
        View yen = adapter.getView(6, null, euro);
        assertEquals("€ 0.5461", text(yen, R.id.txtCurMiddle));
        assertEquals("Za 100 JPY", text(yen, R.id.txtCurParity));
        assertEquals(View.VISIBLE, yen.findViewById(R.id.txtCurParity).getVisibility());
        assertNotNull(((ImageView) yen.findViewById(R.id.imgCurFlag)).getDrawable());
    }

    @Test
    public void tappingARateOpensItsDialogButDinarNone() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        selectTab(activity, 2);
        CurrencyFragment euro = page(activity, CurrencyFragment.class, "EUR");
        ListView list = euro.getView().findViewById(R.id.listView);

        list.performItemClick(list, 0, 0); // Dinar
        shadowOf(Looper.getMainLooper()).idle();
        // No fragment tagged "dialog" is added for the dinar row.
        assertNull(euro.getChildFragmentManager().findFragmentByTag("dialog"));

        list.performItemClick(list, 1, 1); // Dolar, no buy and sell
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dolar", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        // Dialog rows are maps keyed "name" and "value". A missing buy or sell shows "--", and the
        // middle gets the RSD prefix with one decimal.
        ListAdapter rows = dialog.getListView().getAdapter();
        String[] names = {"Kupovni", "Srednji", "Prodajni"};
        String[] values = {"--", "RSD 100.0", "--"};
        for (int i = 0; i < 3; i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            assertEquals(names[i], row.get("name"));
            assertEquals(values[i], row.get("value"));
        }
    }

    @Test
    public void calculatorConvertsWithMiddleAndParity() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        selectTab(activity, 0);
        View calc = page(activity, CalcFragment.class, null).getView();
        TextView from = calc.findViewById(R.id.txtFrom);
        TextView to = calc.findViewById(R.id.txtTo);

        // The second dot is ignored, so these five keys give 12.5. With the default pair, 12.5 ×
        // 117.2 = 1465.0.
        press(calc, R.id.pushOne, R.id.pushTwo, R.id.pushDot, R.id.pushDot, R.id.pushFive);
        assertEquals("12.5", from.getText().toString());
        press(calc, R.id.pushCalc); // EUR to RSD
        assertEquals("1465.0", to.getText().toString());

        press(calc, R.id.pushThree); // a result was shown: a new number starts
        assertEquals("3", from.getText().toString());
        // Backspace on a single digit leaves 0 rather than an empty display.
        press(calc, R.id.pushBackspace);
        assertEquals("0", from.getText().toString());

        press(calc, R.id.pushDot);
        assertEquals("0.", from.getText().toString());
        // Nine presses after "0." yield only seven nines, because input stops growing at that
        // length.
        for (int i = 0; i < 9; i++) {
            press(calc, R.id.pushNine);
        }
        assertEquals("0.9999999", from.getText().toString());

        Spinner fromSpinner = calc.findViewById(R.id.spinFrom);
        Spinner toSpinner = calc.findViewById(R.id.spinTo);
        toSpinner.setSelection(7); // JPY, parity 100
        // 0.9999999 EUR is 117.19998828 RSD, and JPY at 64 per 100 is 0.64 RSD per yen. So
        // 117.19998828 / 0.64 = 183.1249817, displayed as 183.125.
        press(calc, R.id.pushCalc);
        assertEquals("183.125", to.getText().toString());
        // Swap exchanges the spinner positions and converts again: 0.9999999 yen × 0.64 / 117.2 =
        // 0.00546, shown as 0.0055, with position 1 being the euro.
        press(calc, R.id.pushSwap);
        assertEquals(7, fromSpinner.getSelectedItemPosition());
        assertEquals(1, toSpinner.getSelectedItemPosition());
        assertEquals("0.0055", to.getText().toString());
    }

    private static void press(View calc, int... keys) {
        // Each key's view is clicked in the given order, so a sequence acts like typed input.
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
    }

    @Test
    public void refreshLoadsAgainButNotWhileLoading() throws Exception {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        // The initial load made exactly one request.
        assertEquals(1, server.requests());
        Semaphore fetchRunning = new Semaphore(0); // holds the fetch so the second tap meets it
        // The queued task blocks an executor thread until the semaphore is released.
        executor(activity).execute(fetchRunning::acquireUninterruptibly);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // This second tap comes while the bar is still visible. The count of 2 after release shows
        // it started no fetch of its own.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        fetchRunning.release();
        awaitLoad(activity);
        assertEquals(2, server.requests());
    }

    @Test
    public void shareSendsSubjectAndBody() {
        // setup() alone is used here, and these checks do not wait for the fetch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_share);

        // The share menu starts a chooser that wraps an ACTION_SEND intent, whose subject and body
        // come from string resources.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsVersionAndUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        // The message is passed as the assertion text, so a failure prints it whole.
        assertTrue(message, message.startsWith(activity.getString(R.string.app_name) + " verzija 2.0\n"
                + activity.getString(R.string.www_url_short)));
        assertTrue(message.endsWith(activity.getString(R.string.about_text)));
    }

    @Test
    public void failedLoadShowsDialogThatClosesTheScreen() throws Exception {
        // Binding to port 0 and then closing the socket leaves a port with nothing listening, so
        // the proxied fetch cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_connection_error),
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The error dialog cannot be cancelled; only its positive button, which finishes the
        // activity, closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeLoadsAgainOnlyAfterEightHours() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = loaded(controller);
        // "ts" holds seconds, and eight hours is 28800 s. A stamp 28700 s old is 100 s short, so
        // resume skips the load; at 28900 s it is 100 s past, so resume fetches again.
        long now = System.currentTimeMillis() / 1000;

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("ts", now - 28700).commit();
        controller.pause().resume();
        // The bar staying hidden and the count staying 1 show that no fetch started.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, server.requests());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("ts", now - 28900).commit();
        controller.pause().resume();
        awaitLoad(activity);
        assertEquals(2, server.requests());
    }

    @Test
    public void recreateKeepsTabDateListAndCalculator() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = loaded(controller);
        selectTab(activity, 0);
        View calc = page(activity, CalcFragment.class, null).getView();
        press(calc, R.id.pushSeven, R.id.pushSwap);

        // recreate passes the saved instance state to the new activity.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The count staying at 1 shows the rates, date and list came back from saved state rather
        // than from a new fetch.
        assertEquals(1, server.requests());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("16.12.2026.", ((TextView) activity.findViewById(R.id.txtCurDate)).getText().toString());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(8, activity.currencies.size());
        calc = page(activity, CalcFragment.class, null).getView();
        assertEquals("7", ((TextView) calc.findViewById(R.id.txtFrom)).getText().toString());
        // After 7 and a swap, the pair is RSD at position 0 to EUR at position 1, and both survive
        // recreation.
        assertEquals(0, ((Spinner) calc.findViewById(R.id.spinFrom)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) calc.findViewById(R.id.spinTo)).getSelectedItemPosition());
    }
}
