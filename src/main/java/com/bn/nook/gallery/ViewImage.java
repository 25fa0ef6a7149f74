/*
 * Shows a list of images one page at a time in a swipeable PageGallery, with on-screen controls
 * that hide themselves, a timed slide show, and actions to rotate, crop, set as, and delete the
 * current image. onStart builds the image list from mSavedUri and binds it to the gallery through
 * a ContentAdapter. The selection listener keeps mCurrentPosition current and preloads the next
 * page. onStop closes the list and stores the current image's URI back into mSavedUri, so the next
 * onStart reopens at the same image. Timers and gallery clicks arrive as messages on uiHandler.
 * Touches reach TouchEventsController before normal dispatch.
 */
package com.bn.nook.gallery;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.bn.nook.gallery.adapters.ContentAdapter;
import com.bn.nook.gallery.controllers.ImageViewTouchEventsController;
import com.bn.nook.gallery.data.IImage;
import com.bn.nook.gallery.data.IImageList;
import com.bn.nook.gallery.data.VideoObject;
import com.bn.nook.gallery.util.Utils;
import com.bn.nook.views.AdapterView;

/**
 * This is the secondary activity -- when the user clicks on an image in the
 * gallery, it comes up and allows them to flip⁄zoom etc the image, and also
 * shows a slide show of all the images in the gallery.
 */
public class ViewImage extends GalleryActivity implements View.OnClickListener {
    private static final String TAG                          = "ViewImage";

    /**
     * Intent extra key for an ImageManager.ImageListParam. When that extra is present, init builds
     * the list from it rather than from the URI.
     */
    public static final String  KEY_IMAGE_LIST               = "image_list";
    private static final String STATE_URI                    = "uri";
    /**
     * Delay in milliseconds before the slide show advances. Every selection made in slide show
     * mode arms the timer again with this delay.
     */
    private static final long   SLIDESHOW_SPEED              = 4000;

    // normal mode, the controls are visible
    static final int            MODE_NORMAL                  = 1;
    // slide show mode, no fields are visible
    static final int            MODE_SLIDESHOW               = 2;

    // name for shared preference setting
    private static final String PREF_SLIDESHOW_REPEAT        = "pref_gallery_slideshow_repeat_key";
    private static final String PREF_SHUFFLE_SLIDESHOW       = "pref_gallery_slideshow_shuffle_key";

    /**
     * Uses the same string as STATE_SLIDESHOW, but one is read from the launching intent and the
     * other from the saved state bundle.
     */
    private static final String EXTRA_SLIDESHOW              = "slideshow";
    private static final String STATE_SLIDESHOW              = "slideshow";

    /**
     * What-codes handled by UIHandler, alongside PageGallery.CMD_PERFORM_CLICK.
     */
    private static final int    CMD_HIDE_CONTROLS            = 4001;
    private static final int    CMD_NEXT_IMAGE               = 4002;
    /**
     * Time in milliseconds that the controls stay visible after they are shown or after the last
     * user interaction.
     */
    private static final int    SHOW_CONTROLS_TIMEOUT        = 5000;

    /**
     * True before onStart and after onStop. While it is set, dispatchTouchEvent swallows all
     * touches and showOnScreenControls does nothing.
     */
    boolean                     mPaused                      = true;
    /**
     * Null while the activity is stopped, because onStop closes the list and clears it.
     */
    IImageList                  mAllImages;                                                   // all the images
    /**
     * Used only to retry showOnScreenControls until the panel is attached to a window. onStop
     * removes its pending callbacks.
     */
    final GetterHandler         mHandler                     = new GetterHandler();
    private int                 mMode                        = MODE_NORMAL;
    /**
     * Parameter from the KEY_IMAGE_LIST extra. When it is non-null, init uses it instead of
     * querying by URI.
     */
    private ImageManager.ImageListParam mParam;
    /**
     * URI that the next onStart opens. It comes from the intent, the saved state, a new intent, a
     * crop result, or the image being shown when onStop ran.
     */
    private Uri                 mSavedUri;

    private PageGallery         pageGallery;

    /**
     * Written by the gallery's selection listener, by init and by onActivityResult. onStart clamps
     * it to the last index.
     */
    int                         mCurrentPosition             = 0;                             // index into mAllImages that we're looking at
    private Handler             uiHandler;
    private View                mReturnToGrid;
    private boolean             mShowActionIcons;
    private View                mActionIconPanel;
    private View                normalPanel;
    private View                normalPanelHead;
    private BroadcastReceiver                 receiver;

