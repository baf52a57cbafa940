/*
 * Sets the code on MeasureUnit records whose systemName appears in SYSTEM_NAMES. For each unit the
 * systemName string is looked up, and the unit is saved only when a code is found. Units lacking
 * systemName or carrying any other name are skipped.
 */
package resto.db.upgrade.script.v2_5;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

@SuppressWarnings("WeakerAccess")
public class MeasureUnitCodes extends UpgradeScript {

    public static final String KG = "kg";
    public static final String KG_CODE = "166";

    public static final String LT = "lt";
    public static final String LT_CODE = "112";

    public static final String PIECES = "pieces";
    public static final String PIECES_CODE = "796";

    /**
     * Immutable lookup. get on an unknown name returns null, which the loop treats as a skip.
     */
    @NonNls
    public static final Map<String, String> SYSTEM_NAMES = ImmutableMap.of(
        KG, KG_CODE,
        LT, LT_CODE,
        PIECES, PIECES_CODE
    );

    @Override
    public void runUpgradeScript() throws Exception {

        XMLEntityDao dao = getXmlDao();

        for( XMLEntity measureUnit : getXmlDao().loadAll("MeasureUnit") ) {
            XMLValue systemName = measureUnit.tryGetProperty("systemName");
            if( systemName == null ) {
                continue;
            }
            String code = SYSTEM_NAMES.get( systemName.getStringValue() );
            if( code == null ) {
                continue;
            }
            final String codePropertyName = "code";
            // An existing code is overwritten, so a unit named kg ends with 166 regardless of its
            // earlier code.
            measureUnit
                .getOrCreateProperty( codePropertyName )
                .setStringValue( code )
            ;
            dao.saveOrUpdate(measureUnit);
        }
    }
}
