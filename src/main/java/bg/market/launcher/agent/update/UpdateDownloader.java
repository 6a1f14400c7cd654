package bg.market.launcher.agent.update;

import bg.market.launcher.agent.UpdateAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a package into a `.part` file next to its target, resuming
 * with `Range` requests, and only moves it into place once its size and
 * sha256 match the request.
 *
 * All network, hashing and throttling work runs on one dedicated
 * low-priority daemon thread; the future returned from {@link #start}
 * is what the caller chains on.
 */
public final class UpdateDownloader implements AutoCloseable {

    /** The default throttle for the background download, in KB/s. */
    public static final int DEFAULT_KBPS = 4096;
    /** The default connect and read timeout of each request. */
    public static final Duration DEFAULT_CHUNK_TIMEOUT = Duration.ofSeconds(60);
    /** How many failures in a row without new bytes a download may have. */
    public static final int DEFAULT_ATTEMPTS = 5;

    /**
     * Where a package comes from and where it lands. `part` lives next to
     * `target` so the final move is a single rename. `sha256` and `size`
     * are the package's as the manifest names them; `size` lets the
     * downloader tell a finished file from a stale partial and ask `Range`
     * for only the rest.
     */
    public record Request(
        URI url,
        Map<String, String> headers,
        Path target,
        String sha256,
        long size
    ) {
        /** `<target>.part` next to the target. */
        public Path part() {
            return target.resolveSibling(target.getFileName() + ".part");
        }
    }

    /**
     * Bytes written so far and the best-known total. `total` is -1 while
     * it is not known.
     */
    public record Progress(long bytes, long total, boolean paused) {}

    /**
     * The package that arrived is not the one the manifest names.
     * Never retried.
     */
    public static final class ShaMismatch extends IOException {
        public ShaMismatch(String message) {
            super(message);
        }
    }

    /**
     * The server refused the download, e.g. with a 4xx, or the request
     * cannot be downloaded at all. Kept apart from a network failure
     * because retrying it cannot change the answer.
     */
    public static final class Refused extends IOException {
        private final int status;
        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
        public int status() {
            return status;
        }
    }

    /** "bytes a-b/c" from a 206 answer. */
    private static final Pattern CONTENT_RANGE = Pattern.compile(
        "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)"
    );

    private final BooleanSupplier paused;
    private final IntSupplier maxKBps;
    private final Duration chunkTimeout;
    private final int attempts;

    /**
     * Exactly one download runs at a time, on a single daemon thread at
     * minimum priority.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agent-update-download");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private volatile boolean closed;
    private volatile Progress progress = new Progress(0, -1, false);

    /** Bytes of the whole release already done before the current file. */
    private volatile long progressBase;

    /** The size of the whole release, or -1 when only the current file's progress is shown. */
    private volatile long progressOverall = -1;

    public UpdateDownloader(BooleanSupplier paused, IntSupplier maxKBps) {
        this(paused, maxKBps, DEFAULT_CHUNK_TIMEOUT, DEFAULT_ATTEMPTS);
    }

    public UpdateDownloader(BooleanSupplier paused, IntSupplier maxKBps,
        Duration chunkTimeout, int attempts) {
        this.paused = paused;
        this.maxKBps = maxKBps;
        this.chunkTimeout = chunkTimeout;
        // Fewer than one attempt is raised to one.
        this.attempts = Math.max(1, attempts);
    }

    /** Starts the download in the background; the future completes on its own thread. */
    public CompletableFuture<Path> start(Request request) {
        CompletableFuture<Path> result = new CompletableFuture<>();
        // The future completes on the download thread, so stages chained on it without an executor
        // also run there.
        thread.submit(() -> {
            try {
                result.complete(download(request));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /**
     * The current state. Reading a volatile from any thread is all the
     * synchronisation it needs.
     */
    public Progress progress() {
        return progress;
    }

    @Override
    public void close() {
        // The flag is set before the interrupt, so the download stops even if some call swallows
        // the interrupt.
        closed = true;
        thread.shutdownNow();
    }

    /**
     * Runs work on the downloader's one thread, strictly one at a time
     * with any download started by {@link #start}.
     */
    public <T> java.util.concurrent.CompletableFuture<T> submit(
        java.util.concurrent.Callable<T> work
    ) {
        java.util.concurrent.CompletableFuture<T> result =
            new java.util.concurrent.CompletableFuture<>();
        thread.submit(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /**
     * {@link #download} for a file that is one piece of a larger release:
     * the progress shown counts against the whole release.
     */
    public Path download(Request request, long baseBytes, long totalBytes) throws IOException {
        // These fields belong to the whole downloader. Calls are meant to run one at a time, e.g.
        // through submit, or their progress figures mix.
        progressBase = baseBytes;
        progressOverall = totalBytes;
        try {
            return download(request);
        } finally {
            progressBase = 0;
            progressOverall = -1;
        }
    }

    /**
     * Downloads, resumes, verifies and promotes. Network failures are
     * retried as long as new bytes keep arriving; throws for a package
     * that is not the manifest's, a refusal, or too many failures in a
     * row without progress.
     */
    public Path download(Request request) throws IOException {
        // Without a size there is nothing to resume against and no length to check.
        if (request.size() < 0) {
            throw new Refused(
                0,
                "the manifest names no size for the package - not downloaded"
            );
        }
        Path target = request.target();
        Path part = request.part();
        // toAbsolutePath gives a bare file name a non-null parent.
        Files.createDirectories(target.toAbsolutePath().getParent());

        // A target that already matches is done; a leftover part goes.
        if (Files.isRegularFile(target) && matches(target, request)) {
            Files.deleteIfExists(part);
            return target;
        }

        // A wrong sha256 at the right length gets one fresh download; a second mismatch throws.
        boolean restartedOnce = false;
        long total = request.size();
        int failures = 0;

        while (true) {
            checkOpen();
            // The length of the part on disk is the only record of how far the download got, so it
            // is read again on every pass.
            long have = Files.isRegularFile(part) ? Files.size(part) : 0;
            /**
             * A part longer than the package is stale and starts over; one
             * of exactly its length needs no request, only the sha256 check.
             */
            if (total >= 0 && have > total) {
                Files.delete(part);
                have = 0;
            }
            if (total >= 0 && have == total) {
                if (matches(part, request)) {
                    // The move can be atomic only because the part lies in the same directory as
                    // the target.
                    Files.move(part, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                    progress = shown(total, total, false);
                    return target;
                }
                /**
                 * The right length, the wrong content: start again once,
                 * then give up.
                 */
                Files.delete(part);
                if (restartedOnce) {
                    throw new ShaMismatch(
                        "the downloaded package is not the one the manifest names (sha256 differs)"
                    );
                }
                restartedOnce = true;
                continue;
            }

            long before = have;
            try {
                total = fetch(request, part, have, total);
                failures = 0;
            } catch (ShaMismatch | Refused e) {
                throw e;
            } catch (IOException e) {
                /**
                 * Failures only add up while nothing new reaches the disk;
                 * any progress resets the count.
                 */
                checkOpen();
                long now = Files.isRegularFile(part) ? Files.size(part) : 0;
                // A failure after new bytes reached the disk counts as the first of a new run, not
                // zero. Only failures with nothing new add up towards the limit.
                failures = now > before ? 1 : failures + 1;
                if (failures >= attempts) {
                    throw new IOException(
                        "the download stopped at " + now + " bytes: " + e.getMessage(), e
                    );
                }
                // Backoff grows by 500 ms per failure in a row and is capped at 30 s. With the
                // default 5 attempts the sleeps are 500, 1000, 1500 and 2000 ms; the fifth failure
                // throws before sleeping.
                sleep(Math.min(30_000, 500L * failures));
            }
        }
    }

    /**
     * Appends one HTTP exchange's worth of data to {@code part}, starting
     * from {@code have}. Returns the total size, taken from the response
     * when it is not yet known.
     */
    private long fetch(Request request, Path part, long have, long total)
        throws IOException {
        HttpURLConnection http = (HttpURLConnection) request.url().toURL().openConnection();
        try {
            // setConnectTimeout and setReadTimeout take an int, so very long durations are clamped
            // to Integer.MAX_VALUE ms. A zero duration means no timeout.
            http.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, chunkTimeout.toMillis()));
            http.setReadTimeout((int) Math.min(Integer.MAX_VALUE, chunkTimeout.toMillis()));
            http.setInstanceFollowRedirects(true);
            request.headers().forEach(http::setRequestProperty);
            // This is set after the caller's headers, so it replaces any Accept among them.
            http.setRequestProperty("Accept", "application/octet-stream");
            if (have > 0) {
                http.setRequestProperty("Range", "bytes=" + have + "-");
            }

            int status = http.getResponseCode();
            boolean append;
            if (status == 206) {
                Matcher range = CONTENT_RANGE.matcher(
                    String.valueOf(http.getHeaderField("Content-Range"))
                );
                // A missing Content-Range becomes the string "null", which does not match, so it
                // is handled like a resume from the wrong byte.
                if (!range.find() || Long.parseLong(range.group(1)) != have) {
                    /**
                     * The server resumed from a different byte than asked
                     * for — starting over is safer than appending after an
                     * unknown gap.
                     */
                    Files.deleteIfExists(part);
                    throw new IOException("the server resumed from another byte than asked - started again");
                }
                // "*" means the server does not know the full length.
                if (total < 0 && !range.group(3).equals("*")) {
                    total = Long.parseLong(range.group(3));
                }
                append = true;
            } else if (status == 200) {
                // The server ignored Range and is sending the whole file, so counting starts again
                // from 0 and the part is truncated.
                append = false;
                have = 0;
                if (total < 0 && http.getContentLengthLong() >= 0) {
                    total = http.getContentLengthLong();
                }
            } else if (status == 416) {
                /**
                 * Asked for a byte past the end: the part already holds the
                 * whole file. Download's own sha256 check decides whether it
                 * is the right one.
                 */
                if (total < 0) {
                    // The part is left untouched; the next pass of download sees its length and
                    // checks the sha256.
                    total = have;
                } else if (have < total) {
                    throw new IOException(
                        "the server has fewer than the " + total + " bytes the manifest names"
                    );
                }
                return total;
            } else if (status / 100 == 4) {
                /**
                 * A 4xx is an answer, not a network failure: asking again
                 * will not change it.
                 */
                throw new Refused(status, "the server refused the download (" + status + ")");
            } else {
                throw new IOException("the server answered " + status);
            }

            try (InputStream in = http.getInputStream();
                FileChannel out = FileChannel.open(
                    part,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    // A 200 sends the whole file, so it is written from 0.
                    append
                        ? StandardOpenOption.APPEND
                        : StandardOpenOption.TRUNCATE_EXISTING
                )) {
                long written = have;
                // A new bucket per exchange starts with no tokens, so each connection begins at
                // the configured rate rather than with a burst.
                TokenBucket bucket = new TokenBucket(maxKBps);
                byte[] buffer = new byte[1 << 16];

                while (true) {
                    waitWhilePaused(written, total);
                    // Anything past the expected size can never match the sha256.
                    long left = total - written;
                    if (left <= 0) {
                        // This reads one more byte only to find out whether the server sends more
                        // than the expected size. The channel is closed before the delete so the
                        // file is not deleted while still open.
                        if (in.read() >= 0) {
                            out.close();
                            Files.deleteIfExists(part);
                            throw new ShaMismatch(
                                "the server sent more than the " + total + " bytes the manifest names"
                            );
                        }
                        break;
                    }
                    // The read never goes past the expected size and never exceeds the throttle's
                    // chunk. The cast is in range because chunk returns an int.
                    int n = in.read(buffer, 0, (int) Math.min(left, bucket.chunk(buffer.length)));
                    if (n < 0) {
                        break;
                    }
                    ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, n);
                    // FileChannel.write may write only part of the buffer, so it loops until all n
                    // bytes are out.
                    while (bytes.hasRemaining()) {
                        out.write(bytes);
                    }
                    written += n;
                    progress = shown(written, total, false);
                    bucket.consume(n);
                }
                // The bytes are flushed before the part's size is trusted as the resume point on
                // the next pass.
                out.force(false);
                if (total >= 0 && written < total) {
                    /**
                     * The connection ended early. The bytes stay, and a
                     * retry asks Range for the rest.
                     */
                    throw new IOException(
                        "the connection ended at " + written + " of " + total + " bytes"
                    );
                }
                if (total < 0) {
                    total = written;
                }
            }
            return total;
        } finally {
            http.disconnect();
        }
    }

    /** Waits out a pause without busy-spinning, staying responsive to {@link #close}. */
    private void waitWhilePaused(long written, long total) throws IOException {
        while (paused.getAsBoolean()) {
            checkOpen();
            progress = shown(written, total, true);
            sleep(250);
        }
        checkOpen();
    }

    /**
     * The progress as shown: counted against the whole release when one
     * is set, otherwise against the current file.
     */
    private Progress shown(long written, long total, boolean paused) {
        // progressOverall is read once so the check and the value used agree.
        long overall = progressOverall;
        return overall < 0
            ? new Progress(written, total, paused)
            : new Progress(progressBase + written, overall, paused);
    }

    private void checkOpen() throws IOException {
        // shutdownNow in close interrupts this thread, so either signal stops the work.
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new IOException("the download was stopped");
        }
    }

    private static boolean matches(Path file, Request request) throws IOException {
        // A request without a sha256 never matches, so it can never be moved into place.
        return (request.size() < 0 || Files.size(file) == request.size())
            && request.sha256() != null
            && UpdateAgent.sha256(file).equalsIgnoreCase(request.sha256());
    }

    /** Sleeps through {@code millis}, turning an interrupt into an {@link IOException}. */
    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that checkOpen and the executor still see it.
            Thread.currentThread().interrupt();
            throw new IOException("the download was stopped");
        }
    }

    /**
     * A token bucket that keeps the download within the configured rate by
     * limiting how much is read at once and sleeping while it is ahead.
     */
    static final class TokenBucket {
        private final IntSupplier kbps;
        private double tokens;
        private long last = System.nanoTime();

        TokenBucket(IntSupplier kbps) {
            this.kbps = kbps;
        }

        /** A read of an eighth of a second's worth of the rate, at least 4 KB. */
        int chunk(int max) {
            long rate = rate();
            // At the default 4096 KB/s the rate is 4,194,304 B/s; an eighth is 524,288, capped by
            // the 65,536-byte buffer. At 16 KB/s an eighth is 2048, raised to 4096.
            return rate <= 0 ? max : (int) Math.max(4 * 1024, Math.min(max, rate / 8));
        }

        /** Charges {@code bytes} against the rate, waiting if it is ahead of it. */
        void consume(int bytes) throws IOException {
            long rate = rate();
            if (rate <= 0) {
                return;
            }
            long now = System.nanoTime();
            // The bucket holds at most one second's worth of bytes, so an idle stretch allows a
            // burst of no more than rate bytes.
            tokens = Math.min(rate, tokens + (now - last) / 1e9 * rate);
            last = now;
            tokens -= bytes;
            if (tokens < 0) {
                // At 64 KB/s (65,536 B/s), reading 65,536 bytes into an empty bucket leaves
                // -65,536 tokens, which means a 1000 ms sleep.
                UpdateDownloader.sleep((long) Math.ceil(-tokens * 1000 / rate));
            }
        }

        /** KBps → bytes per second; 0 disables the throttle. */
        private long rate() {
            // The rate is read on every call, so a changed setting takes effect during the
            // download. A negative value counts as 0.
            return Math.max(0, kbps.getAsInt()) * 1024L;
        }
    }
}
