/*
 * Plays a list of image files as frames in this ImageView and lets a gesture scrub through them.
 * Playback is a self-reposting runnable that shows the next frame every _frameDurationMs while
 * _playing is true. Scrubbing runs through scrub, which turns accumulated scroll distance into
 * whole frame steps; onScroll feeds it directly, and a fling runnable feeds it from an
 * OverScroller on each animation frame. Every frame change goes through showFrame, which decodes a
 * file on first use and keeps the bitmap in a memory-bounded cache keyed by frame index. The
 * gesture methods must be called with the owner's touch events.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.LruCache;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * An image view that plays a sequence of image files as an animation, one frame each
 * {@link #setAnimationFrameRate(double)} seconds, once or in a loop, and whose frames can be scrubbed
 * by dragging or flinging along its direction, one frame per scroll step.
 */
public class AnimatedImageView extends ImageView {

    public interface AnimationLoopListener {
        /** The animation played its last frame. */
        public void onAnimationLoopFinished();
    }

    /** Directions of the scrub. */
    public static final int DIRECTION_HORIZONTAL = 0;
    public static final int DIRECTION_VERTICAL = 1;
    /**
     * Turns off both scrubbing and the position bar.
     */
    public static final int DIRECTION_NONE = -7;
    /** Indicator styles: none, or a bar along the direction showing the frame's place. */
    public static final int INDICATOR_NONE = 0;

    private List<String> _filePaths = new ArrayList<String>();
    private Point _bitmapResolution;
    /**
     * Default: 10 pixels of scroll per frame.
     */
    private double _scrollStepSize = 10;
    private int _direction = DIRECTION_HORIZONTAL;
    private int _indicatorStyle = INDICATOR_NONE;
    /**
     * Default: 40 ms per frame, which is 25 frames a second.
     */
    private long _frameDurationMs = 40;
    private boolean _loop = false;
    private AnimationLoopListener _loopListener;

    private int _currentFrame = 0;
    private boolean _playing = false;
    /**
     * Set by startOneLoop so that play ends at the last frame even when looping is on.
     */
    private boolean _oneLoop = false;
    /**
     * Scroll distance not yet turned into a whole frame step, carried between scroll events. It is
     * reset on a new touch and at either end.
     */
    private float _scrolled = 0;
    private final OverScroller _flingScroller;
    /**
     * The scroller's previous position along the direction, so each fling step scrubs only the
     * distance moved since the last step.
     */
    private int _lastFlingPosition;
    private final Paint _indicatorPaint = new Paint();
    /**
     * Keyed by frame index, so the cache has to be emptied whenever the file list changes.
     */
    private LruCache<Integer, Bitmap> _frames = createCache();

    private final Runnable _nextFrame = new Runnable() {
        @Override
        public void run() {
            // A tick that was already posted when stop ran ends here instead of moving a frame.
            if (!_playing) {
                return;
            }
            // Reaching the last frame ends one pass; the listener hears of every pass, whether
            // looping or not.
            if (_currentFrame >= _filePaths.size() - 1) {
                boolean again = _loop && !_oneLoop;
                if (!again) {
                    // When play ends, _playing is cleared before the listener runs, so the
                    // listener sees the animation stopped and can start it again.
                    _playing = false;
                }
                if (_loopListener != null) {
                    _loopListener.onAnimationLoopFinished();
                }
                if (!again) {
                    return;
                }
                showFrame(0);
            } else {
                showFrame(_currentFrame + 1);
            }
            // The runnable reposts itself, so only one tick chain runs at a time; start guards
            // against a second one and startOneLoop stops the first.
            postDelayed(this, _frameDurationMs);
        }
    };

    private final Runnable _flingStep = new Runnable() {
        @Override
        public void run() {
            if (_flingScroller.computeScrollOffset()) {
                // The scroller's position grows with the fling velocity, the opposite sign to
                // onScroll's distances, so the step is last minus current. A fling to the right
                // therefore moves toward the first frame, just as dragging right does.
                int position = _direction == DIRECTION_VERTICAL ? _flingScroller.getCurrY() : _flingScroller.getCurrX();
                scrub(_lastFlingPosition - position);
                _lastFlingPosition = position;
                // Reposts on the next animation frame until the scroller settles, even after scrub
                // has reached an end.
                postOnAnimation(this);
            }
        }
    };

