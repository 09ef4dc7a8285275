/*
 * Callback for JSON replies, where type is TYPE_OK, TYPE_NETWORK_ERROR or TYPE_SERVER_ERROR and
 * what echoes the request code; NULL does nothing.
 */
package pj.romshop.observer;

public interface JsonInflater {
    public static final int TYPE_NETWORK_ERROR = 1;
    public static final int TYPE_SERVER_ERROR = 2;
    public static final int TYPE_OK = 3;


    public void inflateByJson(int type, String jsonStr, int what);

    public static final JsonInflater NULL = new JsonInflater() {
        public void inflateByJson(int type, String jsonStr, int what) {
        }
    };
}
