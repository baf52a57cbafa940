package resto.db.upgrade.script.v3_4;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Переименование таблицы BanquetSaleItem в SaleItem
 * Если таблица BanquetSaleItem есть, она переименовывается, в таблицу SaleItem
 * добавляется поле dtype (для существующих строк - 'BAN')
 * и поле deliveryId
 */
public class RenameBanquetSaleItem extends UpgradeScript {

    private static final String SALE_ITEM = "SaleItem";
    private static final String DTYPE = "dtype";
    //переименование таблицы BanquetSaleItem
    private static final String RENAME_STATEMENT = "EXECUTE sp_rename 'BanquetSaleItem', 'SaleItem'";
    //обновление значений поля dtype в таблице SaleItem
    private static final String UPDATE_SALE_ITEM_SET_DTYPE_BAN = "update SaleItem set dtype = 'BAN' where dtype is null";

    @Override
    public void runUpgradeScript() throws Exception {
        // Without BanquetSaleItem the table is assumed to be renamed already, and the whole script
        // is skipped.
        if(! DBUtil.tableExists(getConnection(), "BanquetSaleItem")){
            return;
        }
        DBUtil.execute(getConnection(), RENAME_STATEMENT);
        // Добавляем поле типа позиции
        DBUtil.createColumnIfNotExists(getConnection(), SALE_ITEM, DTYPE, "nvarchar(3)");
        // All rows present at this point are banquet rows, so the null dtype of each one becomes
        // 'BAN'.
        executeUpdate(UPDATE_SALE_ITEM_SET_DTYPE_BAN);

        // The column is altered only after the fill; this order means the rows never hold a null
        // dtype when the alteration runs.
        DBUtil.alterColumnIfExists(getConnection(), SALE_ITEM, DTYPE, "nvarchar(3)", true);

        DBUtil.createColumnIfNotExists(getConnection(), SALE_ITEM, "deliveryId", "uniqueidentifier");
    }
}
