package resto.core;

/**
 * Marker of a group of settings that is registered in {@link RestoServiceLocator} under its own
 * interface.
 */
public interface RestoPropertiesSubset {
}
