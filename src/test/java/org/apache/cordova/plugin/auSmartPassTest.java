/*
 * Drives the page's auSmartPass check through StartExample.page and inspects the one final message
 * Cordova sends back. Each expected message holds F for failure, 0 for no kept callback, the
 * status, the callback id, and s before the string payload. So F09 carries status 9 and F08
 * carries status 8.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kddi.market.alml.lib.ALMLClient;

import mobi.mo61.WerewolfSP.StartExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The page's exec for service auSmartPass, through the app, its config.xml and Cordova. */
@RunWith(RobolectricTestRunner.class)
public class auSmartPassTest {
    /**
     * Requiring exactly one message means nothing reached the page before the final result.
     * endsWith tolerates any prefix ahead of the message.
     */
    private static void assertOnlyFinal(List<String> messages, String finalMessage) {
        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.get(0), messages.get(0).endsWith(" " + finalMessage));
    }

    /**
     * Without the market package, the page gets the AL-TO text rather than AlmlLicense's ALB-1
     * message.
     */
    @Test
    public void withoutMarketAppThePageGetsTheTimeoutError() throws Exception {
        assertOnlyFinal(StartExample.page("[\"x\"]"),
                "F09 auSmartPass1 sauスマートパス会員認証に失敗しました。\n再度お試しください。(AL-TO)");
    }

    /**
     * Once bind succeeds, the refusal reaches the page as AL plus ALML_AUTH_ERROR, which gives
     * AL-4.
     */
    @Test
    public void refusedLicenceGivesTheAuthError() throws Exception {
        AlmlLicenseTest.installMarketApp();
        assertOnlyFinal(StartExample.page("[\"x\"]"),
                "F09 auSmartPass1 sアプリケーションを終了します。(AL" + ALMLClient.ALML_AUTH_ERROR + ")");
    }

    /**
     * An empty array fails in Cordova's JSON handling with status 8, and nothing is logged under
     * LicenseCheck.
     */
    @Test
    public void noArgumentGivesCordovasJsonErrorAndNoRequest() throws Exception {
        assertOnlyFinal(StartExample.page("[]"), "F08 auSmartPass1 sJSON error");
        assertTrue(ShadowLog.getLogsForTag("LicenseCheck").isEmpty());
    }
}
