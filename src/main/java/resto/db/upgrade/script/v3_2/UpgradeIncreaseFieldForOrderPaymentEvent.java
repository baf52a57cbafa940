package resto.db.upgrade.script.v3_2;

import resto.db.upgrade.UpgradeScript;

public class UpgradeIncreaseFieldForOrderPaymentEvent  extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Replaces the first three characters "<r>" with an opening tag that carries
        // cls="OrderIncrease". If increase contains no "<r>", charindex returns 0 and stuff
        // returns NULL, which clears the column.
        executeUpdate(
                "update OrderPaymentEvent\n set increase = stuff(\n    cast(increase as nvarchar(MAX)),\n    charindex('<r>', cast(increase as nvarchar(MAX))), 3,\n    '<r cls=\"OrderIncrease\">')\n where increase is not null"
        );
    }
}
