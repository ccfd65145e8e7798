/*
 * Runs the same kind of multi-connection request from inside an activity. verificarMulticonexion
 * starts a request for the connected user. The callbacks then either close every activity in the
 * task's affinity or, when the device identifier matches, run an optional follow-up action. The
 * context given to either constructor must be an Activity, because both constructors cast it.
 */
package com.brarofen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

class BackgroundMulticonexion {
    /**
     * A mismatched identifier shows a toast and closes the activities. A match runs
     * intentoActividad only if one was supplied. Any exception thrown here is only printed.
     */
    private ModificarSesion modificarSesion = (desconectar, imei) -> {
        try{
            if(!((VariablesGlobales) this.activity.getApplication()).getImeiDisposictivo().equals(imei)){
                Toast.makeText(this.context,"Seras desconectado por otro dispositivo", Toast.LENGTH_SHORT).show();
                this.activity.finishAffinity();
            }else{
                if (this.intentoActividad != null){
                    this.intentoActividad.intento();
                }
            }
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
    };
    // JsonReader llama esto desde el hilo de la tarea: el aviso va al hilo principal
    private ReturnException returnException = e -> this.activity.runOnUiThread(() -> {
        Toast.makeText(this.context,"Seras desconectado por un error del sistema", Toast.LENGTH_SHORT).show();
        this.activity.finishAffinity();
    });
    private Context context;
    private Activity activity;
    private IntentoActividad intentoActividad;

    /**
     * Throws ClassCastException if the context is not an Activity, for example an application
     * context.
     */
    BackgroundMulticonexion(Context context){
        this.context = context;
        activity = (Activity) this.context;
    }
    /**
     * The follow-up passed here runs only after the check confirms this device.
     */
    BackgroundMulticonexion(Context context, IntentoActividad intentoActividad){
        this.context = context;
        activity = (Activity) this.context;
        this.intentoActividad = intentoActividad;
    }

    void verificarMulticonexion(){
        Log.d(getClass().getSimpleName(), "onStartJob");
        try {
            // When no user is connected, no request is sent and the follow-up never runs.
            if (((VariablesGlobales) activity.getApplication()).isConectado()) {
                String tempNombreUsuario = ((VariablesGlobales) activity.getApplication()).getUsuarioConectado();
                String urlVerificar = "https://api-servidor.example/dev/verificar_usuarios.php?ema=" +
                        URLEncoder.encode(String.valueOf(tempNombreUsuario), "UTF-8") + "&us=DB_USER_PLACEHOLDER&co=DB_PASSWORD_PLACEHOLDER";
                JsonReader jsonUsuarioDuplicado = new JsonReader(urlVerificar, modificarSesion, true, new TextView(context));

                jsonUsuarioDuplicado.setReturnException(returnException);
                jsonUsuarioDuplicado.execute();
            } else {
                Toast.makeText(context, "Aun no estas conectado", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Seras desconectado por un error del sistema", Toast.LENGTH_SHORT).show();
            activity.finishAffinity();
        }
    }

}
