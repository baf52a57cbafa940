/*
 * Supplies the inherited OLAP settings upgrade, through getFieldsToChange, with one
 * FieldUpgradeData entry that pairs "Amount.StoreInOut" with "Amount.StoreInOutTyped" under
 * "TRANSACTIONS".
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;

public class OlapReportSettingStoreInOutUpgrade extends OlapReportSettingFieldUpgrade<FieldUpgradeData> {

	public static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
		new FieldUpgradeData("TRANSACTIONS", "Amount.StoreInOut", "Amount.StoreInOutTyped")
	);

	@Override
	@NotNull
	protected Iterable<FieldUpgradeData> getFieldsToChange() {
		return FIELDS_TO_CHANGE;
	}

}
