/*
 * Creates a schema-bound view that sums AccountingTransaction amounts per date, account,
 * counteragent, conception, department and cash-flow category, then materialises it with a unique
 * clustered index on those grouping columns. This happens only when the SQL Server version banner
 * mentions Enterprise Edition. The view must exist before its index, so the two statements run in
 * that order. Any exception is logged and swallowed, so the upgrade continues without the view.
 */
package resto.db.upgrade.script.v2_5;

import java.util.Locale;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AccountingTransactionFinIndexedView extends UpgradeScript {
	@SuppressWarnings("DynamicRegexReplaceableByCompiledPattern")
	@Override
	public void runUpgradeScript() throws Exception {
		try {
			QueryBuilder qb = new QueryBuilder("select @@version");
			// Upper-casing with Locale.ROOT makes the substring test case-insensitive and
			// independent of the default locale.
			String sqlVersion = String.valueOf(qb.uniqueResultStrict(getConnection())).toUpperCase(Locale.ROOT);
			if (sqlVersion.contains("ENTERPRISE EDITION")) {
				// View для проекции финансовых транзакций
				DBUtil.execute(
					getConnection(),
					"CREATE VIEW VAccountingTransactionFin WITH SCHEMABINDING AS " + "\n" +
					"SELECT date, " + "\n" +
					"  from_account, to_account, " + "\n" +
					"  from_counteragent, to_counteragent, " + "\n" +
					"  conception, department, cashflowcategory, " + "\n" +
					"  sum(IsNull(sum, 0)) as sum,     " + "\n" +
					"  COUNT_BIG(*) as count_big" + "\n" +
					"FROM dbo.AccountingTransaction" + "\n" +
					"GROUP BY date, from_account, to_account, from_counteragent, to_counteragent, conception, department, cashflowcategory"
				);
				DBUtil.execute(
					getConnection(),
					"CREATE UNIQUE CLUSTERED INDEX VAccountingTransactionFinIdx ON VAccountingTransactionFin (  " + "\n" +
					"date, " + "\n" +
					"from_account, to_account, " + "\n" +
					"from_counteragent, to_counteragent, " + "\n" +
					"conception, department, cashflowcategory" + "\n" +
					")"
				);
			}
		} catch (Exception e) {
			log().error.format(e, "Unable to create financial transactions indexed view");
		}
	}
}
