/*
 * A custom view that streams a numbered PNG sequence from assets and plays it at about 30 frames
 * per second, scaled to fit and centred. start hands produceFrames to a shared executor, which
 * decodes the frames in numeric order into a bounded queue. On the main thread, startPlayback and
 * a Choreographer callback take frames from that queue according to elapsed time. The queue is the
 * only handoff of bitmaps between the two threads, while cancelled, producerDone and
 * playbackStarted coordinate stopping. The listener hears about the end once, whether playback
 * completes, runs out of frames or is cancelled.
 */
package com.syvovan.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the PNG sequence from assets/spine/frames, decoding frames on a background thread.
 */
public final class StreamedFrameView extends View {
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");
    /**
     * Static and single-threaded, so producers from several views run one after another rather
     * than in parallel.
     */
    private static final ExecutorService FRAME_EXECUTOR =
        Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Choreographer choreographer = Choreographer.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * A capacity of 4 bounds how many decoded bitmaps can wait in memory; while the queue is full,
     * the producer keeps retrying short timed offers.
     */
    private final ArrayBlockingQueue<FrameHolder> frameQueue = new ArrayBlockingQueue<>(4);
    private final AtomicBoolean playbackStarted = new AtomicBoolean(false);

    /**
     * previousFrame keeps the frame shown before currentFrame alive for one more step. Both belong
     * to the main thread and are recycled in showFrameAt and release.
     */
    private Bitmap previousFrame;
    private Bitmap currentFrame;
    private int currentIndex = -1;
    private int frameCount = 0;
    /**
     * started is never cleared, so each view runs its producer at most once, even after cancel.
     */
    private volatile boolean started;
    private volatile boolean cancelled;
    private volatile boolean producerDone;
    private boolean finishedNotified;
    private PlaybackFinishedListener playbackListener;
    /**
     * A value of -1 means the first Choreographer frame has not arrived yet; that frame's time
     * becomes time zero.
     */
    private long frameStartNanos = -1L;
    private Choreographer.FrameCallback frameCallback;

    public interface PlaybackFinishedListener {
        void onFinished();
    }

    private static final class FrameHolder {
        private final int index;
        private final Bitmap bitmap;

        private FrameHolder(int index, Bitmap bitmap) {
            this.index = index;
            this.bitmap = bitmap;
        }
    }

    public StreamedFrameView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setOnPlaybackFinishedListener(PlaybackFinishedListener listener) {
        this.playbackListener = listener;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        cancelled = false;
        producerDone = false;
        finishedNotified = false;
        FRAME_EXECUTOR.execute(this::produceFrames);
    }

    /**
     * Stops further display and frees the queued bitmaps. The listener is not called here; a later
     * startPlayback that sees cancelled reports the end.
     */
    public void cancel() {
        cancelled = true;
        if (frameCallback != null) {
            choreographer.removeFrameCallback(frameCallback);
            frameCallback = null;
        }
        drainQueue();
    }

    /**
     * After release the view draws nothing, because onDraw skips a null frame.
     */
    public void release() {
        cancel();
        setLayerType(LAYER_TYPE_NONE, null);
        recycleBitmap(previousFrame);
        recycleBitmap(currentFrame);
        previousFrame = null;
        currentFrame = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = currentFrame;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Fit-centre scaling: a 540x960 frame in a 1080x1080 view gets min(2, 1.125) = 1.125 and
        // is drawn 607.5 wide, so translateX is 236.25 and translateY is 0.
        float scale = Math.min(
            (float) getWidth() / bitmap.getWidth(),
            (float) getHeight() / bitmap.getHeight());
        float translateX = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float translateY = (getHeight() - bitmap.getHeight() * scale) / 2f;
        int saveCount = canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        canvas.restoreToCount(saveCount);
    }

    private void produceFrames() {
        try {
            List<String> names = listFrameNames();
            // frameCount counts file names, not decoded frames, so it can exceed the number of
            // frames that reach the queue.
            frameCount = names.size();
            if (names.isEmpty()) {
                throw new IOException("no png in assets/spine/frames");
            }
            int sampleSize = computeSampleSize("spine/frames/" + names.get(0));
            // Playback is asked to start once this many frames are waiting in the queue; with
            // fewer than three files, the file count is used.
            int prefetchCount = Math.min(3, frameCount);
            for (int i = 0; i < names.size(); i++) {
                if (cancelled) {
                    return;
                }
                Bitmap bitmap = decodeFrame("spine/frames/" + names.get(i), sampleSize);
                if (bitmap == null) {
                    continue;
                }
                FrameHolder holder = new FrameHolder(i, bitmap);
                boolean queued = false;
                // Timed offers let the loop notice cancellation while the queue is full instead of
                // blocking indefinitely.
                while (!cancelled && !queued) {
                    queued = frameQueue.offer(holder, 50, TimeUnit.MILLISECONDS);
                }
                // This is reached only when cancellation came before the frame was queued. Nothing
                // else holds the bitmap, so it is recycled here.
                if (!queued) {
                    bitmap.recycle();
                    return;
                }
                // This may post many times; playbackStarted lets only the first post take effect.
                if (frameQueue.size() >= prefetchCount) {
                    mainHandler.post(this::startPlayback);
                }
            }
        } catch (Exception e) {
            Log.e("KaijiBootstrapStream", "stream kaiji png sequence failed", e);
        } finally {
            producerDone = true;
            mainHandler.post(this::startPlayback);
        }
    }