    public AnimatedImageView(Context context) {
        super(context);
        _flingScroller = new OverScroller(context);
        _indicatorPaint.setColor(Color.argb(160, 255, 255, 255));
    }

    private static LruCache<Integer, Bitmap> createCache() {
        // Sized in bytes at an eighth of the heap limit, for example 32 MB for a 256 MB heap,
        // capped at Integer.MAX_VALUE. sizeOf counts each bitmap's bytes, so the least recently
        // used frames are dropped once the total passes that limit.
        return new LruCache<Integer, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void setLoopListener(AnimationLoopListener listener) {
        _loopListener = listener;
    }

    /** The frames, in playing order. */
    public void setFilePaths(ArrayList<String> filePaths) {
        _filePaths = filePaths;
        // The decoded bitmaps are dropped because the cache keys are indices into the old list.
        // The list is used as given, not copied, and the current frame index is left unchanged.
        _frames.evictAll();
    }

    /** Frames are decoded no larger than needed to fill this size. */
    public void setBitmapResolution(Point resolution) {
        _bitmapResolution = resolution;
    }

    /** Pixels of scroll that move one frame. */
    public void setScrollStepSize(double stepSize) {
        _scrollStepSize = stepSize;
    }

    public void setDirection(int direction, int indicatorStyle) {
        _direction = direction;
        _indicatorStyle = indicatorStyle;
    }

    /** Seconds each frame is shown. */
    public void setAnimationFrameRate(double secondsPerFrame) {
        // Converts seconds to whole milliseconds, at least 1: 0.5 gives 500 ms, and 0 or a
        // negative value gives 1 ms.
        _frameDurationMs = Math.max(1, (long) (secondsPerFrame * 1000));
    }

    /** Sets the time of a whole loop, in milliseconds. */
    public void changeDuration(long durationMs) {
        if (!_filePaths.isEmpty()) {
            // Splits the loop time evenly with integer division: 2000 ms over 25 frames gives 80
            // ms, and 10 ms over 25 frames gives 0, raised to 1. With no frames nothing changes,
            // so call this after setFilePaths.
            _frameDurationMs = Math.max(1, durationMs / _filePaths.size());
        }
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    /** Shows the first frame once the settings are given. */
    public void initializeComponent() {
        _currentFrame = 0;
        if (!_filePaths.isEmpty()) {
            showFrame(0);
        }
    }

    public void start() {
        // Resumes from the current frame after one frame's delay. If started on the last frame
        // without looping, the first tick ends play and calls the listener.
        if (_playing || _filePaths.isEmpty()) {
            return;
        }
        _playing = true;
        _oneLoop = false;
        postDelayed(_nextFrame, _frameDurationMs);
    }

    /** Plays the frames once from the first one. */
    public void startOneLoop() {
        // stop removes any pending tick first, so the restart cannot leave two tick chains
        // running.
        stop();
        if (_filePaths.isEmpty()) {
            return;
        }
        showFrame(0);
        _playing = true;
        _oneLoop = true;
        postDelayed(_nextFrame, _frameDurationMs);
    }

    public void stop() {
        _playing = false;
        removeCallbacks(_nextFrame);
    }

    public void togglePlayPause() {
        if (_playing) {
            stop();
        } else {
            start();
        }
    }

    public boolean isPlaying() {
        return _playing;
    }

    /** Shows the frame at that index (kept within the frames). */
    public void selectFrame(int index) {
        if (!_filePaths.isEmpty()) {
            // Clamps into range: with 10 frames, -3 shows frame 0 and 12 shows frame 9. With no
            // frames nothing happens.
            showFrame(Math.max(0, Math.min(_filePaths.size() - 1, index)));
        }
    }

    public boolean isAtFirstImage() {
        return _currentFrame == 0;
    }

    public boolean isAtLastImage() {
        // With no frames, 0 >= -1 holds, so an empty view counts as both at its first and at its
        // last image, and scrub refuses any move.
        return _currentFrame >= _filePaths.size() - 1;
    }

    /** Drops the decoded frames and the image shown. */
    public void freeMemory() {
        stop();
        setImageBitmap(null);
        _frames.evictAll();
    }

    /** Starts a scrub: the animation stops. */
    public boolean onDown(MotionEvent event) {
        stop();
        // A new touch stops any fling in progress and drops leftover scroll, so the gesture starts
        // from a fresh step count.
        _flingScroller.forceFinished(true);
        _scrolled = 0;
        // Returns false when scrubbing is off or there are no frames, telling the caller the
        // gesture is not wanted.
        return _direction != DIRECTION_NONE && !_filePaths.isEmpty();
    }

    /** Scrubs by the distance along the direction; true when the frame can move that way. */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (_direction == DIRECTION_NONE || _filePaths.isEmpty()) {
            return false;
        }
        return scrub(_direction == DIRECTION_VERTICAL ? distanceY : distanceX);
    }

    /** Keeps scrubbing with the speed of the fling. */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_direction == DIRECTION_NONE || _filePaths.isEmpty()) {
            return false;
        }
        // The fling starts at position 0 with bounds about half the int range each way, so the
        // scroller does not stop at a bound; scrub itself stops at the first and last frames.
        _lastFlingPosition = 0;
        if (_direction == DIRECTION_VERTICAL) {
            _flingScroller.fling(0, 0, 0, (int) velocityY, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
        } else {
            _flingScroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        }
        postOnAnimation(_flingStep);
        return true;
    }

