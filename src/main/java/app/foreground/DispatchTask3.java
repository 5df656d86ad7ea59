/*
 * Runs one of four unrelated jobs, picked by taskKind: writing a fixed square-wave packet to an
 * AudioTrack while the cast service's audioRunning flag stays set, delivering a media3 listener
 * event to each unreleased holder, passing a resume outcome to the picture-in-picture player, or
 * waiting on raced request futures under one shared deadline and handing the samples to a
 * ResultSink. Each branch casts target, payload and amount to its own types, so the constructor
 * used must store matching objects or run throws ClassCastException.
 */
package app.foreground;

import androidx.media3.common.util.ListenerSet;
import android.media.AudioTrack;

import com.sytedor.tbg.wjapp.CastProxyForegroundService;
import com.sytedor.tbg.wjapp.player.PipPlayerActivity;

import app.fetch.AttemptResult;
import app.fetch.RaceEntry;
import app.fetch.RequestRacer;
import app.tracking.ResultSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Runnable shared by several tasks; taskKind selects which one runs.
public final class DispatchTask3 implements Runnable {
    /**
     * 0, 1 and 2 select the audio, listener and resume branches; 3, and any other value, falls
     * into the default race-collection branch.
     */
    public final int taskKind;
    public final Object target;      // service | listener set | player activity | result sink
    public final Object payload;     // audio track | listener event | message | race entries
    public final int amount;         // packet size | event flag | outcome | batch timeout in ms

    /**
     * Builds the race-collection task; futures must hold RaceEntry objects, and batchTimeoutMs
     * bounds the wait for the whole list, not for each entry.
     */
    public DispatchTask3(ResultSink target, List futures, int batchTimeoutMs) {
        taskKind = 3;
        this.target = target;
        this.payload = futures;
        this.amount = batchTimeoutMs;
    }

    @Override public final void run() {
        switch (taskKind) {
            case 0: {
                CastProxyForegroundService owner = (CastProxyForegroundService) target;
                int packetSize = amount;
                AudioTrack audioTrack = (AudioTrack) payload;
                // 16-bit little-endian samples alternating between +2048 and -2048.
                byte[] packet = new byte[packetSize];
                // step is the exclusive end of the current 2-byte sample, so an odd packetSize
                // leaves its last byte zero. For packetSize 6 the bytes are 00 08, 00 F8, 00 08:
                // 2048 >> 8 is 8, and -2048 >> 8 is -8, which masks to 0xF8.
                int step = 2;
                int sample = 0;
                while (step <= packetSize) {
                    int amplitude = (sample % 2 == 0) ? 2048 : -2048;
                    packet[step - 2] = (byte) 0;
                    packet[step - 1] = (byte) ((amplitude >> 8) & 0xFF);
                    sample++;
                    step += 2;
                }
                // The flag is checked only between writes, so clearing it stops the loop after the
                // write in progress returns.
                while (owner.audioRunning) {
                    try {
                        audioTrack.write(packet, 0, packetSize);
                    } catch (RuntimeException e) {
                        e.getMessage();
                        break; // stop writing once the track fails
                    }
                }
                return;
            }
            case 1: {
                CopyOnWriteArraySet entries = (CopyOnWriteArraySet) target;
                int errorCode = amount;
                ListenerSet.Event listener = (ListenerSet.Event) payload;
                // Iterating a CopyOnWriteArraySet walks a snapshot, so listeners that add or
                // remove holders during invoke neither throw nor change this pass.
                for (ListenerSet.ListenerHolder e : (CopyOnWriteArraySet<ListenerSet.ListenerHolder>) entries) {
                    if (e.released) continue;
                    if (errorCode != -1) {
                        e.flagsBuilder.add(errorCode);
                    }
                    e.needsIterationFinishedEvent = true;
                    listener.invoke(e.listener);
                }
                return;
            }
            case 2: {
                PipPlayerActivity activity = (PipPlayerActivity) target;
                int outcome = amount;
                String error = (String) payload;
                activity.requestResume(outcome, error);
                return;
            }
            default: {
                ResultSink sink = (ResultSink) target;
                List futures = (List) payload;
                int batchTimeoutMs = amount;
                // One deadline covers all entries: with 500 ms and a first future that takes 300
                // ms, the second may wait only about 200 ms, and once the deadline passes each
                // later get is given zero nanoseconds.
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(batchTimeoutMs);
                List results = new ArrayList<>();
                for (RaceEntry entry : (List<RaceEntry>) futures) {
                    long remaining = Math.max(0L, deadline - System.nanoTime());
                    try {
                        AttemptResult result = (AttemptResult) entry.future.get(remaining, TimeUnit.NANOSECONDS);
                        // A result with an error whose failure classifies as 2 is left out of the
                        // results entirely.
                        if (result.error != null
                            && RequestRacer.classifyFailure(result.error) == 2) {
                            continue;
                        }
                        results.add(entry.buildSample(result, false, null));
                    } catch (CancellationException e) {
                        results.add(entry.buildSample(null, true, "cancelled"));
                    } catch (TimeoutException e) {
                        results.add(entry.buildSample(null, false, "timeout"));
                    } catch (InterruptedException e) {
                        // Restores the interrupt status, records this entry as cancelled and
                        // abandons the rest, which get no sample; the partial list is still
                        // delivered.
                        Thread.currentThread().interrupt();
                        results.add(entry.buildSample(null, true, "cancelled"));
                        break;
                    } catch (ExecutionException e) {
                        results.add(entry.buildSample(null, false, "transport_error"));
                    }
                }
                // Called once per run, with an empty list when futures is empty.
                sink.deliver(results);
            }
        }
    }

    public DispatchTask3(Object target, int amount, Object payload, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
        this.amount = amount;
        this.payload = payload;
    }
}
