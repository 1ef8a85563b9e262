/*
 * Keeps a pass as its original JSON payload alongside a few values pulled out of it, such as
 * dates, serial number, voided flag, distance, grouping and type, so they can be stored and
 * queried. The static from method extracts these values from a Passbook, and toPassbook rebuilds a
 * Passbook from the stored JSON. Both conversions return null instead of throwing when parsing
 * fails.
 */
package re.notifica.database.entity;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookUtils;

public class PassEntity {

    public Date expirationDateTimestamp;
    public String groupingIdentifier;
    public Date lastUpdatedTimestamp;
    public Double maxDistance;
    public JSONObject passJSON;
    public Date relevanceDateTimestamp;
    public String serialNumber;
    public String type;
    public Boolean voided;

    /**
     * Returns null rather than a partial entity when either date string cannot be parsed, so
     * callers must check the result.
     */
    public static PassEntity from(Passbook passbook) {
        try {
            PassEntity entity = new PassEntity();

            // Dates are parsed only when the string is present and non-empty, so a missing or ""
            // relevant date leaves the timestamp null instead of failing the parse.
            if (passbook.getRelevantDate() != null && !passbook.getRelevantDate().isEmpty()) {
                entity.setRelevanceDateTimestamp(PassbookUtils.parseDate(passbook.getRelevantDate()));
            }
            if (passbook.getExpirationDate() != null && !passbook.getExpirationDate().isEmpty()) {
                entity.setExpirationDateTimestamp(PassbookUtils.parseDate(passbook.getExpirationDate()));
            }
            // The full original payload is kept, and toPassbook rebuilds the pass from it.
            entity.setPassJSON(passbook.getOriginalPayload());
            entity.setSerialNumber(passbook.getSerialNumber());
            entity.setVoided(passbook.isVoided());
            entity.setMaxDistance(passbook.getMaxDistance());
            entity.setGroupingIdentifier(passbook.getGroupingIdentifier());
            entity.setType(passbook.getPassbookTypeString());
            entity.setLastUpdatedTimestamp(passbook.getLastUpdated());

            return entity;
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getExpirationDateTimestamp() {
        return expirationDateTimestamp;
    }

    public String getGroupingIdentifier() {
        return groupingIdentifier;
    }

    public Date getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public Double getMaxDistance() {
        return maxDistance;
    }

    public JSONObject getPassJSON() {
        return passJSON;
    }

    public Date getRelevanceDateTimestamp() {
        return relevanceDateTimestamp;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    public Boolean getVoided() {
        return voided;
    }

    public void setExpirationDateTimestamp(Date expirationDateTimestamp) {
        this.expirationDateTimestamp = expirationDateTimestamp;
    }

    public void setGroupingIdentifier(String groupingIdentifier) {
        this.groupingIdentifier = groupingIdentifier;
    }

    public void setLastUpdatedTimestamp(Date lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public void setMaxDistance(Double maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setPassJSON(JSONObject passJSON) {
        this.passJSON = passJSON;
    }

    public void setRelevanceDateTimestamp(Date relevanceDateTimestamp) {
        this.relevanceDateTimestamp = relevanceDateTimestamp;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVoided(Boolean voided) {
        this.voided = voided;
    }

    /**
     * Builds the Passbook from the stored JSON and then reapplies the last-updated time and the
     * type string. The other extracted values, such as serial number, voided flag and dates, are
     * not set here. A JSONException from the constructor yields null.
     */
    public Passbook toPassbook() {
        try {
            Passbook passbook = new Passbook(getPassJSON());
            passbook.setLastUpdated(getLastUpdatedTimestamp());
            passbook.setPassbookType(getType());
            return passbook;
        } catch (JSONException e) {
            return null;
        }
    }
}
