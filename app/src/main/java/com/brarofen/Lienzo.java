/*
 * Draws one polygon, held in model coordinates, scaled to fit the view, and lets a tap pick one of
 * its vertices. Mapa keeps the vertices, a focus index and a bounding box that each add and remove
 * recomputes, and derives area and perimeter. Each onDraw reads the view size and runs
 * transformarCoordenadas to fill every pixel position and the validity flag. recorrerMapa and
 * pintarEnfoque then build paths from those values, so they must run after it. Touch hit tests use
 * the pixel positions left by the last draw.
 */
package com.brarofen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Lienzo extends View {

    /**
     * Vertex with model coordinates (posX, posY) and pixel coordinates (posXp, posYp); the pixel
     * pair stays 0 until transformarCoordenadas fills it.
     */
    class Punto {
        private float posX;
        private float posY;
        private int posXp;
        private int posYp;

        public Punto(float posX, float posY) {
            this.posX = posX;
            this.posY = posY;
        }

        public int getPosXp() {
            return posXp;
        }

        public void setPosXp(int posXp) {
            this.posXp = posXp;
        }

        public int getPosYp() {
            return posYp;
        }

        public void setPosYp(int posYp) {
            this.posYp = posYp;
        }

        public float getPosX() {
            return posX;
        }

        public void setPosX(int posX) {
            this.posX = posX;
        }

        public float getPosY() {
            return posY;
        }

        public void setPosY(int posY) {
            this.posY = posY;
        }
    }

    class Mapa{
        private String nombreMapa;
        /**
         * Index of the focused vertex in puntos, or -1 for none; pintarEnfoque draws nothing when
         * it is -1.
         */
        private int enfoque = -1;
        protected List<Boolean> selected = new ArrayList<>();
        boolean positivo = true;
        /**
         * Set only by transformarCoordenadas, so it reflects the points as of the last draw, not
         * later edits.
         */
        boolean mapaValido = false;
        protected float yMax = 0;
        protected float yMin = 0;
        protected float xMax = 0;
        protected float xMin = 0;

        List<Punto> puntos = new ArrayList<>();

        public Mapa(){}

        public int getEnfoque() {
            return enfoque;
        }

        public void setEnfoque(int enfoque) {
            this.enfoque = enfoque;
        }

        public void addPunto(float x, float y){
            puntos.add(new Punto(x, y));
            selected.add(false);
            setEnfoque(puntos.size()-1);
            buscarValoresPico(puntos);
        }

        /**
         * Inserts right after index enfoque and focuses the new vertex; with -1 it goes to the
         * front, and enfoque above size-1 makes List.add throw. Example: A, B, C with enfoque 1
         * become A, B, new, C with focus 2.
         */
        public void addPunto(float x, float y, int enfoque){
            puntos.add(enfoque+1,new Punto(x, y));
            selected.add(enfoque+1,false);
            setEnfoque(enfoque+1);
            buscarValoresPico(puntos);
        }

        /**
         * Shoelace formula over the closed polygon: positive for counterclockwise order with y up,
         * negative for clockwise, and 0 while mapaValido is false. Example:
         * (0,0),(1,0),(1,1),(0,1) gives terms 0, 1, 1, 0, sum 2, area 1.
         */
        public float areaMapa(){
            float areaActiva = 0;
            if(mapaValido) {
                float[] detX = new float[puntos.size() + 1];
                float[] detY = new float[puntos.size() + 1];
                detX[puntos.size()] = puntos.get(0).posX;
                detY[puntos.size()] = puntos.get(0).posY;
                // Runs downward so slot i+1, the last slot holding the first vertex, is filled
                // before term i reads it.
                for (int i = puntos.size() - 1; i >= 0; i--) {
                    detX[i] = puntos.get(i).posX;
                    detY[i] = puntos.get(i).posY;
                    areaActiva += detX[i] * detY[i + 1] - detX[i + 1] * detY[i];
                }
                areaActiva = areaActiva / 2;
            }

            return areaActiva;
        }

        /**
         * Sums every edge length including the closing edge from last to first; empty or
         * single-point lists give 0, and two points count their segment twice.
         */
        public float perimetroMapa(){
            float perimetroActivo = 0;

            for(int i = 0; i < puntos.size(); i++){
                if (i != puntos.size() - 1) {
                    float Dx = puntos.get(i + 1).posX - puntos.get(i).posX;
                    float DY = puntos.get(i + 1).posY - puntos.get(i).posY;
                    perimetroActivo += Math.pow(Math.pow(Dx, 2) + Math.pow(DY, 2), 0.5);
                } else{
                    float Dx = puntos.get(0).posX - puntos.get(i).posX;
                    float DY = puntos.get(0).posY - puntos.get(i).posY;
                    perimetroActivo += Math.pow(Math.pow(Dx, 2) + Math.pow(DY, 2), 0.5);
                }
            }
            return perimetroActivo;
        }

        /**
         * Removing the last vertex moves focus back one, to -1 if it was the only one; a focus
         * after the removed vertex moves back one with its vertex, and a focus before it stays
         * put; with no point at index, nothing happens.
         */
        public void removerPunto(int index){
            if (index < 0 || index >= puntos.size()) return;
            if(index == puntos.size()-1){
                enfoque = index -1;
            } else if(enfoque > index){
                enfoque--;
            }
            puntos.remove(index);
            buscarValoresPico(puntos);
        }

        /**
         * Removes the given vertex and moves the focus as removerPunto does.
         */
        public void removePunto(Punto p){
            int index = puntos.indexOf(p);
            if(index >= 0 && index == puntos.size()-1){
                enfoque = index -1;
            } else if(index >= 0 && enfoque > index){
                enfoque--;
            }
            // Punto does not override equals, so only that same object is removed; an absent point
            // changes nothing.
            puntos.remove(p);
            buscarValoresPico(puntos);
        }

        public void setPositivo(boolean positivo){
            this.positivo = positivo;
        }

        public boolean getPositivo(){
            return positivo;
        }

        /**
         * The first point seeds all four bounds and later points widen them; an empty list leaves
         * the old values untouched.
         */
        public void buscarValoresPico(List<Punto> pList){
            for(int i = 0 ; i < pList.size(); i++){
                if(i == 0){
                    yMax = pList.get(i).posY;
                    yMin = pList.get(i).posY;
                    xMax = pList.get(i).posX;
                    xMin = pList.get(i).posX;
                } else{
                    if(pList.get(i).posX > xMax){
                        xMax = pList.get(i).posX;
                    }
                    if(pList.get(i).posY > yMax){
                        yMax = pList.get(i).posY;
                    }
                    if(pList.get(i).posX < xMin){
                        xMin = pList.get(i).posX;
                    }
                    if(pList.get(i).posY < yMin){
                        yMin = pList.get(i).posY;
                    }
                }
            }
        }

        public String getNombreMapa() {
            return nombreMapa;
        }

        public void setNombreMapa(String nombreMapa) {
            this.nombreMapa = nombreMapa;
        }
    }
    protected List<Mapa> mapasNegativos;
    protected Mapa mapaPositivo;
    private Paint pincel;
    private Path caminoPincel;
    /**
     * View size captured in onDraw and used by pintarEnfoque to keep the label inside the view.
     */
    protected int wLienzo = 0;
    protected int hLienzo = 0;
    private Context contexto;
    private Canvas papelLienzo;

    /**
     * All three constructors set up the same state: default paint, empty map list, empty positive
     * map.
     */
    public Lienzo(Context context) {
        super(context);
        setUpDrawing();
        mapasNegativos = new ArrayList<Mapa>();
        mapaPositivo = new Mapa();
        contexto = context;
    }

    public Lienzo(Context context, AttributeSet atttrs){
        super(context, atttrs);
        setUpDrawing();
        mapasNegativos = new ArrayList<Mapa>();
        mapaPositivo = new Mapa();
        contexto = context;
    }

    public Lienzo(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setUpDrawing();
        mapasNegativos = new ArrayList<Mapa>();
        mapaPositivo = new Mapa();
        contexto = context;
    }

    /**
     * Drops all points and focus without calling invalidate, so the view changes on its next draw.
     */
    public void resetMapa(){
        mapaPositivo = new Mapa();
    }

    /**
     * This one black, 1 px, anti-aliased stroke paint is shared by outline, focus marker and
     * label, so the label is also drawn in stroke style.
     */
    public void setUpDrawing(){
        pincel = new Paint();
        pincel.setColor(Color.rgb(0,0,0));
        pincel.setStrokeWidth(1);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setAntiAlias(true);
    }

    /**
     * Converts dp to px for the display density, truncating the fraction: 5 dp at density 1.5
     * gives 7.5, returned as 7.
     */
    public int pixeles(int dps, Context contexto){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, contexto.getResources().getDisplayMetrics());
    }

    /**
     * mapaValido implies at least three points, so index 0 exists; the final lineTo closes the
     * outline.
     */
    public void recorrerMapa(Mapa m, Path camino){
        if(m.mapaValido) {
            camino.moveTo(m.puntos.get(0).posXp, m.puntos.get(0).posYp);
            for (int i = 1; i < m.puntos.size(); i++) {
                camino.lineTo(m.puntos.get(i).posXp, m.puntos.get(i).posYp);
            }
            camino.lineTo(m.puntos.get(0).posXp, m.puntos.get(0).posYp);
        }
    }

    /**
     * Draws the focused vertex's model coordinates as text straight onto c, and adds a 2 dp circle
     * and 3 dp cross to enfoque for the caller to draw.
     */
    public void pintarEnfoque(Mapa m, Path enfoque, int tSize, Canvas c, Paint p){
        if(m.enfoque != -1){

            String coordenada = "(" + m.puntos.get(m.enfoque).posX + "," + m.puntos.get(m.enfoque).posY + ")";
            int cantTexto = coordenada.length();
            int alturaTexto = pixeles(tSize, contexto);
            p.setTextSize(alturaTexto);
            float posXTexto;
            float posYTexto;

            // Estimates label width as characters times text height. Example at density 2: tSize 8
            // gives 16 px, a 9-character label estimates 144 px, so a vertex at x 300 in a 400 px
            // view is labelled right-aligned, ending 5 px to its left.
            if(m.puntos.get(m.enfoque).posXp + pixeles(5,contexto) + cantTexto*alturaTexto > wLienzo){
                posXTexto = m.puntos.get(m.enfoque).posXp - 5;
                p.setTextAlign(Paint.Align.RIGHT);
            }else{
                posXTexto = m.puntos.get(m.enfoque).posXp + 5;
                p.setTextAlign(Paint.Align.LEFT);
            }

            // The baseline goes below the vertex unless that passes the bottom edge; then the
            // label moves above it.
            if(m.puntos.get(m.enfoque).posYp + pixeles(5,contexto) + alturaTexto > hLienzo){
                posYTexto = m.puntos.get(m.enfoque).posYp - 5 - alturaTexto/2;
            }else{
                posYTexto = m.puntos.get(m.enfoque).posYp + 5 + alturaTexto;
            }

            c.drawText(coordenada, posXTexto, posYTexto, p);
            int enfoqueRadio = pixeles(2,contexto);
            int crucetaRadio = pixeles(3, contexto);
            enfoque.addCircle(m.puntos.get(m.enfoque).posXp,m.puntos.get(m.enfoque).posYp, enfoqueRadio, Path.Direction.CCW);
            enfoque.moveTo(m.puntos.get(m.enfoque).posXp - crucetaRadio,m.puntos.get(m.enfoque).posYp);
            enfoque.lineTo(m.puntos.get(m.enfoque).posXp + crucetaRadio,m.puntos.get(m.enfoque).posYp);
            enfoque.moveTo(m.puntos.get(m.enfoque).posXp,m.puntos.get(m.enfoque).posYp - crucetaRadio);
            enfoque.lineTo(m.puntos.get(m.enfoque).posXp,m.puntos.get(m.enfoque).posYp + crucetaRadio);
        }
    }

    // Escala el mapa al lienzo conservando la proporción y lo centra en el eje sobrante
    public void transformarCoordenadas(Mapa m, int hLienzo, int wLienzo){
        // Ten dp in total, applied as 5 dp on each side by the pixeles(5) offsets below.
        int margen = pixeles(10, contexto);
        int hValido = hLienzo - margen;
        int wValido = wLienzo - margen;

        // Needs at least three points and a nonzero extent on both axes; otherwise pixel positions
        // keep their previous values and no outline is drawn.
        if(m.puntos.isEmpty() || (m.puntos.size() <= 2) || (m.yMax - m.yMin) <= 0 || (m.xMax - m.xMin) <= 0){
            System.out.println("Forma no valida");
            m.mapaValido = false;
        } else{
            m.mapaValido = true;
            float desfase;
            // A shape taller than the usable area's ratio is scaled to fill the height; otherwise
            // it fills the width.
            if((m.yMax - m.yMin)/(m.xMax - m.xMin) >= (float) hValido / (float) wValido){
                // Offset is half the width left over after scaling. Example at density 2 in a 420
                // by 220 view: usable 400 by 200, a 10 by 10 shape scales by 20, offset 100, so
                // (0,0) maps to (110, 210) and (10,10) to (310, 10).
                desfase = (-(m.xMax - m.xMin)*(hValido)/2)/(m.yMax - m.yMin) + (float) wValido /2;
                for(int indice = 0 ; indice < m.puntos.size(); indice++){
                    m.puntos.get(indice).posXp = ((int) ((m.puntos.get(indice).posX - m.xMin)*(hValido)/(m.yMax - m.yMin))+(int) desfase) + pixeles(5, contexto);
                    m.puntos.get(indice).posYp = (hValido) - ((int) ((m.puntos.get(indice).posY - m.yMin)*(hValido)/(m.yMax - m.yMin))) + pixeles(5, contexto);
                }
            } else{
                // Half the height left over after scaling by width; subtracted below because
                // subtracting from hValido flips y so larger model y is drawn higher.
                desfase = (hValido)/2.0F - (((m.yMax - m.yMin)*(wValido)/(m.xMax - m.xMin)))/2;
                for(int indice = 0 ; indice < m.puntos.size(); indice++){
                    m.puntos.get(indice).posXp = (int) ((m.puntos.get(indice).posX - m.xMin)*(wValido)/(m.xMax - m.xMin)) + pixeles(5, contexto);
                    m.puntos.get(indice).posYp = (hValido) - (int) ((m.puntos.get(indice).posY - m.yMin)*(wValido)/(m.xMax - m.xMin)) - (int) desfase + pixeles(5, contexto);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        caminoPincel = new Path();
        caminoPincel.reset();

        // Size and pixel positions are recomputed on every draw, so model edits show after
        // invalidate.
        wLienzo = getWidth();
        hLienzo = getHeight();
        transformarCoordenadas(mapaPositivo,hLienzo,wLienzo);
        recorrerMapa(mapaPositivo, caminoPincel);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(caminoPincel, pincel);

        if(mapaPositivo.mapaValido){
            caminoPincel.reset();
            pintarEnfoque(mapaPositivo,caminoPincel,8, canvas, pincel);
            canvas.drawPath(caminoPincel, pincel);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pressX = event.getX();
        float pressY = event.getY();

        // Only ACTION_DOWN is handled: the first vertex in list order closer than 8 dp to the
        // touch becomes the focus and the view redraws.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                System.out.println(pixeles(6, contexto));
                if(!mapaPositivo.puntos.isEmpty()){
                    for (int i = 0; i < mapaPositivo.puntos.size(); i++){
                        float distancia = (float) Math.pow(pressX - mapaPositivo.puntos.get(i).posXp,2) + (float) Math.pow(pressY - mapaPositivo.puntos.get(i).posYp,2);
                        distancia = (float) Math.pow(distancia,0.5);
                        if(distancia/pixeles(8, contexto) < 1){
                            mapaPositivo.enfoque = i;
                            invalidate();
                            return true;
                        }
                    }
                }
                break;
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }
}
