/*
 * Deletes assembly charts whose product has no entity row, along with items tied to such charts or
 * to a missing product. The same three deletes run first for the regular tables, then for the
 * prepared ones.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаление техкарт, у которых нет продукта.
 */
public class DeleteOrphanAssemblyCharts extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Items go first. This delete catches items whose chart is gone or whose chart's product
        // is gone, and the next catches items with a missing product of their own.
        executeUpdate(new QueryBuilder("delete from AssemblyChartItem where not exists (select * " +
                "from entity  e, AssemblyChart c where e.id=c.product and c.id=AssemblyChartItem.assemblyChart_id)"));

        executeUpdate(new QueryBuilder("delete from AssemblyChartItem where not exists (select * " +
                "from entity  e where e.id=product)"));

        // Charts are deleted only after their items have been cleared.
        executeUpdate(new QueryBuilder("delete from AssemblyChart where not exists (select * " +
                "from entity  e where e.id=product)"));



        // Same three steps for the prepared tables, in the same order.
        executeUpdate(new QueryBuilder("delete from PreparedAssemblyChartItem where not exists (select * " +
                "from entity  e, PreparedAssemblyChart c where e.id=c.product and c.id=PreparedAssemblyChartItem.assemblyChart_id)"));

        executeUpdate(new QueryBuilder("delete from PreparedAssemblyChartItem where not exists (select * " +
                "from entity  e where e.id=product)"));

        executeUpdate(new QueryBuilder("delete from PreparedAssemblyChart where not exists (select * " +
                "from entity  e where e.id=product)"));
    }
}
