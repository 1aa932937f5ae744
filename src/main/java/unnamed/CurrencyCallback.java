/*
 * Receives either the parsed currency list with the feed date, or the failure.
 */
package unnamed;

import java.util.ArrayList;

import lista.kursna.android.entity.CurrencyItem;

public interface CurrencyCallback {
    void onLoaded(ArrayList<CurrencyItem> items, String date);
    void onError(Exception e);
}
