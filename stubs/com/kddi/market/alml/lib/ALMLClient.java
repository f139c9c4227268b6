/*
 * Stand-in for the au Market licence library's ALMLClient (served by no registry). The au Market app
 * and its licence server are a licence server that can't be had here, so this stand-in always
 * refuses: bind() succeeds only when the au Market app (com.kddi.market) is installed, and
 * authorizeLicense() answers ALML_AUTH_ERROR with no licence. No licence is ever issued.
 */
package com.kddi.market.alml.lib;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    public static final int ALML_SUCCESS = 0;
    public static final int ALML_CONNECT_ERROR = -1;
    public static final int ALML_SERVER_ERROR = -2;
    public static final int ALML_SERVER_MAINTENANCE = -3;
    public static final int ALML_AUTH_ERROR = -4;
    public static final int ALML_UPDATING = -5;
    public static final int ALML_AUONE_TOKEN_NOT_SETUP = -6;
    public static final int ALML_ILLEGAL_ACCESS = -7;
    public static final int ALML_INPUT_ERROR = -8;
    public static final int ALML_CAPTCHA_ERROR = -9;
    public static final int ALML_NEED_VERSION_UP = -10;
    public static final int ALML_MARKET_APP_NOTHING = -11;
    public static final int ALML_PERMISSION_ERROR = -12;
    public static final int ALML_DISABLED_AUIDSETTING = -93;
    public static final int ALML_MARKET_APP_DISCONNECT = -98;
    public static final int ALML_APPLICATION_ERROR = -99;

    public static final int ALML_APASS_STATUS_ERROR = -1;
    public static final int ALML_APASS_STATUS_NOT_JOINED = 0;
    public static final int ALML_APASS_STATUS_JOINED = 1;
    public static final int ALML_APASS_STATUS_NOT_APASS_APPLI = 2;

    private static final String MARKET_PACKAGE = "com.kddi.market";

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int responseCode, String license, String createTime, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MARKET_PACKAGE, 0);
            return ALML_SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ALML_MARKET_APP_NOTHING;
        }
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, int cacheSec, String seed) {
        callback.onAuthorizeLicenseResult(ALML_AUTH_ERROR, null, null, new HashMap<String, Object>());
    }

    public void unbind() {
    }

    public void clearCache(Context context) {
    }
}
