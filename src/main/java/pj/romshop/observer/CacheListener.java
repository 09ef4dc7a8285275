/*
 * Callback taking a request code, a URL and a local File.
 */
package pj.romshop.observer;

import java.io.File;

public interface CacheListener {
    public void downloadCache(int act, String url, File file);
}
