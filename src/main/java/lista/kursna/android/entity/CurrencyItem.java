/*
 * One currency's rate entry, built from an XML element's attributes and passed between the
 * activity and fragments as a Parcelable. fromNode reads the attributes, and writeToParcel and the
 * private Parcel constructor copy the eight fields in the same fixed order.
 */
package lista.kursna.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CurrencyItem implements Parcelable {

    public int id;
    public String name;
    public String iso;
    public String sign;
    public int parity;
    public double buy;
    public double middle;
    public double sell;

    /**
     * Returns null when any of id, name, iso, sign, parity or middle is missing or cannot be
     * parsed: a missing attribute gives null from getNamedItem, and the resulting exception, like
     * a NumberFormatException, is caught.
     */
    public static CurrencyItem fromNode(final Node node) {
        CurrencyItem item = new CurrencyItem();
        NamedNodeMap attr = node.getAttributes();
        try {
            item.id = Integer.valueOf(attr.getNamedItem("id").getNodeValue());
            item.name = attr.getNamedItem("name").getNodeValue();
            item.iso = attr.getNamedItem("iso").getNodeValue();
            item.sign = attr.getNamedItem("sign").getNodeValue();
            item.parity = Integer.valueOf(attr.getNamedItem("parity").getNodeValue());
            item.middle = Double.valueOf(attr.getNamedItem("middle").getNodeValue());
        } catch (Exception e) {
            return null;
        }

        // buy and sell are optional and share one try, so if either fails both become 0 and a buy
        // that did parse is dropped; the dialog shows 0 as "--".
        try {
            item.buy = Double.valueOf(attr.getNamedItem("buy").getNodeValue());
            item.sell = Double.valueOf(attr.getNamedItem("sell").getNodeValue());
        } catch (Exception e) {
            item.buy = 0;
            item.sell = 0;
        }

        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor exactly; a new field
        // has to be added at the same position in both.
        out.writeInt(id);
        out.writeString(name);
        out.writeString(iso);
        out.writeString(sign);
        out.writeInt(parity);
        out.writeDouble(buy);
        out.writeDouble(middle);
        out.writeDouble(sell);
    }

    private CurrencyItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        iso = in.readString();
        sign = in.readString();
        parity = in.readInt();
        buy = in.readDouble();
        middle = in.readDouble();
        sell = in.readDouble();
    }

    public CurrencyItem() { }

    public static final Parcelable.Creator<CurrencyItem> CREATOR =
            new Parcelable.Creator<CurrencyItem>() {
                public CurrencyItem createFromParcel(Parcel in) {
                    return new CurrencyItem(in);
                }

                public CurrencyItem[] newArray(int size) {
                    return new CurrencyItem[size];
                }
            };
}
