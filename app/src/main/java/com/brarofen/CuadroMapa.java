/*
 * Builds an Android table that lists the points of a Lienzo.Mapa and lets the user add new ones.
 * generarCuadro clears the table and, when the map has points, creates a header row with the map
 * name, one row per point with its coordinates and two check boxes, and a last row with two
 * buttons and two text fields. That last row's buttons parse the fields, add the point to the
 * shared mapa, redraw the view with id lienzo and call generarCuadro again, so the table is
 * rebuilt from the map after every addition. Rows reach the outer mapa, pixeles and generarCuadro
 * directly because FilaCuadro is an inner class.
 */
package com.brarofen;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CuadroMapa extends TableLayout {
    private Context contexto;
    /**
     * Rows of the last build in display order: header, one per point, then the input row; replaced
     * only when a build finds points in the map.
     */
    private List<FilaCuadro> filasCuadro;
    /**
     * Map the table is built from; rows read it and add points to it, so it must be set by
     * insertMapa or generarCuadro before mapaValido or a button press.
     */
    private Lienzo.Mapa mapa;

    /**
     * Converts dp to pixels with the display density and drops any fraction in the int cast: at
     * density 2.0, 50 dp gives 100 px; at 1.5, 1 dp gives 1.5, so 1 px.
     */
    public int pixeles(int dp, Context contexto){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, contexto.getResources().getDisplayMetrics());
    }

    public CuadroMapa(Context context) {
        super(context);
        contexto = context;
        // The gray shows through the 1 dp margins that rows leave around their white cells, which
        // draws the grid lines between cells.
        this.setBackgroundColor(context.getResources().getColor(R.color.gris));
    }

    /**
     * Only stores the map; the rows on screen stay as they are until generarCuadro runs.
     */
    public void insertMapa(Lienzo.Mapa mapa){
        this.mapa = mapa;
    }

    public void generarCuadro(Lienzo.Mapa mapa){
        // Old rows are cleared first, so with an empty map the table is left blank, without even
        // the row for adding points.
        removeAllViews();
        insertMapa(mapa);
        if (mapaValido()){
            this.filasCuadro = new ArrayList<FilaCuadro>();
            FilaCuadro filaTemp;
            filaTemp = new FilaCuadro(contexto);
            filaTemp.construirEncabezado(mapa.getNombreMapa());
            filasCuadro.add(filaTemp);
            // Row labels count from 1: with three points the table gets five rows, the header, Pto
            // 1 to Pto 3, and the input row.
            for (int i = 0; i < mapa.puntos.size() ; i++){
                filaTemp = new FilaCuadro(contexto);
                filaTemp.construirContenido(mapa.puntos.get(i).getPosX(), mapa.puntos.get(i).getPosY(), i+1);
                filasCuadro.add(filaTemp);
            }
            filaTemp = new FilaCuadro(contexto);
            filaTemp.construirFinal();
            filasCuadro.add(filaTemp);

            // Rows are attached only after all are built, in list order, which is their order top
            // to bottom.
            for (int i = 0; i<filasCuadro.size(); i++){
                this.addView(filasCuadro.get(i));
            }
        }
    }

    /**
     * True when the map has at least one point; it reads the stored mapa, so that field must
     * already be set.
     */
    public boolean mapaValido(){
        return !mapa.puntos.isEmpty();
    }


    /**
     * Each row is filled by one construir call; every construir method starts with removeAllViews
     * and creates fresh cells, so a second call on the same row replaces the first.
     */
    class FilaCuadro extends TableRow {
        Context contexto;
        TableRow.LayoutParams layoutCelda;

        // ENCABEZADO
        TextView tvTituloMapa, posxMapa, posYMapa;
        ImageView imgVConfinado;
        /**
         * Margins in pixels for start, top, end and bottom, recomputed before each setMargins call
         * and used only as temporaries.
         */
        int margenE, margenS, margenTop, margenB;

        // CONTENIDO
        TextView tvNombrePunto, tvPosXi, tvPosYi;
        CheckBox chkIsSelectec, chkIsRestrictec;

        // FINAL
        ImageButton btnAgregarPunto;
        ImageButton btnInsertarPunto;
        EditText etNvaPosX, etNvaPosY;
        /**
         * Single margin in pixels, also reused by the header and content builders for their even
         * margins.
         */
        int margen;


        /**
         * nombre becomes the title cell's text; the other header cells are the fixed labels Xi and
         * Yi and the icon button.
         */
        public void construirEncabezado(String nombre){
            removeAllViews();

            tvTituloMapa = new TextView(contexto);
            posxMapa = new TextView(contexto);
            posYMapa = new TextView(contexto);
            imgVConfinado = new ImageButton(contexto);

            // Width 0 with a weight lets the weights share the row's width: the title has 2
            // against 1 for each of the other three cells, so it asks for two fifths.
            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.weight = 2;
            margen = pixeles(1, contexto);
            layoutCelda.setMargins(margen,margen,margen,margen);
            tvTituloMapa.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            tvTituloMapa.setLayoutParams(layoutCelda);
            tvTituloMapa.setGravity(Gravity.CENTER_VERTICAL);
            tvTituloMapa.setText(nombre);
            tvTituloMapa.setBackgroundColor(contexto.getResources().getColor(R.color.white));

            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.weight = 1;
            margen = pixeles(1, contexto);
            layoutCelda.setMargins(margen,margen,margen,margen);
            posxMapa.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            posxMapa.setLayoutParams(layoutCelda);
            posxMapa.setGravity(Gravity.CENTER);
            posxMapa.setBackgroundColor(contexto.getResources().getColor(R.color.white));
            posxMapa.setText("Xi");

            posYMapa.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            // Reuses the Xi cell's LayoutParams object, so any change to it affects both
            // coordinate headers.
            posYMapa.setLayoutParams(layoutCelda);
            posYMapa.setGravity(Gravity.CENTER);
            posYMapa.setText("Yi");
            posYMapa.setBackgroundColor(contexto.getResources().getColor(R.color.white));

            // The icon cell gets a fixed 40 dp height instead of matching the row, and no end
            // margin.
            layoutCelda = new TableRow.LayoutParams(0, pixeles(40, contexto));
            layoutCelda.weight = 1;
            layoutCelda.gravity = Gravity.CENTER;
            margenS = pixeles(1, contexto);
            margenTop = pixeles(1, contexto);
            margenE = 0;
            margenB = pixeles(1, contexto);
            layoutCelda.setMargins(margenS, margenTop, margenE, margenB);
            imgVConfinado.setLayoutParams(layoutCelda);
            imgVConfinado.setImageResource(R.drawable.ic_confinar_24dp);

            this.addView(tvTituloMapa);
            this.addView(posxMapa);
            this.addView(posYMapa);
            this.addView(imgVConfinado);
        }

        public void construirContenido(float xi, float yi, int posicion){
            removeAllViews();
            tvPosXi = new TextView(contexto);
            tvPosYi = new TextView(contexto);
            tvNombrePunto = new TextView(contexto);
            chkIsSelectec = new CheckBox(contexto);
            chkIsRestrictec = new CheckBox(contexto);

            // Five cells of weight 1, so each asks for a fifth of the row; the check boxes get a
            // fixed 50 dp height while the text cells match the row.
            layoutCelda = new TableRow.LayoutParams(0, pixeles(50, contexto));
            margen = pixeles(1, contexto);
            layoutCelda.setMargins(margen,margen,0,margen);
            layoutCelda.weight = 1;
            chkIsSelectec.setLayoutParams(layoutCelda);
            chkIsSelectec.setBackgroundColor(contexto.getResources().getColor(R.color.white));

            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.weight = 1;
            margenS = 0;
            margenTop = pixeles(1, contexto);
            margenE = pixeles(2, contexto);
            margenB = pixeles(1, contexto);
            layoutCelda.setMargins(margenS, margenTop, margenE, margenB);
            tvNombrePunto.setLayoutParams(layoutCelda);
            tvNombrePunto.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvNombrePunto.setGravity(Gravity.CENTER);
            tvNombrePunto.setBackgroundColor(contexto.getResources().getColor(R.color.white));
            // posicion is 1-based, so the first point reads Pto 1.
            tvNombrePunto.setText("Pto " + posicion);

            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.weight = 1;
            margenS = pixeles(1, contexto);
            margenTop = pixeles(1, contexto);
            margenE = pixeles(0, contexto);
            margenB = pixeles(1, contexto);
            layoutCelda.setMargins(margenS, margenTop, margenE, margenB);
            tvPosXi.setLayoutParams(layoutCelda);
            tvPosXi.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvPosXi.setGravity(Gravity.CENTER);
            tvPosXi.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvPosXi.setBackgroundColor(contexto.getResources().getColor(R.color.white));
            // String.valueOf on a float keeps a decimal part: 2f shows as 2.0 and 3.5f as 3.5.
            tvPosXi.setText(String.valueOf(xi));

            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.weight = 1;
            margenS = pixeles(2, contexto);
            margenTop = pixeles(1, contexto);
            margenE = pixeles(0, contexto);
            margenB = pixeles(1, contexto);
            layoutCelda.setMargins(margenS, margenTop, margenE, margenB);
            tvPosYi.setLayoutParams(layoutCelda);
            tvPosYi.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvPosYi.setGravity(Gravity.CENTER);
            tvPosYi.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            tvPosYi.setBackgroundColor(contexto.getResources().getColor(R.color.white));
            tvPosYi.setText(String.valueOf(yi));

            layoutCelda = new TableRow.LayoutParams(0, pixeles(50, contexto));
            margenS = pixeles(2, contexto);
            margenTop = pixeles(1, contexto);
            margenE = pixeles(0, contexto);
            margenB = pixeles(1, contexto);
            layoutCelda.setMargins(margenS, margenTop, margenE, margenB);
            layoutCelda.weight = 1;
            chkIsRestrictec.setLayoutParams(layoutCelda);
            chkIsRestrictec.setBackgroundColor(contexto.getResources().getColor(R.color.white));

            this.addView(chkIsSelectec);
            this.addView(tvNombrePunto);
            this.addView(tvPosXi);
            this.addView(tvPosYi);
            this.addView(chkIsRestrictec);
        }

        public void construirFinal(){
            removeAllViews();
            btnAgregarPunto = new ImageButton(contexto);
            btnInsertarPunto = new ImageButton(contexto);
            etNvaPosX = new EditText(contexto);
            etNvaPosY = new EditText(contexto);

            margen = pixeles(1, contexto);

            // Both buttons share this 50 dp LayoutParams with weight 2 and both fields share the
            // next one with weight 3, so out of a total weight of 10 each button asks for a fifth
            // and each field for three tenths.
            layoutCelda = new TableRow.LayoutParams(0, pixeles(50, contexto));
            layoutCelda.setMargins(margen,margen,margen,margen);
            layoutCelda.weight = 2;
            btnAgregarPunto.setLayoutParams(layoutCelda);
            btnAgregarPunto.setImageResource(R.drawable.ic_nuevo_punto_24dp);
            btnAgregarPunto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            btnInsertarPunto.setLayoutParams(layoutCelda);
            btnInsertarPunto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            btnInsertarPunto.setImageResource(R.drawable.ic_insertar_punto_24dp);

            layoutCelda = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutCelda.gravity = Gravity.CENTER;
            layoutCelda.weight = 3;
            layoutCelda.setMargins(margen,margen,margen,margen);
            etNvaPosX.setGravity(Gravity.CENTER);
            etNvaPosX.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            etNvaPosX.setBackgroundColor(contexto.getResources().getColor(R.color.white));
            etNvaPosX.setLayoutParams(layoutCelda);
            etNvaPosY.setLayoutParams(layoutCelda);
            etNvaPosY.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            etNvaPosY.setBackgroundColor(contexto.getResources().getColor(R.color.white));

            this.addView(btnAgregarPunto);
            this.addView(btnInsertarPunto);
            this.addView(etNvaPosX);
            this.addView(etNvaPosY);
            // Both buttons go through agregarPunto; only the flag differs, choosing between
            // appending and inserting at the map's focus.
            btnAgregarPunto.setOnClickListener(v -> agregarPunto(false));
            btnInsertarPunto.setOnClickListener(v -> agregarPunto(true));
        }

        /**
         * Adds the typed point at the end, or right after the focused point when insertar is
         * true, then redraws the drawing and this table. A field that is not a number adds nothing.
         */
        private void agregarPunto(boolean insertar){
            float x, y;
            try {
                x = Float.parseFloat(etNvaPosX.getText().toString());
                y = Float.parseFloat(etNvaPosY.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (insertar) {
                mapa.addPunto(x, y, mapa.getEnfoque());
            } else {
                mapa.addPunto(x, y);
            }
            // Must run before generarCuadro, which removes this row from the table; once detached,
            // getRootView no longer reaches the tree that holds the view with id lienzo.
            getRootView().findViewById(R.id.lienzo).invalidate();
            // Rebuilds every row from the updated map, including a fresh input row, so the typed
            // coordinates are cleared and the new point gets its own numbered row.
            generarCuadro(mapa);
        }

        public FilaCuadro(Context context) {
            super(context);
            // The row's own LayoutParams object; the construir methods later assign new objects to
            // layoutCelda, so they never change this one.
            layoutCelda = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(layoutCelda);
            contexto = context;
        }


    }


}
