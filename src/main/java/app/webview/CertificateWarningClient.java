/*
 * Handles WebView TLS certificate errors by asking the user in a dialog whether to continue, keyed
 * on the failing host plus the Base64 form of the shown certificate. Accepted keys are stored
 * through ApiKeyProvider, so a later error with the same host and certificate proceeds without
 * asking again.
 */
package app.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.cache.ApiKeyProvider;

public abstract class CertificateWarningClient extends WebViewClient {

    /**
     * Used both to build the dialog and to reach the ApiKeyProvider instance, so it must be set
     * before any error arrives.
     */
    Context context;

    public CertificateWarningClient(Context ctx){
        super();
        context = ctx;
    }

    /**
     * Asks the user whether to continue on an invalid certificate, unless this host's certificate
     * was already accepted before.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
        // Any exception from building the key, the lookup or the dialog is caught and ignored
        // here.
        try{
            // The choice covers the host and the certificate the user was shown, not later errors.
            final String certificate = error == null ? "" : Uri.parse(error.getUrl()).getHost() + " "
                    + Base64.encodeToString(SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate"), Base64.NO_WRAP);
            if (!ApiKeyProvider.getInstance(context).isInvalidCertificateAllowed(certificate)) {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setMessage("Web certificate is not valid, do you want to continue?");
                b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            // The key is stored before proceeding, so the next error for this host
                            // and certificate takes the silent branch below.
                            ApiKeyProvider.getInstance(context).allowInvalidCertificate(certificate);
                            if (sslHandler!=null) sslHandler.proceed();
                        }catch(Exception ex){
                        }
                    } });
                b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling tells the WebView not to load the page, and nothing is
                        // stored, so the same error asks again.
                        if (sslHandler!=null) sslHandler.cancel();
                    } });
                b.create().show();
            } else {
                // A key accepted earlier proceeds at once, without showing the dialog.
                sslHandler.proceed();
            }
        }catch(Exception ex){}
    }
}
