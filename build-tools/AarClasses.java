import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of every AAR in a folder (its classes.jar and libs/*.jar, without
 * META-INF) into a class output folder, so that Maven's class paths hold them.
 * Usage: java AarClasses.java <aar-dir> <out-dir>
 */
public class AarClasses {

    public static void main(String[] args) throws IOException {
        Path aarDir = Path.of(args[0]);
        Path outDir = Path.of(args[1]);
        if (!Files.isDirectory(aarDir)) {
            return;
        }
        try (Stream<Path> aars = Files.list(aarDir)) {
            // Files.list is not recursive, so only archives that sit directly in the folder are
            // read. The cast to Iterable lets the filtered stream drive a for-each loop.
            for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : zip.stream().toList()) {
                        String name = entry.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                copyJar(in.readAllBytes(), outDir);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void copyJar(byte[] jar, Path outDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories below makes each file's
                // parents.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF")) {
                    continue;
                }
                Path target = outDir.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                // A file with the same path from a later jar replaces the earlier one.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
