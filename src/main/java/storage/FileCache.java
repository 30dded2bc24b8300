/*
 * Reads named UTF-8 text files from the application's cache directory through one lazily created
 * instance. A missing file or any read failure gives null instead of an exception.
 */
package storage;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files kept in the app's cache folder.
 */
public class FileCache {

    private static FileCache instance;

    /**
     * Synchronized so that two threads calling this first cannot each create their own instance.
     */
    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }
        return instance;
    }

    /**
     * The file's text, or null when there is none.
     */
    public String read(String name) {
        File file = new File(Application.getContext().getCacheDir(), name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
