/*
 * Downloads an XML rate feed and turns it into currency items for a callback. run() connects with
 * a 30-second connect timeout and caching off, then parses the body into a DOM. It reads the
 * root's date attribute and converts each child of the root with CurrencyItem.fromNode. Any
 * exception on the way is passed to onError instead of onLoaded, and either callback runs on
 * whichever thread calls run().
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lista.kursna.android.entity.CurrencyItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dohvata i parsira XML sa kursnom listom.
 */
public final class CurrencyFetcher implements Runnable {

    private CurrencyCallback callback;

    public CurrencyFetcher(CurrencyCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            URL url = new URL("http://www.rates-feed.example/cron/cache/app_v2.xml");
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.connect();

            InputStream inputStream = connection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = new BufferedInputStream(inputStream);
            Document doc;
            try {
                doc = db.parse(is);
            } finally {
                // Closing in finally releases the stream even when parsing throws.
                is.close();
            }
            Element documentElement = doc.getDocumentElement();
            NodeList items = documentElement.getChildNodes();

            // getNamedItem returns null when the date attribute is missing, and the resulting
            // NullPointerException is reported through onError.
            String date = documentElement.getAttributes().getNamedItem("date").getNodeValue();

            ArrayList<CurrencyItem> currencyList = new ArrayList<CurrencyItem>();
            // Children for which fromNode returns null are skipped, so the list holds only
            // converted entries.
            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                CurrencyItem item = CurrencyItem.fromNode(node);
                if (item != null) {
                    currencyList.add(item);
                }
            }

            callback.onLoaded(currencyList, date);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
