/*
 * Robolectric tests of how CertificateWarningClient answers a WebView SSL error. It shows a yes/no
 * dialog and proceeds or cancels through the SslErrorHandler. After a yes it records in
 * ApiKeyProvider that an invalid certificate is allowed, so later errors on the same host proceed
 * with no dialog. Each test calls onReceivedSslError through receiveError, idles the main looper
 * and clicks the dialog's buttons.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import app.cache.ApiKeyProvider;

@RunWith(RobolectricTestRunner.class)
public class CertificateWarningClientTest {

    /** Records what the client decided. */
    static class Handler extends SslErrorHandler {
        /**
         * Set only by the client's decision. Both flags stay false while a dialog still waits for
         * an answer.
         */
        boolean proceeded;
        boolean cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private AppCompatActivity activity;
    private WebView webView;
    private CertificateWarningClient client;

    @Before
    public void setUp() throws Exception {
        // ApiKeyProvider's static instance is cleared by reflection because statics outlive a
        // single Robolectric test. Otherwise an acceptance stored by one test would make the next
        // one proceed without a dialog.
        Field instance = ApiKeyProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        // Gives the activity the app theme before the client and its dialog use it.
        activity.setTheme(R.style.AppTheme);
        webView = new WebView(activity);
        // An anonymous subclass with no overrides, so the client's own onReceivedSslError is what
        // runs.
        client = new CertificateWarningClient(activity) {
        };
        webView.setWebViewClient(client);
    }

    private AlertDialog receiveError(Handler handler) {
        // Passes a null SslError: these tests check the dialog and the stored answer, not the
        // host.
        return receiveError(handler, null);
    }

    private AlertDialog receiveError(Handler handler, SslError error) {
        // Clearing earlier dialogs first makes getLatestDialog return null when this error shows
        // none. That is how the tests detect a remembered acceptance.
        ShadowDialog.reset();
        client.onReceivedSslError(webView, handler, error);
        // Runs anything the client posted to the main thread before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesProceedsAndIsRememberedSoTheNextErrorProceedsWithoutAsking() {
        Handler first = new Handler();
        AlertDialog dialog = receiveError(first);
        assertTrue(dialog.isShowing());
        assertEquals("Web certificate is not valid, do you want to continue?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Idling after the click lets posted work finish before the handler and the stored flag
        // are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.proceeded);
        assertTrue(ApiKeyProvider.getInstance(activity).isInvalidCertificateAllowed());

        ShadowDialog.reset();
        Handler second = new Handler();
        // No dialog appears this time: the stored acceptance alone makes the client call proceed.
        assertNull(receiveError(second));
        assertTrue(second.proceeded);
    }

    @Test
    public void noCancelsAndRemembersNothing() {
        Handler handler = new Handler();
        AlertDialog dialog = receiveError(handler);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.cancelled);
        assertFalse(handler.proceeded);
        // A no must leave the stored flag false, so the next error asks again.
        assertFalse(ApiKeyProvider.getInstance(activity).isInvalidCertificateAllowed());
    }

    /** A self-signed certificate for example.test. */
    private static final String CERTIFICATE = "MIIBhDCCASmgAwIBAgIUU+063jHuQ62269+TQFCivFpOPFYwCgYIKoZIzj0EAwIw"
            + "FzEVMBMGA1UEAwwMZXhhbXBsZS50ZXN0MB4XDTI2MTIxNjAxNDIyNloXDTM2MTIxMzAxNDIyNlowFzEVMBMGA1UEAwwMZXhhbXBsZS50ZXN0MFkwEwYHKoZIzj0CAQYI"
            + "KoZIzj0DAQcDQgAEhZNHGi2GEZjvyC9DWnBi6IEloy9qFENpE6Jp6WO0/cVQxep1PV0df9d9WVEpZKJYBsQWrEP8hiPpXuFQtkcmB6NTMFEwHQYDVR0OBBYEFCfP9bW1"
            + "xz8RZIBooho6twVjPHX2MB8GA1UdIwQYMBaAFCfP9bW1xz8RZIBooho6twVjPHX2MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAPPmBSGw8N6y9Y/x"
            + "pXeJMEyRpJkvRYPEhvie14V0ewKJAiEA1Eqe42gm9tg2eyMfGuPLgtXiMLgzD8oyZWV+aJpkQ8o=";

    private static SslError untrusted(String url) throws Exception {
        // Every call parses the same certificate, so consecutive errors differ only in their URL.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), url);
    }

    @Test
    public void yesCoversOnlyTheHostAndCertificateThatWereAccepted() throws Exception {
        Handler first = new Handler();
        receiveError(first, untrusted("https://example.test/")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.proceeded);

        Handler again = new Handler();
        // A different path on the accepted host proceeds without a dialog.
        assertNull(receiveError(again, untrusted("https://example.test/other")));
        assertTrue(again.proceeded);

        Handler otherHost = new Handler();
        // The same certificate on another host still shows a dialog, and nothing proceeds while it
        // goes unanswered.
        assertNotNull("another host asks again", receiveError(otherHost, untrusted("https://other.test/")));
        assertFalse(otherHost.proceeded);
    }
}
