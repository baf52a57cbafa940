package resto.db.upgrade.script.v7_9;

import java.util.List;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ChangeImageGuidToSavedImageInfoUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        // Each step loads its own entity types and saves only the entities whose tags it changed.
        upgradeProductTreeEntity(dao);
        upgradeUser(dao);
        upgradeJurPerson(dao);
        upgradeCorporation(dao);
        upgradeDepartment(dao);
        upgradeCafeSetup(dao);
        upgradeRestaurantSectionSchema(dao);
        upgradeExternalHierarchy(dao);
    }

    /**
     * Апгрейд Product и ProductGroup
     *
     * @param dao - Dao для взаимодействия с бд
     */
    private void upgradeProductTreeEntity(XMLEntityDao dao) {
        for (XMLEntity product : dao.loadAll("Product", "ProductGroup")) {
            // The front image and the gallery images are tracked separately, and the product is
            // saved once if either of them changed.
            boolean isFrontImageUpdated = moveIdToInnerTag(product, "frontImageId", "frontImage");

            boolean isImagesUpdated = false;
            final XMLValue imagesXml = product.tryGetProperty("images");
            if (imagesXml != null && !imagesXml.isNull()) {
                final List<XMLValue> imagesList = imagesXml.getCollectionValue();
                for (XMLValue productImageXml : imagesList) {
                    final boolean isUpdated = moveIdToInnerTag(productImageXml, "imageId", "image");
                    // isUpdated is evaluated before the OR, so every image is converted even after
                    // the first change is found.
                    isImagesUpdated = isUpdated || isImagesUpdated;
                }
            }

            updateEntityIfNeeded(product, isFrontImageUpdated || isImagesUpdated);
        }
    }


    /**
     * Апгрейд фотографии сотрудника
     * @param dao - Dao для взаимодействия с бд
     */
    private void upgradeUser(XMLEntityDao dao)
    {
        for (XMLEntity user : dao.loadAll("User")) {
            final boolean isUpdated = moveIdToInnerTag(user, "photoId", "photo");
            updateEntityIfNeeded(user, isUpdated);
        }
    }

    /**
     * Апгрейд подписи сотрудника в юридических лицах (JurPerson)
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeJurPerson(XMLEntityDao dao) {
        for (XMLEntity jurPerson : dao.loadAll("JurPerson")) {
            final XMLValue officialEmployeesXml = jurPerson.tryGetProperty("officialEmployees");
            // Unlike images and hierarchy, this checks only for a missing tag, not an explicit
            // null. A null officialEmployees would be passed straight to getMapValue.
            if (officialEmployeesXml != null) {
                boolean isUpdated = false;
                final Map<XMLValue, XMLValue> mapValue = officialEmployeesXml.getMapValue();
                for (XMLValue employeeXml : mapValue.values()) {
                    final boolean isSignatureUpdated = moveIdToInnerTag(employeeXml, "signatureImageId", "signatureImage");
                    // The employee's map value is evaluated first, so every employee's signature
                    // is converted regardless of earlier results.
                    isUpdated = isUpdated || isSignatureUpdated;
                }
                updateEntityIfNeeded(jurPerson, isUpdated);
            }
        }
    }

    /**
     * Апгрейд полей фона и иконки корпорации
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeCorporation(XMLEntityDao dao) {
        for (XMLEntity corporation : dao.loadAll("Corporation")) {
            final boolean isBackgroundUpdated = moveIdToInnerTag(corporation, "backgroundId", "backgroundImage");
            final boolean isIconUpdated = moveIdToInnerTag(corporation, "iconId", "iconImage");
            updateEntityIfNeeded(corporation, isBackgroundUpdated || isIconUpdated);
        }
    }

    /**
     * Апгрейд фона отдела
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeDepartment(XMLEntityDao dao) {
        for (XMLEntity department : dao.loadAll("Department")) {
            final boolean isUpdated = moveIdToInnerTag(department, "backgroundId", "background");
            updateEntityIfNeeded(department, isUpdated);
        }
    }

    /**
     * Апгрейд фото ресто в настройках кафе (CafeSetup)
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeCafeSetup(XMLEntityDao dao) {
        for (XMLEntity cafeSetup : dao.loadAll("CafeSetup")) {
            final boolean isUpdated = moveIdToInnerTag(cafeSetup, "restoImageID", "restoImage");
            updateEntityIfNeeded(cafeSetup, isUpdated);
        }
    }

    /**
     * Апгрейд рендеренного изображения схемы залов и изображений в залах
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeRestaurantSectionSchema(XMLEntityDao dao) {
        for(XMLEntity sectionSchema : dao.loadAll("RestaurantSectionSchema")) {
            final boolean isRenderedImageUpdated = moveIdToInnerTag(sectionSchema, "renderedImageId", "renderedImage");

            final XMLValue objectsXml = sectionSchema.tryGetProperty("objects");
            boolean isObjectsUpdated = false;
            if (objectsXml != null) {
                final List<XMLValue> objectXmlList = objectsXml.getCollectionValue();
                for (XMLValue objectXml : objectXmlList) {
                    // Only objects whose concrete class is RestaurantSectionImage carry an image
                    // id. Other schema objects are skipped.
                    if ("RestaurantSectionImage".equals(objectXml.getConcreteClassName())) {
                        final boolean isSectionImageUpdated = moveIdToInnerTag(objectXml, "imageID", "image");
                        // The same eager evaluation applies here: each section image is converted
                        // even once an earlier one has changed.
                        isObjectsUpdated = isObjectsUpdated || isSectionImageUpdated;
                    }
                }
            }
            updateEntityIfNeeded(sectionSchema, isRenderedImageUpdated || isObjectsUpdated);
        }
    }

    /**
     * Апгрейд картинок продуктов во внешних меню
     *
     * @param dao Dao для взаимодействия с бд
     */
    private void upgradeExternalHierarchy(XMLEntityDao dao) {
        for (XMLEntity externalHierarchy : dao.loadAll("ExternalHierarchy")) {
            final XMLValue hierarchyXml = externalHierarchy.tryGetProperty("hierarchy");
            if (hierarchyXml != null && !hierarchyXml.isNull()) {
                boolean isEntityUpdated = false;
                final List<XMLValue> productGroupListXml = hierarchyXml.getCollectionValue();
                for (XMLValue xmlValue : productGroupListXml) {
                    final XMLValue imagesXml = xmlValue.tryGetProperty("images");
                    if (imagesXml != null && !imagesXml.isNull()) {
                        final List<XMLValue> imagesList = imagesXml.getCollectionValue();
                        for (XMLValue image : imagesList) {
                            final boolean isImageUpdated = moveIdToInnerTag(image, "imageId", "image");
                            // The eager check makes sure every product image in every group is
                            // converted before the hierarchy is saved once.
                            isEntityUpdated = isEntityUpdated || isImageUpdated;
                        }
                    }
                }
                updateEntityIfNeeded(externalHierarchy, isEntityUpdated);
            }
        }
    }

    /**
     * Суть изменений в перемещении ID:
     * <imageId>
     * <UUID>
     *
     * преобразуется в
     * <image>
     *     <imageId>
     *         <UUID>
     *     </imageId>
     * </image>
     *
     * @param xmlValue - тэг для обновления
     * @param oldTagName - имя старого тэга (поля)
     * @param newTagName - имя нового тэга (поля)
     *
     * @return true, если данные в тэге были изменены, иначе false
     */
    private boolean moveIdToInnerTag(XMLValue xmlValue, String oldTagName, String newTagName) {
        // The call returns true whenever the old tag exists, even if its id was null and the only
        // change was the rename. The entity is saved in that case as well.
        boolean isTagUpdated;
        final XMLValue imageXml = xmlValue.tryGetProperty(oldTagName);
        if (imageXml != null) {
            // The id must be read before clearValue runs, because clearing would discard it.
            final Guid imageId = imageXml.getGuidValue();
            // Переименовываем допустим тэг "imageId" в тэг "image"
            imageXml.rename(newTagName);
            // A null id leaves an empty renamed tag with no inner imageId.
            if (imageId != null) {
                imageXml.clearValue();
                final XMLValue imageIdXml = imageXml.createProperty("imageId");
                imageIdXml.setGuidValue(imageId);
            }
            isTagUpdated = true;
        } else {
            isTagUpdated = false;
        }
        return isTagUpdated;
    }

    /**
     * Обновить сущность, если она была модифицирована
     *
     * @param entity - ссылка на сущность для обновления
     * @param needToUpdate - {@code true}, если сущность нужно обновить. {@code false}, если сущность не нужно обновлять
     */
    public void updateEntityIfNeeded(XMLEntity entity, boolean needToUpdate) {
        if (needToUpdate) {
            // This goes through a fresh getXmlDao() call instead of the dao the caller passed in.
            getXmlDao().update(entity);
        }
    }
}
