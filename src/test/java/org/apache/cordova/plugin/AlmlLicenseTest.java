/*
 * Checks AlmlLicense against the licence client. That client binds only when a package named
 * com.kddi.market is installed, and it always answers a licence request with ALML_AUTH_ERROR. Each
 * test builds a fresh AlmlLicense on the Robolectric application. installMarketApp makes a later
 * bind succeed by registering that package with the shadow package manager.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.kddi.market.alml.lib.ALMLClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlmlLicenseTest {
    /**
     * A bare PackageInfo is enough, because ALMLClient.bind only looks the package up by name.
     * auSmartPassTest calls this as well.
     */
    static void installMarketApp() {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.kddi.market";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
    }

    /**
     * The order matters here. Before the install, bind fails and the toast reports the failure.
     * Once installed, the package stays installed, so the second instance's clearCache toasts the
     * cleared cache.
     */
    @Test
    public void clearCacheToastsWhetherTheBindWorked() {
        new AlmlLicense(RuntimeEnvironment.getApplication()).clearCache();
        assertEquals("bind失敗", ShadowToast.getTextOfLatestToast());

        installMarketApp();
        new AlmlLicense(RuntimeEnvironment.getApplication()).clearCache();
        assertEquals("キャッシュをクリアしました", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without the market package, requestLicense returns false and no response is recorded. The
     * user message also carries the code ALB-1.
     */
    @Test
    public void requestWithoutMarketAppIsNotSent() {
        AlmlLicense license = new AlmlLicense(RuntimeEnvironment.getApplication());
        assertFalse(license.requestLicense());
        assertFalse(license.isResponsed());
        assertEquals("au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)",
                license.getUserMessage());
    }

    /**
     * After unbind, the refusal must already be recorded. The log must show the successful bind,
     * plus the error name with its number, -4.
     */
    @Test
    public void refusedRequestIsAnsweredAndLogged() {
        installMarketApp();
        AlmlLicense license = new AlmlLicense(RuntimeEnvironment.getApplication());
        assertTrue(license.requestLicense());
        license.unbind();
        assertTrue(license.isResponsed());
        assertNotEquals(ALMLClient.ALML_SUCCESS, license.getResultCode());
        assertTrue(license.getLog(), license.getLog().contains("bind SUCCESS"));
        assertTrue(license.getLog(), license.getLog().contains("ALML_AUTH_ERROR(" + ALMLClient.ALML_AUTH_ERROR + ")"));
    }
}
