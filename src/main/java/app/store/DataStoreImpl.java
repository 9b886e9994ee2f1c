package app.store;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;

/**
 * The data store of FileResolver kind 0 and ListenerLambda kind 0: one store per file, the file
 * names guarded by LOCK, a closed store told to its readers through messages.
 */
public final class DataStoreImpl {
    public static final Object LOCK = new Object();
    public static final Set<String> activeFiles = new LinkedHashSet<>();

    public interface Messages {
        void send(Object message);
    }

    public final Function0<File> fileProvider;
    public final Messages messages;

    public DataStoreImpl(Function0<File> fileProvider, Messages messages) {
        this.fileProvider = fileProvider;
        this.messages = messages;
    }

    public File getFile() {
        return fileProvider.invoke();
    }
}
