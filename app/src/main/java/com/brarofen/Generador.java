/*
 * Lets the user build a polygon on the Lienzo canvas and returns its area and perimeter to the
 * calling activity. The command button works in two modes. With both size fields empty, an "x,y"
 * or "(x,y)" command adds one point at the map's focus. Otherwise the length and width fields
 * define a rectangle whose corner is the optional command point, or (0,0) if there is none. If the
 * map already holds points, the rectangle is drawn only after confirmation through a CuadroDialogo
 * that calls eliminarSupPos. After each change the CuadroMapa table is regenerated from the same
 * map and the canvas is invalidated.
 */
package com.brarofen;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Generador extends AppCompatActivity {

    Lienzo lienzo;
    TextView tvAncho;
    TextView tvLargo;
    EditText etAncho;
    EditText etLargo;
    ImageButton exeComando;
    EditText etComando;
    LinearLayout contenedorCuadros;
    CuadroMapa cuadroMapaPositivo;
    ImageButton eliminarPuntos;
    ImageButton btnDireccionVertical;
    CuadroDialogo cuadroDialogo;
    EliminarObjeto getEliminarSupNeg;
    /**
     * Corner of the rectangle. It is kept in fields because eliminarSupPos reads it later, after
     * the dialog closes, not during the click.
     */
    float xo = 0;
    float yo = 0;

    /**
     * Coordinates of the last point entered in point mode.
     */
    float posXi = 0;
    float posYi = 0;
    List<String> indicaciones;
    MsgBox msgBox;

    Pattern patron;
    Pattern[] patrones;
    Matcher llave;
    /**
     * Records whether the last confirmation dialog deleted the surface.
     */
    boolean elmSupPos = false;
    /**
     * Callback for the overwrite dialog. On acceptance it clears the map and the table, then
     * rebuilds the rectangle from xo, yo and the size fields. These still hold the user's values
     * because the click handler returned before clearing them. A fresh CuadroMapa replaces the
     * removed one, so cuadroMapaPositivo keeps pointing at the table on screen. Both branches
     * empty the size fields, so after cancelling the user must type the sizes again.
     */
    EliminarObjeto eliminarSupPos = new EliminarObjeto() {
        @Override
        public void eliminarObjeto(int indiceLista, boolean seElimino) {
            if (seElimino == true) {
                lienzo.resetMapa();
                contenedorCuadros.removeAllViews();
                lienzo.mapaPositivo.setNombreMapa("Mapa 1");
                lienzo.mapaPositivo.addPunto(xo, yo);
                lienzo.mapaPositivo.addPunto(Float.parseFloat(etLargo.getText().toString()) + xo, yo);
                lienzo.mapaPositivo.addPunto(Float.parseFloat(etLargo.getText().toString()) + xo, Float.parseFloat(etAncho.getText().toString()) + yo);
                lienzo.mapaPositivo.addPunto(xo, Float.parseFloat(etAncho.getText().toString()) + yo);
                lienzo.invalidate();
                elmSupPos = true;
                cuadroMapaPositivo = new CuadroMapa(Generador.this);
                cuadroMapaPositivo.generarCuadro(lienzo.mapaPositivo);
                contenedorCuadros.addView(cuadroMapaPositivo);

            } else {
                elmSupPos = false;
            }
            etLargo.setText("");
            etAncho.setText("");
        }
    };

    // Regex para determinar si es un Patron Numerico
    public boolean verificarPatron(Pattern patron, String comando) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        Matcher llave = patron.matcher(comando);
        if (llave.matches())
            return true;
        else
            return false;
    }

    /**
     * Returns the index of the first pattern that matches the whole command, or -1 if none does,
     * including for an empty array. Example: "(2,3)" matches index 0 and the loop stops; "2,3"
     * fails index 0 and matches index 1.
     */
    public int verificarPatron(Pattern[] patron, String comando) {
        int indicePatron = -1;
        for (int i = 0; i < patron.length; i++) {
            Matcher llave = patron[i].matcher(comando);
            if (llave.matches()) {
                indicePatron = i;
                break;
            }
        }
        return indicePatron;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generador);
        lienzo = findViewById(R.id.lienzo);
        tvAncho = findViewById(R.id.tv_ancho);
        tvLargo = findViewById(R.id.tv_largo);
        etAncho = findViewById(R.id.et_ancho);
        etLargo = findViewById(R.id.et_largo);
        exeComando = findViewById(R.id.btn_ejecutar_comando);
        etComando = findViewById(R.id.et_comando);
        contenedorCuadros = findViewById(R.id.layout_cuadros);
        // An empty table is shown from the start so later generarCuadro calls have a view to fill.
        cuadroMapaPositivo = new CuadroMapa(this);
        contenedorCuadros.addView(cuadroMapaPositivo);
        eliminarPuntos = findViewById(R.id.btn_eliminar_punto);
        btnDireccionVertical = findViewById(R.id.btn_direccion_vertical);

        // Numeric keyboard with a decimal point; no sign flag is set, so sizes are typed without a
        // minus.
        etLargo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAncho.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);


        //*****************************************************************************************************
