/*
 * Swaps the values of businessClassificationCode and economicActivityClassificationCode on the
 * JurPerson entity returned by getCurrentRmsCorporatedEntity. Nothing happens on chain or
 * replicating RMS databases. The script also stops without saving when the entity or either field
 * is absent, logging the reason at debug level. Both string values are read before either is
 * written, and the entity is then updated once.
 */
package resto.db.upgrade.script.v4_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Обмен значениями businessClassificationCode <-> economicActivityClassificationCode в сущности JurPerson для RMS
 */
public class SwapClassificationCodesInRmsJurPersonUpgrade extends UpgradeScript {
    public static final String JUR_PERSON_CLASS_NAME = "JurPerson";
    public static final String BUSINESS_CLASSIFICATION_FIELD_NAME = "businessClassificationCode";
    public static final String ECONOMIC_ACTIVITY_CLASSIFICATION_FIELD_NAME = "economicActivityClassificationCode";

    @Override
    public void runUpgradeScript() throws Exception {
        // Returns early when isChain() or isReplicatingRMS() is true, so the swap runs only when
        // both are false.
        if (isChain() || isReplicatingRMS()) {
            return;
        }
        // A null result means no such entity exists, and the script ends without writing.
        XMLEntity jurPerson = getCurrentRmsCorporatedEntity(JUR_PERSON_CLASS_NAME);

        if (jurPerson == null) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("Entity with type '%s' is not in database. Nothing to do.", JUR_PERSON_CLASS_NAME));
            }
            return;
        }

        XMLValue businessClassificationCode = jurPerson.tryGetProperty(BUSINESS_CLASSIFICATION_FIELD_NAME);
        if (businessClassificationCode == null) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("Field with name '%s' is not in entity '%s'. Nothing to do.", BUSINESS_CLASSIFICATION_FIELD_NAME, JUR_PERSON_CLASS_NAME));
            }
            return;
        }
        // Both values are held in locals before any write, because setting the first field would
        // otherwise lose its old value for the second.
        String businessClassificationCodeValue = businessClassificationCode.getStringValue();

        XMLValue economicActivityClassificationCode = jurPerson.tryGetProperty(ECONOMIC_ACTIVITY_CLASSIFICATION_FIELD_NAME);
        if (economicActivityClassificationCode == null) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("Field with name '%s' is not in entity '%s'. Nothing to do.", ECONOMIC_ACTIVITY_CLASSIFICATION_FIELD_NAME, JUR_PERSON_CLASS_NAME));
            }
            return;
        }
        String economicActivityClassificationCodeValue = economicActivityClassificationCode.getStringValue();

        // Example: business "A" and economic "B" become business "B" and economic "A"; running the
        // script twice restores the original values.
        jurPerson.getOrCreateProperty(BUSINESS_CLASSIFICATION_FIELD_NAME).setStringValue(economicActivityClassificationCodeValue);
        jurPerson.getOrCreateProperty(ECONOMIC_ACTIVITY_CLASSIFICATION_FIELD_NAME).setStringValue(businessClassificationCodeValue);

        getXmlDao().update(jurPerson);
    }
}
