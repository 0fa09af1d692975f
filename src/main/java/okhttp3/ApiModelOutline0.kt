/*
 * Thin top-level wrappers that forward to java.nio.file.Files and a few JDK constructors,
 * spreading Kotlin arrays into Java varargs parameters. They share no state and need no call
 * order. The file functions declare IOException through @Throws so Java callers must handle it.
 */
package okhttp3

import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.UncheckedIOException
import java.nio.channels.SeekableByteChannel
import java.nio.charset.Charset
import java.nio.file.CopyOption
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.util.concurrent.CompletableFuture
import java.util.stream.Stream

/**
 * Files.copy reads the stream to its end and returns the byte count; unless options include
 * REPLACE_EXISTING, an existing target makes it fail.
 */
@Throws(IOException::class)
public fun copyStreamToFile(stream: InputStream, path: Path, options: Array<CopyOption>): Long {
    return Files.copy(stream, path, *options)
}

@Throws(IOException::class)
public fun openWriterWithCharset(
    path: Path,
    charset: Charset,
    options: Array<OpenOption>,
): BufferedWriter = Files.newBufferedWriter(path, charset, *options)

/**
 * Without a charset the writer encodes UTF-8, and an empty options array means create, truncate
 * and write.
 */
@Throws(IOException::class)
public fun openWriter(path: Path, options: Array<OpenOption>): BufferedWriter {
    return Files.newBufferedWriter(path, *options)
}

public fun wrapIOException(message: String, e: IOException): UncheckedIOException {
    return UncheckedIOException(message, e)
}

// Reads the value a ClassValue holds for the given class.
public fun lookupCachedValue(cache: ClassValue<*>, c: Class<*>): Any? = cache.get(c)

/**
 * An empty option set opens the channel for reading only.
 */
@Throws(IOException::class)
public fun openByteChannel(
    path: Path,
    options: Set<OpenOption>,
    attributes: Array<FileAttribute<*>>,
): SeekableByteChannel = Files.newByteChannel(path, options, *attributes)

/**
 * Each line is written in UTF-8 followed by the platform line separator.
 */
@Throws(IOException::class)
public fun writeLines(path: Path, lines: Iterable<CharSequence>, options: Array<OpenOption>): Path {
    return Files.write(path, lines, *options)
}

/**
 * The name takes the form view:attribute, with the view defaulting to basic.
 */
@Throws(IOException::class)
public fun setFileAttribute(path: Path, name: String, value: Any, options: Array<LinkOption>): Path {
    return Files.setAttribute(path, name, value, *options)
}

@Throws(IOException::class)
public fun walkFileTreeWithVisitor(path: Path, visitor: FileVisitor<Path>): Path = Files.walkFileTree(path, visitor)

/**
 * The future starts incomplete until a caller completes it normally or exceptionally.
 */
public fun newCompletableFuture(): CompletableFuture<Any> = CompletableFuture<Any>()

/**
 * The stream reads lazily in UTF-8 and keeps the file open until it is closed.
 */
@Throws(IOException::class)
public fun readLines(path: Path): Stream<String> {
    return Files.lines(path)
}

/**
 * This stream is also lazy and must be closed, and it follows symbolic links only when
 * FOLLOW_LINKS is passed.
 */
@Throws(IOException::class)
public fun walkPaths(path: Path, options: Array<FileVisitOption>): Stream<Path> {
    return Files.walk(path, *options)
}

public fun noOp() {}
