/*
 * Keeps the Cloudflare tunnel agent running through a root shell and keeps the device clock
 * correct for it. onCreate starts the fork guard and a "cfd-watch" thread running loop. When
 * uptime is under 240 s it also starts a "boot-guard" thread. Both threads stop once onDestroy
 * clears alive. Each pass of loop re-syncs the clock when due, saves the clock, then relaunches
 * the agent if it is configured but not running. DeveloperActivity also calls the static helpers
 * su, configured, isRunning and sleep.
 */
package com.ev.panel;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Watchdogs the Cloudflare tunnel agent:
 *  - syncs the clock at start-up and periodically, and kills a tunnel that
 *    started on a wrong clock so it reconnects with the correct time
 *  - saves the wall-clock to files/lasttime once the clock is synced
 *  - boot-guard: brings Launcher back in front of the OEM apps shortly after boot */
public class CloudflaredService extends Service {
    static final String RUN = "/data/local/tmp/cfd_run.sh";
    static final String LOG = "/data/local/tmp/cfd.log";
    public static volatile boolean RUNNING = false;
    /**
     * Cleared in onDestroy; both worker loops test it, so they end on their next check.
     */
    private volatile boolean alive = true;

    @Override public IBinder onBind(Intent i){ return null; }

    @Override public void onCreate(){
        super.onCreate();
        // start returns at once after its first call, so re-creating the service never adds a
        // second guard thread.
        ForkGuard.start();
        new Thread(new Runnable(){ public void run(){ loop(); } }, "cfd-watch").start();
        // first-boot phase only
        if(PanelApiService.uptimeSec() < 240)
            new Thread(new Runnable(){ public void run(){ bootGuard(); } }, "boot-guard").start();
    }
    /**
     * START_STICKY asks the system to re-create the service after it is killed, which starts the
     * watch loop again.
     */
    @Override public int onStartCommand(Intent i,int f,int id){ return START_STICKY; }
    @Override public void onDestroy(){ alive=false; super.onDestroy(); }

    /** During the first minutes after boot, puts Launcher ({@link HomeActivity}) back
     *  in front when one of the OEM apps takes the foreground (once per app). */
    void bootGuard(){
        // Each package is removed once handled, so each one can pull Launcher to the front at most
        // once.
        HashSet<String> oem = new HashSet<String>(Arrays.asList(
                HomeActivity.PKG_HOME, HomeActivity.PKG_ALARM));
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        long deadline = 300;
        while(alive && PanelApiService.uptimeSec() < deadline && !oem.isEmpty()){
            try{
                String fg;
                // An empty task list leaves fg empty, which never matches the set; a null
                // topActivity throws and the catch below swallows it.
                List<ActivityManager.RunningTaskInfo> t = am.getRunningTasks(1);
                if(t != null && !t.isEmpty())
                    fg = t.get(0).topActivity.getPackageName();
                else fg = "";
                if(oem.contains(fg)){
                    // give the OEM app a moment, then put Launcher in front
                    sleep(4000);
                    // Example: handling a package at uptime 100 s lowers deadline to min(300, 130)
                    // = 130. Once both packages are handled, the empty set ends the loop.
                    oem.remove(fg);
                    Intent go = new Intent(this, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(go);
                    // after acting, keep watching for at most ~30s more
                    deadline = Math.min(deadline, PanelApiService.uptimeSec()+30);
                    // Skips the 1.5 s poll sleep, because 4 s have already passed.
                    continue;
                }
            }catch(Exception e){}
            sleep(1500);
        }
    }

    void loop(){
        // 1) power-up: retry SNTP for up to ~3 min until the clock is fixed
        sleep(15000);   // network settle at power-on
        // At most 36 tries 5 s apart, about 3 minutes. The loop stops at the first non-negative
        // result and carries on even if every try fails.
        for(int i=0; i<36 && alive && TimeSync.sync() < 0; i++){
            sleep(5000);
        }
        // Set even when every try failed; lastOk==0 then makes each pass re-sync.
        long lastSync = System.currentTimeMillis();
        while(alive){
            try{
                // re-sync the clock periodically, and while it has never synced
                if(System.currentTimeMillis()-lastSync > 1800000 || TimeSync.lastOk==0){
                    long off = TimeSync.sync();
                    // Only a non-negative result counts as a sync and restarts the 30-minute
                    // (1800000 ms) interval.
                    if(off >= 0) lastSync = System.currentTimeMillis();
                    // a tunnel that started on a wrong clock: kill it so it restarts on the corrected one
                    if(off > 60000 && isRunning()){
                        // The 2 s pause lets the process exit. isRunning then reports false, so
                        // the relaunch below starts a fresh agent in this same pass.
                        su("busybox killall cloudflared"); sleep(2000);
                    }
                }
                saveClock();
                RUNNING = isRunning();
                if(!RUNNING && configured()){
                    su("busybox setsid /system/bin/sh "+RUN+" > "+LOG+" 2>&1 &");
                    // Gives the agent time to start before RUNNING is read again.
                    sleep(10000);
                    RUNNING = isRunning();
                }
            }catch(Exception e){}
            // un-synced clock: retry fast; synced: check about once a minute
            sleep(TimeSync.lastOk==0 ? 15000 : 60000);
        }
    }

    /** Stores the current wall-clock (seconds) in files/lasttime, world-readable. */
    void saveClock(){
        // Nothing is written before a successful sync, so the file only ever holds synced time.
        if(TimeSync.lastOk==0) return;
        try{
            File f = new File(getFilesDir(), "lasttime");
            FileWriter w = new FileWriter(f);
            w.write(String.valueOf(System.currentTimeMillis()/1000)); w.close();
            // setReadable(true,false) makes the file readable by every user, not only the owner.
            f.setReadable(true,false);
        }catch(Exception e){}
    }

    static boolean configured(){
        // echo runs only when the token is non-empty (-s) and the binary is executable (-x). A
        // failed su returns null, which counts as not configured.
        String out = su("busybox test -s /data/local/tmp/cfd_token && busybox test -x "
                + "/data/local/tmp/cloudflared && echo ok");
        return out!=null && out.contains("ok");
    }
    static boolean isRunning(){
        String out = su("busybox pidof cloudflared");
        return out!=null && out.trim().length()>0;
    }
    static String su(String cmd){
        Process p = null;
        try{
            p = Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
            // Only stdout is read, and it is drained fully before waitFor, so the command cannot
            // stall on a full pipe.
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb=new StringBuilder(); String l;
            while((l=r.readLine())!=null) sb.append(l).append('\n');
            p.waitFor(); return sb.toString();
        }catch(Exception e){ return null; }
        finally{ if(p!=null) p.destroy(); }
    }
    static void sleep(long ms){ try{ Thread.sleep(ms);}catch(Exception e){} }
}
