package events;

/** Receives every script a page gets injected (used to forward them to frames or proxies). */
public interface WebEventListener {
    void onScript(String script);
}
