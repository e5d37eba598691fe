// A working stand-in for a web-cache library that no registry serves: the file extensions whose
// resources are served from assets or the disk cache.
package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CacheExtensionConfig {
    private final Set<String> mExtensions = new HashSet<>();

    public CacheExtensionConfig addExtension(String extension) {
        mExtensions.add(extension.replace(".", "").toLowerCase(Locale.ROOT));
        return this;
    }

    public boolean isCacheExtension(String extension) {
        return extension != null && mExtensions.contains(extension.toLowerCase(Locale.ROOT));
    }
}
