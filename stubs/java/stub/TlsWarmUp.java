/*
 * Test-run listener (surefire), part of the stand-ins: initializes the JDK's TLS classes before
 * Robolectric puts Conscrypt first among the security providers. Inside the sandbox their first
 * initialization fails (Conscrypt rejects the JDK's binary-field curves), which would leave the
 * stub server's :443 unable to shake hands.
 */
package stub;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class TlsWarmUp extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, null, null);
        context.getSocketFactory().createSocket().close();
    }
}
