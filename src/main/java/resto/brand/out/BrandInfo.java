// Stand-in: the brand's legacy cloud API address comes from the system property brand.cloudApiLegacyUrl (a localhost URL by default); nothing here calls it.
package resto.brand.out;

/**
 * Brand-specific constants.
 */
public final class BrandInfo {

    /** Base URL (scheme and host, no trailing slash) of the legacy cloud API that loyalty settings point at. */
    public static final String CLOUD_API_LEGACY_URL = System.getProperty("brand.cloudApiLegacyUrl", "https://localhost");

    /**
     * Holds constants only and is never instantiated.
     */
    private BrandInfo() {
    }
}
