package okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Internal$$ExternalSyntheticApiModelOutline0;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The public helper calls of okhttp3/ApiModelOutline0.kt and the outline class, on real files. */
@RunWith(RobolectricTestRunner.class)
public class ApiModelOutline0Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyingRefusesAnExistingTargetUnlessToldToReplaceIt() throws IOException {
        Path target = folder.getRoot().toPath().resolve("copy.bin");

        assertEquals(3, ApiModelOutline0Kt.copyStreamToFile(stream(1, 2, 3), target, new CopyOption[0]));
        assertThrows(FileAlreadyExistsException.class,
                () -> ApiModelOutline0Kt.copyStreamToFile(stream(9), target, new CopyOption[0]));
        assertEquals(1, ApiModelOutline0Kt.copyStreamToFile(stream(9), target,
                new CopyOption[]{StandardCopyOption.REPLACE_EXISTING}));
        assertEquals(Arrays.toString(new byte[]{9}), Arrays.toString(Files.readAllBytes(target)));
    }

    @Test
    public void writersAndLinesRoundTrip() throws IOException {
        Path file = folder.newFile("text.txt").toPath();
        Files.write(file, "a much longer old text".getBytes(StandardCharsets.UTF_8));

        try (BufferedWriter writer = ApiModelOutline0Kt.openWriter(file, new OpenOption[0])) {
            writer.write("ofd 文件");
        }
        assertEquals("ofd 文件", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        try (BufferedWriter writer = ApiModelOutline0Kt.openWriterWithCharset(file, StandardCharsets.UTF_16LE,
                new OpenOption[0])) {
            writer.write("ab");
        }
        assertEquals("ab", new String(Files.readAllBytes(file), StandardCharsets.UTF_16LE));

        assertSame(file, ApiModelOutline0Kt.writeLines(file, Arrays.asList("one", "two"),
                new OpenOption[0]));
        try (Stream<String> lines = ApiModelOutline0Kt.readLines(file)) {
            assertEquals(Arrays.asList("one", "two"), lines.collect(Collectors.toList()));
        }
    }

    @Test
    public void walkingReachesEveryFileBelowTheStart() throws IOException {
        Path root = folder.getRoot().toPath();
        Files.createDirectories(root.resolve("a/b"));
        Files.createFile(root.resolve("a/b/c.ofd"));

        try (Stream<Path> paths = ApiModelOutline0Kt.walkPaths(root, new FileVisitOption[0])) {
            assertEquals(Arrays.asList(root, root.resolve("a"), root.resolve("a/b"), root.resolve("a/b/c.ofd")),
                    paths.sorted().collect(Collectors.toList()));
        }
        List<Path> visited = new ArrayList<>();
        assertSame(root, ApiModelOutline0Kt.walkFileTreeWithVisitor(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                visited.add(file);
                return FileVisitResult.CONTINUE;
            }
        }));
        assertEquals(Arrays.asList(root.resolve("a/b/c.ofd")), visited);
    }

    @Test
    public void channelsWriteAndAttributesAreSet() throws IOException {
        Path file = folder.getRoot().toPath().resolve("channel.bin");

        try (SeekableByteChannel channel = ApiModelOutline0Kt.openByteChannel(file,
                EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), new FileAttribute<?>[0])) {
            channel.write(ByteBuffer.wrap(new byte[]{1, 2}));
            assertEquals(2, channel.size());
        }
        FileTime time = FileTime.fromMillis(1_000_000_000L);
        ApiModelOutline0Kt.setFileAttribute(file, "lastModifiedTime", time, new LinkOption[0]);
        assertEquals(time, Files.getLastModifiedTime(file));
    }

    @Test
    public void smallWrappersPassTheirValuesOn() {
        IOException cause = new IOException("disk");
        UncheckedIOException wrapped = ApiModelOutline0Kt.wrapIOException("copy failed", cause);
        assertEquals("copy failed", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());

        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("String", ApiModelOutline0Kt.lookupCachedValue(names, String.class));
        assertFalse(ApiModelOutline0Kt.newCompletableFuture().isDone());
        ApiModelOutline0Kt.noOp();
    }

    @Test
    public void outlineClassWrapsThePlatformTypes() {
        ClassLoader parent = getClass().getClassLoader();
        assertSame(parent, Internal$$ExternalSyntheticApiModelOutline0.m("/no/such.apk", parent).getParent());
        assertEquals(7, Internal$$ExternalSyntheticApiModelOutline0.m(7).getAsInt());
        assertEquals(1L << 40, Internal$$ExternalSyntheticApiModelOutline0.m(1L << 40).getAsLong());

        boolean[] closed = {false};
        Internal$$ExternalSyntheticApiModelOutline0.m(Stream.of(1).onClose(() -> closed[0] = true));
        assertTrue(closed[0]);
        Internal$$ExternalSyntheticApiModelOutline0.m();
    }

    private static ByteArrayInputStream stream(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return new ByteArrayInputStream(bytes);
    }
}
