/*
 * Runnable whose kind selects one of four jobs. Kind 0 hands the queued open arguments, if any, to
 * a Flutter engine obtained from EngineManager. Kinds 1 to 3 form a chain: kind 1 posts kind 2 to
 * the main looper after a delay, kind 2 runs kind 3 on a one-thread executor, and kind 3
 * transcodes the dexopt/baseline.prof asset into the package's current profile file and stamps the
 * lastUpdateTime it was written for. Every kind-3 path that ends without an exception records
 * profile verification.
 */
package app.foreground;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.DeviceProfileWriter;
import androidx.profileinstaller.DexProfileData;
import androidx.profileinstaller.Encoding;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.profileinstaller.ProfileTranscoder;
import androidx.profileinstaller.ProfileVerifier;

import app.sequence.MappingLambda;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallTask implements Runnable {
    public final int kind;
    public final Context context;

    public ProfileInstallTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context ctx = this.context;
        switch (this.kind) {
            case 0: {
                // The scheduled flag is cleared first; when no arguments are queued the task ends
                // here with nothing sent.
                EngineManager.openDeliveryScheduled = false;
                Handler mainHandler = EngineManager.mainHandler;
                Map argsSnapshot = EngineManager.pendingOpenArgs;
                if (argsSnapshot != null) {
                    // The queued map is cleared before dispatch, so this task delivers each queued
                    // map at most once.
                    EngineManager.pendingOpenArgs = null;
                    FlutterEngine dispatchEngine = EngineManager.acquireEngine(ctx, "open", argsSnapshot);
                    EngineManager.dirty = true;
                    EngineManager.invokeOnEngineDefault(dispatchEngine, "open", argsSnapshot, new MappingLambda(6), new MappingLambda(7), 8);
                }
                return;
            }
            case 1: {
                // Schedules the install on the main looper a few seconds after startup
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // nextInt(Math.max(1000, 1)) is nextInt(1000), giving 0 to 999 ms of jitter; with
                // the 5000 ms base, kind 2 runs 5000 to 5999 ms after this post.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new ProfileInstallTask(ctx, 2), jitter + 5000);
                return;
            }
            case 2:
                // Core size 0, at most one thread and an unbounded queue: the install runs off the
                // main thread, and with a keep-alive of 0 the thread ends as soon as it is idle.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>())
                        .execute(new ProfileInstallTask(ctx, 3));
                return;
            default: {
                ProfileInstaller.DiagnosticsCallback diagnostics = ProfileInstaller.EMPTY_DIAGNOSTICS;
                Context appContext = ctx.getApplicationContext();
                String packageName = appContext.getPackageName();
                ApplicationInfo applicationInfo = appContext.getApplicationInfo();
                AssetManager assets = appContext.getAssets();
                String apkName = new File(applicationInfo.sourceDir).getName();
                PackageManager packageManager = ctx.getPackageManager();
                PackageInfo packageInfo;
                // A package that cannot be found still gets its verification recorded, and nothing
                // is installed.
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    ProfileVerifier.writeProfileVerification(ctx, false);
                    return;
                }
                File filesDir = ctx.getFilesDir();
                // The stamp holds one long written by DataOutputStream, the lastUpdateTime of the
                // install it was last written for, and it is written only after a successful
                // profile write.
                File stampFile = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
                boolean alreadyWritten = false;
                if (stampFile.exists()) {
                    try {
                        long writtenFor;
                        try (DataInputStream stampIn = new DataInputStream(new FileInputStream(stampFile))) {
                            writtenFor = stampIn.readLong();
                        }
                        // Skips the install only on an exact match; an app update changes
                        // lastUpdateTime, so the next run writes again.
                        alreadyWritten = writtenFor == packageInfo.lastUpdateTime;
                    } catch (IOException e) {
                        // an unreadable stamp counts as outdated
                    }
                }
                if (alreadyWritten) {
                    ctx.getPackageName();
                    ProfileVerifier.writeProfileVerification(ctx, false);
                    return;
                }
                ctx.getPackageName();
                byte[] magic = ProfileTranscoder.MAGIC_PROF;
                int sdk = Build.VERSION.SDK_INT;
                File profileFile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
                DeviceProfileWriter writer = new DeviceProfileWriter(assets, diagnostics, apkName, profileFile);
                byte[] version = (byte[]) writer.b;
                install: {
                    // When writer.b is null, writer.f(3, sdk) is called and the install block is
                    // left with nothing written.
                    if (version == null) {
                        writer.f(3, sdk);
                        break install;
                    }
                    // An existing profile file must be writable and a missing one must be
                    // creatable; otherwise writer.f(4, null) is called and the install stops.
                    if (profileFile.exists()) {
                        if (!profileFile.canWrite()) {
                            writer.f(4, null);
                            break install;
                        }
                    } else {
                        try {
                            profileFile.createNewFile();
                        } catch (IOException e) {
                            writer.f(4, null);
                            break install;
                        }
                    }
                    // The transcode and write steps below throw IllegalStateException unless
                    // writer.a is true, so it must be set before them.
                    writer.a = true;

                    // Read the baseline profile shipped in the assets
                    FileInputStream profileStream = null;
                    // profileStream stays null if the asset cannot be opened, which skips reading
                    // and leaves writer.e unassigned here.
                    try {
                        profileStream = writer.d(assets, "dexopt/baseline.prof");
                    } catch (IOException e) {
                        // no baseline profile to read
                    }
                    if (profileStream != null) {
                        DexProfileData[] readProfiles;
                        try {
                            // The first 4 bytes must equal MAGIC_PROF and the next 4 are passed to
                            // readProfile; a mismatch or read error sets writer.e to null, which
                            // also skips the metadata and transcode steps.
                            if (!Arrays.equals(magic, Encoding.read(profileStream, 4))) {
                                throw new IllegalStateException("Invalid magic");
                            }
                            readProfiles = ProfileTranscoder.readProfile(profileStream, Encoding.read(profileStream, 4), (String) writer.d);
                        } catch (IOException | IllegalStateException e) {
                            readProfiles = null;
                        } finally {
                            try {
                                profileStream.close();
                            } catch (IOException e) {
                                // closing failures are ignored
                            }
                        }
                        writer.e = readProfiles;
                    }

                    // Some platform versions also need the profile metadata
                    DexProfileData[] profiles = (DexProfileData[]) writer.e;
                    if (profiles != null) {
                        // Only these API levels read the metadata asset; on all others the profile
                        // goes on as read.
                        switch (Build.VERSION.SDK_INT) {
                            case 24:
                            case 25:
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                                // A null stream leaves the profile unchanged, but a wrong magic
                                // header throws IllegalStateException, which drops the whole
                                // profile by nulling writer.e; readMeta receives the writer.b
                                // value read before any of these steps.
                                try (FileInputStream metaStream = writer.d(assets, "dexopt/baseline.profm")) {
                                    if (metaStream != null) {
                                        if (!Arrays.equals(ProfileTranscoder.MAGIC_PROFM, Encoding.read(metaStream, 4))) {
                                            throw new IllegalStateException("Invalid magic");
                                        }
                                        writer.e = ProfileTranscoder.readMeta(metaStream, Encoding.read(metaStream, 4), version, profiles);
                                    }
                                } catch (IOException e) {
                                    // the profile is kept without metadata
                                } catch (IllegalStateException e) {
                                    writer.e = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Transcode the profile to the device's format
                    DexProfileData[] transcodeProfiles = (DexProfileData[]) writer.e;
                    byte[] desiredVersion = (byte[]) writer.b;
                    // Needs both the profile and writer.b; the output is MAGIC_PROF, then
                    // writer.b's bytes, then the body, and writer.f is set only when
                    // transcodeAndWriteBody returns true.
                    if (transcodeProfiles != null && desiredVersion != null) {
                        if (!writer.a) {
                            throw new IllegalStateException("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                        }
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            out.write(magic);
                            out.write(desiredVersion);
                            if (ProfileTranscoder.transcodeAndWriteBody(out, desiredVersion, transcodeProfiles)) {
                                writer.f = out.toByteArray();
                            }
                        } catch (IOException | IllegalStateException e) {
                            // nothing is written for a profile that fails to transcode
                        }
                        // writer.e is cleared after transcoding whether or not it succeeded.
                        writer.e = null;
                    }

                    // Write the transcoded profile and remember the update it was written for
                    byte[] transcoded = (byte[]) writer.f;
                    if (transcoded != null) {
                        if (!writer.a) {
                            throw new IllegalStateException("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                        }
                        try {
                            try (InputStream in = new ByteArrayInputStream(transcoded);
                                 OutputStream out = new FileOutputStream((File) writer.c)) {
                                // Copies in 512-byte chunks until read returns 0 or -1; e.g. a
                                // 1300-byte profile is written as 512, 512 and 276 bytes.
                                byte[] buffer = new byte[512];
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                }
                                // writer.f(1, null) runs only after the whole copy has finished
                                // and before the stamp is written.
                                writer.f(1, null);
                            }
                            // Sits after the copy in the same try, so a failed profile write skips
                            // the stamp and the next run sees a mismatch and writes again.
                            try (DataOutputStream stampOut = new DataOutputStream(new FileOutputStream(stampFile))) {
                                stampOut.writeLong(packageInfo.lastUpdateTime);
                            } catch (IOException e) {
                                // a missing stamp only causes another write later
                            }
                        } catch (FileNotFoundException e) {
                            // Failing to open writer.c passes 6 and the exception to writer.f; any
                            // other IOException from the copy passes 7.
                            writer.f(6, e);
                        } catch (IOException e) {
                            writer.f(7, e);
                        } finally {
                            // writer.f and writer.e are set to null whatever the outcome of the
                            // write.
                            writer.f = null;
                            writer.e = null;
                        }
                    }
                }
                // Reached after every break out of the install block as well as after a normal
                // finish.
                ProfileVerifier.writeProfileVerification(ctx, false);
                return;
            }
        }
    }

    /**
     * Used by ProfileInstallerInitializer; it always builds kind 1, the delayed-scheduling job,
     * and ignores the initializer argument.
     */
    public ProfileInstallTask(ProfileInstallerInitializer profileInstallerInitializer, Context context) {
        this.kind = 1;
        this.context = context;
    }
}
