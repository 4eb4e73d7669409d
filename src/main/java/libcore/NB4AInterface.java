package libcore;

/**
 * Calls from the core back into the app, handed in through Libcore.initCore.
 */
public interface NB4AInterface {
    boolean useOfficialAssets();

    void selector_OnProxySelected(String selectedTag, String tagMap);
}
