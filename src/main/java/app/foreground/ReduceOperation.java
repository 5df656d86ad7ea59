package app.foreground;

import checks.Checks;
import context.CombinedChain;
import context.ContextChain;
import context.ContextElement;
import context.EmptyContext;
import context.Interceptor;
import context.InterceptorKey;
import functions.Function2Type;

/**
 * kind chooses the reduction. 0 keeps the better SSDP candidate, 1 joins elements with commas, and
 * anything else adds an element to a context chain.
 */
public final class ReduceOperation implements Function2Type {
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
          Checks.checkNotNullParameter(oldCandidate, "old");
          Checks.checkNotNullParameter(newCandidate, "new");
          // On equal rank the old candidate wins, so the first seen is kept.
          return newCandidate.rank() > oldCandidate.rank() ? newCandidate : oldCandidate;
        }
      case 1:
        {
          String acc = (String) obj;
          ContextElement element = (ContextElement) obj2;
          Checks.checkNotNullParameter(acc, "acc");
          Checks.checkNotNullParameter(element, "element");
          // An empty accumulator takes the element alone, so no leading ", " appears.
          return acc.length() == 0 ? element.toString() : acc + ", " + element;
        }
      default:
        {
          ContextChain acc = (ContextChain) obj;
          ContextElement element = (ContextElement) obj2;
          ContextChain result = element;
          Checks.checkNotNullParameter(acc, "acc");
          Checks.checkNotNullParameter(result, "element");
          // Dropping the element's key first makes a newer element with that key replace the older
          // one instead of duplicating it.
          ContextChain remaining = acc.minusKey(element.getKey());
          EmptyContext empty = EmptyContext.INSTANCE;
          if (remaining != empty) {
            // keep the interceptor as the last element of the chain
            InterceptorKey key = InterceptorKey.INSTANCE;
            Interceptor interceptor = (Interceptor) remaining.get(key);
            if (interceptor == null) {
              result = new CombinedChain(remaining, element);
            } else {
              ContextChain rest = remaining.minusKey(key);
              if (rest == empty) {
                result = new CombinedChain(result, interceptor);
              } else {
                result = new CombinedChain(new CombinedChain(rest, element), interceptor);
              }
            }
          }
          return result;
        }
    }
  }
}
