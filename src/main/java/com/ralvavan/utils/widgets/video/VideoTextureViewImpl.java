/*
 * Wraps a MediaPlayer behind InterfaceVideo and renders into the view's own SurfaceTexture.
 * openVideo runs from setVideoURI, onSurfaceTextureAvailable and resume, but builds a player only
 * once both _uri and _surface exist, so either may arrive first. Start and seek requests made
 * before preparation are held in _startWhenPrepared and _seekWhenPrepared and replayed by the
 * prepared callback. release tears down the player but leaves those two fields, which is how
 * suspend and surface loss keep the position.
 */
package com.ralvavan.utils.widgets.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

/**
 * A video view drawn in a TextureView: it opens the video once both its URI and its surface are
 * there, keeps the video's aspect ratio when measured, and can be suspended and resumed at the same
 * position.
 */
public class VideoTextureViewImpl extends TextureView implements InterfaceVideo, TextureView.SurfaceTextureListener {

    private Uri _uri;
    private MediaPlayer _player;
    private Surface _surface;
    /**
     * True only between onPrepared and the next release or error; every playback call on _player
     * checks it first.
     */
    private boolean _prepared;
    /**
     * Whether playback should run once prepared: start sets it, while pause and stopPlayback clear
     * it.
     */
    private boolean _startWhenPrepared;
    /**
     * Position to seek to once prepared; 0 means no seek, which does no harm because a fresh
     * player begins at 0.
     */
    private int _seekWhenPrepared;
    /**
     * While set, getCurrentPosition reports _seekTarget instead of the player's own position;
     * onSeekComplete or release clears it.
     */
    private boolean _seeking;
    private int _seekTarget;
    private int _bufferPercentage;
    private int _videoWidth;
    private int _videoHeight;

    private MediaPlayer.OnPreparedListener _onPrepared;
    private MediaPlayer.OnCompletionListener _onCompletion;
    private MediaPlayer.OnErrorListener _onError;

