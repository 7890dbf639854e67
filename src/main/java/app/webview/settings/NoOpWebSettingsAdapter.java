/*
 * A WebSettingsAdapter whose dark-mode setters do nothing, so its null delegate is never used.
 */
package app.webview.settings;

public class NoOpWebSettingsAdapter extends WebSettingsAdapter {
    public NoOpWebSettingsAdapter() {
        super(null);
    }

    @Override
    public void setAlgorithmicDarkeningAllowed(boolean enabled) {
        // Do nothing
    }

    @Override
    public void setForceDark(int mode) {
        // Do nothing
    }
}
