package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

/**
 * Cover of one title: the cover image, a status line and progress bar over it while the title
 * downloads, and (in lists) the title's name and price under it. In lists a tap on the cover opens
 * BookDetailActivity; on the detail screen a tap opens the title once it is downloaded. The
 * download itself is handled by the cover's AppClickListener.
 */
public class BookView extends LinearLayout {

    private static final String TAG = "BookView";

    /**
     * Callbacks from the cover, its download and its purchase to the screen showing it.
     */
    public interface BookViewListener {
        void onUpdateUI(int status);

        void onUpdateProgress(int progress);

        void updateButtons(int status);

        void onCancelPurchase();

        void onTitleImageLoaded(Bitmap bitmap, boolean isLoaded);

        void onPriceUpdated();
    }

    public FrameLayout flCover;
    public ImageView ivbookicon;
    private ProgressBar progressBar;
    private TextView tvStatus;
    private LinearLayout llInfo;
    private TextView tvName;
    private TextView tvPrice;

    private final boolean showInfo;
    private final boolean openDetailOnClick;
    private TitleObject titleObject;
    private BookViewListener bookViewListener;
    private AppClickListener appClickListener;
    private int status = 0;
    private int progress = 0;
    private int zipStatus = -1;
    private boolean titleImageLoaded = false;
    /**
     * Image URLs of the last cover request, so the same cover is not requested twice.
     */
    private String requestedImageKey;

    /**
     * @param showInfo          show the name and price under the cover (lists)
     * @param openDetailOnClick a tap on the cover opens BookDetailActivity
     */
    public BookView(Context context, boolean showInfo, boolean openDetailOnClick) {
        super(context);
        this.showInfo = showInfo;
        this.openDetailOnClick = openDetailOnClick;
        init(true);
    }

