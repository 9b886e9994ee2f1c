package v6

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

abstract class d_2 {

    companion object {

        @Volatile
        private var choreographer: Choreographer? = null

        init {
            // Creates the main thread dispatcher; a failure is ignored.
            runCatching { a(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()
        }

        /**
         * Creates an asynchronous [Handler] for the given looper: via `Handler.createAsync`
         * on API 28 and newer, otherwise via the hidden constructor
         * `Handler(Looper, Callback, Boolean)`, falling back to a plain [Handler]
         * if that constructor does not exist.
         */
        @JvmStatic
        fun a(mainLooper: Looper): Handler {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Async Handler is available starting from API 28 (Pie).
                val createAsyncMethod = Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                )
                // The handler is created through reflection. Its messages are asynchronous, so
                // synchronization barriers do not hold them back.
                return createAsyncMethod.invoke(null, mainLooper) as Handler
            }
            // try to use another constructor here
            val constructor = try {
                Handler::class.java
                    .getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
            } catch (e: NoSuchMethodException) {
                // Without that constructor the handler is synchronous.
                return Handler(mainLooper)
            }
            // The null callback and the true flag make the handler asynchronous.
            return constructor.newInstance(mainLooper, null, true)
        }
    }
}
