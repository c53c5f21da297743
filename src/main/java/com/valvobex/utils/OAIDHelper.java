/*
 * Fetches a device advertising identifier (OAID) and hands it to an OAIDCatcher, choosing the
 * lookup by the upper-cased Build.MANUFACTURER. Names in the manufacturers array go to a new
 * worker thread. There a routine binds a vendor service through the shared serviceConnection,
 * takes the binder from the one-slot queue, sends one Parcel transaction, reports the reply string
 * and unbinds. A few other names are read on the caller's thread from a content provider or by
 * reflection. Every other name gets "".
 */
package com.valvobex.utils;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class OAIDHelper {

    /**
     * Only the upper-cased names listed here take the threaded path in getIDFromNewThread, and
     * each entry there has a branch that matches it.
     */
    private static final String[] manufacturers = {"HUAWEI", "OPPO", "REALME", "ONEPLUS", "SAMSUNG", "LENOVO", "MOTOLORA", "ASUS", "ZTE", "FERRMEOS", "SSUI"};
    /**
     * Capacity 1 because only one bound service is expected at a time. Lookups share this queue
     * and the connection below, so they run one at a time.
     */
    private static LinkedBlockingQueue<IBinder> linkedBlockingQueue = new LinkedBlockingQueue<>(1);

    /**
     * Shared by every binder routine: each bindService with this object is paired with an
     * unbindService of the same object in that routine's finally block.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // offer() drops a binder while the queue still holds one, so the main thread never
            // blocks here.
            linkedBlockingQueue.offer(service);
        }

        // Disconnects are ignored; a transact on a binder whose process has died throws, and that
        // routine's catch then reports "".
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Listed manufacturers get their callback later on a worker thread, while the other branches
     * call catcher before this method returns, so catchOAID may run on either the caller's thread
     * or a background thread.
     */
    public static void getOAID(Context context, OAIDCatcher catcher) {
        // Upper-casing lets a mixed-case manufacturer value still equal the upper-case array
        // entries and literals compared below.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        Log.d("DevicesIDsHelper", "manufacturer = " + manufacturer);
        if (Arrays.asList(manufacturers).contains(manufacturer))
            getIDFromNewThread(context, manufacturer, catcher);
        else if ("MEIZU".equals(manufacturer))
            catcher.catchOAID(getOAIDFromMeizu(context));
        else if ("NUBIA".equals(manufacturer))
            catcher.catchOAID(getOAIDFromNubia(context));
        else if ("VIVO".equals(manufacturer))
            catcher.catchOAID(getOAIDFromVivo(context));
        else if ("XIAOMI".equals(manufacturer) || "BLACKSHARK".equals(manufacturer))
            catcher.catchOAID(getOAIDFromMI(context));
        else {
            // Unrecognized manufacturers still get exactly one callback, with an empty string
            // rather than null.
            catcher.catchOAID("");
        }
    }

    /**
     * Any exception in a vendor routine is swallowed, and the catcher then gets "".
     */
    private static void getIDFromNewThread(Context context, String manufacturer, OAIDCatcher catcher) {
        // Each call starts its own thread; concurrent calls wait on the lock below and proceed one
        // at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One lookup at a time, each starting from an empty queue, so none takes another's
                // binder.
                synchronized (linkedBlockingQueue) {
                    linkedBlockingQueue.clear();
                    try {
                        // The last condition uses short-circuit ||, so isFreeMeOS and isSSUIOS are
                        // only evaluated when the name tests before them in that condition are
                        // false.
                        if ("HUAWEI".equals(manufacturer))
                            getOAIDFromHW(context, catcher);
                        else if ("OPPO".equals(manufacturer) || "REALME".equals(manufacturer) || "ONEPLUS".equals(manufacturer))
                            getOAIDFromOppo(context, catcher);
                        else if ("SAMSUNG".equals(manufacturer))
                            getOAIDFromSamsung(context, catcher);
                        else if ("LENOVO".equals(manufacturer) || "MOTOLORA".equals(manufacturer))
                            getOAIDFromLenovo(context, catcher);
                        else if ("ASUS".equals(manufacturer))
                            getOAIDFromASUS(context, catcher);
                        else if ("ZTE".equals(manufacturer) || "FERRMEOS".equals(manufacturer) || isFreeMeOS() || "SSUI".equals(manufacturer) || isSSUIOS())
                            getOAIDFromZTE(context, catcher);
                    } catch (Exception e) {
                        // Routines already call catcher from their own finally after catching
                        // transaction errors; this catch handles what escapes them, for instance
                        // an exception thrown by bindService itself.
                        catcher.catchOAID("");
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the system property ro.build.freeme.label through reflection on the hidden
     * android.os.SystemProperties.get(key, default). Any reflection failure leaves pro as "" and
     * gives false. The result is true only for FREEMEOS, ignoring case, so the "unknown" default
     * also gives false.
     */
    private static boolean isFreeMeOS() {
        String pro = "";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class, String.class);
            // get is a static method, so the receiver passed to invoke is ignored.
            pro = (String) method.invoke(clz, "ro.build.freeme.label", "unknown");
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(pro) && pro.equalsIgnoreCase("FREEMEOS")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same reflective read for ro.ssui.product, but any non-empty value other than the
     * "unknown" default counts as true. An unset property returns "unknown" and gives false, and a
     * reflection failure leaves "" and gives false.
     */
    private static boolean isSSUIOS() {
        String pro = "";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class, String.class);
            pro = (String) method.invoke(clz, "ro.ssui.product", "unknown");
        } catch (Exception e) {

        }
        if (!TextUtils.isEmpty(pro) && !pro.equalsIgnoreCase("unknown")) {
            return true;
        }
        return false;
    }


    /**
     * Binds by action plus package, waits for the binder, and then sends transaction code 1 with
     * only the interface token as payload. catchOAID runs once on either path: from finally after
     * a successful bind, or with "" when bindService returns false.
     */
    private static void getOAIDFromHW(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        intent.setPackage("com.huawei.hwid");
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                // Blocks this worker thread until onServiceConnected offers a binder into the
                // queue.
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                iBinder.transact(1, data, reply, 0);
                // readException rethrows an exception that the remote side recorded in the reply,
                // which sends control to the catch with result still "".
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The String has already been copied out of reply, so recycling both Parcels
                // before the callback is harmless; they must not be touched after this.
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                // Unbinding after the callback means catchOAID runs while the service is still
                // bound.
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    /**
     * Instantiates the hidden implementation class by reflection and calls its getOAID(Context) on
     * the caller's thread. Any failure, including an absent class, returns "", while a null result
     * from getOAID passes through as null.
     */
    private static String getOAIDFromMI(Context context) {
        String oaid = "";
        try {
            Class<?> identifierManagerClazz = Class.forName("com.android.id.impl.IdProviderImpl");
            Object identifierManager = identifierManagerClazz.newInstance();
            Method method = identifierManagerClazz.getMethod("getOAID", Context.class);
            oaid = (String) method.invoke(identifierManager, context);
        } catch (Exception e) {
        }
        return oaid;
    }


    /**
     * Unlike the other binder routines, this request carries three strings after the interface
     * token: the package name, the certificate hash and the literal "OUID". Hashing or package
     * lookup failures also land in the catch, so catcher still gets "" from finally.
     */
    private static void getOAIDFromOppo(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                // The service expects the SHA1 of the app's signing certificate as a hex string
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                // Only the first signer is hashed; a null or empty signatures array throws here,
                // and the routine reports "".
                byte[] cert = signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] publicKey = md.digest(cert);
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < publicKey.length; i++) {
                    // (0xFF & b) | 0x100 always gives three hex digits, and substring(1, 3) keeps
                    // the last two, so single-digit bytes keep their leading zero. For example,
                    // 0x0A becomes 0x10A, "10a", then "0a", and -1 becomes 0x1FF, "1ff", then
                    // "ff". SHA1's 20 bytes yield 40 characters.
                    String appendString = Integer.toHexString(0xFF & publicKey[i] | 0x100).substring(1, 3);
                    hexString.append(appendString);
                }
                // The binder is taken only after hashing, so if hashing fails, a binder that
                // arrives later stays in the queue until the next lookup clears it.
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.heytap.openid.IOpenID");
                data.writeString(context.getPackageName());
                data.writeString(hexString.toString());
                data.writeString("OUID");
                iBinder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    /**
     * Queries the provider URI with no projection, selection or sort, and takes the "value" column
     * of the first row. It runs on the caller's thread, and a null stored value comes back as
     * null.
     */
    private static String getOAIDFromVivo(Context context) {
        String oaid = "";
        Cursor cursor = null;
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        // A null cursor or an empty result yields "". An opened cursor is always closed.
        cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                oaid = cursor.getString(cursor.getColumnIndex("value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return oaid;
    }

    /**
     * Passes "oaid" as the only selection argument with a null selection, then reads "value" from
     * the first row. A null cursor or one with no rows returns "".
     */
    private static String getOAIDFromMeizu(Context context) {
        String oaid = "";
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            oaid = cursor.getString(cursor.getColumnIndex("value"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return oaid;
    }

    /**
     * Follows the same bind, take, transact and callback sequence as getOAIDFromHW, but addresses
     * the service by explicit class name and sends transaction code 1 with only its own interface
     * token.
     */
    private static void getOAIDFromSamsung(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                iBinder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    /**
     * Follows the same sequence as getOAIDFromSamsung, with a different service class and
     * interface token, again using transaction code 1 with an empty payload.
     */
    private static void getOAIDFromLenovo(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent();
        intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                iBinder.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    /**
     * Calls the provider's "getOAID" method through a ContentProviderClient and accepts the "id"
     * only when the bundle's code is 0. A missing code reads as -1 and leaves "". A null client or
     * bundle throws NullPointerException, which the catch turns into "".
     */
    private static String getOAIDFromNubia(Context context) {
        String oaid = "";
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = context.getContentResolver().acquireContentProviderClient(Uri.parse("content://cn.nubia.identity/identity"));
            Bundle bundle = contentProviderClient.call("getOAID", null, null);
            int code = bundle.getInt("code", -1);
            if (code == 0) {
                oaid = bundle.getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (contentProviderClient != null) {
                // ContentProviderClient.close exists from API 24 (N); older releases only offer
                // release(), which API 24 deprecates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentProviderClient.close();
                } else {
                    contentProviderClient.release();
                }
            }
        }
        return oaid;
    }

    /**
     * Binds by action plus explicit component and uses transaction code 3 instead of 1; the reply
     * and callback handling match the other binder routines.
     */
    private static void getOAIDFromASUS(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent();
        intent.setAction("com.asus.msa.action.ACCESS_DID");
        ComponentName component = new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
        intent.setComponent(component);
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                iBinder.transact(3, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    private static void getOAIDFromZTE(Context context, OAIDCatcher catcher) {
        Intent intent = new Intent();
        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        intent.setAction("com.bun.msa.action.bindto.service");
        // The caller's package name goes to the service as an intent extra at bind time, and the
        // transaction that follows uses code 3 with only the interface token.
        intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result = "";
            try {
                IBinder iBinder = linkedBlockingQueue.take();
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                iBinder.transact(3, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                data.recycle();
                reply.recycle();
                catcher.catchOAID(result);
                context.unbindService(serviceConnection);
            }
        } else {
            catcher.catchOAID("");
        }
    }

    /**
     * Receives the lookup result, which may be "" on failure or an unknown device, or null when a
     * provider or service returns no string. For listed manufacturers it is called on a background
     * thread.
     */
    public static interface OAIDCatcher {
        void catchOAID(String oaid);
    }

}