    private SharedPreferences   mPrefs;

    /**
     * Passed to every ContentAdapter so that pages are built for the current orientation.
     */
    int                         mOrientation                 = 0;

    public synchronized int getCurPageIndex() {
        return mCurrentPosition;
    }

    /**
     * Ends any slide show, then replaces the adapter with one for the new orientation. The old
     * adapter's cache is cleared first so its pages are dropped. The current page is then
     * reselected without animation, and a redraw is scheduled 500 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMode(MODE_NORMAL);
        mOrientation = newConfig.orientation;
        ((ContentAdapter) pageGallery.getAdapter()).clearCache();
        ContentAdapter ga = new ContentAdapter(this, mAllImages, mOrientation);
        pageGallery.setAdapter(ga);
        pageGallery.postInvalidateDelayed(500);
        pageGallery.setSelection(mCurrentPosition, false);
    }

    private TouchEventsController touchEventsController;

    /**
     * Fades the panel out over 500 ms when it is visible. The pending hide message is removed in
     * every case, so an old timer cannot fire later.
     */
    private void hideOnScreenControls() {
        if (mActionIconPanel.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(500);
            mActionIconPanel.startAnimation(animation);
            mActionIconPanel.setVisibility(View.INVISIBLE);
            normalPanelHead.setVisibility(View.INVISIBLE);
        }
        uiHandler.removeMessages(CMD_HIDE_CONTROLS);
    }

