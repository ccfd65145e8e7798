/*
 * Compresses the bitmap to JPEG off the main thread, sends it with the id as a URL-encoded form
 * POST, and returns the reply body as text, or null on any exception. onPostExecute then runs on
 * the main thread. A reply containing "subido" shows the saved toast and runs the callback if one
 * was given. Anything else, null included, shows the failure toast.
 */
package com.brarofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Uploads an APU image to b64.php: a POST with the JPEG as base64 and the APU id. The server then
 * serves it at /dev/imagenes/apus/apu&lt;id&gt;.jpg. intentoActividad, when given, runs after a
 * successful upload.
 */
public class SubirImagen extends AsyncTask<Void, Void, String> {
    private final String address;
    private final Context contexto;
    /**
     * May be null; a successful upload then only shows the toast.
     */
    private final IntentoActividad intentoActividad;
    private final int idApu;
    private final Bitmap imagen;

    SubirImagen(String address, Context contexto, IntentoActividad intentoActividad, int idApu, Bitmap imagen) {
        this.address = address;
        this.contexto = contexto;
        this.intentoActividad = intentoActividad;
        this.idApu = idApu;
        this.imagen = imagen;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            imagen.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // NO_WRAP keeps the base64 on one line. URL-encoding is still needed because base64
            // uses '+', '/' and '=', and an unencoded '+' would reach the server as a space.
            String cuerpo = "id_apu=" + idApu + "&imagen=" + URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "UTF-8");
            HttpURLConnection conexion = (HttpURLConnection) new URL(address).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conexion.getOutputStream()) {
                os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, so such replies end in the catch and
            // are reported as a failure.
            try (InputStream is = conexion.getInputStream()) {
                ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
                byte[] bloque = new byte[1024];
                for (int n; (n = is.read(bloque)) != -1; ) respuesta.write(bloque, 0, n);
                return respuesta.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String respuesta) {
        // This is a substring match: any reply text that contains "subido" counts as success.
        if (respuesta != null && respuesta.contains("subido")) {
            Toast.makeText(contexto, "Imagen guardada", Toast.LENGTH_SHORT).show();
            if (intentoActividad != null) intentoActividad.intento();
        } else {
            Toast.makeText(contexto, "No se pudo subir la imagen", Toast.LENGTH_SHORT).show();
        }
    }
}
