/*
 * Fills in a rolledCard slip on discount-card items stored as XML in OrderPaymentEvent rows. It
 * first maps each DiscountCard id to the slip string under its card property. Then it reads every
 * event with a non-null discount and lets upgradeDiscountIfNeeded change the parsed XML in place.
 * Only the changed XML is kept, keyed by event id. All collected updates are written in one JDBC
 * batch after the query has finished.
 */
package resto.db.upgrade.script.v1_4;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class DiscountCardItemRolledCardUpgrade extends UpgradeScript {
	@Override
	@NotNull
	public String getId() {
		return "DiscountCardItemRolledCardUpgradeRerun";
	}

	@Override
	public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = new XMLEntityDao(getConnection());
        // Cards without a card property, or without a slip inside it, are left out. Items pointing
        // at those cards therefore get no slip.
        Map<Guid, String> cardNumbers = Maps.newHashMap();
        for (XMLEntity card : dao.loadAll("DiscountCard")) {
            final XMLValue cardProperty = card.tryGetProperty("card");
            if (null != cardProperty) {
                final XMLValue slipProperty = cardProperty.tryGetProperty("slip");
                if (null != slipProperty) {
                    cardNumbers.put(card.getId(), slipProperty.getStringValue());
                }
            }
        }

        final JdbcTemplate jdbcTemplate = new JdbcTemplate(
                new SingleConnectionDataSource(getConnection(), false));

        final Map<Guid, String> updates = Maps.newHashMap();
        jdbcTemplate.query("select id, discount from OrderPaymentEvent where discount is not null", new RowCallbackHandler() {
			@Override
			public void processRow(final ResultSet resultSet) throws SQLException {
                Guid id = Guid.fromByteArray(resultSet.getBytes("id"));
                XMLValue discount = XMLValue.fromOuterXml(resultSet.getString("discount"));
                // forMap with a null default returns null for card ids missing from the map, which
                // upgradeDiscountIfNeeded treats as no known slip.
                if (upgradeDiscountIfNeeded(discount, Functions.forMap(cardNumbers, null))) {
                    updates.put(id, discount.getXml());
                }
            }
        });

        // The entries are copied into a list so the batch setter can reach them by index. With no
        // updates the batch size is zero.
        final ArrayList<Map.Entry<Guid, String>> updatesList = Lists.newArrayList(updates.entrySet());
        jdbcTemplate.batchUpdate("update OrderPaymentEvent set discount = ? where id = ?",
                new BatchPreparedStatementSetter() {
        	            public void setValues(PreparedStatement ps, int i) throws SQLException {
        	                Map.Entry<Guid, String> updateEntry = updatesList.get(i);
        	                ps.setString(1, updateEntry.getValue());
        	                ps.setString(2, updateEntry.getKey().toString());
        	            }

        	            public int getBatchSize() {
        	                return updatesList.size();
        	            }
                });
	}

    /**
     * Returns true only when it has written a slip into the discount. A discount that isn't a
     * DiscountCardItem with a card is left alone. A rolledCard that already has a slip returns
     * false without change. A rolledCard without a slip is cleared and then filled when the card's
     * slip is known. For example, card C maps to "123" and rolledCard is empty: the result is
     * rolledCard/slip = "123" and true.
     */
    public static boolean upgradeDiscountIfNeeded(@NotNull XMLValue discount,
                                                  @NotNull Function<? super Guid, String> cardToSlipFunction) {
        if ("DiscountCardItem".equals(discount.getConcreteClassName("Discount")) &&
            discount.hasProperty("card")) {
            // this is DiscountCardItem
            Guid cardId = discount.getProperty("card").getGuidValue();
            final String cardSlip = cardToSlipFunction.apply(cardId);

            if (discount.hasProperty("rolledCard")) {
                final XMLValue rolledCard = discount.getProperty("rolledCard");
                if (rolledCard.hasProperty("slip")) {
                    return false;
                }
                else {
                    // If no slip is known, this clearing stays only in memory: the method returns
                    // false and the caller doesn't write the row.
                    rolledCard.clearValue();
                }
            }
            if (cardSlip != null) {
                discount.getOrCreateProperty("rolledCard").getOrCreateProperty("slip").setStringValue(cardSlip);
                return true;
            }
        }
        return false;
    }
}
