package app.store;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;

/**
 * The data store whose file FileResolver kind 0 registers: one store per file, guarded by LOCK.
 */
public final class DataStoreImpl {
    public static final Object LOCK = new Object();
    public static final Set<String> activeFiles = new LinkedHashSet<>();

    public final Function0<File> fileProvider;

    public DataStoreImpl(Function0<File> fileProvider) {
        this.fileProvider = fileProvider;
    }
}
