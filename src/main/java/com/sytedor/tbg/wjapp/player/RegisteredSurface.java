/*
 * Holds a Surface together with its width and height as one immutable value. Equality and hashing
 * use all three fields, so the same surface at two sizes gives two unequal values.
 */
package com.sytedor.tbg.wjapp.player;

import android.view.Surface;
import kotlin.jvm.internal.Intrinsics;

public final class RegisteredSurface {
   public final Surface surface;
   public final int width;
   public final int height;

   public RegisteredSurface(Surface surface, int width, int height) {
      this.surface = surface;
      this.width = width;
      this.height = height;
   }

   @Override
   public final int hashCode() {
      // The hash folds surface, width and height in that order with multiplier 31, so it covers
      // the same fields that equals compares.
      return Integer.hashCode(this.height) + (Integer.hashCode(this.width) + this.surface.hashCode() * 31) * 31;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("RegisteredSurface(surface=");
      builder.append(this.surface);
      builder.append(", width=");
      builder.append(this.width);
      builder.append(", height=");
      return builder.append(this.height).append(")").toString();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RegisteredSurface)) {
         return false;
      } else {
         RegisteredSurface that = (RegisteredSurface) other;
         if (!Intrinsics.areEqual(this.surface, that.surface)) {
            return false;
         } else if (this.width != that.width) {
            return false;
         } else {
            return this.height == that.height;
         }
      }
   }
}
