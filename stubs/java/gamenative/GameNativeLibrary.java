/*
 * Java side of the stand-in for the game's native library (stubs/native/game.c). It is not part of
 * the library. The game loads its own library; here the host example and the tests call load().
 * CALLS keeps each call that the native side received, oldest first; each is printed too.
 */
package gamenative;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameNativeLibrary {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
    private static boolean loaded;

    /**
     * Loads a copy of the library built by the build (system property game.native.library), so
     * that each class loader, such as each Robolectric sandbox, loads its own.
     */
    public static synchronized void load() throws IOException {
        if (loaded) {
            return;
        }
        String built = System.getProperty("game.native.library", "target/native/libgame.so");
        Path copy = Files.createTempFile("libgame", ".so");
        copy.toFile().deleteOnExit();
        Files.copy(Paths.get(built), copy, StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.toAbsolutePath().toString());
        loaded = true;
    }

    static void record(String call) {
        System.out.println("Native received: " + call);
        CALLS.add(call);
    }
}
