/*
 * Reads a FetchConfig's bandwidthLimit as a double.
 */
package app.fetch;

import java.util.function.ToDoubleFunction;

public final class FieldToDouble implements ToDoubleFunction {
  public final double applyAsDouble(Object arg0) {
    return ((FetchConfig) arg0).bandwidthLimit;
  }
}
