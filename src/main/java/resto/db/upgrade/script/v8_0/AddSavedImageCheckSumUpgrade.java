/*
 * Adds a checkSum character column to SavedImage and fills it for rows where it is null. It counts
 * those rows once, then calls processBatch repeatedly until the updated total reaches that count.
 * Each processBatch call reads up to BATCH_SIZE ids with their image bytes, hashes the bytes with
 * SHA-256 and writes each hash back by id.
 */
package resto.db.upgrade.script.v8_0;

import java.util.HashMap;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Добавляет колонку checkSum в таблицу SavedImage и проставляет значение для имеющихся строк
 */
public class AddSavedImageCheckSumUpgrade extends UpgradeScript {
    /**
     * Caps how many images' bytes are loaded into memory by each select.
     */
    private static final int BATCH_SIZE = 50;
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        String charTypeName = DBUtil.getCharTypeName(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "SavedImage", "checkSum", charTypeName);

        // The count is taken once and fixes the loop target below.
        QueryBuilder selectQuery = new QueryBuilder("SELECT count(*) rowsCount FROM SavedImage WHERE checkSum IS NULL");
        selectQuery.executeQuery(getConnection(), result -> {
            while (result.next()) {
                int rowsToUpdateCount = result.getInt("rowsCount");
                if (rowsToUpdateCount > 0) {
                    LOG.debug.format("Going to update checkSum, imagesCount = %s, batchSize = %s", rowsToUpdateCount, BATCH_SIZE);

                    int totalUpdatedRowsCount = 0;
                    // Each batch selects only rows whose checkSum is still null, so rows written
                    // by earlier batches are not read again; for example, 120 rows take batches of
                    // 50, 50 and 20.
                    while (totalUpdatedRowsCount < rowsToUpdateCount) {
                        int updated = processBatch();
                        totalUpdatedRowsCount += updated;
                        LOG.debug.format("Updated %s images of total %s", totalUpdatedRowsCount, rowsToUpdateCount);
                    }
                }
            }
        });
    }

    /*
     * Находим BATCH_SIZE строк, checkSum которых пустое, вытаскиваем их и заполняем для них checkSum
     */
    private int processBatch() {
        Map<Guid, String> checkSumMap = new HashMap<>();

        // Both clauses are derived from the connection and spliced in at the TOP and LIMIT
        // positions, so one query text caps the batch on databases that use either syntax.
        String topClause = DBUtil.getTopClauseOrEmpty(getConnection(), BATCH_SIZE);
        String limitClause = DBUtil.getLimitClauseOrEmpty(getConnection(), BATCH_SIZE);

        QueryBuilder selectQuery = new QueryBuilder("SELECT " + topClause + " id, data        \n"
                                                    + "FROM SavedImage                          \n"
                                                    + "WHERE checkSum IS NULL " + limitClause + ";");

        // The hashes are collected first, and the updates run only after this select has finished.
        selectQuery.executeQuery(getConnection(), result -> {
            while (result.next()) {
                Guid savedImageId = DBUtil.getGuid(result, 1, getConnection());
                byte[] data = result.getBytes(2);
                String checkSum = HashUtils.sha256Hash(data);
                checkSumMap.put(savedImageId, checkSum);
            }
        });

        checkSumMap.forEach((id, checksum) -> {
            QueryBuilder updateQuery = new QueryBuilder("UPDATE SavedImage   \n"
                                                        + "   SET checkSum = ? \n"
                                                        + " WHERE id = ?;      \n", checksum, id);
            updateQuery.executeUpdate(getConnection());
        });

        // Returns the number of rows given a checksum, which the caller adds to its running total.
        return checkSumMap.size();
    }
}
