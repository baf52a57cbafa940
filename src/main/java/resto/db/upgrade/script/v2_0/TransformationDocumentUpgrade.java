package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class TransformationDocumentUpgrade extends UpgradeScript {
    /**
     * Возвращает идентификатор этой процедуры обновления базы данных.
     * В базе данных для каждой процедуры обновления хранится запись, содержащая идентификатор этой процедуры, что позволяет избежать повторного запуска процедуры.
     *
     * @return идентификатор этой процедуры обновления базы данных.
     */
    @Override
    @NotNull
    public String getId() {
        return "TransformationDocumentExtension";
    }

    /**
     * Производит изменения в базе данных, содержимое метода зависит от необходимых изменений.
     *
     * @throws Exception в случае, если необходим откат выполнения других процедур обновления базы данных.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        // Type and literals come from the connection, so the same script works on databases with
        // different boolean representations.
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        String booleanTrue = DBUtil.getBooleanValue(getConnection(), true);
        // editable defaults to true for existing documents, while isAutomatic and
        // assemblyChartWriteoff default to false.
        DBUtil.fillColumn(getConnection(), "TransformationDocument", "editable",
                booleanType, false, booleanTrue);
        DBUtil.fillColumn(getConnection(), "TransformationDocument", "isAutomatic",
                booleanType, false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "TransformationDocument", "assemblyChartWriteoff",
                booleanType, false, booleanFalse);
    }

}