    /** A positive distance moves toward the last frame. */
    private boolean scrub(float distance) {
        // A move past an end is refused and the leftover scroll is dropped, so turning back starts
        // a fresh step count.
        if ((distance > 0 && isAtLastImage()) || (distance < 0 && isAtFirstImage())) {
            _scrolled = 0;
            return false;
        }
        _scrolled += distance;
        // Truncation toward zero turns the total into whole steps and keeps the rest. With a step
        // of 10, scrolls of 4, 4 and 4 total 12, giving one frame forward with 2 kept; -25 gives
        // two frames back with -5 kept. The step is taken as at least 1 pixel.
        int steps = (int) (_scrolled / Math.max(1, _scrollStepSize));
        if (steps != 0) {
            _scrolled -= steps * Math.max(1, _scrollStepSize);
            // selectFrame clamps, so a large jump stops at the first or last frame.
            selectFrame(_currentFrame + steps);
        }
        return true;
    }

    private void showFrame(int index) {
        _currentFrame = index;
        // Decodes the file on a cache miss. A file that fails to decode shows no image and, since
        // it is not cached, is tried again next time. The index must be in range, which every
        // caller ensures.
        Bitmap frame = _frames.get(index);
        if (frame == null) {
            frame = decode(_filePaths.get(index));
            if (frame != null) {
                _frames.put(index, frame);
            }
        }
        setImageBitmap(frame);
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without a positive target size, the file is decoded at full size.
        if (_bitmapResolution != null && _bitmapResolution.x > 0 && _bitmapResolution.y > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Doubles the sample size while halving again still covers the target in both
            // dimensions. A 4000×3000 file with a 1000×700 target gets 4, decoding to 1000×750,
            // because 8 would give only 500 wide.
            while (options.outWidth / (sample * 2) >= _bitmapResolution.x && options.outHeight / (sample * 2) >= _bitmapResolution.y) {
                sample *= 2;
            }
            // Fresh options turn inJustDecodeBounds off, so the second call decodes the pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_indicatorStyle != INDICATOR_NONE && _filePaths.size() > 1 && _direction != DIRECTION_NONE) {
            // The bar's length shows the frame's place in the list: frame 4 of 9 frames fills half
            // of it (4/8).
            float fraction = (float) _currentFrame / (_filePaths.size() - 1);
            // The bar is 3 dp thick; a vertical bar runs along the right edge and a horizontal one
            // along the bottom.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            if (_direction == DIRECTION_VERTICAL) {
                canvas.drawRect(getWidth() - thickness, 0, getWidth(), getHeight() * fraction, _indicatorPaint);
            } else {
                canvas.drawRect(0, getHeight() - thickness, getWidth() * fraction, getHeight(), _indicatorPaint);
            }
        }
    }
}
