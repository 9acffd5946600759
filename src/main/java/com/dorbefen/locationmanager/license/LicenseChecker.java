/*
 * Decides whether the host app may use the plugin. checkLicense looks up which plugin event
 * TSConfig has recorded, reads the matching manifest meta-data entry and compares it with a hex
 * digest built from the key and the package name. If that fails, it accepts any debuggable build
 * instead. handleEvent records the plugin event before checking, and that is what gives
 * checkLicense a key to verify. A success is cached in the singleton and never checked again, and
 * the debuggable answer is cached after its first lookup. Every literal string is produced at run
 * time by the two nested decrypt calls.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class LicenseChecker {
    /**
     * Created lazily by getInstance. The unsynchronized null check there is backed by a second
     * check inside the synchronized createInstance.
     */
    static private LicenseChecker instance;
    public static final int EVENT_PLUGIN = 1;

    /**
     * Set to true by a matching signature or a debuggable build, and from then on it
     * short-circuits checkLicense for the life of the instance.
     */
    private Boolean valid = false;
    /**
     * Null means not yet looked up. isDebuggable fills it once and returns it on later calls.
     */
    private Boolean debuggable = null;
    private static final String pluginKey   = StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""));
    private static final String pluginValue = StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""));
    private static final String pluginHint  = StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""));

    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }

        return instance;
    }


    private void logWarning(String message, String appId) {
        // The decrypted separator goes between the message and the appId, so the application id
        // always ends the warning.
        TSLog.logger.warn(TSLog.error(message + StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + appId));
    }

    /**
     * Compares the manifest meta-data value stored under the given key with a hex digest
     * built from the key and the package name.
     * @return true when the value matches, false otherwise.
     */
    private boolean verifySignature(Context context, String pluginKey) {
        String appId = context.getPackageName();
        String value = readMetaData(context, pluginKey);

        // A missing entry and a missing meta-data bundle both come back null from readMetaData,
        // and both count as a failed check.
        if (value == null) {
            String message = StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + pluginKey;
            logWarning(message, StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + pluginKey + StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
            return false;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
        } catch (Exception e) {
            logWarning(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + pluginKey, appId);
            return false;
        }


        byte digest[] = null;
        try {
            String id = pluginKey + StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + appId + StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""));

            byte[] bytes = id.getBytes(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
            digest = md.digest(bytes);
            // Signum 1 reads the digest as an unsigned magnitude, so the number is never negative.
            // The width given to the format is twice the digest length, one pair of characters per
            // byte; a 16-byte digest gives 32.
            BigInteger bi = new BigInteger(1, digest);
            String hex = String.format(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + (digest.length * 2) + StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")), bi);
            // The comparison ignores case, so upper- or lower-case hex in the manifest both match.
            if (hex.equalsIgnoreCase(value)) {
                return true;
            }
        } catch(Exception e) {
            // A failure while encoding, digesting or formatting is logged here and then ends in
            // the same warning and false result as a mismatch.
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""))));
        }
        // Failed to match signed signature.  Post a warning.
        logWarning(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")) + pluginKey, appId);
        return false;
    }

    /**
     * Create singleton
     */
    synchronized private static LicenseChecker createInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }

        return instance;
    }

    /**
     * Read AndroidManifest key value
     */
    private String readMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            String className = context.getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(className, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A null bundle means the application declares no meta-data. getString also yields
            // null when the key is absent or its value is not a string.
            return (bundle != null) ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isDebuggable(Context context) {
        if (this.debuggable != null) { return this.debuggable; }

        Boolean debuggable = false;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try
        {
            Field flagsField;
            try {
                // The flag mask is read by reflection from a static field of ApplicationInfo. For
                // a static field getInt ignores its object argument, so passing the Field itself
                // works.
                flagsField = ApplicationInfo.class.getDeclaredField(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
                ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
                // True only when the application's flags contain that mask bit.
                debuggable = (0 != (appinfo.flags & flagsField.getInt(flagsField)));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        catch(PackageManager.NameNotFoundException e) { }
        // A NameNotFoundException leaves the value false, and that false is cached like any other
        // answer.
        this.debuggable = debuggable;
        return debuggable;
    }

    public void handleEvent(Context context, int event) {
        switch(event) {
            case EVENT_PLUGIN:
                TSConfig config = TSConfig.getInstance(context);
                // Records the plugin string in TSConfig so that checkLicense later reads
                // EVENT_PLUGIN for it and knows which key to verify.
                config.setPluginForEvent(EVENT_PLUGIN, StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
                this.checkLicense(context);
                break;
        }
    }
    public boolean checkLicense(Context context) {
        // Once a validation has succeeded, skip further checks.
        if (valid) return valid;

        // Normal checking.
        TSConfig config = TSConfig.getInstance(context);
        // A code of zero or less means no plugin event is recorded. No signature is then checked,
        // and only the debuggable fallback can pass.
        int eventCode = config.getPluginForEvent(StringDecryptor.decrypt(StringDecryptorAlt.decrypt("")));
        String pluginKey = null;
        if (eventCode > 0) {
            switch (eventCode) {
                case EVENT_PLUGIN:
                    // This local shadows the static pluginKey field.
                    pluginKey = StringDecryptor.decrypt(StringDecryptorAlt.decrypt(""));
                    break;
            }
            if (pluginKey != null) {
                // A failed verification leaves valid false, so the next call repeats the whole
                // check.
                valid = this.verifySignature(context, pluginKey);
            }
        }
        if (!valid) {
            // A debuggable build passes without any signature, and that pass is cached just like a
            // verified one.
            if (isDebuggable(context)) {
                valid = true;
            }
        }
        return valid;
    }
}
