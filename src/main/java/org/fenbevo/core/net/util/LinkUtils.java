package org.fenbevo.core.net.util;

import org.eclipse.core.runtime.Platform;

public class LinkUtils {

    /**
     * True when the user interface language is simplified Chinese.
     */
    public static boolean isCnLanguage() {
        return "zh_CN".equals(Platform.getNL()); //$NON-NLS-1$
    }

}
