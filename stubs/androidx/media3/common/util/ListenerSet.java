/*
 * Stand-in for media3's androidx.media3.common.util.ListenerSet, written for this project: only the
 * members the app's code and the stand-in player use (media3 is not served here). Events are queued,
 * then delivered on the thread that flushes them (the player's application thread); after each flush
 * every listener that got events is told of them together.
 */
package androidx.media3.common.util;

import android.os.Looper;
import androidx.media3.common.FlagSet;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Queues each event against a snapshot of the current listeners and runs the queue on flush; a
 * flush started from inside a listener only adds to the running loop, so events keep their order.
 */
public final class ListenerSet<T> {

  public interface Event<T> {
    void invoke(T listener);
  }

  public interface IterationFinishedEvent<T> {
    void invoke(T listener, FlagSet eventFlags);
  }

  /** A listener with the events it got in the current iteration (public: the app's code reaches it). */
  public static final class ListenerHolder<T> {
    public final T listener;
    public FlagSet.Builder flagsBuilder = new FlagSet.Builder();
    public boolean needsIterationFinishedEvent;
    public boolean released;

    public ListenerHolder(T listener) {
      this.listener = listener;
    }

    void invoke(int eventFlag, Event<T> event) {
      if (!released) {
        if (eventFlag != -1) {
          flagsBuilder.add(eventFlag);
        }
        needsIterationFinishedEvent = true;
        event.invoke(listener);
      }
    }

    void iterationFinished(IterationFinishedEvent<T> event) {
      if (!released && needsIterationFinishedEvent) {
        FlagSet flags = flagsBuilder.build();
        flagsBuilder = new FlagSet.Builder();
        needsIterationFinishedEvent = false;
        event.invoke(listener, flags);
      }
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ListenerHolder && listener.equals(((ListenerHolder<?>) other).listener);
    }

    @Override
    public int hashCode() {
      return listener.hashCode();
    }
  }

  private final Looper looper;
  private final IterationFinishedEvent<T> iterationFinishedEvent;
  private final CopyOnWriteArraySet<ListenerHolder<T>> listeners = new CopyOnWriteArraySet<>();
  private final ArrayDeque<Runnable> flushingEvents = new ArrayDeque<>();
  private final ArrayDeque<Runnable> queuedEvents = new ArrayDeque<>();
  private boolean released;

  /**
   * The clock is ignored; media3 builds its handler from it.
   */
  public ListenerSet(Looper looper, Clock clock, IterationFinishedEvent<T> iterationFinishedEvent) {
    this.looper = looper;
    this.iterationFinishedEvent = iterationFinishedEvent;
  }

  public Looper getLooper() {
    return looper;
  }

  public void add(T listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    synchronized (listeners) {
      if (released) {
        return;
      }
      listeners.add(new ListenerHolder<>(listener));
    }
  }

  public void remove(T listener) {
    for (ListenerHolder<T> holder : listeners) {
      if (holder.listener.equals(listener)) {
        // Pending iteration-finished flags are dropped here, while media3 delivers them to the
        // listener as it is removed.
        holder.released = true;
        listeners.remove(holder);
      }
    }
  }

  public void clear() {
    listeners.clear();
  }

  public int size() {
    return listeners.size();
  }

  public void queueEvent(int eventFlag, Event<T> event) {
    CopyOnWriteArraySet<ListenerHolder<T>> listenerSnapshot = new CopyOnWriteArraySet<>(listeners);
    queuedEvents.add(() -> {
      for (ListenerHolder<T> holder : listenerSnapshot) {
        holder.invoke(eventFlag, event);
      }
    });
  }

  public void flushEvents() {
    if (queuedEvents.isEmpty()) {
      return;
    }
    boolean recursiveFlushInProgress = !flushingEvents.isEmpty();
    flushingEvents.addAll(queuedEvents);
    queuedEvents.clear();
    if (recursiveFlushInProgress) {
      return;
    }
    while (!flushingEvents.isEmpty()) {
      flushingEvents.peekFirst().run();
      flushingEvents.removeFirst();
    }
    // This runs synchronously at the end of the outermost flush, while media3 posts it to the
    // looper.
    for (ListenerHolder<T> holder : listeners) {
      holder.iterationFinished(iterationFinishedEvent);
    }
  }

  public void sendEvent(int eventFlag, Event<T> event) {
    queueEvent(eventFlag, event);
    flushEvents();
  }

  public void release() {
    synchronized (listeners) {
      released = true;
    }
    for (ListenerHolder<T> holder : listeners) {
      holder.released = true;
    }
    listeners.clear();
  }
}
