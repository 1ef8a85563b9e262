/*
 * Models a wallet pass built from a server JSON payload. The payload's "pass" object carries the
 * identity strings, and its nested "data" object carries display text, colors, images, barcodes,
 * beacons, locations and five groups of fields. The JSON constructor copies these into public
 * fields; a missing optional key, or one set to JSON null, leaves its field null, while a missing
 * required key throws JSONException. writeToParcel packs the state into one Bundle under the same
 * KEY_ constants, and the Parcel constructor, reached through CREATOR, reads that Bundle back,
 * restoring only the keys that were written. Equality and hashing use the serial number alone.
 */
package re.notifica.passbook;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.ISODateFormatter;
import re.notifica.util.Log;

public class Passbook implements Parcelable {

    /**
     * These keys serve both as JSON names read by the JSON constructor and as Bundle keys shared
     * by writeToParcel and the Parcel constructor, so writer and reader must keep using the same
     * constant for each value.
     */
    public static final String KEY_APPLICATION = "application";
    public static final String KEY_APP_LAUNCH_URL = "appLaunchURL";
    public static final String KEY_ASSOCIATED_STORE_IDENTIFIERS = "associatedStoreIdentifiers";
    public static final String KEY_AUTHENTICATION_TOKEN = "authenticationToken";
    public static final String KEY_AUXILIARY_FIELDS = "auxiliaryFields";
    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_BACK_FIELDS = "backFields";
    public static final String KEY_BARCODE = "barcode";
    public static final String KEY_BARCODES = "barcodes";
    public static final String KEY_BEACONS = "beacons";
    public static final String KEY_DATA = "data";
    public static final String KEY_DATE = "date";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_EXPIRATION_DATE = "expirationDate";
    public static final String KEY_FOOTER = "footer";
    public static final String KEY_FOREGROUND_COLOR = "foregroundColor";
    public static final String KEY_GROUPING_IDENTIFIER = "groupingIdentifier";
    public static final String KEY_HEADER_FIELDS = "headerFields";
    public static final String KEY_ICON = "icon";
    public static final String KEY_ID = "_id";
    public static final String KEY_LABEL_COLOR = "labelColor";
    public static final String KEY_LAST_UPDATED = "lastUpdated";
    public static final String KEY_LOCATIONS = "locations";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_LOGO_TEXT = "logoText";
    public static final String KEY_MAX_DISTANCE = "maxDistance";
    public static final String KEY_NFC = "nfc";
    /**
     * writeToParcel and the Parcel constructor spell this key as the literal "original_payload"
     * instead of using the constant, so the constant and both literals must stay identical.
     */
    public static final String KEY_ORIGINAL_PAYLOAD = "original_payload";
    public static final String KEY_PASS = "pass";
    public static final String KEY_PASSBOOK = "passbook";
    /**
     * Used only as a Bundle key; the JSON constructor never reads a pass type from the payload.
     */
    public static final String KEY_PASSBOOK_TYPE = "passbookType";
    public static final String KEY_PRIMARY_FIELDS = "primaryFields";
    public static final String KEY_RELEVANT_DATE = "relevantDate";
    public static final String KEY_SECONDARY_FIELDS = "secondaryFields";
    public static final String KEY_SERIAL_NUMBER = "serial";
    public static final String KEY_STRIP = "strip";
    public static final String KEY_SUPPRESS_STRIP_SHINE = "suppressStripShine";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_TRANSIT_TYPE = "transitType";
    public static final String KEY_USER_INFO = "userInfo";
    public static final String KEY_VOIDED = "voided";
    public static final String KEY_WEB_SERVICE_URL = "webServiceURL";

    /**
     * Log tag for the parse failures that both constructors catch and log instead of rethrowing.
     */
    public static final String TAG = Passbook.class.getSimpleName();