    private List<String> listFrameNames() throws IOException {
        String[] entries = getContext().getAssets().list("spine/frames");
        if (entries == null || entries.length == 0) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String e : entries) {
            if (e != null && e.toLowerCase(Locale.ROOT).endsWith(".png")) {
                names.add(e);
            }
        }
        // Sorts by number rather than by text, so frame_10 follows frame_9; names without digits
        // sort as 0.
        names.sort((a, b) -> compareFrameNames(a, b));
        return names;
    }

    private static int compareFrameNames(String left, String right) {
        return Integer.compare(extractFrameNumber(left), extractFrameNumber(right));
    }

    // Uses the last number in the name.
    private static int extractFrameNumber(String fileName) {
        int value = 0;
        Matcher matcher = NUMBER_PATTERN.matcher(fileName);
        // For a name like a2_0015.png the last match, 15, wins.
        while (matcher.find()) {
            value = Integer.parseInt(matcher.group(1));
        }
        return value;
    }

    private void startPlayback() {
        // A call that arrives after cancel still frees any queued frames and reports the end.
        if (cancelled) {
            drainQueue();
            notifyPlaybackFinished();
            return;
        }
        if (frameQueue.isEmpty()) {
            // With nothing to show, playback finishes only if the producer has also stopped;
            // otherwise it waits for the producer's next post.
            if (producerDone) {
                notifyPlaybackFinished();
            }
            return;
        }
        if (!playbackStarted.compareAndSet(false, true)) {
            return;
        }
        Log.d("KaijiBootstrapStream", "start streamed playback, frames=" + frameCount);
        frameStartNanos = -1L;
        currentIndex = -1;
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (cancelled) {
                    return;
                }
                if (frameStartNanos < 0L) {
                    frameStartNanos = frameTimeNanos;
                }
                // 33,333,333 ns is one frame at 30 fps, so 100 ms after the first frame the target
                // is frame 3. Frames that fall behind are skipped rather than shown late.
                int targetIndex = (int) ((frameTimeNanos - frameStartNanos) / 33_333_333L);
                showFrameAt(targetIndex);
                boolean completed = currentIndex >= frameCount - 1;
                // drained covers a producer that stopped before the last index, for example after
                // the final files failed to decode, so the callback ends instead of reposting
                // forever.
                boolean drained = producerDone && frameQueue.isEmpty() && currentIndex < frameCount - 1;
                if (completed || drained) {
                    notifyPlaybackFinished();
                    return;
                }
                choreographer.postFrameCallback(this);
            }
        };
        choreographer.postFrameCallback(frameCallback);
    }

    /**
     * Takes every queued frame due by targetIndex and recycles all but the newest. A frame that is
     * not yet due stays queued, because indexes enter the queue in ascending order.
     */
    private void showFrameAt(int targetIndex) {
        FrameHolder latest = null;
        while (true) {
            FrameHolder head = frameQueue.peek();
            if (head == null || head.index > targetIndex) {
                break;
            }
            FrameHolder polled = frameQueue.poll();
            if (polled == null) {
                break;
            }
            if (latest != null) {
                latest.bitmap.recycle();
            }
            latest = polled;
        }
        if (latest == null) {
            return;
        }
        // The frame shown two steps ago is recycled, and the one just replaced becomes
        // previousFrame.
        recycleBitmap(previousFrame);
        previousFrame = currentFrame;
        currentFrame = latest.bitmap;
        currentIndex = latest.index;
        invalidate();
    }

    private void notifyPlaybackFinished() {
        // Several paths reach this method; the flag makes sure only the first one calls the
        // listener, and only start resets it.
        if (finishedNotified) {
            return;
        }
        finishedNotified = true;
        if (playbackListener != null) {
            playbackListener.onFinished();
        }
    }

    private void drainQueue() {
        FrameHolder holder;
        while ((holder = frameQueue.poll()) != null) {
            recycleBitmap(holder.bitmap);
        }
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The first frame's bounds decide the sample size used for every frame.
     */
    private int computeSampleSize(String assetPath) throws IOException {
        BitmapFactory.Options probeOptions = new BitmapFactory.Options();
        probeOptions.inJustDecodeBounds = true;
        try (InputStream input = getContext().getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(input, null, probeOptions);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int reqWidth = metrics.widthPixels;
        int sampleSize = 1;
        int width = probeOptions.outWidth;
        // Keeps doubling the sample size while the reduced width still reaches the screen width. A
        // 2160-wide frame on a 1080-wide screen gives 2, because at 4 the width would drop to 540.
        while (true) {
            int next = sampleSize * 2;
            if (width / next < reqWidth) {
                break;
            }
            sampleSize = next;
        }
        return sampleSize;
    }

    private Bitmap decodeFrame(String assetPath, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = getContext().getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.w("KaijiBootstrapStream", "decode failed: " + assetPath, e);
            return null;
        }
    }
}