    /**
     * Does nothing while paused. Showing the controls arms the auto-hide timer, but only when they
     * were hidden before.
     */
    private void showOnScreenControls() {
        if (mPaused) {
            return;
        }
        // With no window token the panel is not attached yet. The call is posted again through
        // mHandler and repeats until the panel is attached or onStop removes the callbacks.
        if (mActionIconPanel.getWindowToken() == null) {
            mHandler.postGetterCallback(new Runnable() {
                public void run() {
                    showOnScreenControls();
                }
            });

        } else {
            if (mActionIconPanel.getVisibility() != View.VISIBLE) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(500);
                mActionIconPanel.startAnimation(animation);
                mActionIconPanel.setVisibility(View.VISIBLE);
                normalPanelHead.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessageDelayed(CMD_HIDE_CONTROLS, SHOW_CONTROLS_TIMEOUT);
            }
        }
    }

    /**
     * While paused, every event is consumed. Otherwise the touch controller gets the first chance,
     * for zooming and dragging the current image, and only events it declines go through normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPaused) {
            return true;
        } else {
            if (touchEventsController.onTouchEvent(ev)) {
                return true;
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onDestroy() {
        // Any error from unregistering is swallowed so that destruction always continues.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * The TouchDelegate covers the whole display, so touches on the root layout are forwarded to
     * the controller. The controller must exist before dispatchTouchEvent runs, which is why
     * onCreate calls this method.
     */
    private void setupOnScreenControls(View current) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Rect bounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        touchEventsController = new TouchEventsController(getBaseContext());

        TouchDelegate touchDelegate = new TouchDelegate(bounds, touchEventsController);
        current.setTouchDelegate(touchDelegate);
        mReturnToGrid = current.findViewById(R.id.go_to_grid);
        mReturnToGrid.setOnClickListener(this);
    }

    /**
     * True when the activity was started to pick or get content.
     */
    boolean isPickIntent() {
        String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Only an intent that carries data replaces mSavedUri, and the new URI takes effect at the
        // next onStart.
        if (newIntent.getData() != null) {
            mSavedUri = newIntent.getData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrientation = Utils.getOrientation(this);
        uiHandler = new UIHandler();
        Intent intent = getIntent();
        // The action icons are shown by default. The check below turns them off for URIs that are
        // not whitelisted.
        mShowActionIcons = intent.getBooleanExtra("android.intent.extra.showActionIcons", true);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.viewimage);

        pageGallery = (PageGallery) findViewById(R.id.image_view);
        pageGallery.setEnableFling(true);
        pageGallery.setHandler(uiHandler);
        pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Preloads one neighbour in the direction of travel. With 10 images, moving from 3 to
            // 4 loads 5, and moving from 4 to 3 loads 2. A previous position of -1 loads both
            // sides.
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                int lastViewPosition = mCurrentPosition;
                mCurrentPosition = position;

                // automatically preload the next image
                if (mAllImages != null) {
                    if (position < mAllImages.getCount() - 1
                            && (mCurrentPosition > lastViewPosition || lastViewPosition == -1)) {
                        ((ContentAdapter) pageGallery.getAdapter())
                                .loadImage(position + 1);
                    }
                }

                if (position > 0) {
                    if (mCurrentPosition < lastViewPosition
                            || lastViewPosition == -1) {
                        ((ContentAdapter) pageGallery.getAdapter())
                                .loadImage(position - 1);
                    }
                }

                // Drops any pending advance and schedules a new one 4000 ms out, so a manual swipe
                // during the show restarts the interval.
                if (mMode == MODE_SLIDESHOW) {
                    Message msg = uiHandler.obtainMessage(CMD_NEXT_IMAGE);
                    uiHandler.removeMessages(CMD_NEXT_IMAGE);
                    uiHandler.sendMessageDelayed(msg, SLIDESHOW_SPEED);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mActionIconPanel = findViewById(R.id.action_icon_panel);
        normalPanel = findViewById(R.id.abs);
        normalPanelHead = findViewById(R.id.abs_head);
        mParam = (ImageManager.ImageListParam) getIntent().getParcelableExtra(KEY_IMAGE_LIST);
        if (mParam != null) {
            // Clears the bit with value 4 in the inclusion mask before the parameter is used to
            // build the list.
            mParam.mInclusion &= ~4;
        }
        boolean slideshow;
        // Saved state takes precedence over the launching intent for both the URI and the slide
        // show flag.
        if (savedInstanceState != null) {
            mSavedUri = (Uri) savedInstanceState.getParcelable(STATE_URI);
            slideshow = savedInstanceState.getBoolean(STATE_SLIDESHOW, false);
        } else {
            mSavedUri = getIntent().getData();
            slideshow = intent.getBooleanExtra(EXTRA_SLIDESHOW, false);
        }
        // Check this URI can support action bar menu item.
        if (mSavedUri == null || !MenuHelper.isWhiteListUri(mSavedUri)) {
            mShowActionIcons = false;
        }

        if (mShowActionIcons) {
            // Each icon is made visible and routed to onClick. The header is made visible along
            // with them.
            int[] ids = { R.id.slideshow, R.id.setas, R.id.crop, R.id.right, R.id.left,
                    R.id.discard };
            for (int id : ids) {
                View view = mActionIconPanel.findViewById(id);
                view.setVisibility(View.VISIBLE);
                normalPanelHead.setVisibility(View.VISIBLE);
                view.setOnClickListener(this);
            }
        }
        // In single-image mode the discard action is hidden, even when the other icons are shown.
        if (mSavedUri != null && ImageManager.isSingleImageMode(mSavedUri.toString())) {
            mActionIconPanel.findViewById(R.id.discard).setVisibility(View.GONE);
        }
        if (slideshow) {
            setMode(MODE_SLIDESHOW);
        } else {
            mActionIconPanel.setVisibility(View.VISIBLE);
            normalPanelHead.setVisibility(View.VISIBLE);
        }

        // Must run before onStart, because dispatchTouchEvent relies on touchEventsController
        // being set.
        setupOnScreenControls(findViewById(R.id.rootLayout));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // restart the hide timer while the controls are visible
        if (mActionIconPanel.getVisibility() ==  View.VISIBLE)  {
            uiHandler.removeMessages(CMD_HIDE_CONTROLS);
            uiHandler.sendEmptyMessageDelayed(CMD_HIDE_CONTROLS, SHOW_CONTROLS_TIMEOUT);
        }
    }

    /**
     * Created in onCreate, so its messages run on the UI thread. It handles the slide show
     * advance, the auto-hide, and taps that the gallery reports.
     */
    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case CMD_NEXT_IMAGE: {
                loadNextImage();
                break;
            }

            case CMD_HIDE_CONTROLS: {
                if (mActionIconPanel.getVisibility() == View.VISIBLE) {
                    hideOnScreenControls();
                }
                break;
            }

            // A click on the page leaves slide show mode and toggles the on-screen controls.
            case PageGallery.CMD_PERFORM_CLICK: {
                setMode(MODE_NORMAL);
                if (mActionIconPanel.getVisibility() == View.VISIBLE) {
                    hideOnScreenControls();
                } else {
                    showOnScreenControls();
                }
                break;
            }
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Slide show mode hides both panels and keeps the
     * screen on. Normal mode cancels any pending advance, lets the screen dim, and fades the
     * panels back in.
     */
    void setMode(int mode) {
        if (mMode != mode) {
            normalPanel = findViewById(R.id.abs);
            Window win = getWindow();
            mMode = mode;
            if (mMode == MODE_SLIDESHOW) {
                normalPanel.setVisibility(View.GONE);
                // Force the screen to stay on while in slide show mode
                win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mActionIconPanel.setVisibility(View.GONE);
                normalPanel.setVisibility(View.GONE);

            } else {
                uiHandler.removeMessages(CMD_NEXT_IMAGE);
                normalPanel.setVisibility(View.VISIBLE);
                // Allow the screen to dim while in normal mode
                win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(500);
                mActionIconPanel.setAnimation(animation);
                mActionIconPanel.setVisibility(View.VISIBLE);

                normalPanelHead.setAnimation(animation);
                normalPanelHead.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Advances one page and wraps to the start. With 5 pages, position 4 goes to 0 and position 2
     * goes to 3.
     */
    private void loadNextImage() {
        int pos = 0;
        if (mCurrentPosition < pageGallery.getCount() - 1)
            pos = mCurrentPosition + 1;

        pageGallery.setFadeSelection(pos);
    }

    /**
     * Any stored sort value other than "ascending" gives order 2, and so does the default
     * "descending".
     */
    private IImageList buildImageListFromUri(Uri uri) {
        String sort = mPrefs.getString("pref_gallery_sort_key", "descending");
        int sort_order = sort.equals("ascending") ? 1 : 2;
        return ImageManager.makeImageList(getContentResolver(), uri, sort_order);
    }

    /**
     * Returns false for a null URI or when the URI is not found in the built list. On success it
     * installs a fresh adapter and selects the URI's index.
     */
    private boolean init(Uri uri) {
        if (uri == null)
            return false;
        mAllImages = ((mParam == null) ? buildImageListFromUri(uri) : ImageManager
                .makeImageList(getContentResolver(), mParam));
        IImage image = mAllImages.getImageForUri(uri);
        if (image == null) {
            return false;
        }
        ContentAdapter ga = new ContentAdapter(this, mAllImages, mOrientation);
        pageGallery.setAdapter(ga);
        mCurrentPosition = mAllImages.getImageIndex(image);
        pageGallery.setSelection(mCurrentPosition);
        return true;
    }

    /**
     * Returns null for an empty list or when there is no image at the current index. onStop uses
     * the result as the URI to reopen.
     */
    private Uri getCurrentUri() {
        if (mAllImages.getCount() == 0)
            return null;
        IImage image = mAllImages.getImageAt(mCurrentPosition);
        return image == null ? null : image.fullSizeImageUri();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onStop the list is closed, and mSavedUri holds the current URI.
        outState.putParcelable(STATE_URI, mAllImages == null ? mSavedUri
                : mAllImages.getImageAt(mCurrentPosition).fullSizeImageUri());
        outState.putBoolean(STATE_SLIDESHOW, mMode == MODE_SLIDESHOW);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before init so that showOnScreenControls and touch handling work again.
        mPaused = false;
        if (!init(mSavedUri)) {
            Log.w(TAG, "init failed: " + mSavedUri);
            finish();
        } else {
            // Finishes when the list is empty. Otherwise it clamps the position, so with 3 images
            // a saved position of 5 becomes 2.
            int n = mAllImages.getCount();
            if (n == 0) {
                finish();
                return;
            } else if (n <= mCurrentPosition) {
                mCurrentPosition = n - 1;
            }
            // A slide show restored from saved state advances right away instead of waiting for a
            // selection.
            if (mMode == MODE_SLIDESHOW) {
                loadNextImage();
            }

            onUserInteraction();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mPaused = true;

        // Ends the slide show and cancels its pending advance, so no timer fires while the
        // activity is stopped.
        setMode(MODE_NORMAL);
        mHandler.removeAllGetterCallbacks();

        if (mAllImages != null) {
            // The URI is captured before the list is closed. That is what lets the next onStart
            // reopen at the same image.
            mSavedUri = getCurrentUri();
            mAllImages.close();
            mAllImages = null;
        }
        hideOnScreenControls();
    }

    private void startShareMediaActivity(IImage image) {
        boolean isVideo = image instanceof VideoObject;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(image.getMimeType());
        intent.putExtra(Intent.EXTRA_STREAM, image.fullSizeImageUri());
        int resId = isVideo ? R.string.sendVideo : R.string.sendImage;

        try {
            startActivity(Intent.createChooser(intent, getText(resId)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, isVideo ? R.string.no_way_to_share_video : R.string.no_way_to_share_image,
                           Toast.LENGTH_SHORT).show();
        }
    }

    private void startPlayVideoActivity() {
        IImage image = mAllImages.getImageAt(mCurrentPosition);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                image.fullSizeImageUri());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Couldn't view video " + image.fullSizeImageUri(), ex);
        }
    }

    /**
     * Passed to MenuHelper.deleteImage. It removes the current index and finishes when nothing is
     * left. Otherwise it clears the page cache and refreshes, so the pages move to their new
     * indices while mCurrentPosition stays the same.
     */
    protected Runnable mDeletePhotoRunnable = new Runnable() {
        public void run() {
            mAllImages.removeImageAt(mCurrentPosition);
            if (mAllImages.getCount() == 0) {
                finish();
            } else {
                ((ContentAdapter) pageGallery.getAdapter()).clearCache();
                ((ContentAdapter) pageGallery.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.go_to_grid: {
            // Checked on every press of the grid button.
            if (isTaskRoot()) {
                // Nothing to go back to: open the grid instead of finishing.
                Intent intent = new Intent(ViewImage.this, ImageGallery.class);                
                startActivity(intent);
            } else {
                finish();
            }
            break;
        }
        // Advances at once rather than waiting the full interval for the first change.
        case R.id.slideshow: {
            setMode(MODE_SLIDESHOW);
            loadNextImage();
            break;
        }

        case R.id.setas: {
            // Hands the current image to Util.createSetAsIntent and shows a chooser for it.
            IImage image = mAllImages.getImageAt(mCurrentPosition);
            Intent intent = Util.createSetAsIntent(image);
            try {
                startActivity(Intent.createChooser(intent,
                        getText(R.string.setImage)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.no_way_to_share_video,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case R.id.crop: {
            try {
                // Starts CropImage with the current image's URI. onActivityResult handles the crop
                // result.
                IImage image = mAllImages.getImageAt(mCurrentPosition);
                Intent intent = new Intent();
                intent.setClass(this, CropImage.class);
                intent.setData(image.fullSizeImageUri());
                // request code 490: crop of the selected image
                this.startActivityForResult(intent, 490);
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.no_way_to_share_video, Toast.LENGTH_SHORT).show();
            }
            break;
        }

        case R.id.discard:
            // Deletion goes through MenuHelper, which receives the current image and
            // mDeletePhotoRunnable.
            MenuHelper.deleteImage(this, mDeletePhotoRunnable,
                    mAllImages.getImageAt(mCurrentPosition));
            break;

        case R.id.left: {
            // The cache is rebuilt only when the selected view is an ImageViewTouch; other views
            // keep their cached content.
            mAllImages.getImageAt(mCurrentPosition).rotateImageBy(-90);
            View view = pageGallery.getSelectedView();
            if (view instanceof ImageViewTouch) {
                ((ContentAdapter) pageGallery.getAdapter()).clearCache();
                ((ContentAdapter) pageGallery.getAdapter()).notifyDataSetChanged();
            }
            showOnScreenControls();
            break;
        }
        case R.id.right: {
            // Rotates clockwise, refreshing the same way as the left rotation.
            mAllImages.getImageAt(mCurrentPosition).rotateImageBy(90);
            View view = pageGallery.getSelectedView();
            if (view instanceof ImageViewTouch) {
                ((ContentAdapter) pageGallery.getAdapter()).clearCache();
                ((ContentAdapter) pageGallery.getAdapter()).notifyDataSetChanged();
            }
            showOnScreenControls();
            break;
        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 490:
            if (resultCode == RESULT_OK) {
                mSavedUri = Uri.parse(data.getAction());
                if (mAllImages != null) {
                    IImage image = mAllImages.getImageForUri(mSavedUri);
                    if (image == null) {
                        finish();
                        return;
                    }
                    mCurrentPosition = mAllImages.getImageIndex(image);

                    if (pageGallery.getAdapter() != null) {
                        ((BaseAdapter) pageGallery.getAdapter()).notifyDataSetChanged();
                    }
                }

            }
            break;
        }
    }

    /**
     * Always drags or zooms the gallery's selected view, whatever the touch point. The cast
     * assumes that the selected view is an ImageViewTouch.
     */
    private class TouchEventsController extends ImageViewTouchEventsController {

        public TouchEventsController(Context ctx) {
            super(ctx);
        }

        @Override
        public ImageViewTouch getDraggableObjectAtPoint(float x, float y) {
            return ((ImageViewTouch) pageGallery.getSelectedView());
        }
    }
}
