/*
 * Displays one kiosk issue as a FrameLayout: its cover, title, date and price, plus action buttons
 * whose visibility and enabled state follow the best content and preview sources of the issue.
 * Subclasses supply the layout and cover size, and every constructor inflates that layout, binds
 * the child views and wires their listeners. setIssueData is the main entry point and can be
 * called repeatedly. When the same issue (by id) comes back, it keeps the cover and text and
 * animates download progress; a different issue resets both. The button state is rebuilt by
 * updateIssueButtons, and every button click is forwarded to the IssueViewListener with the bound
 * issue.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesComponent;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncAnimImageView;

import java.util.Date;

import net.grupovox.cbo.R;

/**
 * Display The information of an issue.
 */
public abstract class IssueView extends FrameLayout
{

    /**
     * Callbacks for user actions on this view; each one receives the currently bound issue, and
     * the button listeners call them only when both a listener and an issue are set.
     */
    public interface IssueViewListener
    {
        void onReadRequested(IssueKiosk issue);

        void onDownloadRequested(IssueKiosk issue);

        void onCancelDownloadRequested(IssueKiosk issue);

        void onIssueClicked(IssueKiosk issue);

        void onBuyRequested(IssueKiosk issue);

        void onPreviewRequested(IssueKiosk issue);

        void onDeleteRequested(IssueKiosk issue);
    }

    // UI elements
    protected TextView titleView;
    protected TextView dateView;
    protected TextView priceView;
    protected AsyncAnimImageView coverImage;
    protected ProgressBar downloadProgressBar;
    protected Button priceButton;
    protected Button buyButton;
    protected Button downloadButton;
    protected Button cancelDownloadButton;
    protected ImageButton cancelDownloadImageButton;
    protected ImageButton deleteButton;
    protected ImageButton previewButton;
    protected Button readButton;

    // other
    protected ClipDrawable readProgressDrawable;
    protected ClipDrawable previewProgressDrawable;
    private ObjectAnimator downloadProgressAnimator;
    /**
     * True while downloadProgressAnimator is animating the bar for the bound issue, so that later
     * setIssueData calls for the same issue continue the animation instead of resetting the bar.
     */
    private boolean animating = false;
    private ObjectAnimator readProgressAnimator;
    private ObjectAnimator previewProgressAnimator;
 
    // datas
    protected IssueKiosk issue;
    protected IssueViewListener listener;


    /**
     * Every constructor ends in setUpView, so subclasses get a fully inflated and bound view once
     * super returns.
     */
    public IssueView(Context context)
    {
        super(context);
        setUpView();
    }

