package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RatingBar;

import net.dravafen.papertrell.utils.Utils;

/**
 * Star rating of a title (five stars, read-only), as the server reports it in the title's
 * activity data.
 */
public class MBRatingbar extends RatingBar {

    private static final String TAG = "MBRatingbar";

    public MBRatingbar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setStepSize(1f);
        setIsIndicator(true);
    }

    /**
     * @param rating      the title's rating in stars (0-5)
     * @param ratingText  the rating as text (for the log)
     * @param userRating  the user's own rating, 0 when not rated
     * @param task        "create" when the user has not rated yet, otherwise "update"
     */
    public void initRating(int rating, String ratingText, int userRating, String task, String titleId, String titleName) {
        setRating(rating);
        Utils.Logd(TAG, "rating of " + titleId + " " + titleName + ": " + ratingText + " (user " + userRating + ", " + task + ")");
    }

    /**
     * Light stars, readable on a dark background.
     */
    public void changeRatingbarTint() {
        setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#80FFFFFF")));
        setSecondaryProgressTintList(ColorStateList.valueOf(Color.WHITE));
    }
}
