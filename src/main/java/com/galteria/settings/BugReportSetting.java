/*
 * Captures a bug log to external storage when the SAVING state is entered. That enter action runs
 * a blocking capture on whichever thread enters the state. It dumps logcat into a file named by
 * the current time, appends dmesg output to the same file, and 500 ms later calls update() on the
 * main looper. The current-state reader always reports CAPTURE, so the refresh after the delay
 * reads the idle state back. Both State objects are static and shared across instances.
 */
package com.galteria.settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BugReportSetting extends Setting {
    private static final State bugLogState    = new State("SAVING", State.ButtonState.ON, Color.BLACK);
    private static final State bugLogDoneState    = new State("CAPTURE", State.ButtonState.OFF, Color.WHITE);

    private State[] mStates;
    private CurrentStateReader mBugReportStateReader;
    /**
     * Created on the first capture and reused afterwards. It is bound to the main looper, so
     * update() runs on the main thread.
     */
    private Handler delayHandler;

    public BugReportSetting(final Context context, SettingsNotificationObserver settingsNotificationObserver) {
        super(context, settingsNotificationObserver);

        bugLogState.setOnEnterState(new Runnable() {
            @Override
            public void run() {
                String filename = null;
                BufferedReader bufferedReader = null, dmesgIs = null;
                BufferedWriter out = null;

                try {
                    // The file name is the time in milliseconds, so each capture gets its own
                    // file. The directory under external storage is not created here.
                    filename = Environment.getExternalStorageDirectory() + File.separator + "olio" + File.separator + System.currentTimeMillis() + ".log";
                    // logcat writes the file itself through -f, and only its error stream is read
                    // here. Draining that stream to its end holds this thread until logcat closes
                    // it, and only then does the dmesg step start.
                    Process process = Runtime.getRuntime().exec("logcat -d -v threadtime -f " + filename);
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        ALog.d(line);
                    }

                    // dmesg process
                    Process dmesgProc = new ProcessBuilder("dmesg").redirectErrorStream(true).start();
                    dmesgIs = new BufferedReader(new InputStreamReader(dmesgProc.getInputStream()));
                    String dmesgLine;
                    // Opened in append mode, so the dmesg text goes after the logcat output
                    // instead of replacing it.
                    FileWriter dmesgWriter = new FileWriter(filename,true);
                    out = new BufferedWriter(dmesgWriter);

                    while ((dmesgLine = dmesgIs.readLine()) != null) {
                        out.write(dmesgLine);
                        out.newLine();
                    }
                } catch (IOException e) {
                    ALog.e("Exception writing logcat", e);
                } finally {
                    // Closed on failure too, each on its own.
                    for (Closeable closeable : new Closeable[]{bufferedReader, dmesgIs, out}) {
                        try {
                            if (closeable != null) {
                                closeable.close();
                            }
                        } catch (IOException e) {
                            ALog.e("Exception closing the bug report", e);
                        }
                    }
                }

                // The delayed update is posted even when the capture failed, so the state
                // refreshes either way.
                if(delayHandler == null){
                    delayHandler = new Handler(context.getMainLooper());
                }
                // Now update the state after delay
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, 500);
            }
        });

        mStates = new State[] { bugLogDoneState, bugLogState };
    }

    @Override
    public String getTitle() {
        return "BUG REPORT";
    }

    @Override
    public String getSettingIconName() {
        return "icon_setting_about.png";
    }

    @Override
    public boolean requireLongClick() {return false; }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public State[] getStates() {
        return mStates;
    }

    @Override
    public CurrentStateReader getCurrentStateReader() {
        if(mBugReportStateReader == null){
            mBugReportStateReader = new CurrentStateReader() {
                @Override
                public State getCurrentState() {
                    // Always returns CAPTURE. SAVING is only ever entered and is never the state
                    // read back.
                    return bugLogDoneState;
                }
            };
        }
        return mBugReportStateReader;
    }

    @Override
    public NextStateReader getNextStateReader() {
        return null;
    }
}
