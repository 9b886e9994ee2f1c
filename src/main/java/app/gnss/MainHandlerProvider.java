/*
 * Supplies a Handler on the main looper. Each invoke builds a new Handler, while the shared
 * instance itself is reused.
 */
package app.gnss;

import android.os.Handler;
import android.os.Looper;

import l6.a_2;

import m6.i_2;

public final class MainHandlerProvider extends i_2 implements a_2 {

       public static final MainHandlerProvider instance = new MainHandlerProvider();

       public MainHandlerProvider() {
         super(0);
      }

       @Override
       public final Object invoke() {
         return new Handler(Looper.getMainLooper());
      }

}
