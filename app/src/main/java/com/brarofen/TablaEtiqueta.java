/*
 * Builds one table row from an image view, a description and, optionally, a quantity field and a
 * unit label. The constructor creates all four views, but each only appears once one of the two
 * builders adds it. armarTablaVert adds the image and description; armarTablaElegirActividad adds
 * quantity, unit, image and description, in that order. Both builders give the image address and
 * image view to BajarImagen and start it. cancelarHilo cancels that download, so it needs a
 * builder to have run first. ajustarTexto resizes the text views.
 */
package com.brarofen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TablaEtiqueta extends TableRow{
    /*
     * tipo TableRow
     * esta clase establece un objeto Table provisto de una etiqueta con una imagen y dos descripciones
     * */
    private ImageView imagenEtiqueta;
    /**
     * unidadEtiqueta and cantidad are created for every row but stay out of the layout unless
     * armarTablaElegirActividad runs.
     */
    private TextView descripcionEtiqueta, unidadEtiqueta;
    private EditText cantidad;
    /**
     * A scratch value reused for each child's layout parameters. Each child gets its own new
     * instance, so later changes do not affect earlier children.
     */
    private LayoutParams layoutCelda ;

    private BajarImagen bajarImagen;
    /**
     * Kept only so it can be passed to BajarImagen.
     */
    private Resources rs;

    public TablaEtiqueta(Context context) {
        super(context);
        imagenEtiqueta = new ImageView(context);
        descripcionEtiqueta = new TextView(context);
        cantidad = new EditText(context);
        unidadEtiqueta = new TextView(context);
        rs = context.getResources();
    }



    /**
     * Builds the image-plus-description row. Each builder adds views to the row, so it must be
     * called once per row. Adding the same view twice throws, because a view can have only one
     * parent.
     */
    public void armarTablaVert(String address,
                               String descripcion) {
         /*
        * pre: recibe el address y una descripcion
        * para construir la hilera, se utiliza la clase BajarImagen
        */
        setLayoutParams(layoutCelda = new LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        // The description fills the rest of the row and gets a 10 px top margin. All sizes,
        // margins and paddings set here are raw pixels, not dp.
        layoutCelda = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutCelda.setMargins(0, 10, 0, 0);
        descripcionEtiqueta.setLayoutParams(layoutCelda);
        descripcionEtiqueta.setPadding(10, 10, 10, 10);
        descripcionEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));

        // The image is fixed at 200 by 200 pixels whatever the screen density, so it looks smaller
        // on denser screens.
        layoutCelda = new LayoutParams(200, 200);
        layoutCelda.setMargins(10, 10, 0, 0);
        imagenEtiqueta.setLayoutParams(layoutCelda);
        imagenEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));
        imagenEtiqueta.setPadding(10, 10, 10, 10);
        // The download starts before the views are added. The row is built without waiting for the
        // image.
        bajarImagen = new BajarImagen(address, imagenEtiqueta, rs);
        bajarImagen.execute();
        descripcionEtiqueta.setText(descripcion);
        addView(imagenEtiqueta); //la imagen
        addView(descripcionEtiqueta);
    }

    /**
     * Sizes are in sp, so they follow the user's font scale. The quantity and unit views are
     * resized even when this row does not show them.
     */
    public void ajustarTexto(float tamanoTexto){
        descripcionEtiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanoTexto);
        descripcionEtiqueta.setGravity(Gravity.CENTER_VERTICAL);
        cantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanoTexto);
        cantidad.setGravity(Gravity.CENTER_VERTICAL);
        unidadEtiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanoTexto);
        unidadEtiqueta.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Builds the selection row. From left to right it adds the quantity field, the unit label, the
     * image and the description.
     */
    public void armarTablaElegirActividad(String address,
                                          String descripcion,
                                          String unidad){
        /*
         * pre: recibe el address, una descripcion y un texto indicando la
         * unidad de medida
         */
        setLayoutParams(layoutCelda = new LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

        // The description is fixed at 500 px wide. Longer text wraps onto more lines instead of
        // widening the row.
        layoutCelda = new LayoutParams(500, LayoutParams.WRAP_CONTENT);
        layoutCelda.setMargins(0, 10, 0, 0);
        descripcionEtiqueta.setLayoutParams(layoutCelda);
        descripcionEtiqueta.setPadding(10, 10, 10, 10);
        descripcionEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));

        layoutCelda = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutCelda.setMargins(10, 10, 0, 0);
        layoutCelda.gravity = Gravity.CENTER_VERTICAL;
        cantidad.setLayoutParams(layoutCelda);
        cantidad.setMinWidth(25);
        cantidad.setPadding(10, 10, 10, 10);
        cantidad.setBackgroundColor(Color.rgb(202, 236, 244));
        // The quantity starts at "0". The input type allows digits with a decimal point, but the
        // keyboard offers no minus sign.
        cantidad.setText("0");
        cantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        layoutCelda = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutCelda.setMargins(10, 10, 0, 0);
        unidadEtiqueta.setLayoutParams(layoutCelda);
        unidadEtiqueta.setMinWidth(25);
        unidadEtiqueta.setPadding(10, 10, 10, 10);
        unidadEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));
        unidadEtiqueta.setText(unidad);

        layoutCelda = new LayoutParams(200, 200);
        layoutCelda.setMargins(10, 10, 0, 0);
        imagenEtiqueta.setLayoutParams(layoutCelda);
        imagenEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));
        imagenEtiqueta.setPadding(10, 10, 10, 10);
        bajarImagen = new BajarImagen(address, imagenEtiqueta, rs);
        bajarImagen.execute();

        descripcionEtiqueta.setText(descripcion);

        addView(cantidad);
        addView(unidadEtiqueta);
        addView(imagenEtiqueta);
        addView(descripcionEtiqueta);

        // Sets 20 sp on all text views. A later ajustarTexto call would override it.
        ajustarTexto(20);
    }

    public void cancelarHilo(){
        // bajarImagen is assigned only by a builder, so calling this on an unbuilt row throws a
        // NullPointerException.
        bajarImagen.cancel(true);
    }
}
