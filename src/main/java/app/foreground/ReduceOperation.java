/*
 * Three reduce functions, chosen by kind. Kind 0 keeps the higher-ranked of two SsdpCandidates.
 * Kind 1 joins coroutine context elements into a comma-separated string. Any other kind merges an
 * element into a CoroutineContext, replacing an element with the same key and keeping the
 * continuation interceptor at the end of the chain.
 */
package app.foreground;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.jvm.functions.Function2;

public final class ReduceOperation implements Function2 {
  public final int kind;

  public ReduceOperation(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object obj, Object obj2) {
    switch (this.kind) {
      case 0:
        {
          SsdpCandidate oldCandidate = (SsdpCandidate) obj;
          SsdpCandidate newCandidate = (SsdpCandidate) obj2;
          Intrinsics.checkNotNullParameter(oldCandidate, "old");
          Intrinsics.checkNotNullParameter(newCandidate, "new");
          // A tie keeps the old candidate, so in a left-to-right reduce the first of several
          // equally ranked candidates wins; for example ranks 2 and 2 return old.
          return newCandidate.rank() > oldCandidate.rank() ? newCandidate : oldCandidate;
        }
      case 1:
        {
          String acc = (String) obj;
          Element element = (Element) obj2;
          Intrinsics.checkNotNullParameter(acc, "acc");
          Intrinsics.checkNotNullParameter(element, "element");
          // The first element has no leading separator; for example acc "A" and element B give "A,
          // B".
          return acc.length() == 0 ? element.toString() : acc + ", " + element;
        }
      default:
        {
          CoroutineContext acc = (CoroutineContext) obj;
          Element element = (Element) obj2;
          CoroutineContext result = element;
          Intrinsics.checkNotNullParameter(acc, "acc");
          Intrinsics.checkNotNullParameter(result, "element");
          // Removes any element with the same key, so the incoming element replaces it instead of
          // being added twice.
          CoroutineContext remaining = acc.minusKey(element.getKey());
          EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
          // If nothing is left after the removal, the result is the element on its own.
          if (remaining != empty) {
            // keep the interceptor as the last element of the chain
            ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
            ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(key);
            if (interceptor == null) {
              // With no interceptor present, the element is simply appended after what remains.
              result = new CombinedContext(remaining, element);
            } else {
              CoroutineContext rest = remaining.minusKey(key);
              if (rest == empty) {
                // If the interceptor was the only thing left, the chain becomes the element
                // followed by the interceptor.
                result = new CombinedContext(result, interceptor);
              } else {
                result = new CombinedContext(new CombinedContext(rest, element), interceptor);
              }
            }
          }
          return result;
        }
    }
  }
}
