/*
 * Application subclass that holds app-wide state, found by casting getApplication(). Static fields
 * are shared by all code in the process and are reset when the process restarts; instance fields
 * cover login state, privileges, the open file, dialog flags and five budget options.
 * setNombrePerfil writes the static field, so static readers see it too. getDeviceIMEI builds a
 * device identifier from the MediaDrm unique id and falls back to the random imeiSecion.
 */
package com.brarofen;

import android.app.Application;
import android.media.MediaDrm;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

public class VariablesGlobales extends Application {
    /**
     * Inside getDeviceIMEI a local variable named version shadows this field and holds the SDK
     * level instead.
     */
    final static int version = 3;
    static String nombrePerfil = "";
    /**
     * A random value from 0 to 99,999,999, fixed once when the class loads; it stays the same for
     * the life of the process and changes on every run.
     */
    static final int imeiSecion = (int) (Math.random()*100000000);
    /**
     * These load flags are static, so they start false again in each new process.
     */
    static boolean isCategoriaCargada = false;
    static boolean isInsumoCargado = false;
    static boolean isdbCaracteristicasCargada = false;
    static boolean isApbsCargado = false;
    static boolean isApbInsumoCargado = false;
    static boolean isApusCargado = false;
    static boolean isApuInsumoCargado = false;
    private String usuarioConectado;
    private String imeiDisposictivo;
    private String nombreArchivoAbierto = "";
    private int idArchivoAbierto = -1;
    private int usuarioPrivilegios = 0;
    private boolean todosPrivilegios = false;
    /**
     * Has five entries, so the indexed getter and setter accept positions 0 to 4 and throw outside
     * that range. getPresupOciones() returns this same array, so writes into it change the stored
     * state.
     */
    private boolean [] presupOciones = {false, false, false, false, false};
    private boolean conectado = false;
    private boolean abrirElegirActividad=false;
    private boolean deslizarCuadroElegirActividad = false;
    private boolean deslizarCuadroModificarApu= false;
    private boolean deslizarCuadroPresupuesto= false;
    static String rutaEjecutable;

    public String getNombrePerfil() {
        return nombrePerfil;
    }

    public void setNombrePerfil(String nombrePerfil) {
        VariablesGlobales.nombrePerfil = nombrePerfil;
    }

    public int getImeiSecion() {
        return imeiSecion;
    }

    public  boolean [] getPresupOciones() {
        return presupOciones;
    }

    public boolean isDeslizarCuadroPresupuesto() {
        return deslizarCuadroPresupuesto;
    }

    public void setDeslizarCuadroPresupuesto(boolean deslizarCuadroPresupuesto) {
        this.deslizarCuadroPresupuesto = deslizarCuadroPresupuesto;
    }

    public boolean isDeslizarCuadroModificarApu() {
        return deslizarCuadroModificarApu;
    }

    public void setDeslizarCuadroModificarApu(boolean deslizarCuadroModificarApu) {
        this.deslizarCuadroModificarApu = deslizarCuadroModificarApu;
    }

    public boolean isAbrirElegirActividad() {
        return abrirElegirActividad;
    }

    public void setAbrirElegirActividad(boolean abrirElegirActividad) {
        this.abrirElegirActividad = abrirElegirActividad;
    }

    public boolean isDeslizarCuadroElegirActividad() {
        return deslizarCuadroElegirActividad;
    }

    public void setDeslizarCuadroElegirActividad(boolean deslizarCuadroElegirActividad) {
        this.deslizarCuadroElegirActividad = deslizarCuadroElegirActividad;
    }

    public void setUsuarioConectado(String usuarioConectado) {
        this.usuarioConectado = usuarioConectado;
    }

    public String getUsuarioConectado() {
        return usuarioConectado;
    }

    public String getImeiDisposictivo() {
        return imeiDisposictivo;
    }

    public void setImeiDisposictivo(String imeiDisposictivo) {
        this.imeiDisposictivo = imeiDisposictivo;
    }

    public String getNombreArchivoAbierto() {
        return nombreArchivoAbierto;
    }

    public void setNombreArchivoAbierto(String nombreArchivoAbierto) {
        this.nombreArchivoAbierto = nombreArchivoAbierto;
    }

    public int getIdArchivoAbierto() {
        return idArchivoAbierto;
    }

    public void setIdArchivoAbierto(int idArchivoAbierto) {
        this.idArchivoAbierto = idArchivoAbierto;
    }

    public int getUsuarioPrivilegios() {
        return usuarioPrivilegios;
    }

    public void setUsuarioPrivilegios(int usuarioPrivilegios) {
        this.usuarioPrivilegios = usuarioPrivilegios;
    }

    public boolean isTodosPrivilegios() {
        return todosPrivilegios;
    }

    public void setTodosPrivilegios(boolean todosPrivilegios) {
        this.todosPrivilegios = todosPrivilegios;
    }
    public boolean getPresupOciones(int posicion) {
        return presupOciones[posicion];
    }

    public void setPresupOciones(int posicion, boolean valor) {
        presupOciones [posicion] = valor;
    }

    public boolean isConectado() {
        return conectado;
    }

    public void setConectado(boolean conectado) {
        this.conectado = conectado;
    }
    // Identificador del dispositivo a partir del id unico de Widevine (MediaDrm)
    public static String getDeviceIMEI(boolean arrojarNullImei){
        String retorno = null;
        final int version = Build.VERSION.SDK_INT;
        UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            MediaDrm wvDrm = new MediaDrm(widevineUuid);
            byte[] widevineId = wvDrm.getPropertyByteArray("deviceUniqueId");
            // Arrays.toString gives text like "[12, -5, 7]", or "null" when the property array is
            // null.
            retorno = Arrays.toString(widevineId);
            if(version >= Build.VERSION_CODES.Q){
                wvDrm.close();
            }
            // Only a null id array gives "null". If arrojarNullImei is false, the session number
            // replaces it; if true, the text "null" itself is passed on, not a null reference.
            if((retorno.equals("null")) && !arrojarNullImei){
                retorno = String.valueOf(imeiSecion);
            }
            String retornoTemp = new String(retorno);
            retornoTemp = retornoTemp.trim();
            // Removing spaces, commas and brackets leaves the bytes as signed numbers run
            // together: "[12, -5, 7]" becomes "12-57".
            retornoTemp = retornoTemp.replaceAll(" ","");
            retornoTemp = retornoTemp.replaceAll("\\,","");
            retornoTemp = retornoTemp.replaceAll("\\[","");
            retornoTemp = retornoTemp.replaceAll("\\]","");
            retorno = retornoTemp;
        }catch (Exception e){
            // Any exception, such as an unsupported DRM scheme, gives the session number, or a
            // null reference when arrojarNullImei is true.
            retorno = String.valueOf(imeiSecion);
            if(arrojarNullImei){
                retorno = null;
            }
        }
        return retorno;
    }
}
