/*
 * Moves each User's free-form "properties" map into separate typed properties and then removes the
 * map. runUpgradeScript loads every User and hands the map to helpers. Each helper finds an entry
 * by its key's string value and writes the entry's value under a new property name. The hire date
 * is parsed into a date and the gender is normalised. The map is deleted and the user saved only
 * after every helper has read from it.
 */
package resto.db.upgrade.script.v1_4;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class DeleteUserPropertiesUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String PROPERTIES = "properties";
    /**
     * Keys of the old properties map. getByText matches each one exactly and case-sensitively
     * against a key's string value. The last argument of each setStringValue call names the
     * property that receives the value.
     */
    private static final String HIRED_DATE = "hired_date";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PATRONYMIC = "patronymic";
    private static final String ADDRESS = "address";
    private static final String PHONE = "phone";
    private static final String ALT_PHONE = "alt_phone";
    private static final String GENDER = "gender";
    private static final String NOTE = "note";
    private static final String COMPANY = "company";
    private static final String INN = "INN";
    private static final String DOCUMENT_NUMBER = "document_number";

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> users = dao.loadAll("User");
        for (XMLEntity user : users) {
            // Users without the map are neither changed nor saved.
            if (!user.hasProperty(PROPERTIES)) {
                continue;
            }
            Map<XMLValue, XMLValue> props = user.getProperty(PROPERTIES).getMapValue();

            setHireDate(user, props);
            setGender(user, props);

            setStringValue(user, props, FIRST_NAME, "firstName");
            setStringValue(user, props, LAST_NAME, "lastName");
            setStringValue(user, props, PATRONYMIC, "middleName");
            setStringValue(user, props, ADDRESS, "address");
            setStringValue(user, props, PHONE, "phone");
            setStringValue(user, props, ALT_PHONE, "cellPhone");
            setStringValue(user, props, NOTE, "note");
            setStringValue(user, props, COMPANY, "company");
            setStringValue(user, props, INN, "taxpayerIdNumber");
            setStringValue(user, props, DOCUMENT_NUMBER, "hireDocumentNumber");

            // Entries whose keys are not among the names above are dropped along with the map.
            user.deleteProperty(PROPERTIES);
            dao.update(user);
        }
    }

    private static void setGender(XMLEntity user, Map<XMLValue, XMLValue> props) {
        XMLValue value = getByText(props.keySet(), GENDER);
        if (value != null) {
            String oldValue = props.get(value).getStringValue();
            // Only "F" in either case gives FEMALE. Any other value, including "M", an empty
            // string or null, gives MALE: "f" becomes FEMALE and "" becomes MALE.
            String newValue = "F".equalsIgnoreCase(oldValue) ? "FEMALE" : "MALE";
            user.getOrCreateProperty(GENDER).setStringValue(newValue);
        }
    }

    private static void setStringValue(XMLEntity user, Map<XMLValue, XMLValue> props, String oldPropName,
            String newPropName) {
        XMLValue value = getByText(props.keySet(), oldPropName);
        if (value != null) {
            // The old value is copied as it is, even when empty. Any existing property with the
            // new name gets this value.
            user.getOrCreateProperty(newPropName).setStringValue(props.get(value).getStringValue());
        }
    }

    private static void setHireDate(XMLEntity user, Map<XMLValue, XMLValue> props) {
        XMLValue value = getByText(props.keySet(), HIRED_DATE);
        if (value != null) {
            LOG.debug("Parsing hire date begin");
            Date date = tryParseDate(props, value);
            LOG.debug("Parsing hire date end");

            // A blank or unparsable date leaves hireDate unset instead of failing the upgrade.
            if (date != null) {
                user.getOrCreateProperty("hireDate").setDateValue(date);
            }
        }
    }

    @Nullable
    private static Date tryParseDate(final Map<XMLValue, XMLValue> props, @NotNull final XMLValue value) {
        final String dateStr = props.get(value).getStringValue();
        if (!StringUtils.hasText(dateStr)) {
            return null;
        }
        // The long-date formatter is tried first, with DATE_FORMAT as the fallback. A string that
        // matches neither logs three warnings: one per failed formatter, then the final one below.
        Date result = parseWithFormatter(dateStr, DateUtils.CSHARP_TO_LONG_DATE_FORMATTER);
        if (result == null) {
            result = parseWithFormatter(dateStr, DateUtils.DATE_FORMAT);
        }
        if (result == null) {
            LOG.warn.format("Date '%s' can not be parsed. null will be returned.", dateStr);
        }
        return result;
    }

    @Nullable
    private static Date parseWithFormatter(final String dateStr, @NotNull final FastDateFormat formatter) {
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn.format(e, "Cannot parse date %s with %s", dateStr, formatter);
            return null;
        }
    }

    @Nullable
    private static Date parseWithFormatter(final String dateStr, @NotNull final DateFormat formatter) {
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn.format(e, "Cannot parse date %s with %s", dateStr, formatter);
            return null;
        }
    }

    @Nullable
    private static XMLValue getByText(@NotNull final Collection<XMLValue> values, @NotNull final String tagName) {
        for (XMLValue value : values) {
            if (tagName.equals(value.getStringValue())) {
                return value;
            }
        }
        return null;
    }
}
