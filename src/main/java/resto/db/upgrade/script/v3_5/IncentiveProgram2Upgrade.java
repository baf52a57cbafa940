/*
 * Upgrades every IncentiveProgram entity. Missing created and modified dates are filled in,
 * availableFrom is set when empty, and availableTo is cleared. Programs of type
 * COOKING_PLACE_TYPE_REVENUE also get an EVERYONE distribution type. Before the loop, a map of
 * each program's earliest payment date is built from one grouped SQL query; fixDates then picks a
 * single fallback date per program for its empty fields, and each program is saved after both
 * steps.
 */
package resto.db.upgrade.script.v3_5;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Состояние БД: если поле "availableFrom" в {@link XMLEntity} пустое, в него записывается дата создания программы,
 *  либо дата первого перечисления по программе, либо дата изменения, либо текущая дата.
 *  Дата из поля "availableTo" всегда null
 */
public class IncentiveProgram2Upgrade extends UpgradeScript {

    /**
     * Returns the earliest INC transaction date for each program that has such transactions;
     * programs with none have no row, so they are missing from the map rather than mapped to null.
     */
    public static final String FIRST_PROGRAM_PAYMENT_QUERY = "SELECT program.id, " +
            "       MIN(trans.date) " +
            "  FROM accountingtransaction trans, " +
            "       (SELECT id FROM entity WHERE type = 'IncentiveProgram') program " +
            " WHERE trans.dtype = 'INC' " +
            "   AND trans.program = program.id " +
            " GROUP BY program.id";

    public static final String AVAILABLE_FROM = "availableFrom";
    public static final String AVAILABLE_TO = "availableTo";

    @Override
    public void runUpgradeScript() throws Exception {
        final Map<Guid, Date> programFirstPaymentMap = getProgramFirstPaymentMap();

        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> incentivePrograms = xmlDao.loadAll("IncentiveProgram");

        // The current time is taken once, so every program that has no other date source gets the
        // same fallback value.
        final Date currDate = new Date();
        for (XMLEntity programXml : incentivePrograms) {
            fixDates(programFirstPaymentMap, currDate, programXml);
            fillNewFields(programXml);

            xmlDao.update(programXml);
        }
    }

    /**
     * Only COOKING_PLACE_TYPE_REVENUE programs get a distribution type here; programs of other
     * types keep whatever they had.
     */
    private static void fillNewFields(XMLEntity programXml) {
        String incentiveType = programXml.getProperty("incentiveType").getStringValue();
        if ("COOKING_PLACE_TYPE_REVENUE".equals(incentiveType)) {
            programXml.createProperty("distributionType").setStringValue("EVERYONE");
        }
    }

    /**
     * The fallback is chosen in this order: created, then first payment, then modified, then the
     * current date. Example: a program with no created text but a first payment in the map gets
     * that payment date as its created value, and also as its modified value and availableFrom
     * where those are empty.
     */
    private static void fixDates(
            Map<Guid, Date> programFirstPaymentMap,
            Date currDate,
            XMLEntity xmlEntity) {
        XMLValue createdProperty = xmlEntity.tryCreateProperty("created");
        XMLValue modifiedProperty = xmlEntity.tryCreateProperty("modified");
        Guid programId = xmlEntity.getId();
        Date firstPaymentDate = programFirstPaymentMap.get(programId);

        Date dateFrom;
        if (StringUtils.hasText(createdProperty.getText())) {
            dateFrom = createdProperty.getDateValue();
        } else if (firstPaymentDate != null) {
            dateFrom = firstPaymentDate;
        } else if (StringUtils.hasText(modifiedProperty.getText())) {
            dateFrom = modifiedProperty.getDateValue();
        } else {
            dateFrom = currDate;
        }

        // Existing created and modified values are never overwritten; only empty ones receive
        // dateFrom.
        if (!StringUtils.hasText(createdProperty.getText())) {
            createdProperty.setDateValue(dateFrom);
        }

        if (!StringUtils.hasText(modifiedProperty.getText())) {
            modifiedProperty.setDateValue(dateFrom);
        }

        XMLValue fromProperty = xmlEntity.tryCreateProperty(AVAILABLE_FROM);
        if (!StringUtils.hasText(fromProperty.getText())) {
            // Converting through LocalDate drops the time of day, so availableFrom holds midnight
            // of dateFrom, whereas created and modified keep the full value.
            fromProperty.setDateValue(new LocalDate(dateFrom).toDate());
        }

        XMLValue toProperty = xmlEntity.tryCreateProperty(AVAILABLE_TO);
        // availableTo is cleared on every program, including one that already had an end date.
        toProperty.setDateValue(null);
    }

    /**
     * Returns an empty map when accountingtransaction has no program column, so the first-payment
     * fallback is skipped for every program.
     */
    private Map<Guid, Date> getProgramFirstPaymentMap() throws SQLException {
        if (!DBUtil.columnExists(getConnection(), "accountingtransaction", "program")) {
            return Collections.emptyMap();
        }

        final PreparedStatement preparedStatement = getConnection().prepareStatement(FIRST_PROGRAM_PAYMENT_QUERY);
        try {
            final ResultSet rs = preparedStatement.executeQuery();
            final Map<Guid, Date> programFirstPaymentMap = new HashMap<>();
            while (rs.next()) {
                final String id = rs.getString(1);
                // The millisecond value of the JDBC date is wrapped in a plain java.util.Date, so
                // the map holds no java.sql types.
                final Date date = new Date(rs.getDate(2).getTime());
                programFirstPaymentMap.put(Guid.parseUUID(id), date);
            }
            return programFirstPaymentMap;
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        }
    }
}
