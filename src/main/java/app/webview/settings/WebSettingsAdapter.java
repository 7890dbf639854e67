/*
 * Passes algorithmic darkening and force-dark calls on to a support library boundary settings
 * object fixed at construction; a null object throws when either method is called.
 */
package app.webview.settings;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

public class WebSettingsAdapter {
    private final WebSettingsBoundaryInterface settings;

    public WebSettingsAdapter(WebSettingsBoundaryInterface settings) {
        this.settings = settings;
    }

    public void setAlgorithmicDarkeningAllowed(boolean enabled) {
        settings.setAlgorithmicDarkeningAllowed(enabled);
    }

    public void setForceDark(int mode) {
        settings.setForceDark(mode);
    }
}
