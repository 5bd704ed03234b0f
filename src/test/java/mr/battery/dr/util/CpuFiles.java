package mr.battery.dr.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * CPU files of a test's own: CpuTemperature reads /proc and /sys from a temp folder until close().
 */
public class CpuFiles {
    private final File root;

    public CpuFiles() throws IOException {
        root = Files.createTempDirectory("cpu").toFile();
        CpuTemperature.root = root.getPath() + "/";
    }

    /** Writes one file, e.g. "proc/stat", in one step: a reader never sees it half written. */
    public void set(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        File part = new File(root, "part");
        Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public void close() {
        CpuTemperature.root = "/";
    }
}
