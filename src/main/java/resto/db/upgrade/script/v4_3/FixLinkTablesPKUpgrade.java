/*
 * Rebuilds the primary key of three link tables, PetroleumSessionReport_Sessions,
 * ProductionOrder_InternalTransfer and ProductionOrder_OutgoingInvoice, so that each consists of
 * its two id columns. Each call uses the default fill factor and the database's guid type.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.collect.Lists;

import resto.db.DBUtil;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class FixLinkTablesPKUpgrade extends UpgradeScript {
	@Override
	public void runUpgradeScript() throws Exception {
		// The guid type name is read once here and reused for all six column definitions.
		final String guidTypeName = DBUtil.getGuidTypeName(getConnection());
		DBUtil.updateColumnsPK(getConnection(), "PetroleumSessionReport_Sessions", FillFactorGroup.DEFAULT.getValue(), Lists.newArrayList(Pair.create("report_id", guidTypeName), Pair.create("session_id", guidTypeName)));
		DBUtil.updateColumnsPK(getConnection(), "ProductionOrder_InternalTransfer", FillFactorGroup.DEFAULT.getValue(), Lists.newArrayList(Pair.create("productionOrder_id", guidTypeName), Pair.create("internalTransfer_id", guidTypeName)));
		DBUtil.updateColumnsPK(getConnection(), "ProductionOrder_OutgoingInvoice", FillFactorGroup.DEFAULT.getValue(), Lists.newArrayList(Pair.create("productionOrder_id", guidTypeName), Pair.create("outgoingInvoice_id", guidTypeName)));
	}
}