    /**
     * From a layout (the detail screen): the cover fills the view and a tap opens a downloaded
     * title.
     */
    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.showInfo = false;
        this.openDetailOnClick = false;
        init(false);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init(boolean fixedCoverSize) {
        Context context = getContext();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        flCover = new FrameLayout(context);
        flCover.setPadding(dp(2), dp(2), dp(2), dp(2));
        flCover.setBackgroundColor(Color.parseColor("#33000000"));
        flCover.setElevation(dp(4));
        LayoutParams coverParams = fixedCoverSize
                ? new LayoutParams(dp(110), dp(150))
                : new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        addView(flCover, coverParams);

        ivbookicon = new ImageView(context);
        ivbookicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivbookicon.setAdjustViewBounds(false);
        ivbookicon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCoverClicked();
            }
        });
        flCover.addView(ivbookicon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout llStatus = new LinearLayout(context);
        llStatus.setOrientation(VERTICAL);
        llStatus.setBackgroundColor(Color.parseColor("#99000000"));
        tvStatus = new TextView(context);
        tvStatus.setTextColor(Color.WHITE);
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvStatus.setGravity(Gravity.CENTER);
        llStatus.addView(tvStatus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        llStatus.addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        flCover.addView(llStatus, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        tvStatus.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        llInfo = new LinearLayout(context);
        llInfo.setOrientation(VERTICAL);
        tvName = new TextView(context);
        tvName.setMaxLines(2);
        tvName.setGravity(Gravity.CENTER_HORIZONTAL);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvPrice = new TextView(context);
        tvPrice.setGravity(Gravity.CENTER_HORIZONTAL);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        llInfo.addView(tvName, new LayoutParams(dp(110), LayoutParams.WRAP_CONTENT));
        llInfo.addView(tvPrice, new LayoutParams(dp(110), LayoutParams.WRAP_CONTENT));
        addView(llInfo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        llInfo.setVisibility(showInfo ? VISIBLE : GONE);
        if (fixedCoverSize) {
            setPadding(dp(6), dp(6), dp(6), dp(6));
        }
    }

    private void onCoverClicked() {
        if (titleObject == null) {
            return;
        }
        if (openDetailOnClick) {
            openDetail();
        } else if (titleObject.getDownloadStatus() == 2) {
            NavigateToComponent.getInstance().openTitle(getContext(), titleObject.getTitleID());
        }
    }

    /**
     * Opens BookDetailActivity for the bound title, handing it the title so the cover shows at
     * once.
     */
    private void openDetail() {
        HashMap<String, TitleObject> mapExtra = new HashMap<>();
        mapExtra.put(titleObject.getTitleID(), titleObject);
        Bundle bundle = new Bundle();
        bundle.putString(BookDetailActivity.BOOK_ID_TO_DISPLAY, titleObject.getTitleID());
        bundle.putSerializable("hashMapExtra", mapExtra);
        Intent intent = new Intent(getContext(), BookDetailActivity.class);
        intent.putExtra("BundleExtra", bundle);
        getContext().startActivity(intent);
    }

    public static String getTitleImageUrl(String titleImage) {
        return titleImage == null ? "" : titleImage.trim();
    }

    public static String getCdnTitleImageUrl(String cdnTitleImage) {
        return cdnTitleImage == null ? "" : cdnTitleImage.trim();
    }

    /**
     * Id under which a title may be bundled as assets/Books/<id>.xml, or null without a title.
     */
    public static String getInbuiltBookID(TitleObject titleObject) {
        return titleObject == null ? null : titleObject.getTitleID();
    }

    /**
     * True when the title ships with the app (assets/Books/<id>.xml, a leading "81" dropped).
     */
    public static boolean isBundledBook(TitleObject titleObject, Context context) {
        String id = getInbuiltBookID(titleObject);
        if (id == null) {
            return false;
        }
        if (id.startsWith("81")) {
            id = id.substring(2);
        }
        return FileUtils.fileExistsInAsset(context, "Books", id + ".xml");
    }

    public TitleObject getTitleObject() {
        return titleObject;
    }

    public void setTitleObject(TitleObject titleObject) {
        if (titleObject != null && (this.titleObject == null || titleObject.getZipStatus() != -1
                || !titleObject.getTitleID().equals(this.titleObject.getTitleID()))) {
            zipStatus = titleObject.getZipStatus();
        }
        this.titleObject = titleObject;
    }

    /**
     * Binds the title and shows its name, price and cover. The flag is false in every call.
     */
    public void setBookDetails(TitleObject titleObject, boolean flag) {
        setTitleObject(titleObject);
        if (titleObject == null) {
            return;
        }
        updateInfo();
        setTitleImage(getTitleImageUrl(titleObject.getTitleImage()), getCdnTitleImageUrl(titleObject.getCdnTitleImage()), getContext());
    }

    private void updateInfo() {
        if (titleObject == null) {
            return;
        }
        tvName.setText(titleObject.getTitleName());
        String priceText;
        if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON) {
            priceText = getResources().getString(R.string.detail_btn_coming_soon);
        } else if (status == 2 || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
            priceText = "";
        } else if (titleObject.isFreeTitle()) {
            priceText = getResources().getString(R.string.detail_price_free);
        } else {
            priceText = ProductPriceHandler.getProductPrice(getContext(), titleObject.getTitleID(), titleObject.getPrice());
        }
        tvPrice.setText(priceText != null ? priceText : "");
    }

    /**
     * Loads the cover (CDN URL first, then the title URL) and reports it to the listener.
     */
    public void setTitleImage(String titleImageUrl, String cdnTitleImageUrl, Context context) {
        String key = titleImageUrl + "|" + cdnTitleImageUrl;
        if (key.equals(requestedImageKey)) {
            return;
        }
        requestedImageKey = key;
        titleImageLoaded = false;
        GlideLib glideLib = new GlideLib(context, titleImageUrl, cdnTitleImageUrl);
        glideLib.loadImageInto(ivbookicon, new GlideListener() {
            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingComplete(Bitmap loadedImage, int width, int height) {
                titleImageLoaded = true;
                if (bookViewListener != null && loadedImage != null) {
                    bookViewListener.onTitleImageLoaded(loadedImage, true);
                }
            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                Utils.Logd(TAG, "cover not loaded: " + model);
            }
        });
    }

    public boolean isTitleImageLoaded() {
        return titleImageLoaded;
    }

    /**
     * Sets the cover bitmap directly; null clears it (a recycled list row).
     */
    public void setImageBitmap(Bitmap bitmap) {
        ivbookicon.setImageBitmap(bitmap);
        titleImageLoaded = bitmap != null;
        requestedImageKey = null;
    }

    public void hideInfo() {
        llInfo.setVisibility(GONE);
    }

    public void hideShadows() {
        flCover.setElevation(0);
        flCover.setBackgroundColor(Color.TRANSPARENT);
        flCover.setPadding(0, 0, 0, 0);
    }

    public void setBookViewListener(BookViewListener listener) {
        this.bookViewListener = listener;
    }

    BookViewListener getBookViewListener() {
        return bookViewListener;
    }

    public AppClickListener getAppClickListener() {
        return appClickListener;
    }

    /**
     * Creates the cover's download handler; the flag is false in every call.
     */
    public void setAppClickListener(boolean flag) {
        appClickListener = new AppClickListener(getContext(), this);
    }

    /**
     * Zip status of the installed content: 1 sample, 0 full title, -1 none.
     */
    public void setZipstatus(int zipStatus) {
        this.zipStatus = zipStatus;
        showStatusText();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        if (status == 1 || status == 5) {
            showStatusText();
        }
    }

    /**
     * Redraws from the bound title's current status.
     */
    public void updateUI(boolean animate, boolean refreshInfo) {
        updateUI(titleObject != null ? titleObject.getDownloadStatus() : 0, animate, refreshInfo);
    }

    /**
     * Redraws the cover for a download status (0 download, 1 downloading, 2 downloaded, 3
     * unzipping, 4 update, 5 updating) and asks the listener's screen to redraw its buttons for
     * it.
     *
     * @param animate     fade the status line in
     * @param refreshInfo also refresh the name and price under the cover
     */
    public void updateUI(int status, boolean animate, boolean refreshInfo) {
        this.status = status;
        progressBar.setVisibility(status == 1 || status == 5 ? VISIBLE : GONE);
        progressBar.setProgress(progress);
        showStatusText();
        if (animate && tvStatus.getVisibility() == VISIBLE) {
            tvStatus.setAlpha(0f);
            tvStatus.animate().alpha(1f).setDuration(300).start();
        }
        if (refreshInfo) {
            updateInfo();
        }
        if (bookViewListener != null && titleObject != null) {
            bookViewListener.updateButtons(status);
        }
    }

    private void showStatusText() {
        String text = null;
        switch (status) {
            case 1:
                text = getResources().getString(R.string.detail_cover_downloading, progress);
                break;
            case 5:
                text = getResources().getString(R.string.detail_cover_updating, progress);
                break;
            case 3:
                text = getResources().getString(R.string.detail_cover_unzipping);
                break;
            case 4:
                text = getResources().getString(R.string.detail_cover_update);
                break;
            case 2:
                if (zipStatus == 1) {
                    text = getResources().getString(R.string.detail_cover_sample);
                }
                break;
            default:
                break;
        }
        tvStatus.setText(text != null ? text : "");
        tvStatus.setVisibility(text != null ? VISIBLE : GONE);
    }

    /**
     * Drops the links from running downloads to this cover's screen.
     */
    public void onDestroy() {
        if (titleObject != null) {
            AppClickListener.DownloadReceiver receiver = AppClickListener.receiverMap.get(titleObject.getTitleID());
            if (receiver != null) {
                if (receiver.getBookViewListener() == bookViewListener) {
                    receiver.setBookViewListener(null);
                }
                if (receiver.bookView == this) {
                    receiver.bookView = null;
                }
            }
        }
        bookViewListener = null;
    }
}