    /**
     * Android's unparceling hook: createFromParcel delegates to the Parcel constructor, which
     * expects the single Bundle that writeToParcel writes.
     */
    public static Creator<Passbook> CREATOR = new Creator<Passbook>() {
        public Passbook createFromParcel(Parcel in) {
            return new Passbook(in);
        }

        public Passbook[] newArray(int size) {
            return new Passbook[size];
        }
    };
    /**
     * Packed ARGB int parsed once at class load; a six-digit hex string yields a fully opaque
     * color.
     */
    public static final int BACKFIELDS_COLOR = Color.parseColor("#77777A");
    public String appLaunchURL;
    public String application;
    /**
     * Null unless the payload's data held an array under associatedStoreIdentifiers; an empty
     * array gives a zero-length array.
     */
    public int[] associatedStoreIdentifiers;
    public String authenticationToken;
    /**
     * Each field group is null when its key was absent or JSON null, and an empty list when the
     * array was empty; the compare*Field methods index into these lists directly.
     */
    public ArrayList<PassbookField> auxiliaryFields;
    public String background;
    public String backgroundColor;
    public ArrayList<PassbookField> backFields;
    public ArrayList<PassbookBeacon> beacons;
    public ArrayList<PassbookBarcode> barcodes;
    public String description;
    public String expirationDate;
    public String footer;
    public String foregroundColor;
    public String groupingIdentifier;
    public ArrayList<PassbookField> headerFields;
    public String icon;
    public String id;
    public String labelColor;
    public ArrayList<PassbookLocation> locations;
    public String logo;
    public String logoText;
    /**
     * Boxed so that null can mean "not given"; writeToParcel writes it only when non-null, and the
     * Parcel constructor reads it only when its key is present.
     */
    public Double maxDistance;
    public PassbookNFC nfc;
    public boolean suppressStripShine;
    public String thumbnail;
    public String relevantDate;
    public String serialNumber;
    public String webServiceURL;
    /**
     * Never null after either constructor: an unparsable date is replaced with the current time.
     */
    public Date date;
    /**
     * Null when the key is absent or when its text fails to parse.
     */
    public Date lastUpdated;
    public String strip;
    public String passbook;
    /**
     * The whole payload as received, including the "pass" wrapper; getBarcode reads from it and
     * writeToParcel sends it as JSON text.
     */
    public JSONObject originalPayload;
    public ArrayList<PassbookField> primaryFields;
    public ArrayList<PassbookField> secondaryFields;
    public boolean voided;
    public TransitType transitType;
    public JSONObject userInfo;
    /**
     * Only set through the setters or restored from a parcel; the JSON constructor leaves it null.
     */
    public PassbookType passbookType;

