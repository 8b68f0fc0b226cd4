/*
 * Pins down the parsing rules of PointsActions: reading point amounts out of text, locale
 * formatting, date reversal, and how JsonToCouponsAll builds a CouponsAll from coupon JSON. The
 * coupon and file fixtures build the JSON, and each test adds or removes keys for its case. The
 * tests check which fields get filled, which get defaults, and where parsing stops when a required
 * key is missing. Fields read before the missing key keep their values, while later ones stay
 * null.
 */
package pl.melvalix.melvalix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of PointsActions the screens rest on. */
public class PointsActionsTest extends HostedCase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "pl-rPL")
    public void pointsAreReadFromTheLastNumberAndShownInTheDeviceLocale() {
        // Only a number with a dot and decimals counts, and the last one in the text wins. "1
        // 234.50" gives 1234.5, with the space as a group separator. The sentence gives 1130 from
        // its second amount. "120" has no decimals and "12,50" uses a comma, so both give 0.
        assertEquals(1234.5, PointsActions.getDoubleFromString("1 234.50"), 0);
        assertEquals(1130.0, PointsActions.getDoubleFromString("Masz 10.00 pkt, po zakupie 1 130.00 pkt"), 0);
        assertEquals(0.0, PointsActions.getDoubleFromString("120"), 0);
        assertEquals(0.0, PointsActions.getDoubleFromString("12,50"), 0);
        // getNotDoubleFromString keeps the text after the number, " pkt" with its leading space.
        // Text without a number comes back unchanged.
        assertEquals(" pkt", PointsActions.getNotDoubleFromString("1 234.50 pkt"));
        assertEquals("brak", PointsActions.getNotDoubleFromString("brak"));
        // The Config qualifier sets the Polish locale, so output uses a comma, two decimals and no
        // grouping: 1234567.0 prints "1234567,00".
        assertEquals("1189,50", PointsActions.get2PlacePointFormat(1189.5));
        assertEquals("1234567,00", PointsActions.get2PlacePointFormat(1234567.0));
    }

    @Test
    public void reverseDateTurnsServerDatesAround() {
        // The date parts are turned round to day-month-year. A time is kept only in the full
        // seconds form, so "14:30" is dropped, and text that is not a date passes through
        // unchanged.
        assertEquals("05-03-2024 14:30:00", PointsActions.reverseDate("2024-03-05 14:30:00"));
        assertEquals("05-03-2024", PointsActions.reverseDate("2024-03-05"));
        assertEquals("05-03-2024", PointsActions.reverseDate("2024-03-05 14:30"));
        assertEquals("wkrótce", PointsActions.reverseDate("wkrótce"));
    }

    /**
     * A complete catalogue coupon whose amounts and counts are strings. Tests add or remove keys
     * from it to reach the other cases.
     */
    static JSONObject coupon(int id) throws Exception {
        return new JSONObject().put("id", id).put("name", "Kawa gratis").put("description", "Druga kawa gratis")
                .put("contact", "ul. Długa 5").put("points", "120.00").put("color", "#6D4C41").put("www", "https://example.com")
                .put("available", "25").put("zip", "00-950").put("contactPhone", "221002030").put("contactEmail", "kawa@example.com")
                .put("validityDays", "14").put("imageType", "png").put("imageSha1", "abc");
    }

    /**
     * A coupon file entry. Its type decides which list it lands in, and its imageSha1 is "f" plus
     * the id, which then appears in the built image URL.
     */
    private static JSONObject file(int id, int type) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("imageBlob", "").put("imageType", "png")
                .put("imageSha1", "f" + id).put("imageViewUrl", "https://example.com/menu").put("imageViewName", "Menu")
                .put("imageViewHeaderText", "");
    }

    @Test
    public void couponFilesSplitByTypeAndLinkedCouponsNeedAFullObject() throws Exception {
        // The advert is a full coupon, so it parses as a linked coupon. File 112 links an object
        // holding only a type, which parses to null.
        JSONObject advert = coupon(21).put("pointsForOpen", "5.00").put("pointsForOpenActive", true);
        JSONObject json = coupon(1).put("lat", 52.2).put("lon", 21.0).put("files", new JSONArray()
                .put(file(111, 1).put("couponsInFiles", advert.put("type", 2)))
                .put(file(112, 2).put("couponsInFiles", new JSONObject().put("type", 0)))
                .put(file(113, 1).put("imageOpenUrl", "#kupon")));

        // Missing keywords become "" and a missing pointsForOpen becomes "0". The image URL is the
        // catalogue base plus hash and couponId. Type 1 files go to filesDescription and type 2 to
        // filesContact, here two and one.
        CouponsAll c = PointsActions.JsonToCouponsAll(json, 0, context, true);
        assertEquals("", c.keywords);
        assertEquals("ul. Długa 5", c.contact);
        assertEquals(52.2, c.lat, 0);
        assertEquals("0", c.pointsForOpen);
        assertEquals(PointsActions.couponsImageURL + "?hash=abc&couponId=1", c.imageUrl);
        assertEquals(2, c.filesDescription.length);
        assertEquals(1, c.filesContact.length);
        // An empty header text is stored as a single space.
        assertEquals(" ", c.filesDescription[0].imageViewHeaderText);
        assertEquals(PointsActions.couponsFileImageURL + "?hash=f111&fileId=111&couponId=1", c.filesDescription[0].imageUrl);
        assertEquals("#kupon", c.filesDescription[1].imageOpenUrl);
        CouponsAll linked = c.filesDescription[0].couponsInFiles;
        assertEquals(Integer.valueOf(2), linked.type);
        assertEquals("5.00", linked.pointsForOpen);
        assertEquals(true, linked.pointsForOpenActive);
        assertNull(c.filesContact[0].couponsInFiles);
    }

    @Test
    public void firstMissingRequiredKeyStopsParsing() throws Exception {
        // zip is required for catalogue (0) and where-to-get-points (4) entries only.
        JSONObject noZip = coupon(2);
        noZip.remove("zip");
        // In mode 0 zip is required. www, read before zip, is set, while contactPhone and
        // imageSha1, read after it, stay null. Mode 2 has no zip requirement and reads on to
        // contactPhone.
        CouponsAll catalogue = PointsActions.JsonToCouponsAll(noZip, 0, context, true);
        assertEquals("https://example.com", catalogue.www);
        assertNull(catalogue.contactPhone);
        assertNull(catalogue.imageSha1);
        assertEquals("221002030", PointsActions.JsonToCouponsAll(noZip, 2, context, true).contactPhone);

        // A bought coupon (-1) needs its purchase keys; without them the rest stays unread.
        CouponsAll notBought = PointsActions.JsonToCouponsAll(coupon(3), -1, context, true);
        assertEquals("abc", notBought.imageSha1);
        assertNull(notBought.purchaseDate);
        assertNull(notBought.imageUrl);
        assertNull(notBought.filesDescription);

        CouponsAll bought = PointsActions.JsonToCouponsAll(coupon(1002).put("purchaseDate", "2024-03-01 10:00:00")
                .put("availableDate", "2024-03-15 10:00:00").put("activeStatus", "1").put("realizationDate", "")
                .put("files", new JSONArray().put(file(111, 2))), -1, context, true);
        // With the purchase keys present, activeStatus "1" becomes Integer 1. The coupon image and
        // the file image both use the bought-coupon URLs.
        assertEquals(Integer.valueOf(1), bought.activeStatus);
        assertEquals(PointsActions.couponsBuyImageURL + "?hash=abc&couponId=1002", bought.imageUrl);
        assertEquals(PointsActions.couponsBuyFileImageURL + "?hash=f111&fileId=111&couponId=1002", bought.filesContact[0].imageUrl);
    }
}
