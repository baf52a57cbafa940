package resto.db.upgrade.script.v4_0;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class AddDeliveryCreateTimeUpgrade extends UpgradeScript {

	private static final String[] DATE_COLUMNS = new String[] {
			"date",
			"confirmTime",
			"printTime",
			"cookingStartedTime",
			"billTime",
			"sendTime",
			"actualTime",
			"closeTime",
			"cancelTime",
	};

	@Override
	public void runUpgradeScript() throws Exception {
		// таблицы может не быть в некоторых базах
		if (!DBUtil.tableExists(getConnection(), "Delivery"))
			return;

		// создаём необходимую колонку
		if (!DBUtil.columnExists(getConnection(), "Delivery", "createTime"))  {
			// Nullable at first, so existing rows can be filled before the column becomes NOT NULL
			// at the end.
			DBUtil.createNullableColumn(getConnection(), "Delivery", "createTime", "datetime");
		}

		// берём только те колонки, которые присутствуют в таблице
		Collection<String> existingColumns = Lists.newArrayList();
		// Only date columns that exist are used, since referencing a missing column would make the
		// UPDATE fail.
		for (String column : DATE_COLUMNS) {
			if (DBUtil.columnExists(getConnection(), "Delivery", column)) {
				// Names are bracketed because some of them, such as date, are SQL Server keywords.
				existingColumns.add(String.format("[%s]", column));
			}
		}

		// заполняем данными таблицу
		if (existingColumns.isEmpty()) {
			// No source column exists, so every row gets the current server time.
			executeUpdate(
					"UPDATE Delivery                \n" +
					"SET createTime = GETDATE();      "
			);
		} else {
			// Each row gets its earliest non-NULL date; a row where all are NULL gets NULL, and
			// then the later NOT NULL change fails.
			executeUpdate(
					"UPDATE Delivery                \n" +
					"SET createTime =               \n" +
							getMinValueFromMultipleColumnsSqlRequest(existingColumns)
			);
		}

		// обновляем информацию о колонке
		DBUtil.alterColumnIfExists(getConnection(), "Delivery", "createTime", "datetime", true);
	}

	// ----------------------------------------------------------------------------

	private static String getMinValueFromMultipleColumnsSqlRequest(Collection<String> columns)
	{
		// With one column no CASE is needed: the minimum of one value is the value itself.
		if (columns.size() == 1)
			// если колонка всего одна, то этого и достаточно, min of one = self
			return columns.iterator().next();

		final Collection<String> allCases = Lists.newArrayList();

		// One WHEN branch per column: that column is chosen when it is the smallest among the
		// rest.
		for (String currentColumn : columns) {

			final Collection<String> columnsWithoutCurrentColumn = Lists.newArrayList(columns);
			columnsWithoutCurrentColumn.remove(currentColumn);

			allCases.add(generateIsMinColumnCase(currentColumn, columnsWithoutCurrentColumn));
		}

		return String.format(
				"CASE %s END",
				Joiner.on("\n").join(allCases));
	}

	/**
	 * Генерирует case для поиска минимальной колонки
	 *
	 * @param checkingColumn - какую колонку из даты c проверяем на минимальность
	 * @param fromColumns - колонки, с которыми сравниваем
	 */
	private static String generateIsMinColumnCase(String checkingColumn, Iterable<String> fromColumns) {
		Collection<String> minExpressions = Lists.newArrayList();
		for (String column : fromColumns) {
			// A NULL neighbour never excludes the current column; <= lets ties pick the first
			// branch.
			minExpressions.add(String.format("(%s IS NULL OR %s <= %s)", column, checkingColumn, column));
		}

		// For [a],[b]: WHEN [a] IS NOT NULL AND ([b] IS NULL OR [a] <= [b]) THEN [a].
		String resultStringFormat = "WHEN %s IS NOT NULL AND %s THEN %s";
		// The joiner puts no space before the next "(", which SQL still accepts.
		return String.format(resultStringFormat, checkingColumn, Joiner.on(" AND").join(minExpressions), checkingColumn);
	}

}
