/*
 * Tells whether a permission is granted; on API levels below 23 it returns true without asking,
 * and it checks at runtime only from 23 on.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
  public static boolean checkPermission(Context context, String permission) {
    if (Build.VERSION.SDK_INT >= 23) {
      if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
