/*
 * Reads package details through PackageManager: version code and name for any package, and signing
 * certificates. For the package com.smile.gifmaker it also checks whether it is installed, reads
 * an integer meta-data level and matches its certificates against a fixed list. isKwaiAuthorized
 * chains the install check and the signature check, and isKwaiSignatureValid gets its certificates
 * from getSignatures. A missing package is logged and comes back as 0, null or false instead of an
 * exception.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

public final class PackageUtil {
  private static final String TAG = "PackageUtil";

  /**
   * Returns 0 when the package name is empty or the package cannot be read.
   */
  public static int getVersionCode(final Context context) {
    // The context must be non-null, since getPackageName() is called on it before any empty-name
    // check.
    return getVersionCode(context, context.getPackageName());
  }

  public static int getVersionCode(final Context context, final String packageName) {
    if (packageName == null || packageName.length() == 0) {
      return 0;
    }

    int versioncode = 0;
    PackageInfo pi = null;
    try {
      // Flag 0 asks for no extra data, because versionCode is filled without flags; for an
      // uninstalled name the broad catch leaves versioncode at its initial 0.
      pi = context.getPackageManager().getPackageInfo(packageName, 0);
      versioncode = pi.versionCode;
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage());
    }

    return versioncode;
  }

  public static String getVersionName(final Context context) {
    return getVersionName(context, context.getPackageName());
  }

  /**
   * Returns null when the package is absent or its versionName is empty.
   */
  public static String getVersionName(final Context context, final String packageName) {
    if (packageName == null || packageName.length() == 0) {
      return null;
    }

    String versionName = null;
    PackageInfo pi = null;
    try {
      pi = context.getPackageManager().getPackageInfo(packageName, 0);
      // An empty versionName is treated as missing, so callers get either null or a non-empty
      // string, never "".
      if (!TextUtils.isEmpty(pi.versionName)) {
        versionName = pi.versionName;
      }
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage());
    }

    return versionName;
  }

  /**
   * Returns null for an empty name or a package that is not installed.
   */
  public static Signature[] getSignatures(Context context, String packageName) {
    if (packageName == null || packageName.length() == 0) {
      return null;
    }
    final PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      // Without GET_SIGNATURES the signatures field is not filled in, so this flag is required for
      // the value returned below.
      packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      if (packageInfo == null) {
        return null;
      }
    } catch (final PackageManager.NameNotFoundException e) {
      Logger.e(TAG, e.getMessage());
      return null;
    }

    // This may still be null or an empty array; isKwaiSignatureValid checks for both before
    // looping.
    return packageInfo.signatures;
  }

  /**
   * Reads the integer meta-data "authorizationSdkVersionNumber" from com.smile.gifmaker. Returns 0
   * if the package or the key is missing. DeviceIdUtil treats 0 or less as unsupported.
   */
  public static int getKwaiApiLevel(Context context) {
    int level = 0;
    final String kwaiPackageName = "com.smile.gifmaker";
    try {
      ApplicationInfo ai = context.getPackageManager()
          .getApplicationInfo(kwaiPackageName,
              PackageManager.GET_META_DATA);
      Bundle metaData = ai.metaData;
      if (metaData != null) {
        // The default 0 covers a missing key, so an installed package without this meta-data reads
        // as level 0, the same as no package.
        level = metaData.getInt("authorizationSdkVersionNumber", 0);
      }
      Logger.i("Kwai Open Sdk", "kwai api level is " + level);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.e("Kwai Open Sdk", "get kwai api level failed, " + e);
    }
    return level;
  }

  public static boolean isKwaiInstalled(Context context) {
    final String kwaiPackageName = "com.smile.gifmaker";
    PackageInfo packageInfo;
    try {
      // Flag 0 is enough because only the existence of the package matters here.
      packageInfo = context.getPackageManager().getPackageInfo(kwaiPackageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      packageInfo = null;
    }
    // A NameNotFoundException is mapped to null above, so this single check covers both the
    // missing package and a null result.
    if (packageInfo == null) {
      return false;
    }
    return true;
  }

  /**
   * Passes if any certificate of com.smile.gifmaker matches any entry in the list.
   */
  public static boolean isKwaiSignatureValid(Context context) {
    final String kwaiPackageName = "com.smile.gifmaker";

    // Entries are compared with the lowercased hex form of each certificate, so they must be
    // written in lowercase.
    final String[] KWAI_SIGNATURES = {
        "3082024f308201b8a00302010202044e269662300d06092a864886f70d0101050500306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f68653020170d3131303732303038343833345a180f32303636303432323038343833345a306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f686530819f300d06092a864886f70d010101050003818d003081890281810093bce2a30779500e3a3160ce5b557f3fa34df50df25ac1ae38c181c8ad94e4709d00afbc532d27ccfd4a92c8f1bd5b19c1f04f37b8230020035e33eb39de2d482ad4c043f251fb08007cb3eac4a348e140a817784195f0fbafc7480c90f76ef966d220abd9c4ab3d246276c98ce6d77a7fcc4f451ae89eb387d9bff521898d970203010001300d06092a864886f70d0101050500038181001ce4eb9f42d76dfc4e0f5da07bc3efae2cf98b47a39790d35407f3aeb6b554cadd65e84c7252046b3ab72b2dfc86f0892e28fee3e6e4e801093e3a4f29bc560762d33839ceb29385583ded64548f245977d61925543dda7ac3d34e8153a88f9846f446ff96d4877ad808280bbd7c43b9bf5feea3dd8d6bd179bc8cf29f949163"

    };
    // Each certificate is turned into hex with toCharsString() and lowercased before the
    // comparison below.
    final Signature[] signatures = getSignatures(context, kwaiPackageName);
    if (signatures == null || signatures.length == 0) {
      Logger.e("Kwai Open Sdk", "Get signature failed");
      return false;
    }

    // Every certificate is compared with every list entry, and the first match returns true. Their
    // order does not matter. For example, two certificates against this one-entry list take at
    // most two comparisons.
    for (int i = 0; i < signatures.length; i++) {
      for (String signature : KWAI_SIGNATURES) {
        if (signature.equals(signatures[i].toCharsString().toLowerCase())) {
          return true;
        }
      }
    }

    Logger.e("Kwai Open Sdk", "Signature check failed.");
    return false;
  }

  /**
   * The install check runs first, so the signature lookup only happens for an installed package.
   */
  public static boolean isKwaiAuthorized(Context context) {
    // Because && short-circuits, isKwaiSignatureValid never runs when isKwaiInstalled is false,
    // and false is returned at once.
    return isKwaiInstalled(context) && isKwaiSignatureValid(context);
  }
}
