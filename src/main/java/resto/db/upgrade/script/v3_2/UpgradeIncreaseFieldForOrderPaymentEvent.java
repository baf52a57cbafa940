package resto.db.upgrade.script.v3_2;

import resto.db.upgrade.UpgradeScript;

public class UpgradeIncreaseFieldForOrderPaymentEvent  extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Replaces the first "<r>" with an opening tag that carries cls="OrderIncrease". Rows
        // whose increase contains no "<r>" are left as they are (stuff at position 0 gives NULL).
        executeUpdate(
                "update OrderPaymentEvent\n set increase = stuff(\n    cast(increase as nvarchar(MAX)),\n    charindex('<r>', cast(increase as nvarchar(MAX))), 3,\n    '<r cls=\"OrderIncrease\">')\n where increase is not null\n   and charindex('<r>', cast(increase as nvarchar(MAX))) > 0"
        );
    }
}
