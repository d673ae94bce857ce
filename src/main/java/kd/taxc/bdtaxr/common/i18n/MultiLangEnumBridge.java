package kd.taxc.bdtaxr.common.i18n;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * The caption of an enum constant in the user's language: its default text and resource key.
 */
public class MultiLangEnumBridge implements Serializable {
    /**
     * Serializable so a caption can travel with the objects that hold it.
     */
    private static final long serialVersionUID = 1L;

    private final String defaultText;
    private final String resourceKey;
    private final String resourceModule;

    public MultiLangEnumBridge(String defaultText, String resourceKey, String resourceModule) {
        this.defaultText = defaultText;
        this.resourceKey = resourceKey;
        this.resourceModule = resourceModule;
    }

    /** The caption as given; a caption already localised by its caller comes back as it is. */
    public String getDescription() {
        // Returns the default text untranslated; loadKDString gives the text in the current
        // language.
        return defaultText;
    }

    public String loadKDString() {
        // Looks up resourceKey in resourceModule for the current language; defaultText is the text
        // given for that key.
        return ResManager.loadKDString(defaultText, resourceKey, resourceModule);
    }
}
