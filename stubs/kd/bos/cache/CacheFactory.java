// Stand-in of the host platform: caches. The temp-file cache writes each file it is given into the
// folder target/downloads and returns the file's URL.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