    /**
     * Requires payload.pass and pass.data to be objects and pass to hold _id, application,
     * passbook and serial; any of these missing throws JSONException and no Passbook is built.
     * Most optional keys follow the pattern has(key) && !isNull(key), so both an absent key and an
     * explicit JSON null leave the field at null.
     */
    public Passbook(JSONObject payload) throws JSONException {
        JSONObject pass = payload.getJSONObject(KEY_PASS);

        // Stored by reference, not copied, so later changes to the caller's object show through
        // getBarcode and writeToParcel.
        originalPayload = payload;

        try {
            // On a ParseException the date falls back to the current time, which keeps date
            // non-null for ISODateFormatter.format in writeToParcel.
            date = ISODateFormatter.parse(pass.optString(KEY_DATE, null));
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date from JSON", e);

            date = new Date();
        }
        // Unlike date, an unparsable lastUpdated stays null instead of falling back to the current
        // time.
        if (pass.optString(KEY_LAST_UPDATED, null) != null) {
            try {
                lastUpdated = ISODateFormatter.parse(pass.optString(KEY_LAST_UPDATED, null));
            } catch (ParseException e) {
                Log.e(TAG, "error parsing last updated from JSON", e);
            }
        }
        // getString throws JSONException when the key is missing, so these four are mandatory;
        // serialNumber must be set before the barcode step below, which reads it.
        id = pass.getString(KEY_ID);
        application = pass.getString(KEY_APPLICATION);
        passbook = pass.getString(KEY_PASSBOOK);
        serialNumber = pass.getString(KEY_SERIAL_NUMBER);

        JSONObject data = pass.getJSONObject(KEY_DATA);

        if (data.has(KEY_DESCRIPTION) && !data.isNull(KEY_DESCRIPTION)) {
            description = data.getString(KEY_DESCRIPTION);
        }

        // optString returns an empty string for a missing key rather than null, so a JSON-built
        // pass always has a non-null appLaunchURL and writeToParcel always writes it.
        appLaunchURL = data.optString(KEY_APP_LAUNCH_URL);

        // A value that is present but not an array makes optJSONArray return null and leaves the
        // field null; each entry must convert to an int or getInt throws JSONException and
        // construction fails.
        if (data.has(KEY_ASSOCIATED_STORE_IDENTIFIERS) && !data.isNull(KEY_ASSOCIATED_STORE_IDENTIFIERS)) {
            JSONArray identifiers = data.optJSONArray(KEY_ASSOCIATED_STORE_IDENTIFIERS);

            if (identifiers != null) {
                associatedStoreIdentifiers = new int[identifiers.length()];

                for (int i = 0; i < identifiers.length(); i++) {
                    associatedStoreIdentifiers[i] = identifiers.getInt(i);
                }
            }
        }

        // optJSONObject yields null when the key is missing or its value is not an object.
        userInfo = data.optJSONObject(KEY_USER_INFO);
        if (data.has(KEY_EXPIRATION_DATE) && !data.isNull(KEY_EXPIRATION_DATE)) {
            expirationDate = data.optString(KEY_EXPIRATION_DATE);
        }

        // Defaults to false when the key is absent; writeToParcel always writes this flag.
        voided = data.optBoolean(KEY_VOIDED, false);

        // Every element must be a JSON object, since getJSONObject throws otherwise; each is
        // parsed by the PassbookBeacon constructor. Locations below follow the same rule.
        if (data.has(KEY_BEACONS) && !data.isNull(KEY_BEACONS)) {
            JSONArray beacons = data.optJSONArray(KEY_BEACONS);
            if (beacons != null) {
                this.beacons = new ArrayList<>(beacons.length());
                for (int i = 0; i < beacons.length(); i++) {
                    this.beacons.add(new PassbookBeacon(beacons.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_LOCATIONS) && !data.isNull(KEY_LOCATIONS)) {
            JSONArray locations = data.optJSONArray(KEY_LOCATIONS);
            if (locations != null) {
                this.locations = new ArrayList<>(locations.length());
                for (int i = 0; i < locations.length(); i++) {
                    this.locations.add(new PassbookLocation(locations.getJSONObject(i)));
                }
            }
        }
        if (data.has(KEY_MAX_DISTANCE) && !data.isNull(KEY_MAX_DISTANCE)) {
            // optDouble gives NaN when the value is not numeric, so maxDistance can be NaN rather
            // than null.
            maxDistance = data.optDouble(KEY_MAX_DISTANCE);
        }

        if (data.has(KEY_RELEVANT_DATE) && !data.isNull(KEY_RELEVANT_DATE)) {
            // Kept as raw text and never parsed, unlike date and lastUpdated.
            relevantDate = data.optString(KEY_RELEVANT_DATE);
        }

        // The singular barcode is used only when no barcodes key exists at all. Example: data
        // {barcode:{…}} gives a one-element list; {barcode:{…}, barcodes:[a,b]} gives [a,b];
        // {barcode:{…}, barcodes:null} leaves barcodes null, because has() is true for a key
        // mapped to JSON null. Each barcode receives the serial number read earlier.
        if (data.has(KEY_BARCODE) && !data.has(KEY_BARCODES)) {
            barcodes = new ArrayList<>();
            barcodes.add(new PassbookBarcode(data.getJSONObject(KEY_BARCODE), getSerialNumber()));
        }
        if (data.has(KEY_BARCODES) && !data.isNull(KEY_BARCODES)) {
            // Replaces any list built from the singular key; a barcodes value that is not an array
            // leaves an empty but non-null list.
            barcodes = new ArrayList<>();

            JSONArray codes = data.optJSONArray(KEY_BARCODES);

            if (codes != null) {
                for (int i = 0; i < codes.length(); i++) {
                    barcodes.add(new PassbookBarcode(codes.getJSONObject(i), getSerialNumber()));
                }
            }
        }

        if (data.has(KEY_BACKGROUND_COLOR) && !data.isNull(KEY_BACKGROUND_COLOR)) {
            backgroundColor = data.optString(KEY_BACKGROUND_COLOR);
        }
        if (data.has(KEY_FOREGROUND_COLOR) && !data.isNull(KEY_FOREGROUND_COLOR)) {
            foregroundColor = data.optString(KEY_FOREGROUND_COLOR);
        }
        if (data.has(KEY_GROUPING_IDENTIFIER) && !data.isNull(KEY_GROUPING_IDENTIFIER)) {
            groupingIdentifier = data.optString(KEY_GROUPING_IDENTIFIER);
        }
        if (data.has(KEY_LABEL_COLOR) && !data.isNull(KEY_LABEL_COLOR)) {
            labelColor = data.optString(KEY_LABEL_COLOR);
        }
        if (data.has(KEY_LOGO_TEXT) && !data.isNull(KEY_LOGO_TEXT)) {
            logoText = data.optString(KEY_LOGO_TEXT);
        }

        suppressStripShine = data.optBoolean(KEY_SUPPRESS_STRIP_SHINE, false);

        // A present webServiceURL key makes authenticationToken mandatory: getString throws
        // JSONException when the token key is missing, which aborts the whole constructor.
        if (data.has(KEY_WEB_SERVICE_URL)) {
            authenticationToken = data.getString(KEY_AUTHENTICATION_TOKEN);
            webServiceURL = data.getString(KEY_WEB_SERVICE_URL);
        }

        if (data.has(KEY_NFC) && !data.isNull(KEY_NFC)) {
            // Built only from a JSON object; a non-object value makes getJSONObject throw.
            nfc = new PassbookNFC(data.getJSONObject(KEY_NFC));
        }

        // All five field groups are read the same way: an array of objects, each parsed by the
        // PassbookField constructor, with a non-object element throwing JSONException.
        if (data.has(KEY_AUXILIARY_FIELDS) && !data.isNull(KEY_AUXILIARY_FIELDS)) {
            JSONArray fields = data.optJSONArray(KEY_AUXILIARY_FIELDS);
            if (fields != null) {
                auxiliaryFields = new ArrayList<>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    auxiliaryFields.add(new PassbookField(fields.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_BACK_FIELDS) && !data.isNull(KEY_BACK_FIELDS)) {
            JSONArray fields = data.optJSONArray(KEY_BACK_FIELDS);
            if (fields != null) {
                backFields = new ArrayList<>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    backFields.add(new PassbookField(fields.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_HEADER_FIELDS) && !data.isNull(KEY_HEADER_FIELDS)) {
            JSONArray fields = data.optJSONArray(KEY_HEADER_FIELDS);
            if (fields != null) {
                headerFields = new ArrayList<>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    headerFields.add(new PassbookField(fields.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_PRIMARY_FIELDS) && !data.isNull(KEY_PRIMARY_FIELDS)) {
            JSONArray fields = data.optJSONArray(KEY_PRIMARY_FIELDS);
            if (fields != null) {
                primaryFields = new ArrayList<>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    primaryFields.add(new PassbookField(fields.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_SECONDARY_FIELDS) && !data.isNull(KEY_SECONDARY_FIELDS)) {
            JSONArray fields = data.optJSONArray(KEY_SECONDARY_FIELDS);
            if (fields != null) {
                secondaryFields = new ArrayList<>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    secondaryFields.add(new PassbookField(fields.getJSONObject(i)));
                }
            }
        }

        if (data.has(KEY_TRANSIT_TYPE) && !data.isNull(KEY_TRANSIT_TYPE)) {
            // valueOf needs the exact constant name, for example "PKTransitTypeBus"; any other
            // text throws IllegalArgumentException, which is unchecked and passes straight through
            // the JSONException declaration.
            transitType = TransitType.valueOf(data.getString(KEY_TRANSIT_TYPE));
        }

        // Image keys and footer are stored as the raw strings from the payload.
        if (data.has(KEY_BACKGROUND) && !data.isNull(KEY_BACKGROUND)) {
            background = data.getString(KEY_BACKGROUND);
        }
        if (data.has(KEY_THUMBNAIL) && !data.isNull(KEY_THUMBNAIL)) {
            thumbnail = data.getString(KEY_THUMBNAIL);
        }

        if (data.has(KEY_LOGO) && !data.isNull(KEY_LOGO)) {
            logo = data.getString(KEY_LOGO);
        }

        if (data.has(KEY_ICON) && !data.isNull(KEY_ICON)) {
            icon = data.getString(KEY_ICON);
        }

        if (data.has(KEY_STRIP) && !data.isNull(KEY_STRIP)) {
            strip = data.getString(KEY_STRIP);
        }

        if (data.has(KEY_FOOTER) && !data.isNull(KEY_FOOTER)) {
            footer = data.getString(KEY_FOOTER);
        }
    }

    /**
     * Returns true only when the list holds an entry that equals field according to
     * PassbookField.equals and whose value is non-null and equal to field's value. The list must
     * be non-null, which after JSON construction holds only when the payload had that field group.
     */
    private boolean compareField(List<PassbookField> originalList, PassbookField field) {
        // check if we have a field with the same key
        int index = originalList.indexOf(field);

        if (index > -1) {
            PassbookField oldField = originalList.get(index);

            // we have a field with the same key, compare values
            if (oldField.getValue() != null && oldField.getValue().equals(field.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each of these five wrappers checks a single group and relies on that group's list being
     * non-null.
     */
    public boolean compareAuxiliaryField(PassbookField field) {
        return compareField(this.auxiliaryFields, field);
    }

    public boolean compareBackField(PassbookField field) {
        return compareField(this.backFields, field);
    }

    public boolean compareHeaderField(PassbookField field) {
        return compareField(this.headerFields, field);
    }

    public boolean comparePrimaryField(PassbookField field) {
        return compareField(this.primaryFields, field);
    }

    public boolean compareSecondaryField(PassbookField field) {
        return compareField(this.secondaryFields, field);
    }

    /**
     * Two passes are equal whenever their serial numbers match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        //noinspection SimplifiableIfStatement
        if (!(o instanceof Passbook)) return false;

        Passbook passbook1 = (Passbook) o;

        // Requires serialNumber to be non-null on this instance; the JSON constructor guarantees
        // that, but the Parcel constructor and setSerialNumber do not.
        return serialNumber.equals(passbook1.serialNumber);
    }

    public String getAppLaunchURL() {
        return appLaunchURL;
    }

    public String getApplication() {
        return application;
    }

    public int[] getAssociatedStoreIdentifiers() {
        return associatedStoreIdentifiers;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public ArrayList<PassbookField> getAuxiliaryFields() {
        return auxiliaryFields;
    }

    public ArrayList<PassbookField> getBackFields() {
        return backFields;
    }

    public String getBackground() {
        return background;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Reads the "barcode" key straight from the "pass" object of the original payload, not from
     * its nested data object or from the parsed barcodes list. The result is an empty string when
     * "pass" is missing or has no such key; originalPayload must be non-null.
     */
    public String getBarcode() {
        String nativeBarcode = "";
        JSONObject ref = getOriginalPayload().optJSONObject("pass");
        if (ref != null) {
            nativeBarcode = ref.optString("barcode");
        }

        return nativeBarcode;
    }

    public ArrayList<PassbookBarcode> getBarcodes() {
        return barcodes;
    }

    public ArrayList<PassbookBeacon> getBeacons() {
        return beacons;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFooter() {
        return footer;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getGroupingIdentifier() {
        return groupingIdentifier;
    }

    public ArrayList<PassbookField> getHeaderFields() {
        return headerFields;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public ArrayList<PassbookLocation> getLocations() {
        return locations;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoText() {
        return logoText;
    }

    public Double getMaxDistance() {
        return maxDistance;
    }

    public PassbookNFC getNfc() {
        return nfc;
    }

    public JSONObject getOriginalPayload() {
        return originalPayload;
    }

    public String getPassbook() {
        return passbook;
    }

    public PassbookType getPassbookType() {
        return passbookType;
    }

    /**
     * Inverse of setPassbookType(String): EVENT_TICKET maps to "ticket", and "ticket" maps back to
     * EVENT_TICKET. passbookType must be set first, because a switch on a null enum throws
     * NullPointerException.
     */
    public String getPassbookTypeString() {
        String result = null;
        switch (this.getPassbookType()) {
            case BOARDING_PASS:
                result = "boarding";
                break;
            case COUPON:
                result = "coupon";
                break;
            case EVENT_TICKET:
                result = "ticket";
                break;
            case GENERIC:
                result = "generic";
                break;
            case STORE_CARD:
                result = "card";
                break;
        }
        return result;
    }

    public ArrayList<PassbookField> getPrimaryFields() {
        return primaryFields;
    }

    public String getRelevantDate() {
        return relevantDate;
    }

    public ArrayList<PassbookField> getSecondaryFields() {
        return secondaryFields;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getStrip() {
        return strip;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setAppLaunchURL(String appLaunchURL) {
        this.appLaunchURL = appLaunchURL;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setAssociatedStoreIdentifiers(int[] associatedStoreIdentifiers) {
        this.associatedStoreIdentifiers = associatedStoreIdentifiers;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public void setAuxiliaryFields(ArrayList<PassbookField> auxiliaryFields) {
        this.auxiliaryFields = auxiliaryFields;
    }

    public void setBackFields(ArrayList<PassbookField> backFields) {
        this.backFields = backFields;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBarcodes(ArrayList<PassbookBarcode> barcodes) {
        this.barcodes = barcodes;
    }

    public void setBeacons(ArrayList<PassbookBeacon> beacons) {
        this.beacons = beacons;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setGroupingIdentifier(String groupingIdentifier) {
        this.groupingIdentifier = groupingIdentifier;
    }

    public void setHeaderFields(ArrayList<PassbookField> headerFields) {
        this.headerFields = headerFields;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLocations(ArrayList<PassbookLocation> locations) {
        this.locations = locations;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoText(String logoText) {
        this.logoText = logoText;
    }

    public void setMaxDistance(Double maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setNfc(PassbookNFC nfc) {
        this.nfc = nfc;
    }

    public void setOriginalPayload(JSONObject originalPayload) {
        this.originalPayload = originalPayload;
    }

    public void setPassbook(String passbook) {
        this.passbook = passbook;
    }

    public void setPassbookType(PassbookType passbookType) {
        this.passbookType = passbookType;
    }

    /**
     * Unrecognized text leaves passbookType unchanged, and a null argument throws
     * NullPointerException from the string switch.
     */
    public void setPassbookType(String passbookType) {
        switch (passbookType) {
            case "boarding":
                this.passbookType = PassbookType.BOARDING_PASS;
                break;
            case "coupon":
                this.passbookType = PassbookType.COUPON;
                break;
            case "ticket":
                this.passbookType = PassbookType.EVENT_TICKET;
                break;
            case "generic":
                this.passbookType = PassbookType.GENERIC;
                break;
            case "card":
                this.passbookType = PassbookType.STORE_CARD;
                break;
        }
    }

    public void setPrimaryFields(ArrayList<PassbookField> primaryFields) {
        this.primaryFields = primaryFields;
    }

    public void setRelevantDate(String relevantDate) {
        this.relevantDate = relevantDate;
    }

    public void setSecondaryFields(ArrayList<PassbookField> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStrip(String strip) {
        this.strip = strip;
    }

    public void setSuppressStripShine(boolean suppressStripShine) {
        this.suppressStripShine = suppressStripShine;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTransitType(TransitType transitType) {
        this.transitType = transitType;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public void setWebServiceURL(String webServiceURL) {
        this.webServiceURL = webServiceURL;
    }

    /**
     * Matches equals by hashing only the serial number, so equal passes share a hash; like equals,
     * it needs a non-null serialNumber.
     */
    public int hashCode() {
        return serialNumber.hashCode();
    }

    public boolean isSuppressStripShine() {
        return suppressStripShine;
    }

    public boolean isVoided() {
        return voided;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putString(KEY_ID, getId());
        bundle.putString(KEY_APPLICATION, getApplication());
        bundle.putString(KEY_PASSBOOK, getPassbook());
        // The payload travels as JSON text and is parsed again by the Parcel constructor;
        // originalPayload must be non-null here.
        bundle.putString("original_payload", getOriginalPayload().toString());
        // Relies on date being non-null, which both constructors ensure through their fallback to
        // the current time.
        bundle.putString(KEY_DATE, ISODateFormatter.format(getDate()));
        if (getLastUpdated() != null) {
            bundle.putString(KEY_LAST_UPDATED, ISODateFormatter.format(getLastUpdated()));
        }
        bundle.putString(KEY_SERIAL_NUMBER, getSerialNumber());

        // Written unconditionally, even when null, so the reader's plain getString also yields
        // null.
        bundle.putString(KEY_DESCRIPTION, getDescription());

        if (getAppLaunchURL() != null) {
            bundle.putString(KEY_APP_LAUNCH_URL, getAppLaunchURL());
        }
        if (getAssociatedStoreIdentifiers() != null) {
            bundle.putIntArray(KEY_ASSOCIATED_STORE_IDENTIFIERS, getAssociatedStoreIdentifiers());
        }
        if (getUserInfo() != null) {
            bundle.putString(KEY_USER_INFO, getUserInfo().toString());
        }
        if (getExpirationDate() != null) {
            bundle.putString(KEY_EXPIRATION_DATE, getExpirationDate());
        }
        // Both boolean flags are always written, and the reader falls back to false if either is
        // absent.
        bundle.putBoolean(KEY_VOIDED, isVoided());
        if (getBeacons() != null) {
            bundle.putParcelableArrayList(KEY_BEACONS, getBeacons());
        }
        if (getLocations() != null) {
            bundle.putParcelableArrayList(KEY_LOCATIONS, getLocations());
        }
        if (getMaxDistance() != null) {
            // Unboxes the Double; the null check above prevents a NullPointerException here.
            bundle.putDouble(KEY_MAX_DISTANCE, getMaxDistance());
        }
        if (getRelevantDate() != null) {
            bundle.putString(KEY_RELEVANT_DATE, getRelevantDate());
        }
        if (getBarcodes() != null) {
            bundle.putParcelableArrayList(KEY_BARCODES, getBarcodes());
        }
        if (getBackgroundColor() != null) {
            bundle.putString(KEY_BACKGROUND_COLOR, getBackgroundColor());
        }
        if (getForegroundColor() != null) {
            bundle.putString(KEY_FOREGROUND_COLOR, getForegroundColor());
        }
        if (getGroupingIdentifier() != null) {
            bundle.putString(KEY_GROUPING_IDENTIFIER, getGroupingIdentifier());
        }
        if (getLabelColor() != null) {
            bundle.putString(KEY_LABEL_COLOR, getLabelColor());
        }
        if (getLogoText() != null) {
            bundle.putString(KEY_LOGO_TEXT, getLogoText());
        }
        bundle.putBoolean(KEY_SUPPRESS_STRIP_SHINE, isSuppressStripShine());
        if (getAuthenticationToken() != null) {
            bundle.putString(KEY_AUTHENTICATION_TOKEN, getAuthenticationToken());
        }
        if (getWebServiceURL() != null) {
            bundle.putString(KEY_WEB_SERVICE_URL, getWebServiceURL());
        }

        if (getNfc() != null) {
            bundle.putParcelable(KEY_NFC, getNfc());
        }
        if (passbookType != null) {
            // Enums are Serializable, so the type and the transit type travel as serialized values
            // and the reader casts them back.
            bundle.putSerializable(KEY_PASSBOOK_TYPE, getPassbookType());
        }
        if (getAuxiliaryFields() != null) {
            bundle.putParcelableArrayList(KEY_AUXILIARY_FIELDS, getAuxiliaryFields());
        }
        if (getBackFields() != null) {
            // These four groups are placed as new ArrayList copies, while auxiliary fields,
            // beacons, locations and barcodes are placed as the lists themselves.
            bundle.putParcelableArrayList(KEY_BACK_FIELDS, new ArrayList<>(getBackFields()));
        }
        if (getHeaderFields() != null) {
            bundle.putParcelableArrayList(KEY_HEADER_FIELDS, new ArrayList<>(getHeaderFields()));
        }
        if (getPrimaryFields() != null) {
            bundle.putParcelableArrayList(KEY_PRIMARY_FIELDS, new ArrayList<>(getPrimaryFields()));
        }
        if (getSecondaryFields() != null) {
            bundle.putParcelableArrayList(KEY_SECONDARY_FIELDS, new ArrayList<>(getSecondaryFields()));
        }
        if (getTransitType() != null) {
            bundle.putSerializable(KEY_TRANSIT_TYPE, getTransitType());
        }
        if (getBackground() != null) {
            bundle.putString(KEY_BACKGROUND, getBackground());
        }
        if (getThumbnail() != null) {
            bundle.putString(KEY_THUMBNAIL, getThumbnail());
        }
        if (getLogo() != null) {
            bundle.putString(KEY_LOGO, getLogo());
        }
        if (getIcon() != null) {
            bundle.putString(KEY_ICON, getIcon());
        }
        if (getStrip() != null) {
            bundle.putString(KEY_STRIP, getStrip());
        }
        if (getFooter() != null) {
            bundle.putString(KEY_FOOTER, getFooter());
        }

        // The only write to the Parcel: one Bundle holding every value.
        dest.writeBundle(bundle);
    }

    public TransitType getTransitType() {
        return transitType;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public String getWebServiceURL() {
        return webServiceURL;
    }

    /**
     * Each constant maps to the short string used by setPassbookType(String) and
     * getPassbookTypeString: boarding, coupon, ticket, generic, card.
     */
    public enum PassbookType {
        BOARDING_PASS,
        COUPON,
        EVENT_TICKET,
        GENERIC,
        STORE_CARD,
    }

    /**
     * Constant names must match the JSON transitType text exactly, because the JSON constructor
     * looks them up with valueOf.
     */
    public enum TransitType {
        /**
         * A transit type constant representing an air transit.
         */
        PKTransitTypeAir,
        /**
         * A transit type constant representing a boat transit.
         */
        PKTransitTypeBoat,
        /**
         * A transit type constant representing a bus transit.
         */
        PKTransitTypeBus,
        /**
         * A transit type constant representing a generic transit.
         */
        PKTransitTypeGeneric,
        /**
         * A transit type constant representing a train transit.
         */
        PKTransitTypeTrain
    }

    /**
     * Reads back the single Bundle written by writeToParcel. Unlike the JSON constructor, it has
     * no required keys, so a missing serial leaves serialNumber null, and equals and hashCode then
     * need a serial set through setSerialNumber.
     */
    public Passbook(Parcel parcel) {
        // The class loader lets the Bundle unmarshal the nested Parcelable lists and the NFC
        // object that this class put into it.
        Bundle bundle = parcel.readBundle(Passbook.class.getClassLoader());

        try {
            // A payload string that is not valid JSON is logged and leaves originalPayload null.
            originalPayload = new JSONObject(bundle.getString("original_payload"));
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing original payload back to JSONObject.", e);
        }

        try {
            date = ISODateFormatter.parse(bundle.getString(KEY_DATE));
        } catch (ParseException e) {
            Log.e(TAG, "error parsing date from parcel", e);

            // Same fallback as the JSON constructor: an unparsable date becomes the current time.
            date = new Date();
        }
        if (bundle.getString(KEY_LAST_UPDATED) != null) {
            try {
                lastUpdated = ISODateFormatter.parse(bundle.getString(KEY_LAST_UPDATED));
            } catch (ParseException e) {
                Log.e(TAG, "error parsing last updated from parcel", e);
            }
        }
        id = bundle.getString(KEY_ID);
        application = bundle.getString(KEY_APPLICATION);
        passbook = bundle.getString(KEY_PASSBOOK);
        serialNumber = bundle.getString(KEY_SERIAL_NUMBER);

        // Read without a containsKey check, matching the unconditional write; the result is null
        // when the pass had no description.
        description = bundle.getString(KEY_DESCRIPTION);

        if (bundle.containsKey(KEY_APP_LAUNCH_URL)) {
            appLaunchURL = bundle.getString(KEY_APP_LAUNCH_URL);
        }
        if (bundle.containsKey(KEY_ASSOCIATED_STORE_IDENTIFIERS)) {
            associatedStoreIdentifiers = bundle.getIntArray(KEY_ASSOCIATED_STORE_IDENTIFIERS);
        }
        if (bundle.containsKey(KEY_USER_INFO)) {
            try {
                userInfo = new JSONObject(bundle.getString(KEY_USER_INFO));
            } catch (JSONException e) {
                Log.w(TAG, "Error parsing userInfo string to JSON", e);
            }
        }
        if (bundle.containsKey(KEY_EXPIRATION_DATE)) {
            expirationDate = bundle.getString(KEY_EXPIRATION_DATE);
        }

        // Defaults to false if the Bundle lacks the key.
        voided = bundle.getBoolean(KEY_VOIDED, false);

        if (bundle.containsKey(KEY_BEACONS)) {
            beacons = bundle.getParcelableArrayList(KEY_BEACONS);
        }
        if (bundle.containsKey(KEY_LOCATIONS)) {
            locations = bundle.getParcelableArrayList(KEY_LOCATIONS);
        }
        // Reached only when the writer had a non-null maxDistance, so maxDistance stays null
        // otherwise instead of becoming 0.0.
        if (bundle.containsKey(KEY_MAX_DISTANCE)) {
            maxDistance = bundle.getDouble(KEY_MAX_DISTANCE);
        }
        if (bundle.containsKey(KEY_RELEVANT_DATE)) {
            relevantDate = bundle.getString(KEY_RELEVANT_DATE);
        }
        if (bundle.containsKey(KEY_BARCODES)) {
            barcodes = bundle.getParcelableArrayList(KEY_BARCODES);
        }
        if (bundle.containsKey(KEY_BACKGROUND_COLOR)) {
            backgroundColor = bundle.getString(KEY_BACKGROUND_COLOR);
        }
        if (bundle.containsKey(KEY_FOREGROUND_COLOR)) {
            foregroundColor = bundle.getString(KEY_FOREGROUND_COLOR);
        }
        if (bundle.containsKey(KEY_GROUPING_IDENTIFIER)) {
            groupingIdentifier = bundle.getString(KEY_GROUPING_IDENTIFIER);
        }
        if (bundle.containsKey(KEY_LABEL_COLOR)) {
            labelColor = bundle.getString(KEY_LABEL_COLOR);
        }
        if (bundle.containsKey(KEY_LOGO_TEXT)) {
            logoText = bundle.getString(KEY_LOGO_TEXT);
        }
        // getBoolean returns false for a missing key, matching the JSON constructor's default.
        suppressStripShine = bundle.getBoolean(KEY_SUPPRESS_STRIP_SHINE);
        if (bundle.containsKey(KEY_AUTHENTICATION_TOKEN)) {
            authenticationToken = bundle.getString(KEY_AUTHENTICATION_TOKEN);
        }
        if (bundle.containsKey(KEY_WEB_SERVICE_URL)) {
            webServiceURL = bundle.getString(KEY_WEB_SERVICE_URL);
        }

        if (bundle.containsKey(KEY_NFC)) {
            nfc = bundle.getParcelable(KEY_NFC);
        }
        if (bundle.containsKey(KEY_PASSBOOK_TYPE)) {
            // The cast assumes the writer stored a PassbookType under this key, as writeToParcel
            // does.
            passbookType = (PassbookType) bundle.getSerializable(KEY_PASSBOOK_TYPE);
        }
        if (bundle.containsKey(KEY_AUXILIARY_FIELDS)) {
            auxiliaryFields = bundle.getParcelableArrayList(KEY_AUXILIARY_FIELDS);
        }
        if (bundle.containsKey(KEY_BACK_FIELDS)) {
            backFields = bundle.getParcelableArrayList(KEY_BACK_FIELDS);
        }
        if (bundle.containsKey(KEY_HEADER_FIELDS)) {
            headerFields = bundle.getParcelableArrayList(KEY_HEADER_FIELDS);
        }
        if (bundle.containsKey(KEY_PRIMARY_FIELDS)) {
            primaryFields = bundle.getParcelableArrayList(KEY_PRIMARY_FIELDS);
        }
        if (bundle.containsKey(KEY_SECONDARY_FIELDS)) {
            secondaryFields = bundle.getParcelableArrayList(KEY_SECONDARY_FIELDS);
        }
        if (bundle.containsKey(KEY_TRANSIT_TYPE)) {
            // Restores the enum that writeToParcel wrote as a Serializable value.
            transitType = (TransitType) bundle.getSerializable(KEY_TRANSIT_TYPE);
        }
        if (bundle.containsKey(KEY_BACKGROUND)) {
            background = bundle.getString(KEY_BACKGROUND);
        }
        if (bundle.containsKey(KEY_THUMBNAIL)) {
            thumbnail = bundle.getString(KEY_THUMBNAIL);
        }
        if (bundle.containsKey(KEY_LOGO)) {
            logo = bundle.getString(KEY_LOGO);
        }
        if (bundle.containsKey(KEY_ICON)) {
            icon = bundle.getString(KEY_ICON);
        }
        if (bundle.containsKey(KEY_STRIP)) {
            strip = bundle.getString(KEY_STRIP);
        }
        if (bundle.containsKey(KEY_FOOTER)) {
            footer = bundle.getString(KEY_FOOTER);
        }
    }
}
