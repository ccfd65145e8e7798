package com.brarofen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * Dialog that shows a help page in a WebView; all state comes from the constructor, so a fragment
 * that the system recreates closes itself.
 */
public class CuadroAyuda extends CuadroBase {

    private final Context context;
    private final String titulo;
    private final String aceptar;
    private final String urlAyuda;
    private boolean abrirMultiplesUrl=false;

    CuadroAyuda(String titulo, String aceptar, String urlAyuda, Context context)
    {
        this.titulo=titulo;
        this.aceptar=aceptar;
        this.urlAyuda=urlAyuda;
        this.context=context;
        abrirMultiplesUrl =false;
    }

    /**
     * Used only by the system when it recreates the fragment; onCreate then closes it.
     */
    public CuadroAyuda()
    {
        this(null, null, null, null);
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads the flag only once.
     */
    void abrirMultiplesWebs()
    {
        abrirMultiplesUrl=true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View prompView = LayoutInflater.from(context).inflate(R.layout.dialog_ayuda, null);

        WebView webView=prompView.findViewById(R.id.web_ayuda);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.loadUrl(urlAyuda);

        // The page is loaded before these clients are attached, but loading runs asynchronously,
        // so links followed later still go through MyWebClient.
        if (abrirMultiplesUrl){
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new MyWebClient());
            webView.setWebChromeClient(new WebChromeClient());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setView(prompView);

        builder.setTitle(titulo).setPositiveButton(aceptar, (dialog, id) -> { });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    static class MyWebClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // getHost() returns null for URLs with no host, such as mailto: or tel: links; those
            // are loaded below like every other link.
            String host = Uri.parse(url).getHost();
            if (host != null && host.endsWith("google.com")){
                // Returning false lets the WebView load hosts ending in google.com by itself;
                // every other link is loaded explicitly below.
                return false;
            }
            // Otherwise load the link inside this WebView
            view.loadUrl(url);
            return true;
        }
    }
}
