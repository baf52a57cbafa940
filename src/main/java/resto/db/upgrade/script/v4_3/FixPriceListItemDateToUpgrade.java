/*
 * Recomputes PriceListItem.dateTo for price items that have no scheduled document. Each item ends
 * at the earlier of its document's dateTo and the start of the nearest later price for the same
 * department, product and size. dateToLimit, where that column exists, is set to the document's
 * dateTo. Missing tables end the script early, missing prerequisite columns are created first, and
 * lines of the SQL that name absent columns are cut out before it runs.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Ставит правильные значения полю dateTo в таблице PriceListItem
 */
public class FixPriceListItemDateToUpgrade extends UpgradeScript {
	/**
	 * Returns a fixed id for this script in place of the class name.
	 */
	@Override
	@NotNull
	public String getId() {
		return "FixPriceListItemDateToUpgrade4";
	}

	@Override
	public void runUpgradeScript() throws Exception {
		// The update joins PriceListItem to TreeMenuChangeDocument, so without either table there
		// is nothing to recompute.
		if (!DBUtil.tableExists(getConnection(), "PriceListItem")) {
			return;
		}
		if (!DBUtil.tableExists(getConnection(), "TreeMenuChangeDocument")) {
			return;
		}
		// scheduledDocument appears in both filters of the query; a newly created nullable column
		// holds only NULLs, so every item then counts as unscheduled.
		if (!DBUtil.columnExists(getConnection(), "PriceListItem", "scheduledDocument")) {
			DBUtil.createOrAlterColumn(getConnection(), "PriceListItem", "scheduledDocument", DBUtil.getGuidTypeName(getConnection()), true);
		}
		// A newly added dateTo is filled with the same far-future value the query uses when there
		// is no next price. The CASE then always chooses the next price's start whenever one
		// exists.
		if (!DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "dateTo")) {
			DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "dateTo", DBUtil.getDateTimeTypeName(getConnection()), true);
			executeUpdate("UPDATE TreeMenuChangeDocument SET dateTo = '2500-01-01' WHERE dateTo IS NULL");
		}
		// пересчитываем все dateTo; каждая строка запроса отдельная, чтобы ниже можно было вырезать строки с отсутствующими колонками
		String fixPriceListItemSql 
			= "UPDATE PriceListItem                                                                                              \n"
			+ "   SET dateTo = CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END                 \n"	// строим правильное значение dateTo для цены
			+ "     , dateToLimit = documentDateTo -- 4.5.4, 5.3.4                                                               \n"
			+ "  FROM (SELECT pli.id pliId                                                                                       \n"
			+ "             , pli.department                                                                                     \n"
			+ "             , pli.product                                                                                        \n"
			+ "             , pli.productSize -- 5.0                                                                             \n"
			+ "             , pli.scheduledDocument                                                                              \n"
			+ "             , pli.dateFrom                                                                                       \n"
			+ "             , pli.dateTo                                                                                         \n"
			+ "             , pli.dateToLimit -- 4.5.4, 5.3.4                                                                    \n"
			+ "             , tmcd.dateTo documentDateTo                                                                         \n"
			+ "             , MIN(COALESCE(pliNext.dateFrom, '2500-01-01 00:00:00')) nextDateFrom                                \n"	// если следующей цены нет, берем максимальную дату
			+ "          FROM PriceListItem pli                                                                                  \n"
			+ "          JOIN TreeMenuChangeDocument tmcd ON (pli.documentId = tmcd.id)                                          \n"
			+ "     LEFT JOIN PriceListItem pliNext ON (pli.id <> pliNext.id                                                     \n"	// тут будет представлена информация о следующей цене продукта
			+ "                                     AND pli.department = pliNext.department                                      \n"
			+ "                                     AND pli.product = pliNext.product                                            \n"
			+ "                                     AND (pli.productSize = pliNext.productSize                    -- 5.0         \n"
			+ "                                       OR COALESCE(pli.productSize, pliNext.productSize) IS NULL)  -- 5.0         \n"
			+ "                                     AND pliNext.scheduledDocument IS NULL                                        \n"
			+ "                                     AND pli.dateFrom < pliNext.dateFrom                                          \n"
			+ "                                     )                                                                            \n"
			+ "         WHERE pli.scheduledDocument IS NULL                                                                      \n"
			+ "      GROUP BY pli.id                                                                                             \n"
			+ "             , pli.department                                                                                     \n"
			+ "             , pli.product                                                                                        \n"
			+ "             , pli.productSize -- 5.0                                                                             \n"
			+ "             , pli.scheduledDocument                                                                              \n"
			+ "             , pli.dateFrom                                                                                       \n"
			+ "             , pli.dateTo                                                                                         \n"
			+ "             , pli.dateToLimit -- 4.5.4, 5.3.4                                                                    \n"
			+ "             , tmcd.dateTo                                                                                        \n"
			+ "       ) t                                                                                                        \n"
			+ " WHERE PriceListItem.id = pliId                                                                                   \n"	// правим только цены, для которых изменилось значение
			+ "   AND (PriceListItem.dateTo <> CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END \n"
			+ "     OR PriceListItem.dateToLimit <> documentDateTo -- 4.5.4, 5.3.4                                               \n"
			+ "     OR PriceListItem.dateToLimit IS NULL           -- 4.5.4, 5.3.4                                               \n"
			+ "     );                                                                                                           \n"
			;
		// Удаляем из запроса колонку productSize, если её нет
		if (!DBUtil.columnExists(getConnection(), "PriceListItem", "productSize")) {
			// In Java regex '.' does not match a newline, so this blanks each whole line that
			// mentions productSize. That includes the SELECT and GROUP BY entries and both size
			// lines of the join, so the next-price match falls back to department and product
			// only.
			fixPriceListItemSql = fixPriceListItemSql.replaceAll(".*productSize.*", "");
		}
		// Удаляем из запроса колонку dateToLimit, если она отсутствует
		if (!DBUtil.columnExists(getConnection(), "PriceListItem", "dateToLimit")) {
			// Blanking every dateToLimit line removes the extra SET target, the select and group
			// entries, and both OR conditions. This leaves the parenthesised WHERE with only the
			// dateTo comparison.
			fixPriceListItemSql = fixPriceListItemSql.replaceAll(".*dateToLimit.*", "");
		}
		// Example: items A and B for the same product and department start on day 1 and day 10,
		// and both documents end after day 10. A gets nextDateFrom day 10 through MIN, so its
		// dateTo becomes day 10. B has no later price, gets the far-future default, and so takes
		// its document's dateTo.
		executeUpdate(fixPriceListItemSql);
	}
}
