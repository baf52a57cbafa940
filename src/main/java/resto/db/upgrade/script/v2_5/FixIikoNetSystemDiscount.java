/*
 * Loads the predefined iiko.NET DiscountCardType, turns it from an automatic discount into a card
 * discount through updateIikoNetSystemDiscount, and writes it back. Servers that are neither chain
 * nor standalone RMS also get DiscountCardType forced into replication. The constructor registers
 * the id FixIikoNetSystemDiscount2.
 */
package resto.db.upgrade.script.v2_5;

import com.google.common.annotations.VisibleForTesting;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;

/** Исправление базовых параметров скидки iiko.NET.
 *
 * Смена базовых параметров скидки:
 * скидка не автоматическая, а скидочная карта.
 */
@SuppressWarnings("WeakerAccess")
public class FixIikoNetSystemDiscount extends UpgradeScript {

    public FixIikoNetSystemDiscount() {
        super( "FixIikoNetSystemDiscount2" );
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntity discount = getXmlDao().load( "DiscountCardType", PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_NET.getId() );
        updateIikoNetSystemDiscount( discount );
        getXmlDao().update( discount );
        
        if( !isChainOrStandaloneRMS() ) {
            addForcedReplicationClass("DiscountCardType");
        }
    }

    @VisibleForTesting
    static void updateIikoNetSystemDiscount( XMLEntity discount ) {
        discount.getProperty( "isCard" ).setBooleanValue( true );
        discount.getProperty( "isAutomatic" ).setBooleanValue( false );
    }
}
