/*
 * Holds currency name and code tables whose indices line up, plus helpers that format rates.
 */
package unnamed;

public final class CurrencyUtils {

    public static final String[] currencyNames = {
            "Konvertor", "Dinar", "Evro", "Američki dolar", "Švajcarski franak", "Britanska funta", "Australijski dolar",
            "Kanadski dolar", "Japanski jen"
    };

    public static final String[] currencyCodes = {
            "", "RSD", "EUR", "USD", "CHF", "GBP", "AUD", "CAD", "JPY"
    };

    /**
     * Rounds half up to four decimals by scaling: 0.85324 becomes 8532.4, then 8532, then 0.8532.
     */
    public static double roundToFourPlaces(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    public  static double roundRate(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    /**
     * Only parity 100 gives "100"; every other value gives "1.00".
     */
    public static String  unitLabel(int parity) {
        return parity == 100 ? "100" : "1.00";
    }


}
