/*
 * Keeps one random nonce in a static field: generateTempAction replaces it, and WxPayUtil.jump2Pay
 * reads it into the payment extras.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;

public class TempActionHolder {

    private static String tempAction = "";

    public static String getTempAction() {
        return tempAction;
    }

    public static String generateTempAction(Context context) {

        tempAction = StringUtils.generateNonce();
        return tempAction;
    }
}
