/*
 * Shows a single URL in a WebView with JavaScript enabled, under a toolbar that shows the profile
 * name and a logout button only when the shared VariablesGlobales reports a connection. The caller
 * passes the URL in URL_BUNDLE and a flag in ABRIR_MULTIPLES_URL. When the flag is true,
 * MyWebClient keeps links inside the view but sends checkout links to an external app. Logout
 * returns to MainActivity.
 */
package com.brarofen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

public class UrlViewer extends AppCompatActivity {
    static final String URL_BUNDLE = "url_emviado";
    static final String ABRIR_MULTIPLES_URL = "abrir_multiples_url";
    boolean abrirMultiplesUrl = false;
    Toolbar toolbar;
    ImageButton btnCerrarSecion;
    TextView tvToolbar;
    WebView webDefault;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_viewer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        btnCerrarSecion = findViewById(R.id.ibtn_cerrar_secion);
        tvToolbar = findViewById(R.id.tv_nombre_perfil);
        // The cast requires the manifest to declare VariablesGlobales as the application class;
        // otherwise it throws ClassCastException.
        VariablesGlobales variablesGlobales  = ((VariablesGlobales) this.getApplication());
        if(variablesGlobales.isConectado()){
            btnCerrarSecion.setVisibility(View.VISIBLE);
            tvToolbar.setText(VariablesGlobales.nombrePerfil);
            tvToolbar.setVisibility(View.VISIBLE);
        }else{
            btnCerrarSecion.setVisibility(View.GONE);
            tvToolbar.setVisibility(View.GONE);
        }
        // Both reads need intent extras; without them requireNonNull throws and the activity fails
        // to start.
        String url_visualizar = Objects.requireNonNull(getIntent().getExtras()).
                getString(URL_BUNDLE);
        abrirMultiplesUrl = Objects.requireNonNull(getIntent().getExtras()).
                getBoolean(ABRIR_MULTIPLES_URL);
        webDefault = findViewById(R.id.url_view_dinamico);
        webDefault.getSettings().setJavaScriptEnabled(true);
        webDefault.getSettings().setLoadsImagesAutomatically(true);
        webDefault.loadUrl(url_visualizar);
        if(abrirMultiplesUrl) {
            webDefault.setWebViewClient(new MyWebClient());
            webDefault.setWebChromeClient(new WebChromeClient());
        }
        btnCerrarSecion.setOnClickListener(v -> {
            Intent intent = new Intent().setClass(UrlViewer.this, MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP
            // hands it the intent instead of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }
    class MyWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a substring test anywhere in the URL; a match opens it through ACTION_VIEW
            // in whichever app handles it.
            if(url.contains("checkout.paguelofacil")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }else{
                view.loadUrl(url);
            }
            // The method returns true on both paths, so the WebView never navigates on its own;
            // other links load through view.loadUrl.
            return true;
        }
    }
}
