/*
 * Stand-in for the tree mod's FileManager: plain file I/O. BIN files hold lines b, s, i and l
 * (byte, short, int, boolean byte) written big-endian; TXT files hold text lines.
 */
package tannyjung.tanshugetrees_core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class FileManager {
    public static ByteBuffer readBIN(String path) {
        try {
            Path file = Path.of(path);
            return ByteBuffer.wrap(Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String[] readTXT(String path) {
        try {
            Path file = Path.of(path);
            return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).toArray(new String[0]) : new String[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each line is a type letter followed by its value, e.g. "s300" writes the two bytes of short
     * 300 and "ltrue" writes one byte 1.
     */
    public static void writeBIN(String path, List<String> lines, boolean append) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String line : lines) {
                String value = line.substring(1);
                switch (line.charAt(0)) {
                    case 'b' -> out.writeByte(Integer.parseInt(value));
                    case 's' -> out.writeShort(Integer.parseInt(value));
                    case 'i' -> out.writeInt(Integer.parseInt(value));
                    case 'l' -> out.writeBoolean(Boolean.parseBoolean(value));
                    default -> throw new IllegalArgumentException("Unknown BIN line " + line);
                }
            }
            write(path, bytes.toByteArray(), append);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeTXT(String path, String text, boolean append) {
        try {
            write(path, text.getBytes(StandardCharsets.UTF_8), append);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(String path, byte[] bytes, boolean append) throws IOException {
        createEmptyFile(path, false);
        Files.write(Path.of(path), bytes, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    public static void delete(String path) {
        // A folder is emptied before it is removed, because paths are deleted in reverse order; a
        // missing path deletes nothing.
        try (Stream<Path> walk = Files.exists(Path.of(path)) ? Files.walk(Path.of(path)) : Stream.empty()) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void rename(String path1, String path2) {
        try {
            Files.move(Path.of(path1), Path.of(path2), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * stringify is ignored in this stub; the bytes are copied as they are.
     */
    public static void copy(String pathFrom, String pathTo, boolean stringify) {
        try {
            createEmptyFile(pathTo, false);
            Files.copy(Path.of(pathFrom), Path.of(pathTo), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the parent folders and an empty file where none is; replace empties an existing one. */
    public static void createEmptyFile(String path, boolean replace) {
        try {
            Path file = Path.of(path);
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            if (replace || !Files.exists(file)) {
                Files.write(file, new byte[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
