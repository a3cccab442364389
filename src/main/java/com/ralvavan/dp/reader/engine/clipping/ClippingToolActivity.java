/*
 * Snapshots the reader view into a bitmap and passes it through ActivityExtraReference, since it
 * lives only in memory. It then launches a screen with the first frame, in snapshot pixels, and
 * the issue, article, page and spread indexes as extras. onCreate takes the bitmap back, builds a
 * ClippingView around the frame and puts Cancel and Save buttons over it. ClippingView draws the
 * snapshot fitted by a matrix, maps each touch back to snapshot pixels through the inverse, and
 * keeps the selection inside the snapshot with each side at least MIN_SIZE. Save crops the
 * selection and writes a JPEG and a JSON location file with one shared base name.
 */
package com.ralvavan.dp.reader.engine.clipping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.ActivityExtraReference;

import net.grupovox.cbo.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The reader's clipping tool: shows what the reader showed, with a frame the user moves (dragging
 * inside it) and sizes (dragging a corner), and saves the framed part as a clip image with, beside
 * it, its location file: the issue and the page the clip comes from.
 */
public class ClippingToolActivity extends Activity {

    /**
     * Extra holding the first frame, already moved into the reader view's coordinates, which are
     * also the snapshot's pixel coordinates.
     */
    private static final String EXTRA_RECT = "ExtraClippingRect";

    /** Keys of the location, as extras of this screen and in the clip's location file. */
    private static final String KEY_ISSUE_ID = "issueId";
    private static final String KEY_ARTICLE_INDEX = "clippingArticleIndex";
    private static final String KEY_PAGE_INDEX = "clippingPageInex";
    private static final String KEY_SPREAD_INDEX = "clippingSpreadIndex";

    /**
     * The location file's name is the image's name with this extension swapped for
     * LOCATION_EXTENSION, so the two files pair by base name.
     */
    private static final String IMAGE_EXTENSION = ".jpg";
    private static final String LOCATION_EXTENSION = ".json";

    /**
     * Pixel copy of the reader view taken at start; the selection and the saved crop use its
     * coordinates.
     */
    private Bitmap snapshot;
    private ClippingView clippingView;

