package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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

import java.lang.reflect.Field;

import app.cache.ApiKeyProvider;

@RunWith(RobolectricTestRunner.class)
public class CertificateWarningClientTest {

    /** Records what the client decided. */
    static class Handler extends SslErrorHandler {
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
        Field instance = ApiKeyProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        webView = new WebView(activity);
        client = new CertificateWarningClient(activity) {
        };
        webView.setWebViewClient(client);
    }

    private AlertDialog receiveError(Handler handler) {
        client.onReceivedSslError(webView, handler, null);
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

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.proceeded);
        assertTrue(ApiKeyProvider.getInstance(activity).isInvalidCertificateAllowed());

        ShadowDialog.reset();
        Handler second = new Handler();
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
        assertFalse(ApiKeyProvider.getInstance(activity).isInvalidCertificateAllowed());
    }
}