// al ejecutar accion del boton de comando
        exeComando.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comando = etComando.getText().toString();
                // The command box is cleared as soon as it is read, whatever happens next.
                etComando.setText("");


                // Point mode needs both size fields empty. If only one is filled, the else branch
                // reports the empty one as an invalid format.
                if (etLargo.getText().toString().equals("") && etAncho.getText().toString().equals("")) {
                    // Si ingreso algo en el EditText usara esa informacion
                    patrones = new Pattern[2];

                    // Index 0 accepts a pair in parentheses such as "( -1.5 , 2 )", and index 1
                    // the bare pair "-1.5,2". Each number may carry a sign and may start with a
                    // dot, as in ".5".
                    patrones[0] = Pattern.compile("^\\s*(\\()\\s*-?\\d*\\.?\\d+\\s*,\\s*-?\\d*\\.?\\d+\\s*(\\))\\s*");
                    patrones[1] = Pattern.compile("^\\s*-?\\d*\\.?\\d+\\s*,\\s*-?\\d*\\.?\\d+\\s*");

                    lienzo.mapaPositivo.setNombreMapa("Mapa 1");
                    // A command that fits neither pattern is ignored without a message in this
                    // mode.
                    if (verificarPatron(patrones, comando) != -1) {
                        indicaciones = new ArrayList<>();

                        // Both patterns guarantee at least two runs of number characters, so
                        // get(0) and get(1) exist. Example: "(3.5, -2)" gives ["3.5", "-2"].
                        indicaciones = extraerNumeros(comando);

                        posXi = Float.parseFloat(indicaciones.get(0));
                        posYi = Float.parseFloat(indicaciones.get(1));

                        // The point is inserted at the map's current focus position rather than
                        // appended at the end.
                        lienzo.mapaPositivo.addPunto(posXi, posYi, lienzo.mapaPositivo.getEnfoque());
                        lienzo.invalidate();
                        cuadroMapaPositivo.generarCuadro(lienzo.mapaPositivo);

                    }
                } else {
                    // Here "." is unescaped, so any single character may sit between the digit
                    // groups. Entries with no digit are still rejected because \d+ needs at least
                    // one digit at the end.
                    patron = Pattern.compile("\\d*.?\\d+");

/* Comprueba que los EditText de largo y ancho sean validos
Es decir que no esten vacios*/
                    if (verificarPatron(patron, etLargo.getText().toString()) && verificarPatron(patron, etAncho.getText().toString())) {

                        // Both sizes must be non-negative; zero passes this check.
                        if (Float.parseFloat(etLargo.getText().toString()) >= 0 && Float.parseFloat(etAncho.getText().toString()) >= 0) {


                            // An empty command puts the rectangle's corner at (0,0). Otherwise the
                            // command must be a valid pair, which sets the corner.
                            if (!comando.equals("")) {
                                patrones = new Pattern[2];
                                patrones[0] = Pattern.compile("^\\s*(\\()\\s*-?\\d*\\.?\\d+\\s*,\\s*-?\\d*\\.?\\d+\\s*(\\))\\s*");
                                patrones[1] = Pattern.compile("^\\s*-?\\d*\\.?\\d+\\s*,\\s*-?\\d*\\.?\\d+\\s*");
                                if (verificarPatron(patrones, comando) != -1) {
                                    indicaciones = new ArrayList<>();
                                    indicaciones = extraerNumeros(comando);
                                    xo = Float.parseFloat(indicaciones.get(0));
                                    yo = Float.parseFloat(indicaciones.get(1));
                                } else {
                                    // Returning here leaves the size fields filled, so the user
                                    // only has to correct the command.
                                    msgBox = new MsgBox("Advertencia", "Introduzca un formato valido", "Aceptar");
                                    msgBox.show(getSupportFragmentManager(), "tag");
                                    return;
                                }
                            } else {
                                xo = 0;
                                yo = 0;
                            }
                            // With existing points, drawing is left to eliminarSupPos after the
                            // dialog, and the return keeps the sizes in the fields for that
                            // callback. The -1 index is passed through to the callback, which does
                            // not read it.
                            if (!lienzo.mapaPositivo.puntos.isEmpty()) {
                                cuadroDialogo = new CuadroDialogo("Advertencia", "Estas a punto de Borrar tu Superficie Existente", "Aceptar", "Cancelar");
                                cuadroDialogo.accionEliminar(eliminarSupPos, -1);
                                cuadroDialogo.show(Generador.this.getSupportFragmentManager(), "tag");
                                return;
                            }

                            // Corners go around the rectangle, with length along x and width along
                            // y. Example: length 4, width 3 and corner (1,2) give (1,2), (5,2),
                            // (5,5), (1,5).
                            lienzo.mapaPositivo.addPunto(xo, yo);
                            lienzo.mapaPositivo.addPunto(Float.parseFloat(etLargo.getText().toString()) + xo, yo);
                            lienzo.mapaPositivo.addPunto(Float.parseFloat(etLargo.getText().toString()) + xo, Float.parseFloat(etAncho.getText().toString()) + yo);
                            lienzo.mapaPositivo.addPunto(xo, Float.parseFloat(etAncho.getText().toString()) + yo);
                            lienzo.mapaPositivo.setNombreMapa("Mapa 1");
                            lienzo.invalidate();
                            etLargo.setText("");
                            etAncho.setText("");


                            cuadroMapaPositivo.generarCuadro(lienzo.mapaPositivo);

                        } else {
                            // Si los numeros no cumplen las restricicones muestra un MsgBox
                            msgBox = new MsgBox("Advertencia", "Introduzca numeros mayores de 0", "Aceptar");
                            msgBox.show(getSupportFragmentManager(), "tag");
                        }
                    } else if (!verificarPatron(patron, etLargo.getText().toString())) {
                        msgBox = new MsgBox("Advertencia", "Introduzca un formato valido para el Largo", "Aceptar");
                        msgBox.show(getSupportFragmentManager(), "tag");
                    } else {
                        msgBox = new MsgBox("Advertencia", "Introduzca un formato valido para el Ancho", "Aceptar");
                        msgBox.show(getSupportFragmentManager(), "tag");
                    }
                }
            }
        });

        eliminarPuntos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the point at the current focus, then refreshes the table and the canvas.
                lienzo.mapaPositivo.removerPunto(lienzo.mapaPositivo.getEnfoque());
                cuadroMapaPositivo.generarCuadro(lienzo.mapaPositivo);
                lienzo.invalidate();
            }
        });

        btnDireccionVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent datos;
                // The result pairs label "A" with the map's area and "P" with its perimeter, sent
                // as parallel arrays under "claveX" and "cantidadesX".
                float[] cantidades = new float[2];
                String[] clave = new String[2];
                clave[0] = "A";
                clave[1] = "P";
                cantidades[0] = lienzo.mapaPositivo.areaMapa();
                cantidades[1] = lienzo.mapaPositivo.perimetroMapa();

                datos = new Intent();
                datos.putExtra("claveX", clave);
                datos.putExtra("cantidadesX", cantidades);
                // Hands the result to the caller with RESULT_OK and closes this screen.
                setResult(RESULT_OK, datos);
                finish();
            }
        });
    }

    //    *****************************************************************************************************
    /* Metodo que recibe un string y devuelve una lista de Strings que contiene los
     * numeros encontrados en la cadenaesten concatenados en el mismo string o no.*/
    public List<String> extraerNumeros(String cadena) {
        // Scans once and collects each maximal run of '-', '.' and digits as one string; any other
        // character ends a run. iniCad marks where a run starts and finCad where it ends, and the
        // run is added as soon as both are set.
        List<String> resultado = new ArrayList<>();
        int iniCad = -1;
        int finCad = -1;
        boolean isDigito = false;

        for (int cont = 0; cont < cadena.length(); cont++) {
            if (cadena.charAt(cont) == '-' || cadena.charAt(cont) == '.' || (cadena.charAt(cont) >= '0' && cadena.charAt(cont) <= '9')) {
                if (!isDigito) {
                    iniCad = cont;
                }
                // A run that reaches the last character has no following separator to close it, so
                // its end is set here.
                if (cont == (cadena.length() - 1)) {
                    finCad = cont + 1;
                }
                isDigito = true;
            } else {
                if (isDigito) {
                    finCad = cont;
                    isDigito = false;
                }
            }
            if (iniCad != -1 && finCad != -1) {
                // Example: in "(3.5, -2)" the ',' at position 4 closes "3.5" (positions 1 to 4),
                // and the ')' at 8 closes "-2" (positions 6 to 8). Runs are not checked as
                // numbers, so "1-2" stays one token.
                resultado.add(cadena.substring(iniCad, finCad));
                iniCad = -1;
                finCad = -1;
            }
        }
        return resultado;
    }

}
