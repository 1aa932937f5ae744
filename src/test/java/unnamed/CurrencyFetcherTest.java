/*
 * Runs CurrencyFetcher against a local FeedServer holding a four-element feed, then checks through
 * the callback which elements become CurrencyItems and with what rates. Calling run() directly
 * keeps the fetch on the test thread, so the callback has filled the list and date before the
 * assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import feed.FeedServer;
import lista.kursna.android.entity.CurrencyItem;

/** How a feed becomes the list: CurrencyFetcher with CurrencyItem.fromNode. */
public class CurrencyFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void skipsIncompleteElementsAndZeroesAHalfRate() throws Exception {
        Path feed = tmp.newFile("rates.xml").toPath();
        // The dollar lacks iso and the franc's parity "x" is not a number, so both are dropped,
        // leaving euro and yen in feed order. The yen has buy but no sell, so both come out as 0.
        Files.write(feed, ("<rates date=\"1.2.2026.\">\n"
                + " <c id=\"978\" name=\"Evro\" iso=\"EUR\" sign=\"€\" parity=\"1\" buy=\"116\" middle=\"117.2\" sell=\"118\"/>\n"
                + " <c id=\"840\" name=\"Dolar\" sign=\"$\" parity=\"1\" middle=\"100\"/>\n"
                + " <c id=\"756\" name=\"Franak\" iso=\"CHF\" sign=\"CHF\" parity=\"x\" middle=\"125\"/>\n"
                + " <c id=\"392\" name=\"Jen\" iso=\"JPY\" sign=\"¥\" parity=\"100\" buy=\"63\" middle=\"64\"/>\n"
                + "</rates>").getBytes(StandardCharsets.UTF_8));
        FeedServer server = new FeedServer(feed, 0);
        // These proxy properties send the fetcher's HTTP to the local server and stay set for the
        // rest of the JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        final ArrayList<CurrencyItem> loaded = new ArrayList<>();
        final String[] date = new String[1];
        try {
            new CurrencyFetcher(new CurrencyCallback() {
                public void onLoaded(ArrayList<CurrencyItem> items, String feedDate) {
                    loaded.addAll(items);
                    date[0] = feedDate;
                }

                public void onError(Exception e) {
                    // Any fetch error fails the test.
                    throw new AssertionError(e);
                }
            }).run();
        } finally {
            // The finally block stops the server even if run throws.
            server.stop();
        }

        assertEquals("1.2.2026.", date[0]);
        assertEquals(2, loaded.size());
        CurrencyItem euro = loaded.get(0);
        assertEquals(978, euro.id);
        assertEquals(116, euro.buy, 0);
        assertEquals(117.2, euro.middle, 0);
        assertEquals(118, euro.sell, 0);
        CurrencyItem yen = loaded.get(1);
        assertEquals(100, yen.parity);
        assertEquals(0, yen.buy, 0);
        assertEquals(0, yen.sell, 0);
    }
}
