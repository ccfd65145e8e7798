package com.brarofen;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the multi-connection check (BackgroundJobService) after boot and after sign-in; the
 * job schedules its own next run.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * A fixed id. Scheduling again with the same id replaces the pending run instead of adding a
     * second one.
     */
    static final int ID_VERIFICACION = 1;
    /**
     * 15 × 60 × 1000 = 900000 milliseconds, which is fifteen minutes.
     */
    static final long ESPERA_VERIFICACION = 15 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleJob(context);
        }
    }

    /**
     * One run, at least ESPERA_VERIFICACION from now, with any network.
     */
    static void scheduleJob(Context context) {
        JobInfo trabajo = new JobInfo.Builder(ID_VERIFICACION, new ComponentName(context, BackgroundJobService.class))
                .setMinimumLatency(ESPERA_VERIFICACION)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        context.getSystemService(JobScheduler.class).schedule(trabajo);
    }
}