    public VideoTextureViewImpl(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoURI(Uri uri) {
        _uri = uri;
        // A new video drops any pending start and seek left from the previous one.
        _startWhenPrepared = false;
        _seekWhenPrepared = 0;
        openVideo();
        requestLayout();
    }

    @Override
    public Uri getUri() {
        return _uri;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        _onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        _onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        _onError = listener;
    }

    private void openVideo() {
        if (_uri == null || _surface == null) {
            return;
        }
        // Any earlier player is released first, so at most one exists at a time.
        release();
        _player = new MediaPlayer();
        _player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _prepared = true;
                _videoWidth = mp.getVideoWidth();
                _videoHeight = mp.getVideoHeight();
                // The video size is known only now, so a new layout lets onMeasure fit its aspect
                // ratio.
                requestLayout();
                // The caller's listener runs before the pending seek and start are applied.
                if (_onPrepared != null) {
                    _onPrepared.onPrepared(mp);
                }
                // Goes through seekTo's prepared branch, which sets _seeking and clears the
                // pending value.
                if (_seekWhenPrepared != 0) {
                    seekTo(_seekWhenPrepared);
                }
                if (_startWhenPrepared) {
                    start();
                }
            }
        });
        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (_onCompletion != null) {
                    _onCompletion.onCompletion(mp);
                }
            }
        });
        _player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing _prepared stops the other methods from touching the player; returning
                // false when no listener handles the error lets MediaPlayer go on to report
                // completion.
                _prepared = false;
                return _onError != null && _onError.onError(mp, what, extra);
            }
        });
        _player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                _bufferPercentage = percent;
            }
        });
        _player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                _videoWidth = width;
                _videoHeight = height;
                requestLayout();
            }
        });
        _player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                _seeking = false;
            }
        });
        try {
            _player.setDataSource(getContext(), _uri);
            _player.setSurface(_surface);
            // Returns at once; the prepared listener above finishes the setup later.
            _player.prepareAsync();
        } catch (IOException e) {
            if (_onError != null) {
                // Setup failures go to the same error listener, with MEDIA_ERROR_IO as the extra
                // code for I/O failures and 0 for a bad argument.
                _onError.onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        } catch (IllegalArgumentException e) {
            if (_onError != null) {
                _onError.onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (_player != null) {
            _player.reset();
            _player.release();
            _player = null;
        }
        // The pending start and seek fields are left unchanged, so a later openVideo replays them.
        _prepared = false;
        _bufferPercentage = 0;
        _seeking = false;
    }

    @Override
    public void start() {
        if (_prepared) {
            _player.start();
        }
        // Set even when playback has already started, so it resumes after a suspend or surface
        // loss, or begins once preparation ends.
        _startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (_prepared && _player.isPlaying()) {
            _player.pause();
        }
        _startWhenPrepared = false;
    }

    @Override
    public void seekTo(int msec) {
        if (_prepared) {
            _seeking = true;
            _seekTarget = msec;
            _player.seekTo(msec);
            _seekWhenPrepared = 0;
        } else {
            // Not prepared yet: the position is remembered and applied in onPrepared, and a second
            // call overwrites the first.
            _seekWhenPrepared = msec;
        }
    }

    @Override
    public void changeSeekState(boolean seeking) {
        // Lets callers set or clear the flag themselves; while it is true, getCurrentPosition
        // returns the last _seekTarget.
        _seeking = seeking;
    }

    @Override
    public boolean isPlaying() {
        return _prepared && _player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        if (!_prepared) {
            // Before preparation the pending seek stands for the position, so a suspended video
            // still reports where it stopped.
            return _seekWhenPrepared;
        }
        return _seeking ? _seekTarget : _player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // -1 marks a duration that is not yet known.
        return _prepared ? _player.getDuration() : -1;
    }

    @Override
    public int getBufferPercentage() {
        return _bufferPercentage;
    }

    @Override
    public void suspend() {
        // Read before release, while the player can still answer; _startWhenPrepared stays as it
        // is, so a playing video plays again on resume.
        _seekWhenPrepared = getCurrentPosition();
        release();
    }

    @Override
    public void resume() {
        // Rebuilds the player only if the surface still exists; otherwise
        // onSurfaceTextureAvailable does it later.
        openVideo();
    }

    @Override
    public void stopPlayback() {
        release();
        // Unlike suspend, the pending state is cleared, so a later resume opens the same URI at
        // the start, paused.
        _startWhenPrepared = false;
        _seekWhenPrepared = 0;
    }

    /** A TextureView is drawn with the views of the window: there is no surface to order. */
    @Override
    public void setZOrderOnTop(boolean onTop) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec's size for AT_MOST and EXACTLY, and the video size only for
        // UNSPECIFIED.
        int width = getDefaultSize(_videoWidth, widthMeasureSpec);
        int height = getDefaultSize(_videoHeight, heightMeasureSpec);
        if (_videoWidth > 0 && _videoHeight > 0) {
            // the largest size of the video's shape within the room given
            if (_videoWidth * height > width * _videoHeight) {
                // For example, a 1920x1080 video in 1000x1000 keeps width 1000 and gets height
                // 1000 * 1080 / 1920 = 562.
                height = width * _videoHeight / _videoWidth;
            } else if (_videoWidth * height < width * _videoHeight) {
                // For example, a 1080x1920 video in 1000x1000 keeps height 1000 and gets width
                // 1000 * 1080 / 1920 = 562.
                width = height * _videoWidth / _videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture for MediaPlayer, and a player opens now if a URI is
        // already waiting.
        _surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // the view left the window: the player goes with its surface, at the same position
        if (_player != null) {
            _seekWhenPrepared = getCurrentPosition();
            // Read before release, because isPlaying needs _prepared and the player, both of which
            // release clears.
            _startWhenPrepared = isPlaying();
        }
        release();
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, since no
        // reference to it is kept here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
