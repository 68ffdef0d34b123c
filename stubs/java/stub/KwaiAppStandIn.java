/*
 * Stand-in for the Kwai app (a host program), for Robolectric runs only: installs package
 * com.smile.gifmaker with the meta-data and the certificate the SDK checks, takes the
 * kwai://authorization intent the SDK starts, gets a one-time code from the stub server and
 * answers as the app does, by starting the caller's result handler, as its calling package, with
 * the answer's bundle keys.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class KwaiAppStandIn {
    public static final String PACKAGE = "com.smile.gifmaker";
    /** The answer codes: 1 authorized, -1 left without answering, anything else refused. */
    public static final int AUTHORIZED = 1;
    public static final int CANCELED = -1;
    public static final int REFUSED = 100201000;

    /** The Kwai app's certificate, as the SDK's signature check lists it. */
    private static final String CERTIFICATE =
            "3082024f308201b8a00302010202044e269662300d06092a864886f70d0101050500306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f68653020170d3131303732303038343833345a180f32303636303432323038343833345a306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f686530819f300d06092a864886f70d010101050003818d003081890281810093bce2a30779500e3a3160ce5b557f3fa34df50df25ac1ae38c181c8ad94e4709d00afbc532d27ccfd4a92c8f1bd5b19c1f04f37b8230020035e33eb39de2d482ad4c043f251fb08007cb3eac4a348e140a817784195f0fbafc7480c90f76ef966d220abd9c4ab3d246276c98ce6d77a7fcc4f451ae89eb387d9bff521898d970203010001300d06092a864886f70d0101050500038181001ce4eb9f42d76dfc4e0f5da07bc3efae2cf98b47a39790d35407f3aeb6b554cadd65e84c7252046b3ab72b2dfc86f0892e28fee3e6e4e801093e3a4f29bc560762d33839ceb29385583ded64548f245977d61925543dda7ac3d34e8153a88f9846f446ff96d4877ad808280bbd7c43b9bf5feea3dd8d6bd179bc8cf29f949163";

    public static void install(Application app) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = PACKAGE;
        applicationInfo.metaData = new Bundle();
        applicationInfo.metaData.putInt("authorizationSdkVersionNumber", 2);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * Takes the authorization request the caller started last and answers it; returns the
     * request, or null when there was none.
     */
    public static Intent answerNext(Activity caller, int answer) throws Exception {
        ShadowActivity shadow = shadowOf(caller);
        Intent request = shadow.getNextStartedActivity();
        if (request == null || request.getData() == null || !"kwai://authorization".equals(request.getDataString())) {
            return null;
        }
        String callingPackage = request.getStringExtra("kwai_request_calling_package");
        String handler = request.getStringExtra("kwai_request_callback_activity");
        if (handler == null) {
            handler = callingPackage + ".kwai.KwaiHandlerActivity";
        }
        Intent reply = new Intent();
        reply.setClassName(callingPackage, handler);
        reply.putExtra("kwai_command", request.getStringExtra("kwai_command"));
        reply.putExtra("kwai_state", request.getStringExtra("kwai_state"));
        reply.putExtra("kwai_response_error_code", answer);
        if (answer == AUTHORIZED) {
            reply.putExtra("kwai_response_code", StubServer.start().issueCode());
        } else if (answer != CANCELED) {
            reply.putExtra("kwai_response_error_msg", "authorization refused");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> handlerClass = (Class<? extends Activity>) Class.forName(handler);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(handlerClass, reply);
        shadowOf(controller.get()).setCallingPackage(PACKAGE);
        controller.create();
        return request;
    }
}
