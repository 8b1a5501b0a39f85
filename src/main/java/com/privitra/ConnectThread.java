/*
 * Runs one remote desktop session on a background thread. It fills in a client name, builds the
 * virtual channel list from the settings (clipboard, audio out, storage redirection, remote
 * program, audio input), then makes up to a preference-configured number of connection attempts.
 * Each connected attempt starts the event dispatch and native input threads and polls the session
 * until an error, a redirection or disconnect() ends the polling; the error then decides whether
 * to pause and retry or to stop. The running flag and thread interruption are shared with
 * disconnect(), which runs on another thread, and the view's resources are released however the
 * loop ends.
 */
package com.privitra;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;

import app.core.channels.AudioOutputChannel;
import fs.handles.ChannelDefinition;
import fs.handles.ChannelList;
import fs.handles.ChannelSet;
import fs.handles.RailChannel;
import fs.handles.RdpdrChannel;
import app.audio.input.AudioInputChannel;
import app.audio.input.DynamicChannelManager;
import app.core.codec.CodecErrors;
import app.codec.FormatException;
import app.codec.session.RdpSession;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class ConnectThread extends Thread {
    private volatile boolean running;
    private RdpView         view;

    ConnectThread(RdpView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Gives this thread a message queue, so code on it that requires a Looper can run.
        Looper.prepare();
        AbstractRemoteView.logger.info("starting rdp ...");

        try {
            // An empty or missing client name becomes the local host name, or "Unknown" when that
            // lookup fails.
            if (view.settings.clientName == null || view.settings.clientName.length() == 0)
                view.settings.clientName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            view.settings.clientName = "Unknown";
        }

        // One-element array passed to every pollStatus call, reused across all attempts.
        boolean pollFlags[] = new boolean[1];
        view.settings.licenceStore = this.view.licenceStore;
        view.settings.renderer = this.view.renderer;

        // virtual channels
        ChannelList chanlist = new ChannelList();

        // A failure while adding any of these channels is shown to the user but does not stop the
        // connection; channels added before the failure stay in the list and the rest are skipped.
        try {
            if (view.settings.clipboard) {
                chanlist.addChannel(new ClipboardChannel(this.view.getContext()));
            }
            // Audio output is registered only when audioMode is 0 (play on this device) and the device supports playback.
            if (view.settings.audioMode == 0 && AudioPlayer.isSupported()) {
                view.settings.audioFactory = new AudioPlayerFactory();
                chanlist.addChannel(new AudioOutputChannel(view.settings.audioFactory, view.settings.bufferSize));
            }

            if (view.settings.diskRedirect) {
                File externalStorageDir = RdpView.getExternalStorageDir();
                if (externalStorageDir != null && externalStorageDir.exists()) {
                    // One redirected drive rooted at external storage; the space figures are
                    // StatFs block counts, with the block size given as bytes per sector.
                    ChannelDefinition definitions[] = new ChannelDefinition[1];
                    ChannelDefinition cd = new ChannelDefinition();
                    cd.rootPath = externalStorageDir.getAbsolutePath();
                    cd.name = "Storage";
                    cd.volumeName = "Android Device";
                    cd.serialNumber = 1234;
                    StatFs statFs = new StatFs(cd.rootPath);
                    cd.totalSpace = statFs.getBlockCount();
                    cd.freeSpace = statFs.getAvailableBlocks();
                    cd.bytesPerSector = statFs.getBlockSize();
                    definitions[0] = cd;
                    view.settings.driveDefinitions = definitions;

                    ChannelSet rdpdr = new ChannelSet(view.settings.clientName);
                    rdpdr.setDefinitions(view.settings.driveDefinitions);
                    chanlist.addChannel(new RdpdrChannel(rdpdr));
                }
            }
            if (view.settings.program != null && view.settings.program.length() > 0)
                chanlist.addChannel(new RailChannel(view.settings.program, false, null, view.settings.workingDirectory));
        } catch (Throwable e) {
            e.printStackTrace();
            this.view.postMessageText(RdpView.describeError(e), false);
        }

        // Added outside the try above, so audio input is registered even when an earlier channel
        // failed.
        if (view.settings.needAudioInput) {
            DynamicChannelManager drdynvc = new DynamicChannelManager();
            AudioCapture dev = new AudioCapture();
            drdynvc.addChannel(new AudioInputChannel(dev));
            chanlist.addChannel(drdynvc);
        }

        int port = view.settings.port;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.view.getContext());
        boolean reconnect = pref.getBoolean("reconnect_pref", false);
        // Retry settings are stored as strings; a value that is not a number throws
        // NumberFormatException here, before any attempt.
        int times = Integer.parseInt(pref.getString("reconn_times_pref", "1"));
        int every = Integer.parseInt(pref.getString("reconn_every_pref", "10"));

        // times becomes the total number of attempts, the configured retries plus the first try,
        // and at least two: 1 gives 2, 3 gives 4, 0 or less gives 2.
        times++;
        if (times < 2) {
            times = 2;
        }

        System.out.println("connecting...");
        // The loop also ends early once this thread is interrupted, which sleepQuietly keeps set.
        attempts:
        for (int count = 0; count < times && !interrupted(); count++) {
            boolean finalAttempt = false;
            // An attempt is final on the last count or whenever reconnect is off, so with
            // reconnect disabled the first attempt is the only one even though times is at least
            // two.
            if ((count == times - 1 || !reconnect)) {
                finalAttempt = true;
            }

            try {
                // new connection
                this.view.connection = new RdpSession(chanlist, view.settings);
                try {
                    this.view.connection.connect(view.settings.username, InetAddress.getByName(view.settings.server),
                            port, view.settings.password, view.settings.domain, view.settings.program,
                            view.settings.workingDirectory);
                    this.view.setRemoteEnabled(true);
                    this.view.controller.dismissProgress();
                } catch (UnknownHostException e) {
                    // A final failure releases the view's resources and posts a final message;
                    // otherwise the message says it is reconnecting, the session is closed and the
                    // loop retries after the pause.
                    if (finalAttempt) {
                        this.view.releaseResources();
                    }
                    e.printStackTrace();
                    String msg = "Unknown host name " + '\"' + view.settings.server + '\"'
                            + ". Please change it or try using ip address instead.";
                    if (!finalAttempt) {
                        msg = msg + "\n\n Reconnecting...";
                    }
                    this.view.postMessageText(msg, finalAttempt);
                    if (this.view.connection != null) {
                        this.view.connection.close();
                        this.view.connection = null;
                    }
                    if (finalAttempt) {
                        break attempts;
                    }
                    // every is in seconds; the default of 10 waits 10000 ms before the next
                    // attempt.
                    sleepQuietly(every * 1000);
                    continue;
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (finalAttempt) {
                        this.view.releaseResources();
                    }
                    String msg = RdpView.describeError(e);

                    if (!finalAttempt) {
                        msg = msg + "\n\n Reconnecting....";
                    }
                    this.view.postMessageText(msg, finalAttempt);
                    if (this.view.connection != null) {
                        this.view.connection.close();
                        this.view.connection = null;
                    }
                    if (finalAttempt) {
                        break attempts;
                    }
                    sleepQuietly(every * 1000);
                    continue;
                }
                AbstractRemoteView.logger.info("Connection successful");

                if (view.settings.encryption == 1) {
                    this.view.postMessageText("We are using TLS(SSL) encryption on this connection.", false);
                }

                // start event dispatcher
                this.view.sender = new EventDispatchThread(this.view);
                this.view.sender.start();
                // native input from a root shell, one per connection
                if (this.view.nativeInput != null) this.view.nativeInput.shutdown();
                this.view.nativeInput = new NativeInputThread(this.view);
                this.view.nativeInput.start();

                int errorCode = 0;
                this.running = true;
                while (this.running) {
                    try {
                        // Polling goes on while pollStatus returns zero or less; a positive code,
                        // an exception or disconnect() clearing running ends it.
                        errorCode = this.view.connection.pollStatus(pollFlags);
                        if (errorCode > 0) {
                            String msg = Integer.toString(errorCode);
                            msg += ": " + CodecErrors.describe(errorCode);
                            this.running = false;
                            AbstractRemoteView.logger.warning(msg);

                            // only error codes above 11 may be followed by a reconnect
                            finalAttempt = finalAttempt || errorCode <= 11 || !reconnect;

                            if (!finalAttempt)
                                msg = msg + "\n\n Reconnecting...";
                            this.view.postMessageText(msg, finalAttempt);
                            break;
                        }
                    } catch (FormatException e) {
                        // server redirection
                        errorCode = -1;
                        break;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Status Error
                        if (this.running) {
                            if (this.view.connection != null) {
                                this.view.connection.close();
                                this.view.connection = null;
                            }
                            // remote disconnection
                            if (!this.running)
                                break attempts;
                            if (this.view.isRemoteEnabled()) {
                                this.view.setRemoteEnabled(false);
                                String msg = RdpView.describeError(e);
                                if (!finalAttempt)
                                    msg = msg + "\n\n Reconnecting....";
                                this.view.postMessageText(msg, finalAttempt);
                            }
                        } else {
                            // An exception after disconnect() cleared running makes this attempt
                            // final, so no retry follows.
                            finalAttempt = true;
                        }
                        break;
                    }
                }
                // A redirection starts the next attempt at once, with no pause, but still uses up
                // one of the attempts.
                if (errorCode == -1) {
                    this.view.postMessageText("You are redirecting to exist session on " + view.settings.server,
                            false);
                    continue;
                }
                // A poll loop ended by disconnect() is final as well.
                if (finalAttempt || errorCode == 0 && !this.running) {
                    break;
                }

                // The field is read once into a local, so the null check and the close act on the
                // same reference even if disconnect() changes the field meanwhile.
                RdpSession connection = this.view.connection;
                if (connection != null)
                    connection.close();
                sleepQuietly(every * 1000);
                continue;
            } catch (Throwable e) {
                // An uncaught throwable from an attempt still releases the view's resources before
                // it propagates and ends the thread.
                this.view.releaseResources();
                throw e;
            }
        }
        // After the attempts end, every channel is closed and the view's resources are released.
        chanlist.closeAll();
        this.view.releaseResources();
    }

    /**
     * Interruption (disconnect()) cuts the wait short and stays set, so the retry loop ends.
     */
    private static void sleepQuietly(long millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            currentThread().interrupt();
        }
    }

    /**
     * Called from another thread to end the session: it stops both input threads, clears running
     * so polling stops, gives run() up to 500 ms to finish and then interrupts it so any pause and
     * the remaining attempts are cut short, and finally closes the connection and releases
     * resources itself.
     */
    public final void disconnect() {
        if (this.view.sender != null) {
            this.view.sender.shutdown();
        }

        if (this.view.nativeInput != null) {
            this.view.nativeInput.shutdown();
        }

        this.running = false;

        AbstractRemoteView.logger.trace("****** exit ");

        AbstractRemoteView.logger.trace("****** join done ");
        // Release all the resources used
        try {
            // try to give the thread 500msec to exit and join
            if (this.isAlive())
                this.join(500);
            if (this.isAlive())
                this.interrupt();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        if (this.view.connection != null) {
            this.view.connection.close();
            this.view.connection = null;
        }
        view.releaseResources();

        try {
            Runtime.getRuntime().gc();
        } catch (Exception ignore) {

        }
    }
}