    /**
     * Starts the clipping tool on what the reader view shows now. The screen is the one the
     * reader's extra ExtraOptionClippingActivity names, else this one.
     *
     * @param context the reader's activity
     * @param rect the first frame, in screen coordinates (the clipping gesture's), or null for a
     *            frame in the middle
     */
    public static void start(Context context, ReaderView readerView, Rect rect) {
        // The bitmap has the reader view's size, so view coordinates equal bitmap pixels; a view
        // with zero width or height makes createBitmap throw.
        Bitmap snapshot = Bitmap.createBitmap(readerView.getWidth(), readerView.getHeight(), Bitmap.Config.ARGB_8888);
        readerView.draw(new Canvas(snapshot));
        // The bitmap goes through ActivityExtraReference, keyed by this class, instead of the
        // intent; onCreate reads it back with the same key.
        ActivityExtraReference.getInstance().putExtras(ClippingToolActivity.class, snapshot);

        // The context must be an Activity: its intent supplies the issue id and the optional name
        // of the clipping screen.
        Intent readerIntent = ((Activity) context).getIntent();
        Intent intent = new Intent();
        String activityName = readerIntent.getStringExtra(IReaderFactory.READER_EXTRA_OPTION_CLIPPING_ACTIVITY);
        if (activityName != null) {
            // A configured class name replaces this screen; that screen receives the same extras
            // set below.
            intent.setClassName(context, activityName);
        } else {
            intent.setClass(context, ClippingToolActivity.class);
        }
        if (rect != null) {
            int[] location = new int[2];
            readerView.getLocationOnScreen(location);
            Rect inView = new Rect(rect);
            // Screen to view coordinates: with the view at screen (0, 200), a gesture rect whose
            // top is 300 gets a top of 100.
            inView.offset(-location[0], -location[1]);
            intent.putExtra(EXTRA_RECT, inView);
        }
        intent.putExtra(KEY_ISSUE_ID, readerIntent.getStringExtra(IReaderFactory.READER_EXTRA_ISSUE_ID));
        intent.putExtra(KEY_ARTICLE_INDEX, readerView.getCurrentArticleIndex());
        intent.putExtra(KEY_PAGE_INDEX, readerView.getCurrentPageIndex());
        // Which page of a spread the reader shows, stored with the article and page indexes so the
        // clip can be located later.
        intent.putExtra(KEY_SPREAD_INDEX, readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
        context.startActivity(intent);
    }

    /**
     * @return a new file for a clip image, in the directory of the clips (made if missing)
     */
    public static File getOutputClippingMediaFile(Context context) {
        // The Clippings directory in internal app storage; mkdirs does nothing when the directory
        // already exists.
        File directory = new File(context.getFilesDir(), "Clippings");
        directory.mkdirs();
        // Locale.US keeps ASCII digits whatever the device locale, giving names like
        // Clipping_yyyyMMdd_HHmmss_SSS.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(directory, "Clipping_" + timeStamp + IMAGE_EXTENSION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        snapshot = (Bitmap) ActivityExtraReference.getInstance().getExtra(ClippingToolActivity.class);
        // the snapshot lives in memory only: a screen remade after its process died has nothing to show
        if (snapshot == null) {
            finish();
            return;
        }

        // The rect from start is in snapshot pixels; ClippingView still clips it to the snapshot
        // and enlarges it to MIN_SIZE.
        Rect rect = getIntent().getParcelableExtra(EXTRA_RECT);
        if (rect == null) {
            int width = snapshot.getWidth();
            int height = snapshot.getHeight();
            // The default frame covers the middle half on each axis: a 1000 x 800 snapshot gives
            // (250, 200, 750, 600).
            rect = new Rect(width / 4, height / 4, width * 3 / 4, height * 3 / 4);
        }
        clippingView = new ClippingView(this, snapshot, rect);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(clippingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(R.string.afdpreaderengine_clipping_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(cancel);
        Button save = new Button(this);
        save.setText(R.string.afdpreaderengine_clipping_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(save);
        // Added after the clipping view, so the buttons draw above it and get touches first at the
        // bottom centre.
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    /**
     * Saves the framed part of the snapshot and its location, then ends the screen.
     */
    private void save() {
        // selection is in snapshot pixels and setSelection keeps it inside the snapshot, so the
        // crop below stays within the bitmap.
        Rect rect = clippingView.selection;
        Bitmap clip = Bitmap.createBitmap(snapshot, rect.left, rect.top, rect.width(), rect.height());
        File imageFile = getOutputClippingMediaFile(this);
        String name = imageFile.getName();
        // Swaps .jpg for .json: Clipping_X.jpg pairs with Clipping_X.json in the same directory.
        File locationFile = new File(imageFile.getParentFile(), name.substring(0, name.length() - IMAGE_EXTENSION.length()) + LOCATION_EXTENSION);
        try {
            JSONObject location = new JSONObject();
            location.put(KEY_ISSUE_ID, getIntent().getStringExtra(KEY_ISSUE_ID));
            // A missing index extra reads as 0.
            location.put(KEY_ARTICLE_INDEX, getIntent().getIntExtra(KEY_ARTICLE_INDEX, 0));
            location.put(KEY_PAGE_INDEX, getIntent().getIntExtra(KEY_PAGE_INDEX, 0));
            location.put(KEY_SPREAD_INDEX, getIntent().getIntExtra(KEY_SPREAD_INDEX, 0));
            // The location JSON is written first; if that throws, the image is not written.
            write(locationFile, location.toString().getBytes("UTF-8"), null);
            write(imageFile, null, clip);
            Toast.makeText(this, R.string.afau_clipping_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes either the bitmap, as JPEG at quality 90, or the raw bytes; when both are given, the
     * bitmap wins.
     */
    private static void write(File file, byte[] bytes, Bitmap bitmap) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(bytes);
            }
        } finally {
            // close runs even when compress or write throws, so the stream is always released.
            out.close();
        }
    }

    /**
     * The snapshot fitted in the view, dimmed out of the frame.
     */
    private static class ClippingView extends View {

        /**
         * Smallest frame side, in snapshot pixels, unless the snapshot itself is smaller.
         */
        private static final int MIN_SIZE = 32;

        private final Bitmap snapshot;
        private final Rect selection = new Rect();
        /**
         * matrix maps snapshot pixels to view pixels, fitted and centred; inverse maps touch
         * points back to snapshot pixels.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix inverse = new Matrix();
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint();
        /**
         * Touch radius around a corner: three times the system touch slop, in view pixels, turned
         * into snapshot units on each event.
         */
        private final int cornerSlop;

        /** The corner dragged (0 left-top, 1 right-top, 2 right-bottom, 3 left-bottom), -1 to move, -2 for none. */
        private int dragged = -2;
        /**
         * Frame and touch point at ACTION_DOWN; each move is applied from these, not step by step,
         * so rounding does not build up.
         */
        private final Rect downSelection = new Rect();
        private float downX;
        private float downY;

        ClippingView(Context context, Bitmap snapshot, Rect rect) {
            super(context);
            this.snapshot = snapshot;
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3);
            cornerSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
            setSelection(rect);
        }

        /**
         * Example for a 1000-wide snapshot and a frame from 990 to 1000, which is 10 wide: right
         * becomes min(1000, 1022) = 1000 and left becomes max(0, 968) = 968.
         */
        void setSelection(Rect rect) {
            selection.set(rect);
            // inside the snapshot, and not smaller than MIN_SIZE
            if (!selection.intersect(0, 0, snapshot.getWidth(), snapshot.getHeight())) {
                selection.set(0, 0, snapshot.getWidth(), snapshot.getHeight());
            }
            if (selection.width() < MIN_SIZE) {
                selection.right = Math.min(snapshot.getWidth(), selection.left + MIN_SIZE);
                selection.left = Math.max(0, selection.right - MIN_SIZE);
            }
            if (selection.height() < MIN_SIZE) {
                selection.bottom = Math.min(snapshot.getHeight(), selection.top + MIN_SIZE);
                selection.top = Math.max(0, selection.bottom - MIN_SIZE);
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // CENTER keeps the aspect ratio: a 1000 x 800 snapshot in a 500 x 800 view scales by
            // 0.5, becomes 500 x 400, and sits 200 px down.
            matrix.setRectToRect(new RectF(0, 0, snapshot.getWidth(), snapshot.getHeight()), new RectF(0, 0, w, h),
                    Matrix.ScaleToFit.CENTER);
            matrix.invert(inverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // After concat everything is drawn in snapshot pixels, so the dim bands and the frame
            // use selection as it is.
            canvas.concat(matrix);
            canvas.drawBitmap(snapshot, 0, 0, null);
            int width = snapshot.getWidth();
            int height = snapshot.getHeight();
            // Four dim bands: full width above and below the frame, then left and right strips
            // between its top and bottom, so no area is dimmed twice.
            canvas.drawRect(0, 0, width, selection.top, dimPaint);
            canvas.drawRect(0, selection.bottom, width, height, dimPaint);
            canvas.drawRect(0, selection.top, selection.left, selection.bottom, dimPaint);
            canvas.drawRect(selection.right, selection.top, width, selection.bottom, dimPaint);
            canvas.drawRect(selection, framePaint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = { event.getX(), event.getY() };
            inverse.mapPoints(point);
            // mapRadius turns the view-pixel slop into snapshot pixels: at a scale of 0.5, a 60 px
            // slop becomes 120.
            float slop = inverse.mapRadius(cornerSlop);
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = findCorner(point[0], point[1], slop);
                // A touch near a corner drags that corner, and a touch inside the frame moves it.
                // Outside both, dragged stays -2 and later moves are ignored.
                if (dragged == -2 && selection.contains((int) point[0], (int) point[1])) {
                    dragged = -1;
                }
                downSelection.set(selection);
                downX = point[0];
                downY = point[1];
                break;
            case MotionEvent.ACTION_MOVE:
                drag(point[0] - downX, point[1] - downY);
                break;
            // UP, CANCEL and the pointer events all end the drag.
            default:
                dragged = -2;
                break;
            }
            // Returning true keeps the whole gesture coming to this view after ACTION_DOWN.
            return true;
        }

        private int findCorner(float x, float y, float slop) {
            // Corners as x,y pairs, in the order the dragged codes use: left-top, right-top,
            // right-bottom, left-bottom.
            float[] corners = { selection.left, selection.top, selection.right, selection.top, selection.right, selection.bottom,
                    selection.left, selection.bottom };
            // When corners overlap, as on a small frame with a large slop, the first match in this
            // order wins.
            for (int i = 0; i < 4; i++) {
                if (Math.abs(x - corners[i * 2]) <= slop && Math.abs(y - corners[i * 2 + 1]) <= slop) {
                    return i;
                }
            }
            return -2;
        }

        /**
         * Moves the frame, or its corner, by the distance from where the touch went down.
         */
        private void drag(float dx, float dy) {
            Rect rect = new Rect(downSelection);
            switch (dragged) {
            case -1:
                // Clamps the move so the frame stays in the snapshot: with left at 100 and dx of
                // -150, moveX is max(-100, -150) = -100.
                int moveX = (int) Math.max(-rect.left, Math.min(dx, snapshot.getWidth() - rect.right));
                int moveY = (int) Math.max(-rect.top, Math.min(dy, snapshot.getHeight() - rect.bottom));
                rect.offset(moveX, moveY);
                break;
            case 0:
                // A corner drag keeps each side at least MIN_SIZE: left can go no further right
                // than right minus MIN_SIZE. Snapshot edges are left to setSelection.
                rect.left = Math.min(rect.left + (int) dx, rect.right - MIN_SIZE);
                rect.top = Math.min(rect.top + (int) dy, rect.bottom - MIN_SIZE);
                break;
            case 1:
                rect.right = Math.max(rect.right + (int) dx, rect.left + MIN_SIZE);
                rect.top = Math.min(rect.top + (int) dy, rect.bottom - MIN_SIZE);
                break;
            case 2:
                rect.right = Math.max(rect.right + (int) dx, rect.left + MIN_SIZE);
                rect.bottom = Math.max(rect.bottom + (int) dy, rect.top + MIN_SIZE);
                break;
            case 3:
                rect.left = Math.min(rect.left + (int) dx, rect.right - MIN_SIZE);
                rect.bottom = Math.max(rect.bottom + (int) dy, rect.top + MIN_SIZE);
                break;
            default:
                return;
            }
            // setSelection clips the result to the snapshot and redraws.
            setSelection(rect);
        }
    }
}
