/*
 * Exercises the static pass helpers under Robolectric: date parsing for every accepted offset
 * style, expiry, colour parsing, detection of fields that changed between two versions of a pass,
 * and formatting of field values by date, number and currency style. Small helpers build fields
 * from JSON, expect ParseException, and flatten updated fields into one comparable string.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookField;
import re.notifica.passbook.PassbookUtils;
import re.notifica.util.ISODateFormatter;

@RunWith(RobolectricTestRunner.class)
public class PassbookRulesTest {

    /**
     * Passes only when the call throws ParseException; a normal return fails explicitly, and any
     * other exception propagates and fails the test.
     */
    static void assertParseException(Callable<?> call) throws Exception {
        try {
            call.call();
            fail("no ParseException");
        } catch (ParseException expected) {
        }
    }

    /**
     * org.json accepts the single-quoted JSON used in these tests.
     */
    static PassbookField field(String json) throws Exception {
        return new PassbookField(new JSONObject(json));
    }

    /**
     * Each reported field becomes key=change message, in the order getUpdatedFields returns them,
     * so one string comparison checks which fields changed, their order and their messages.
     */
    static String updated(Passbook previous, Passbook current) {
        List<String> updated = new ArrayList<>();
        for (PassbookField field : PassbookUtils.getUpdatedFields(previous, current)) {
            updated.add(field.key + "=" + field.getParsedChangeMessage());
        }
        return updated.toString();
    }

    @Test
    public void parseDateReadsEveryPassFormat() throws Exception {
        // Every accepted string below names this same instant: 18:00 at +02:00 and 11:00 at -05:00
        // are both 16:00 UTC, and seconds, milliseconds, an offset without a colon and surrounding
        // spaces change nothing.
        Date expected = new Date(1714579200000L);
        for (String date : new String[]{"2024-05-01T16:00Z", "2024-05-01T16:00:00Z", "2024-05-01T16:00:00.000Z", "2024-05-01T18:00+02:00",
                "2024-05-01T18:00:00+0200", "2024-05-01T18:00:00.000+02:00", "2024-05-01T11:00-05:00", " 2024-05-01T16:00Z "}) {
            assertEquals(date, expected, PassbookUtils.parseDate(date));
        }
        // Null, empty, a date with no time, a time with no offset and trailing text all raise
        // ParseException; none yields a partial date.
        for (String date : new String[]{null, "", "tomorrow", "2024-05-01", "2024-05-01T16:00", "2024-05-01T16:00Z and more"}) {
            assertParseException(() -> PassbookUtils.parseDate(date));
        }
    }

    @Test
    public void expiryColorsAndUpdatedFields() throws Exception {
        Passbook pass = new Passbook(ModelTest.sample(NotificareTestCase.BOARDING));
        // The sample pass starts unexpired; a past expiration expires it, an unparseable one
        // counts as not expired, and a future one is not expired until the pass is voided.
        assertFalse(PassbookUtils.isExpiredPass(pass));
        pass.setExpirationDate("2000-01-01T00:00Z");
        assertTrue(PassbookUtils.isExpiredPass(pass));
        pass.setExpirationDate("soon");
        assertFalse(PassbookUtils.isExpiredPass(pass));
        pass.setExpirationDate("2099-01-01T00:00+01:00");
        assertFalse(PassbookUtils.isExpiredPass(pass));
        pass.setVoided(true);
        assertTrue(PassbookUtils.isExpiredPass(pass));

        // Colours come back as opaque ARGB ints: "#77777A" becomes 0xFF77777A and "rgb(1,2,3)"
        // becomes 0xFF010203.
        assertEquals(0xFF164080, PassbookUtils.getPassbookColor(pass.getBackgroundColor()));
        assertEquals(0xFF77777A, PassbookUtils.getPassbookColor("#77777A"));
        assertEquals(0xFF010203, PassbookUtils.getPassbookColor("rgb(1,2,3)"));

        JSONObject json = ModelTest.sample(NotificareTestCase.BOARDING);
        JSONObject data = json.getJSONObject("pass").getJSONObject("data");
        // The changed gate value is reported with its formatted change message; the zone field
        // that exists only in the current pass is reported too, with null because its JSON has no
        // change message.
        data.getJSONArray("headerFields").getJSONObject(0).put("value", "B7");
        data.getJSONArray("secondaryFields").put(new JSONObject("{'key':'zone','value':'2'}"));
        Passbook current = new Passbook(json);
        assertEquals("[gate=Gate changed to B7, zone=null]", updated(pass, current));
        // With the previous pass's back fields cleared, the terms back field exists only in the
        // current pass and is reported as well, after the front fields.
        pass.setBackFields(null);
        assertEquals("[gate=Gate changed to B7, zone=null, terms=null]", updated(pass, current));
    }

    @Test
    public void fieldValuesAreFormattedByStyle() throws Exception {
        // Locale and time zone are JVM-wide defaults; pinning them to US and UTC fixes the
        // expected strings, and the finally block restores them for the tests that run later.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // 23:30 at -02:00 is 01:30 UTC the next day, so the medium date style shows the
            // following day.
            assertEquals("May 2, 2024", field("{'key':'d','value':'2024-05-01T23:30-02:00','dateStyle':'PKDateStyleMedium'}").getFormattedValue());
            assertEquals("Gold", field("{'key':'l','value':'Gold','dateStyle':'PKDateStyleNone'}").getFormattedValue());
            assertEquals("€25.00", field("{'key':'b','value':'25','currencyCode':'EUR'}").getFormattedValue());
            assertEquals("50%", field("{'key':'p','value':'0.5','numberStyle':'PKNumberStylePercent'}").getFormattedValue());
            assertEquals("1,234.5", field("{'key':'n','value':'1234.5','numberStyle':'PKNumberStyleDecimal'}").getFormattedValue());
            // With no date, number or currency style the raw value is returned unchanged.
            assertEquals("25.00 EUR", field("{'key':'b','value':'25.00 EUR'}").getFormattedValue());
            // A style that cannot be applied to its value throws ParseException instead of falling
            // back to the raw text.
            assertParseException(() -> field("{'key':'d','value':'15 July','dateStyle':'PKDateStyleShort'}").getFormattedValue());
            assertParseException(() -> field("{'key':'n','value':'lots','numberStyle':'PKNumberStyleDecimal'}").getFormattedValue());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void isoDatesRoundTrip() throws Exception {
        // The formatter writes UTC with milliseconds, and parsing its own output returns the exact
        // instant, milliseconds included.
        Date date = new Date(1714557600123L);
        assertEquals("2024-05-01T10:00:00.123Z", ISODateFormatter.format(date));
        assertEquals(date, ISODateFormatter.parse(ISODateFormatter.format(date)));
        assertParseException(() -> ISODateFormatter.parse(null));
        assertParseException(() -> ISODateFormatter.parse(""));
    }
}
