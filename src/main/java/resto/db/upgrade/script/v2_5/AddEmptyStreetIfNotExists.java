/*
 * Inserts the placeholder street row keyed by EMPTY_STREET_ID unless a Street row with that id
 * already exists, so a rerun adds nothing.
 */
package resto.db.upgrade.script.v2_5;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Добавляет "пустую" улицу в БД, если она (по определённому GUID) там ещё не существует.
 */
public class AddEmptyStreetIfNotExists extends UpgradeScript {

    private static final String INSERT_EMPTY_STREET =
                        "INSERT INTO Street            " +
                        "([id],[lastModifyNode],[revision],[deleted],[name]) " +
                        "VALUES (?,?,?,?,?)"
                        ;

    public static final Guid EMPTY_STREET_ID = Guid.named( "EMPTY_STREET" );

    private static final String SELECT_EMPTY_STREETS =
                "select id from Street where id = ?"
                ;

    @Override
    public void runUpgradeScript() throws Exception {

        QueryBuilder empty_street_builder = new QueryBuilder(SELECT_EMPTY_STREETS, EMPTY_STREET_ID );

        empty_street_builder.executeQuery( getConnection(), res -> {
            // An empty lookup result means the street is missing. The insert then runs inside the
            // result callback on the same connection.
            if(!res.next()) {

                // The row takes the XML DAO's transaction revision, a null lastModifyNode and
                // deleted set to 1, in the column order of INSERT_EMPTY_STREET.
                int revision = getXmlDao().getTransactionRevision();

                new QueryBuilder( INSERT_EMPTY_STREET,
                            EMPTY_STREET_ID,
                            null,
                            revision,
                            1,
                            "Нет улицы"
                        ).execute( getConnection() )
                        ;
            }
        });
    }
}
