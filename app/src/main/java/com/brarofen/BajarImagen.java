/*
 * Downloads an image from a URL on a background thread. It shows the image either in an ImageView
 * with rounded corners or as a RadioButton's button drawable scaled to 100x100 pixels. The
 * constructor used decides which of the two flags is true, and onPostExecute reads them to pick
 * the target. A failed read or a null decode falls back to the defaultimg resource.
 */
package com.brarofen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BajarImagen extends AsyncTask<Void, Void, Drawable> {

    private URL url;
    private final String address;
    private ImageView cuadroImagen;
    private RadioButton radioButton;
    private final Resources rs;
    /**
     * Each constructor sets exactly one of these two flags to true.
     */
    boolean bajarParaRadioBtn = false;
    boolean bajarParaImgView = false;

    BajarImagen(String address, ImageView imgView, Resources rs){
        this.address = address;
        this.cuadroImagen = imgView;
        this.rs = rs;
        bajarParaRadioBtn = false;
        bajarParaImgView = true;
    }

    /**
     * Shows the img_vacia placeholder on the button at once, until the download completes. The
     * cast requires that resource to be a bitmap.
     */
    BajarImagen(String address, RadioButton radioButton, Resources rs){
        this.address = address;

        radioButton.setButtonDrawable(null);
        this.radioButton = radioButton;
        Drawable d = rs.getDrawable(R.drawable.img_vacia, null);
        Bitmap bitmap = ((BitmapDrawable)d).getBitmap();

        Drawable result = new BitmapDrawable(rs, bitmap);

        radioButton.setButtonDrawable(result);
        this.rs = rs;
        bajarParaRadioBtn = true;
        bajarParaImgView = false;
    }

    @Override
    protected void onPreExecute() {
        // Cleared before each run; doInBackground sets it from address.
        url = null;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        try {
            url = new URL(address);
            InputStream is = (InputStream) url.getContent();
            // createFromStream returns null when the data cannot be decoded, and onPostExecute
            // replaces that null.
            Drawable imgArr = Drawable.createFromStream(is, "src name");
            is.close();
            return imgArr;
        } catch (IOException e) {
            Resources.Theme theme = rs.newTheme();
            return rs.getDrawable(R.drawable.defaultimg, theme);
        }
    }

    @Override
    protected void onPostExecute(Drawable d) {
        Resources.Theme theme = rs.newTheme();
        if(d == null){
            d = rs.getDrawable(R.drawable.defaultimg, theme);
        }
        if(bajarParaImgView) {
            cuadroImagen.setImageDrawable(d);
            // Reads the bitmap back from the view, so the drawable must be a BitmapDrawable.
            Bitmap original =  ((BitmapDrawable)cuadroImagen.getDrawable()).getBitmap();
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(rs, original);

            // The radius is measured in the bitmap's own pixels.
            roundedDrawable.setCornerRadius(25f);
            cuadroImagen.setImageDrawable(roundedDrawable);
        }
        if(bajarParaRadioBtn){
            // escala la imagen a 100x100 para el boton
            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int xBounding = 100;
            int yBounding = 100;

            // Each axis is scaled on its own, so the aspect ratio is not kept. For example,
            // 400x200 gives scales of 0.25 and 0.5, and both produce 100 pixels.
            float xScale = (float) xBounding / width;
            float yScale = (float) yBounding / height;

            Matrix matrix = new Matrix();
            matrix.postScale(xScale, yScale);

            // Passing true applies filtering so the resized image is smoothed.
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            width = scaledBitmap.getWidth(); // re-use
            height = scaledBitmap.getHeight(); // re-use

            Drawable result = new BitmapDrawable(rs,        scaledBitmap);
            radioButton.setButtonDrawable(result);
        }
    }
}
