/*
 * Static helpers used across the SDK: checks for empty text, phone numbers and passwords, MD5 hex
 * hashing and random nonces built on it, timestamps, a network check, and device and carrier
 * identifiers read from TelephonyManager. The methods stand alone, except that generateNonce
 * builds on md5 and isNotEmpty and allEqualIgnoreCase build on isEmpty.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.regex.Pattern;

public class StringUtils {

    public static String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";


    public static String DATE_PATTERN = "yyyy-MM-dd";


    public static String generateNonce() {
        // Hashes the text of a random double, which gives a 32-character lowercase hex string.
        return md5("" + new Random().nextDouble());
    }

    public static String getTimeStamp() {
        // Gives fourteen digits, from the year down to the second, with no separators.
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
        return date.format(new Date(System.currentTimeMillis()));
    }


    /**
     * Returns false as soon as an argument is empty by isEmpty's rules or differs, ignoring case,
     * from the one before it. So ("Ab", "aB", "AB") gives true, ("Ab", "") gives false, and no
     * arguments at all gives true.
     */
    public static boolean allEqualIgnoreCase(String... args) {
        String target = null;

        for (String arg : args) {
            if (isEmpty(arg)) {
                return false;
            } else {
                if (target != null && !arg.equalsIgnoreCase(target)) {
                    return false;
                }
                target = arg;
            }
        }
        return true;
    }

    public static boolean isMobileNumber(String val) {
        // Throws NullPointerException for null. For example "13800000000" passes, while a 10-digit
        // value or one starting with 2 fails.
        return val.length() == 11 && TextUtils.isDigitsOnly(val) && val.startsWith("1");
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(String s) {
        // Text that is only whitespace and the word null in any case both count as empty, so "
        // NULL " is empty.
        return (s == null) || "".equalsIgnoreCase(s.trim()) || "null".equalsIgnoreCase(s.trim());
    }


    public static boolean isNetworkConnected(Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Every failure, exceptions included, logs and ends at the false return at the bottom.
            if (cm == null) {
                Log.d("StringUtils", "无法连接网络");
                return false;
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                // Returns true only when isConnected holds and the state is also CONNECTED.
                if (netInfo != null && netInfo.isConnected()) {

                    // 判断当前网络是否已经连接
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("StringUtils", "无法连接网络");
        return false;
    }

    /**
     * 只能是8~16位数字+字母组合不能是8~16个数字组合
     */
    public static boolean isValidPassword(String password) {
        if (!isEmpty(password)) {
            try {
                // The lookaheads reject input made only of digits, only of letters, or only of
                // other characters, parentheses included, and any 8 to 16 characters are allowed.
                // So "abcd1234" and "abcdefg!" pass, while "12345678" and "abc123" fail.
                Pattern pattern = Pattern
                        .compile("^(?![0-9]+$)(?![a-zA-Z]+$)(?!([^(0-9a-zA-Z)]|[\\(\\)])+$)([^(0-9a-zA-Z)]|[\\(\\)]|[a-zA-Z]" +
                                "|[0-9]){8,16}$");
                return pattern.matcher(password).matches();
            } catch (Exception e) {
                Log.e("StringUtils", "isPwd catch exception:" + e.getMessage());
            }

        }
        return false;
    }

    public static String getImei(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id falls back to the Settings.Secure ANDROID_ID value, so the result may
        // be either kind of identifier.
        String szImei = telephonyManager.getDeviceId();
        //安卓id
        if (szImei != null) {
            return szImei;
        } else {
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static String getImsi(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the same fallback as getImei: without a subscriber id it returns ANDROID_ID, so the
        // value is not always a subscriber id.
        String imsi = telephonyManager.getSubscriberId();
        //安卓id
        if (imsi != null) {
            return imsi;
        } else {
            return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static String md5(String s) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            // Each byte is made unsigned by adding 256 when negative and padded to two hex digits.
            // For example, byte -1 becomes 255 and then "ff", and byte 10 becomes "0a".
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
        }
        return result;
    }

    /**
     * 获取用户签约的运营商
     *
     * @return 1: 中国移动或没有获取到运营商 2: 中国联通 3: 中国电信
     */
    public static String getCarrierCode(Context context) {
        // The default "1" covers both a null subscriber id and any prefix not matched below.
        String carrierCode = "1"; // 没有获取到
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();
        if (subscriberId != null) {
            if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                carrierCode = "1";
            } else if (subscriberId.startsWith("46001")) {
                carrierCode = "2";
            } else if (subscriberId.startsWith("46003")) {
                carrierCode = "3";
            }
        }
        return carrierCode;
    }
}
