/*
 * When the platform can open URLs, opens the registration page from setting "RegUrl", with
 * "/regweb" as the default.
 */
package unnamed;

import Main.MORANGE;

public final class WebRegistrationTask implements Runnable
{
    @Override
    public final void run() {
        if (!MORANGE.instance.platform.canOpenUrl()) {
            return;
        }
        MORANGE.openUrl(MORANGE.instance.getSetting("RegUrl", "/regweb"), null);
    }
}