    protected IssueView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setUpView();
    }

    protected IssueView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpView();
    }

    /**
     * Inflation must come before bindViews, because findViewById needs the children, and binding
     * must come before the listeners are set. getXMLLayoutId is called from the constructor, so a
     * subclass must not depend on its own instance fields there; they are not yet initialised.
     */
    private void setUpView()
    {
        LayoutInflater.from(getContext()).inflate(getXMLLayoutId(), this);
        bindViews();
        bindClickListeners();

        // Gives the cover press feedback: a colour filter on touch down, removed when the finger
        // drifts past the touch slop, and onIssueClicked on release if the press survived. With no
        // cover drawable loaded yet it returns false, so there is neither a highlight nor a click.
        this.coverImage.setOnTouchListener(new OnTouchListener()
        {
            boolean pressed = false;
            float[] downPosition = new float[2];

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (coverImage.getAsyncImageView().getDrawable() == null)
                    return false;

                switch (event.getActionMasked())
                {
                case MotionEvent.ACTION_DOWN:
                    downPosition[0] = event.getX();
                    downPosition[1] = event.getY();
                    pressed = true;
                    IssueView.this.coverImage.getAsyncImageView().getDrawable()
                            .setColorFilter(getResources().getColor(R.color.afdptek_public_issue_background_selected), PorterDuff.Mode.SRC_ATOP);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The drift is the sum of the horizontal and vertical distances, so with a
                    // slop of 8, moving 5 across and 4 down (9 > 8) cancels the press.
                    float diffX = Math.abs(downPosition[0] - event.getX());
                    float diffY = Math.abs(downPosition[1] - event.getY());
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (diffX + diffY > slop)
                        clearPress();
                    return false;
                // ACTION_UP has no break and falls into ACTION_CANCEL, so the highlight is cleared
                // right after the click is delivered. The cover click checks only the listener,
                // not the issue.
                case MotionEvent.ACTION_UP:
                    if (pressed)
                    {
                        if (listener != null)
                            listener.onIssueClicked(issue);
                    }
                case MotionEvent.ACTION_CANCEL:
                    clearPress();
                    return true;
                default:
                    break;
                }
                return false;
            }

            // Only reached from onTouch after the null-drawable check, so the drawable exists when
            // the filter is cleared.
            void clearPress()
            {
                pressed = false;
                coverImage.getAsyncImageView().getDrawable().clearColorFilter();
            }
        });
    }

    /**
     * Subclass must return the resource id of the layout they want to use for displaying the IssueView
     * 
     * @return the layout resource id
     */
    protected abstract int getXMLLayoutId();

    /**
     * Subclass must return the size they want to display cover
     * 
     */
    protected abstract Point getCoverSize();

    private void bindViews()
    {
        titleView = (TextView)findViewById(R.id.AF_issueTitle);
        dateView = (TextView)findViewById(R.id.AF_issueDate);
        priceView = (TextView)findViewById(R.id.AF_issuePrice);
        coverImage = (AsyncAnimImageView)findViewById(R.id.AF_issueCover);
        downloadProgressBar = (ProgressBar)findViewById(R.id.AF_issueDualProgressBar);

        buyButton = (Button)findViewById(R.id.AF_issueBuyButton);
        downloadButton = (Button)findViewById(R.id.AF_issueDownloadButton);
        readButton = (Button)findViewById(R.id.AF_issueProgressReadButton);
        cancelDownloadImageButton = (ImageButton)findViewById(R.id.AF_issueCancelDownloadImageButton);
        cancelDownloadButton = (Button)findViewById(R.id.AF_issueCancelDownloadButton);
        deleteButton = (ImageButton)findViewById(R.id.AF_issueDeleteContentImageButton);
        previewButton = (ImageButton)findViewById(R.id.AF_issuePreviewImageButton);

        downloadProgressBar = (ProgressBar)findViewById(R.id.AF_issueDualProgressBar);

        // replace the bottom layer with the disabled background; layer 1 is the progress clip
        LayerDrawable ld = (LayerDrawable)readButton.getBackground();
        Drawable d = getResources().getDrawable(R.drawable.afdptek_app_btn_disable);
        ld.setDrawableByLayerId(0, d);
        // Layer 1 is cast to ClipDrawable. Its level, from 0 to 10000, sets how much of the button
        // is filled, and setReadProgress maps a percentage onto that range by multiplying by 100.
        readProgressDrawable = (ClipDrawable)((LayerDrawable)readButton.getBackground()).getDrawable(1);

        // The same layered background setup for the preview button, whose fill is driven by
        // setPreviewProgress.
        ld = (LayerDrawable)previewButton.getBackground();
        d = getResources().getDrawable(R.drawable.afdptek_app_btn_disable);
        ld.setDrawableByLayerId(0, d);
        previewProgressDrawable = (ClipDrawable)((LayerDrawable)previewButton.getBackground()).getDrawable(1);

        deleteButton.setImageDrawable(IssuesComponent.getCachedDrawable(getContext(), R.drawable.issue_delete));
        previewButton.setImageDrawable(IssuesComponent.getCachedDrawable(getContext(), R.drawable.afdptek_issue_preview));

        int progressBarColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);
        // MULTIPLY tints the progress drawable with the issue text colour.
        downloadProgressBar.getProgressDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.MULTIPLY);

        // The default image shows a waiting drawable until the asynchronous cover arrives, and
        // each loaded cover goes through the shadow image processor.
        coverImage.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverImage.getDefaultImageView().setImageResource(R.drawable.pb_wait);
        coverImage.getAsyncImageView().setImageProcessor(CoverManager.buildShadowImageProcessor(getContext()));
    }

    /**
     * Each listener reads the listener and issue fields at click time, so setIssueData and
     * setIssueViewListener can change them after binding.
     */
    private void bindClickListeners()
    {
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onBuyRequested(issue);
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onDownloadRequested(issue);
            }
        });
        readButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onReadRequested(issue);
            }
        });
        cancelDownloadImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onCancelDownloadRequested(issue);
            }
        });
        cancelDownloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onCancelDownloadRequested(issue);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onDeleteRequested(issue);
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && issue != null)
                    listener.onPreviewRequested(issue);
            }
        });
    }

    /**
     * Only the cancel, buy, download and preview buttons follow this flag; the read and delete
     * buttons keep their own state. The best preview source is looked up on every call.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // the preview button stays enabled while the preview is readable
        cancelDownloadImageButton.setEnabled(enabled);
        cancelDownloadButton.setEnabled(enabled);
        buyButton.setEnabled(enabled);
        downloadButton.setEnabled(enabled);
        SourceKiosk previewSource = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);
        boolean previewCanBeEnabled = previewSource != null && previewSource.isReadable();
        // For example, setEnabled(false) while a readable preview exists still leaves the preview
        // button enabled.
        previewButton.setEnabled(enabled || previewCanBeEnabled);
    }

    public IssueKiosk getIssue()
    {
        return this.issue;
    }

    public void setIssueViewListener(IssueViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Requires a non-null issue. An issue is treated as already loaded when its id matches the
     * bound one, and that flag decides whether the cover and text are reloaded and whether
     * progress is animated or set directly.
     */
    public void setIssueData(IssueKiosk issue)
    {
        boolean issueAlreadyLoaded = this.issue != null && issue.getId().contentEquals(this.issue.getId());

        this.issue = issue;

        // cancelling
        SourceKiosk content = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk preview = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);
        boolean cancellingContent = false;
        boolean cancellingPreview = false;
        if (content != null)
            cancellingContent = content.isDownloadCancelling();
        if (preview != null)
            cancellingPreview = preview.isDownloadCancelling();

        // If a source of the same issue starts cancelling during an animation, the bar and clip
        // animators are stopped. Clearing animating then sends the code below into the
        // non-animated branches.
        if ((cancellingContent || cancellingPreview) && issueAlreadyLoaded && animating)
        {
            downloadProgressAnimator.cancel();
            cancelProgressAnimations();
            animating = false;
        }

        // global progress:
        boolean contentDownloaded = content != null && content.isDownloaded();
        boolean previewDownloaded = preview != null && preview.isDownloaded();
        // If the same issue finishes a download mid-animation, the bar is animated to 100. When
        // that animation runs, its end listener clears animating and calls setIssueData again,
        // which then lands in the final branch and rebuilds the buttons.
        if (animating && issueAlreadyLoaded && (contentDownloaded || previewDownloaded))
        {
            animateDownloadProgress(issue, 100);
        }
        else
        {
            // The cover and text are reloaded only for a newly bound issue, so repeated progress
            // updates for the same issue do not restart the cover load.
            if (!issueAlreadyLoaded)
            {
                // LOAD COVER
                final Point coverSize = getCoverSize();
                final String coverID = CoverManager.getInstance(getContext()).getCoverID(this.issue, coverSize);
                boolean containsCoverURL = CoverManager.getInstance(getContext()).containsCoverURL(coverID);
                final String coverURL = CoverManager.getInstance(getContext()).getCoverURL(this.issue, coverSize, coverID);
                coverImage.showDefaultImageWithoutAnimation();
                coverImage.getAsyncImageView().setUrl(coverURL, coverID, !containsCoverURL);

                // LOAD META-DATAS
                // title view
                if (FeatureFlags.isIssueTextDateMode(getContext()))
                    titleView.setText(getFormattedDate());
                else if (FeatureFlags.isIssueTextSubtitleMode(getContext()))
                    titleView.setText(CollectionsUtils.optStringFromMap(this.issue.getMetaDatas(),
                            "subtitle", ""));
                else
                    titleView.setText(this.issue.getName());
                
                dateView.setText(getFormattedDate());
                if (FeatureFlags.isIssueTextDateMode(getContext()))
                    dateView.setVisibility(View.GONE);
                
                // price
                if (!TextUtils.isEmpty(issue.getPrice()))
                    priceView.setText(KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue));
                else if (priceView != null)
                    priceView.setText(R.string.free);
            }
            
            // clickable unless both sources are cancelling
            setClickable(!cancellingContent || !cancellingPreview);

            boolean downloadingContent = content != null && content.isDownloading();
            boolean downloadingPreview = preview != null && preview.isDownloading();

            // downloading preview
            if (issueAlreadyLoaded && downloadingPreview)
            {
                downloadProgressBar.setVisibility(View.VISIBLE);
                animateDownloadProgress(this.issue, preview.getGlobalDownloadProgress());
                hideAllButtons();
                showSourceButtons(preview);
                // For multi-part sources, showSourceButtons shows the preview button, and its
                // background fills with the progress of the first part.
                if (preview.getKind() == SourceInfo.SourceKind.MULTI_PART)
                {
                    int progress = preview.getFirstPartDownloadProgress();
                    setPreviewProgress(progress);
                }
            }
            // downloading content
            else if (issueAlreadyLoaded && downloadingContent)
            {
                downloadProgressBar.setVisibility(View.VISIBLE);
                animateDownloadProgress(this.issue, content.getGlobalDownloadProgress());
                hideAllButtons();
                showSourceButtons(content);
                // The same idea for content: the read button's fill tracks the first part of a
                // multi-part download.
                if (content.getKind() == SourceInfo.SourceKind.MULTI_PART)
                {
                    int progress = content.getFirstPartDownloadProgress();
                    setReadProgress(progress);
                }
            }
            // downloading preview of a newly bound issue
            else if (downloadingPreview)
            {
                downloadProgressBar.setVisibility(View.VISIBLE);
                // Source progress is a percentage scaled by 100, for example 42 becomes 4200 on
                // the bar.
                downloadProgressBar.setProgress(preview.getGlobalDownloadProgress() * 100);
                animating = false;
                downloadProgressAnimator = null;
                updateIssueButtons(issue);
            }
            // downloading content of a newly bound issue
            else if (downloadingContent)
            {
                downloadProgressBar.setVisibility(View.VISIBLE);
                downloadProgressBar.setProgress(content.getGlobalDownloadProgress() * 100);
                animating = false;
                downloadProgressAnimator = null;
                updateIssueButtons(issue);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the bar's space in the layout when nothing is
                // downloading.
                downloadProgressBar.setVisibility(View.INVISIBLE);
                animating = false;
                downloadProgressAnimator = null;
                updateIssueButtons(issue);
            }
        }
    }

    /**
     * Formats the publication date with the format from the feature flags and upper-cases the
     * first letter, so a lowercase month name at the start is capitalised.
     */
    private String getFormattedDate()
    {
        Date date = this.issue.getPublicationDate();
        return StringUtils.capitalizeFirstLetter(FeatureFlags.getIssueDateFormat(getContext()).format(date));
    }

    /**
     * Converts a percentage to the bar's scale, where 10000 counts as complete. A target at or
     * below the current value is set instantly, for example bar at 5000 and progress 30 becomes
     * 3000 at once; only forward moves are animated.
     */
    private void animateDownloadProgress(final IssueKiosk issue, int progress)
    {
        final int newProgress = progress * 100;

        if (downloadProgressBar.getProgress() >= newProgress)
        {
            downloadProgressBar.setProgress(newProgress);
        }
        // if newProgress == -1 display indeterminate progress
        else if (newProgress == -1)
        {
            downloadProgressBar.setIndeterminate(true);
        }
        else
        {
            // Animates the bar's "progress" property over 500 ms with ease-in and ease-out.
            downloadProgressAnimator = ObjectAnimator.ofInt(downloadProgressBar, "progress", newProgress);
            downloadProgressAnimator.setDuration(500);
            downloadProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Only an animation that reaches completion gets a listener. Because views can be
            // rebound while it runs, the listener refreshes the view only if it still shows the
            // same issue id.
            if (newProgress >= 10000)
            {
                downloadProgressAnimator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // protect issue
                        if (IssueView.this.issue != null && IssueView.this.issue.getId().contentEquals(issue.getId()))
                        {
                            animating = false;
                            setIssueData(issue);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // protect issue
                        if (IssueView.this.issue != null && IssueView.this.issue.getId().contentEquals(issue.getId()))
                        {
                            animating = false;
                            setIssueData(issue);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
            }
            downloadProgressAnimator.start();
            // Set after start so that setIssueData treats further updates for this issue as
            // continuations of the animation.
            animating = true;
        }
    }

    /**
     * Drives the preview button's fill level: percentage times 100, set instantly when it is not
     * above the current level, animated over 500 ms otherwise. The animator is kept so
     * cancelProgressAnimations can stop it.
     */
    public void setPreviewProgress(int progress)
    {
        int newProgress = progress * 100;
        if (previewProgressDrawable.getLevel() >= newProgress)
        {
            previewProgressDrawable.setLevel(newProgress);
        }
        else
        {
            previewProgressAnimator = ObjectAnimator.ofInt(previewProgressDrawable, "level", newProgress);
            previewProgressAnimator.setDuration(500);
            previewProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            previewProgressAnimator.start();
        }
    }

    /**
     * The same as setPreviewProgress, but for the read button's fill.
     */
    public void setReadProgress(int progress)
    {
        int newProgress = progress * 100;
        if (readProgressDrawable.getLevel() >= newProgress)
        {
            readProgressDrawable.setLevel(newProgress);
        }
        else
        {
            readProgressAnimator = ObjectAnimator.ofInt(readProgressDrawable, "level", newProgress);
            readProgressAnimator.setDuration(500);
            readProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            readProgressAnimator.start();
        }
    }

    /**
     * Stops only the two clip-drawable animators; setIssueData cancels the bar animator itself.
     */
    public void cancelProgressAnimations()
    {
        if (readProgressAnimator != null)
        {
            readProgressAnimator.cancel();
        }
        if (previewProgressAnimator != null)
        {
            previewProgressAnimator.cancel();
        }
    }

    /**
     * A source counts as busy when it is downloading or its download has started, and a busy
     * source shows cancel controls instead of buy, read or download.
     */
    private boolean isSourceBusy(SourceKiosk source)
    {
        return source.isDownloading() || source.isDownloadStarted();
    }

    private boolean isSourceReadable(SourceKiosk source)
    {
        return source.isReadable() && !source.isDeleting();
    }

    /**
     * Rebuilds the button state from scratch: hide everything, set the common parts (buy label,
     * price, delete and preview), then choose one state in priority order: preview busy, content
     * busy, not acquired (buy), content readable (read), otherwise download.
     */
    public void updateIssueButtons(IssueKiosk issue)
    {

        // datas
        boolean isOnline = Internet.checkInternetConnection(getContext());
        SourceKiosk sourceContent = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk sourcePreview = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);

        hideAllButtons();

        // buyButton
        if (buyButton != null)
        {
            buyButton.setEnabled(!issue.isBuying() && isOnline);
            // With no SKU the buy button shows the obtain label instead of buy.
            buyButton.setText(TextUtils.isEmpty(issue.getSku()) ? R.string.obtain : R.string.buy);
        }

        if (priceView != null && !TextUtils.isEmpty(issue.getPrice()))
            priceView.setText(KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue));
        else if (priceView != null)
            priceView.setText(R.string.free);

        // other
        readButton.setEnabled(true);
        // Deleting is offered only when some source is readable and neither downloading nor
        // deleting.
        boolean canPreview = sourcePreview != null && !sourcePreview.isDownloading() && !sourcePreview.isDeleting()
                && sourcePreview.isReadable();
        boolean canRead = sourceContent != null && !sourceContent.isDownloading() && !sourceContent.isDeleting()
                && sourceContent.isReadable();
        deleteButton.setVisibility((canRead || canPreview) ? View.VISIBLE : View.GONE);

        // preview button
        if (sourcePreview != null && !issue.isAcquired())
        {
            previewProgressDrawable.setLevel(isOnline ? 10000 : 0);
            previewButton.setVisibility(View.VISIBLE);
            previewButton.setEnabled((sourcePreview != null && sourcePreview.isDownloaded()) || isOnline);
        }

        // download button
        downloadButton.setEnabled(isOnline);

        // state dependent buttons
        if (sourcePreview != null && isSourceBusy(sourcePreview))
        {
            showSourceButtons(sourcePreview);
            if (sourcePreview.getKind() == SourceInfo.SourceKind.MULTI_PART)
            {
                int progress = sourcePreview.getFirstPartDownloadProgress();
                // Here the fill level is set directly without animation, unlike
                // setPreviewProgress.
                previewProgressDrawable.setLevel(progress * 100);
            }

        }
        else if (sourceContent != null && isSourceBusy(sourceContent))
        {
            showSourceButtons(sourceContent);
        
            if (sourceContent.getKind() == SourceInfo.SourceKind.MULTI_PART)
            {
                int progress = sourceContent.getFirstPartDownloadProgress();
                readProgressDrawable.setLevel(progress * 100);
            }
        }
        else if (!issue.isAcquired())
        {
            showBuyButton(issue);
        }
        else if (sourceContent != null && isSourceReadable(sourceContent))
        {
            showReadButton(issue);
        }
        else
        {
            showDownloadButton(issue);
        }
    }

    /**
     * Hides every action button and then calls the overridden setEnabled(true), which also
     * re-enables the buttons that earlier show methods may have disabled.
     */
    protected void hideAllButtons()
    {
        buyButton.setVisibility(View.GONE);
        cancelDownloadImageButton.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        previewButton.setVisibility(View.GONE);

        setEnabled(true);
    }

    /*
     * Book is downloading
     */
    protected void showSourceButtons(SourceKiosk source)
    {
        // check rights
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (source.getKind() == SourceInfo.SourceKind.MULTI_PART)
        {
            if (source.getType() == SourceInfo.SourceType.CONTENT)
            {
                readButton.setVisibility(View.VISIBLE);
                readButton.setEnabled(source.isReadable());
            }
            else
            {
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setEnabled(source.isReadable());
            }
            cancelDownloadImageButton.setVisibility(View.VISIBLE);
            cancelDownloadImageButton.setEnabled(!source.isDeleting() && mounted);
        }
        else
        {
            cancelDownloadButton.setVisibility(View.VISIBLE);
            cancelDownloadButton.setEnabled(!source.isDeleting() && mounted);
        }

        // actions are disabled while the download is being cancelled
        boolean cancellable = !source.isDownloadCancelling();
        // A cancelling source calls setEnabled(false), which also disables both cancel buttons
        // whatever was set above; the preview button stays enabled only if the preview is
        // readable.
        setEnabled(cancellable);
    }

    /*
     * Book has been downloaded with success or no downloads required
     */
    protected void showReadButton(IssueKiosk issue)
    {
        // The read button is shown fully filled and enabled. If the content is readable but not
        // yet downloaded, the download button is shown next to it.
        SourceKiosk sourceContent = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        readButton.setVisibility(View.VISIBLE);
        readProgressDrawable.setLevel(10000);
        readButton.setEnabled(true);
        if (sourceContent != null && !sourceContent.isDownloaded())
        {
            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    /*
     * book is Available for download
     */
    protected void showDownloadButton(IssueKiosk issue)
    {
        // Downloading needs connectivity, mounted external storage and a reachable server.
        // setEnabled then applies the same checks, except for the presence of a source, to the
        // whole view, including downloadButton.
        SourceKiosk sourceContent = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);

        // check rights
        boolean isOnline = Internet.checkInternetConnection(getContext());
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean isServerAvailable = ConnectionHelper.isServerAvailable();

        // check downloaded
        boolean sourceAvailable = sourceContent != null;
        boolean sourceDownloadStarted = sourceAvailable && sourceContent.isDownloadStarted();
        downloadButton.setEnabled(sourceAvailable && !sourceDownloadStarted && isOnline && isMounted && isServerAvailable);
        downloadButton.setVisibility(View.VISIBLE);
        setEnabled(!sourceDownloadStarted && isOnline && isMounted && isServerAvailable);
    }

    /*
     * book has not yet been bought
     */
    protected void showBuyButton(IssueKiosk issue)
    {
        // Buying needs no purchase already in progress, connectivity and a reachable server. The
        // setEnabled call applies the same condition to the view and sets buyButton to the same
        // value again.
        boolean isOnLine = Internet.checkInternetConnection(getContext());
        boolean isServerAvailable = ConnectionHelper.isServerAvailable();
        buyButton.setEnabled(!issue.isBuying() && isOnLine && isServerAvailable);
        buyButton.setVisibility(View.VISIBLE);
        setEnabled(!issue.isBuying() && isOnLine && isServerAvailable);
    }
}
