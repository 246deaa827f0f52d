/*
 * Builds a device identifier by joining the Android ID, the Wi-Fi MAC address, the Build serial
 * and a UUID derived from Build field lengths, then hashing that string with MD5. generateDeviceId
 * produces the combined string and passes it to md5Hex, which is public and also works on any
 * string. The result is a lowercase hex string.
 */
package com.syvovan.share;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class DeviceIdentifier {

    public static String generateDeviceId(Context context) throws IllegalAccessException, NoSuchFieldException {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        String m_szAndroidID = Settings.System.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;
        // Each Build field contributes only the last decimal digit of its length. For example, a
        // BOARD of length 12 gives 2, and a BRAND of length 7 gives 7.
        String m_szBoard = "" + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + "9";
        String m_szDevIDShort1 = "" + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10;
        String m_szDevID = "35" +
                m_szBoard +
                Build.DEVICE.length() % 10 +
                m_szDevIDShort1;
        Field field = Build.class.getField("SERIAL");
        Object obj = field.get(null);
        serial = obj.toString();
        // The int hash of m_szDevID becomes the UUID's high 64 bits and the serial's hash becomes
        // the low 64 bits, each sign-extended to long.
        UUID uuid = new UUID(m_szDevID.hashCode(), serial.hashCode());
        String onlyId = m_szAndroidID + m_szWLANMAC + serial + uuid.toString();
        Log.d("###onlyId", "s1:" + m_szBoard + " m_szDevIDShort:" + m_szDevID);
        Log.d("###onlyId", onlyId);
        return md5Hex(onlyId);
    }

    public static String md5Hex(String source) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // If the algorithm is missing, the process exits here and does not return.
            messageDigest.update(source.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.d("###getMD5StrSDKMethod", e.toString());
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();

        for (byte value : byteArray) {
            // Pads single-digit bytes with a leading zero. For example, 0x0A gives "a", which is
            // padded to "0a", and byte -1 masked with 0xFF gives "ff". A 16-byte MD5 digest
            // therefore always yields 32 characters.
            if (Integer.toHexString(0xFF & value).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & value));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & value));

        }
        return md5StrBuff.toString();
    }
}
