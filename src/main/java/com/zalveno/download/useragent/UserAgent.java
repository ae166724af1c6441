/*
 * Builds an HTTP user-agent string once, at class load, from the device's release, model and build
 * ID, and holds a download directory path built from the platform's downloads directory name.
 */
package com.zalveno.download.useragent;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class UserAgent {
    public static final String USER_AGENT;
    public static final String downloadDir = "/" + Environment.DIRECTORY_DOWNLOADS;

    static {
        StringBuilder sb = new StringBuilder();
        String release = Build.VERSION.RELEASE;
        boolean hasRelease = !TextUtils.isEmpty(release);
        boolean hasBuildId = !TextUtils.isEmpty(Build.ID);
        // The model is only used on release builds, where the codename is REL.
        boolean hasModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);
        sb.append("AndoridDownload");
        if (hasRelease) {
            sb.append("/");
            sb.append(release);
        }
        sb.append(" (Linux; U; Android");
        if (hasRelease) {
            sb.append(" ");
            sb.append(release);
        }
        // With release 9, model X and build ID PQ the result is AndoridDownload/9 (Linux; U;
        // Android 9; X Build/PQ); with neither a model nor an ID the semicolon is left out.
        if (hasModel || hasBuildId) {
            sb.append(";");
            if (hasModel) {
                sb.append(" ");
                sb.append(Build.MODEL);
            }
            if (hasBuildId) {
                sb.append(" Build/");
                sb.append(Build.ID);
            }
        }
        sb.append(")");
        USER_AGENT = sb.toString();
    }
}
