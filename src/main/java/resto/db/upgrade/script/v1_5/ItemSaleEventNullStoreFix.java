/*
 * Sets store on ItemSaleEvent rows whose store is null to the default store of the section given
 * in their cookingPlace. getSectionsDefaultStoreMap reads every RestaurantSection XML entity into
 * a map from section id to defaultStore. buildQuery turns that map into a single update with one
 * CASE branch per section. The update runs only when the map has entries.
 */
package resto.db.upgrade.script.v1_5;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Проставляет склад по умолчанию для записей в ItemSaleEvent со значением null в store.
 */
public class ItemSaleEventNullStoreFix extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        Map<Guid, Guid> sectionsDefaultStores = getSectionsDefaultStoreMap();

        // An empty map would give a CASE without branches, so the update is skipped.
        if(!sectionsDefaultStores.isEmpty()){
            QueryBuilder query = buildQuery(sectionsDefaultStores);
            executeUpdate(query);
        }
    }

    private static QueryBuilder buildQuery(Map<Guid, Guid> sectionsDefaultStores) {
        QueryBuilder queryBuilder = new QueryBuilder("update ItemSaleEvent\nset store = case\n");
        for(Map.Entry<Guid, Guid> mapEntry : sectionsDefaultStores.entrySet()){
            // Two sections give two branches, each with the section id and store id as bound
            // parameters. A cookingPlace matching no branch gets the CASE's null, so its store
            // stays null.
            queryBuilder.append("  when cookingPlace = ? then ?\n", mapEntry.getKey(), mapEntry.getValue());
        }
        queryBuilder.append("end\n").append("where store is null and cookingPlace is not null");
        return queryBuilder;
    }

    private Map<Guid, Guid> getSectionsDefaultStoreMap() {
        Map<Guid, Guid> sectionsDefaultStoreMap = Maps.newHashMap();

        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> sections = dao.loadAll("RestaurantSection");
        for(XMLEntity section : sections){
            XMLValue defStore = section.tryGetProperty("defaultStore");
            // Sections with no defaultStore, or a null one, are left out of the map.
            if(defStore != null && !defStore.isNull()){
                sectionsDefaultStoreMap.put(section.getId(), defStore.getGuidValue());
            }
        }

        return sectionsDefaultStoreMap;
    }
}
