/*
 * Builds one table row that shows a fixed project icon beside a white text cell, which lists a
 * file name and its description with bold labels. The constructor only creates the two child
 * views. armarEtiqueta sets the row and cell layouts, the styles, the text spans and the icon,
 * then adds both children, so the row is empty until it runs. setTamanoTexto touches only the text
 * cell and works before or after armarEtiqueta.
 */
package com.brarofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

public class TablaGestorArchivos extends TableRow {
    private final ImageView imagenEtiqueta;
    private final TextView descripcionEtiqueta;
    private final Context contexto;

    public TablaGestorArchivos(Context context){
        super(context);
        contexto = context;
        imagenEtiqueta = new ImageView(context);
        descripcionEtiqueta = new TextView(context);
    }
    public void armarEtiqueta(String nombreArchivo, String descripcion){
        TableRow.LayoutParams layoutCelda = new TableRow.LayoutParams(
                                                TableRow.LayoutParams.MATCH_PARENT,
                                                TableRow.LayoutParams.WRAP_CONTENT);


        // The row fills its parent's width and its height wraps the taller of its two cells.
        setLayoutParams(layoutCelda);

        // The variable is reused: each new params object replaces the earlier one, and views
        // already given params keep their own.
        layoutCelda = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        layoutCelda.setMargins(0,10,0,0);
        descripcionEtiqueta.setLayoutParams(layoutCelda);
        descripcionEtiqueta.setPadding(10, 10, 10, 10);
        descripcionEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));

        SpannableString textoTemp = new SpannableString("Archivo: "+
                nombreArchivo+System.getProperty("line.separator")+
                "Descripcion: "+descripcion);
        // Negrita en las etiquetas "Archivo:" y "Descripcion:"
        StyleSpan boldSpam = new StyleSpan(Typeface.BOLD);
        StyleSpan boldSpam2 = new StyleSpan(Typeface.BOLD);
        // Bold span covers indices 0..7 of "Archivo: ", i.e. the label "Archivo:" without its
        // trailing space; it is fixed because the prefix text is a literal.
        textoTemp.setSpan(boldSpam,0,8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Bold label "Descripcion:" starts after "Archivo: " (9 chars), the name and a
        // one-character line separator ("\n" on Android), and runs 12 characters; for the name
        // "plan" (length 4) the span covers 14 to 26.
        textoTemp.setSpan(boldSpam2,10+nombreArchivo.length(),22+nombreArchivo.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        descripcionEtiqueta.setText(textoTemp);

        descripcionEtiqueta.setGravity(Gravity.CENTER_VERTICAL);


        // Sizes given to LayoutParams are raw pixels, so the icon cell is 200 by 300 px on every
        // screen density.
        layoutCelda = new TableRow.LayoutParams(200,300);
        layoutCelda.setMargins(10,10,0,0);
        imagenEtiqueta.setLayoutParams(layoutCelda);
        imagenEtiqueta.setBackgroundColor(Color.rgb(255, 255, 255));
        imagenEtiqueta.setPadding(10, 10, 10, 10);
        // A null theme resolves the drawable without theme attributes.
        Drawable tempImage = contexto.getResources().getDrawable(
                                                    R.drawable.ic_proyecto_24dp,
                                                    null);
        imagenEtiqueta.setImageDrawable(tempImage);
        // Order of addView sets the column order: icon first, text second. Calling armarEtiqueta
        // twice would throw, since the same child views already have a parent.
        addView(imagenEtiqueta);
        addView(descripcionEtiqueta);
    }
    public void setTamanoTexto(float tamanoTexto){
        // COMPLEX_UNIT_SP makes the size follow the user's font-scale setting.
        descripcionEtiqueta.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanoTexto);
    }
}
