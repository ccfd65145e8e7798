/*
 * Runs a scheduled job that, while the application object reports a connected user, starts a
 * request built from that user's URL-encoded email. It sends the user to the Exiter screen when
 * the request fails or when the callback's second argument differs from the device identifier the
 * application holds. onStartJob posts the work to the main looper and then schedules the next run
 * through BootReceiver, so checks keep repeating. Both callback fields are shared by every request
 * this service starts.
 */
package com.brarofen;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

public class BackgroundJobService extends JobService {
    /**
     * Compares the second argument with the stored device identifier. On a mismatch it shows a
     * toast and opens Exiter. A matching value does nothing, and the first argument is not read.
     */
    ModificarSesion modificarSesion = (desconectar, imei) -> {
        if(!((VariablesGlobales) getApplication()).getImeiDisposictivo().equals(imei)){
            Toast.makeText(getApplicationContext(),"Seras desconectado por otro usuario", Toast.LENGTH_SHORT).show();
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK removes
            // the existing task so Back cannot return to it.
            Intent intent = new Intent(getApplicationContext(), Exiter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };
    /**
     * Any error reported here opens Exiter with the same flags, without a toast.
     */
    ReturnException returnException = e -> {
        Intent intent = new Intent(getApplicationContext(), Exiter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    };
    /**
     * Holds only the latest request and is replaced on each run.
     */
    JsonReader jsonUsuarioDuplicado;
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(getClass().getSimpleName(), "onStartJob");


        // Runs on the main thread because it is posted to a Handler on the main looper below.
        Runnable r = () -> {
            try {
                if (((VariablesGlobales) getApplication()).isConectado()) {
                    Toast.makeText(getApplicationContext(),"Verificando multiconexion", Toast.LENGTH_SHORT).show();
                    String tempNombreUsuario = ((VariablesGlobales) getApplication()).getUsuarioConectado();
                    // Encoding the email as UTF-8 lets characters such as "@" or spaces pass
                    // safely in the query string. String.valueOf turns a null user into the text
                    // "null" rather than throwing.
                    String urlVerificar = "https://api-servidor.example/dev/verificar_usuarios.php?ema=" +
                            URLEncoder.encode(String.valueOf(tempNombreUsuario), "UTF-8") +  "&us=DB_USER_PLACEHOLDER&co=DB_PASSWORD_PLACEHOLDER";
                    jsonUsuarioDuplicado = new JsonReader(urlVerificar, modificarSesion, true, new TextView(getApplicationContext()));

                    jsonUsuarioDuplicado.setReturnException(returnException);
                    jsonUsuarioDuplicado.execute();
                }else{
                    Toast.makeText(getApplicationContext(),"Aun no estas conectado", Toast.LENGTH_SHORT).show();
                }
                // Passing false tells JobScheduler not to retry this job; the next run comes from
                // scheduleJob below.
                jobFinished(params, false);
            }catch (Exception e){
                // Reached on an encoding failure or any other exception raised while setting up
                // the request.
                Toast.makeText(getApplicationContext(),"Seras desconectado por un error del sistema", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Exiter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };

        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(r);
        // programa la siguiente verificacion
        BootReceiver.scheduleJob(getApplicationContext());
        // Returning true tells the system the job's work continues on another thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means the system does not reschedule a job it stops early.
        return false;
    }
}
