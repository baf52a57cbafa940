/*
 * Walks each ProductionOrderBlank through its blankTabs and their blankItems. Each item that holds
 * an embedded container gets a containerId property carrying that container's Guid, and the
 * container is removed. A blank is saved only if at least one item changed; blanks, tabs and items
 * lacking the relevant property are skipped.
 */
package resto.db.upgrade.script.v3_9;

import java.util.List;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/** Добавляет {@link ProductionOrderBlankItem#containerId} идентификатор вместо {@link ProductionOrderBlankItem#container} сущности. */
public class ProductionOrderBlankItemContainerUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();

        List<XMLEntity> blanks = xmlDao.loadAll("ProductionOrderBlank");

        for (XMLEntity blank : blanks) {

            // Reset for each blank, so blanks without embedded containers are not written back.
            boolean needsSave = false;
            XMLValue blankTabs = blank.tryGetProperty("blankTabs");
            if (blankTabs == null)
                continue;

            for (XMLValue blankTab : blankTabs.getCollectionValue()) {
                XMLValue blankItems = blankTab.tryGetProperty("blankItems");
                if (blankItems == null)
                    continue;

                for (XMLValue blankItem : blankItems.getCollectionValue()) {
                    XMLValue container = blankItem.tryGetProperty("container");
                    if (container == null)
                        continue;

                    // The id is read before deleteFromParent below, because that call removes the
                    // container value from the item.
                    Guid id = container.getId();
                    XMLValue containerId = blankItem.tryCreateProperty("containerId");
                    containerId.setGuidValue(id);
                    container.deleteFromParent();

                    needsSave = true;
                }
            }

            if (needsSave)
                xmlDao.saveOrUpdate(blank);

        }
    }
}
