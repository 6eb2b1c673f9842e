package com.talsara.xsync.core;

import android.content.Context;
import android.database.Cursor;

import com.talsara.xsync.Util;
import com.talsara.xsync.XSyncException;

import java.util.Date;

/**
 * XSyncDbManager
 */
public class XSyncDbManager {
    private String deviceKey = null;

    private KeyGenerator keyGenerator = new KeyGenerator();

    private int cipherRunningMode = 0;

    /**
     * XSyncDbManager class constructor
     * 
     * @param deviceKey
     *            devicekey 정보
     * @param cipherRunningMode
     *            암호화/복호화 구분 정보(ENCRYPT_MODE(0) : 암호화 / DECRYPT_MODE(1) : 복호화)
     * @throws XSyncException
     *             XSync Exception 이 발생하면
     */
    public XSyncDbManager(String deviceKey, int cipherRunningMode) throws XSyncException {
        if (null == deviceKey) {
            throw new XSyncException(2147942487L, "device key is null");
        }

        if (deviceKey.length() > XSyncContent.MAX_DEVICE_KEY_SIZE) {
            throw new XSyncException(2147942487L, "too long device key.");
        }

        this.deviceKey = deviceKey;
        this.cipherRunningMode = cipherRunningMode;
    }

    /**
     * XSyncDbManager class constructor cipherRunningMode 값이 없는 생성자를 호출할 경우, default값으로 ENCRYPT_MODE(0)이 지정된다.
     * 
     * @param deviceKey
     *            devicekey 정보
     * @throws XSyncException
     *             XSync Exception 이 발생하면
     */
    public XSyncDbManager(String deviceKey) throws XSyncException {
        if (null == deviceKey) {
            throw new XSyncException(2147942487L, "device key is null");
        }

        this.deviceKey = deviceKey;
    }

    /**
     * date to string
     * 
     * @param date
     *            date
     * @return string
     * @throws XSyncException
     *             XSync Exception 이 발생하면
     */
    private String date2String(Date date) throws XSyncException {
        String ret = "" + date.getTime();
        byte[] dateData = ret.getBytes();

        XSyncCipher.cipher(new XSyncCipherState(getLicenseKey()).getState(), dateData.length, 0, dateData, this.cipherRunningMode);

        return Util.dumpHex(dateData);
    }

    /**
     * get license key
     * @return license key
     * @throws XSyncException XSync Exception 이 발생하면
     */
    private byte[] getLicenseKey() throws XSyncException {
        return keyGenerator.generateKey(deviceKey.getBytes());
    }

    /**
     * string to long(as date)
     * @param data access time
     * @return Date object
     * @throws XSyncException XSync Exception 이 발생하면
     */
    private Date string2Date(String data) throws XSyncException {
        byte[] dateData = Util.parseHexaString(data);

        XSyncCipher.cipher(new XSyncCipherState(getLicenseKey()).getState(), dateData.length, 0, dateData, this.cipherRunningMode);

        System.out.println("DATA STRING ::: [" + data + "][" + new String(dateData) + "]");
        return new Date(Long.parseLong(new String(dateData)));
    }

    /**
     * reset access time from db
     * 
     * @param context
     *            Android context
     * @param currentTime
     *            current time
     * @throws XSyncException
     *             XSync Exception 이 발생하면
     */
    public void resetAccessTime(Context context, Date currentTime) throws XSyncException {
        if (null == context) {
            throw new XSyncException(2147500037L, "android context is null.");
        }

        XSyncDbAdapter dbAdapter = null;

        try {
            dbAdapter = new XSyncDbAdapter(context);

            dbAdapter.open();

            dbAdapter.deleteAccessTime();
            dbAdapter.createAccessTime(date2String(currentTime));
        } catch (XSyncException e) {
            throw e;
        } catch (Exception e) {
            throw new XSyncException(2147796743L, "xsync db reset error!", e);
        } finally {
            if (null != dbAdapter) {
                dbAdapter.close();
            }
        }
    }

    /**
     * update access time from db
     * 
     * @param context
     *            Android context
     * @param currentTime
     *            current time
     * @throws XSyncException
     *             XSync Exception 이 발생하면
     */
    public void updateAccessTime(Context context, Date currentTime) throws XSyncException {
        if (null == context) {
            throw new XSyncException(2147500037L, "android context is null.");
        }

        XSyncDbAdapter dbAdapter = null;

        try {
            dbAdapter = new XSyncDbAdapter(context);

            dbAdapter.open();

            Cursor cursor = dbAdapter.fetchAllAccessTime();

            if (cursor.getCount() == 0) {
                cursor.close();

                dbAdapter.createAccessTime(date2String(currentTime));

                return;
            }

            Date dbLong;
            try {
                cursor.moveToFirst();

                dbLong = string2Date(cursor.getString(1));
            } finally {
                cursor.close();
            }

            if (dbLong.getTime() > currentTime.getTime()) {
                throw new XSyncException(2147796485L, "drm time rollback. license expire!");
            } else {
                dbAdapter.updateAccessTime(date2String(currentTime));
            }
        } catch (XSyncException e) {
            throw e;
        } catch (Exception e) {
            throw new XSyncException(2147796743L, "xsync db update error!", e);
        } finally {
            if (null != dbAdapter) {
                dbAdapter.close();
            }
        }
    }

}
