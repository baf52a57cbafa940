/*
 * Brings OrderCustomer into shape and fills it with customer links. The table is created or given
 * a date column, then rekeyed on (orderId, customerId) with any id column dropped, and then filled
 * from Reserve and Delivery rows joined to payment events. The steps run in that order because the
 * insert relies on the final column set and key. Filling is skipped when OrderPaymentEvent is
 * absent.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

/**
 * Скрипт наполнения таблицы OrderCustomer данными из таблиц заказов (Reserve, Delivery)
 */
public class OrderCustomerFromDeliveryUpgrade extends UpgradeScript {
	
	@Override
	@NotNull
	public String getId() {
		// Returns a fixed id for this script in place of the class name.
		return "OrderCustomerFromDeliveryUpgrade2";
	}

	/**
	 * Each listed table is queried for orderId and customerId, but only the presence of orderId is
	 * checked below.
	 */
	private static final String[] CUSTOMER_SOURCE_TABLES = {"Reserve", "Delivery"};

	@Override
	public void runUpgradeScript() throws Exception {
		alterOrCreateOrderCustomerTable();
		updateOrderCustomerPK();
		// таблицы OrderPaymentEvent может не быть
		if (DBUtil.tableExists(getConnection(), "OrderPaymentEvent")) {
			extractCustomersFromTables();
		}
	}

	/*
	 * Создаём OrderCustomer, если не было
	 * Добавляем date, если не было
	 */
	private void alterOrCreateOrderCustomerTable() {
		final String dateType = DBUtil.getDateTimeTypeName(getConnection());
		final String guidType = DBUtil.getGuidTypeName(getConnection());
		DBUtil.createOrAlterTable(getConnection(), "OrderCustomer", new Pair[]{
			Pair.create("date", dateType + " not null"),
			Pair.create("orderId", guidType + " not null"),
			Pair.create("customerId", guidType + " not null")});
	}

	/*
	 * Изменяем первичный ключ таблицы на (orderId, customerId) и удаляем колонку id, если она была.
	 */
	private void updateOrderCustomerPK() {
		// The key is rebuilt, and id dropped, only when the current key columns differ from
		// CORRECT_PK_NAMES_LOWERCASED. A second run on a fixed table does nothing here.
		if (!DBUtil.getPKColumns(getConnection(), "OrderCustomer").equals(CORRECT_PK_NAMES_LOWERCASED)) {
			final String guidType = DBUtil.getGuidTypeName(getConnection());
			DBUtil.updateColumnsPK(getConnection(), "OrderCustomer", FillFactorGroup.DEFAULT.getValue(),
					Arrays.asList(Pair.create("orderId", guidType), Pair.create("customerId", guidType)));
			DBUtil.dropColumnIfExists(getConnection(), "OrderCustomer", "id");
		}
	}

	/**
	 * Заполняем данными OrderCustomer только для тех событий, для которых нет там данных
	 */
	private void extractCustomersFromTables() {
		// One SELECT is built per usable source table; %1$s puts the table name in all three
		// places.
		final Collection<String> customerSourceClauses = new ArrayList<String>();
		for (String tableName : CUSTOMER_SOURCE_TABLES) {
			if (DBUtil.tableExists(getConnection(), tableName) &&
					DBUtil.columnExists(getConnection(), tableName, "orderId")) {
				customerSourceClauses.add(String.format(
					"    SELECT ope.\"date\", \"order\", %1$s.customerId AS customerId                    \n" +
					"      FROM OrderPaymentEvent ope                                                     \n" +
					"      JOIN %1$s ON (ope.\"order\" = %1$s.orderId)                                    \n" +
					"", tableName));
			}
		}
		// With neither source table present, only a warning is logged and nothing is inserted.
		if (customerSourceClauses.isEmpty()) {
			log().warn.format("Tables with customerId not found: %s", Arrays.deepToString(CUSTOMER_SOURCE_TABLES));
		} else {
			// The LEFT JOIN anti-match skips pairs already present, and GROUP BY removes
			// duplicates coming from both sources or from several payments, keeping the earliest date.
			final String sql = "INSERT INTO OrderCustomer (\"date\", orderId, customerId)                                    \n"
							+  "SELECT MIN(t.\"date\"), t.\"order\" AS orderId, t.customerId                                 \n"
							+  "  FROM (                                                                                     \n"
							+  Joiner.on("     UNION ALL").join(customerSourceClauses)                                        
							+  ") t                                                                                          \n"
							+  "  LEFT JOIN OrderCustomer oc ON (t.\"order\" = oc.orderId AND t.customerId = oc.customerId)  \n"
							+  " WHERE t.customerId IS NOT NULL                                                              \n"
							+  "   AND oc.customerId IS NULL                                                                 \n"
							+  " GROUP BY t.\"order\", t.customerId;                                                         \n";
			// Example: order O paid at t1 and t2, with customer C in both Reserve and Delivery,
			// gives four rows. They group into one insert of (t1, O, C), and nothing is inserted
			// if (O, C) already exists.
			executeUpdate(sql);
		}
	}

	/**
	 * Holds lowercase names in key order, which is the form the getPKColumns result is compared
	 * against.
	 */
	private static final List<String> CORRECT_PK_NAMES_LOWERCASED = Arrays.asList("orderid", "customerid");

}
