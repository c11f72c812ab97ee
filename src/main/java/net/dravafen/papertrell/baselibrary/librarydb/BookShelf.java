/*
 * Room entity read and written through BookShelfDao. bookShelfId is the primary key, so
 * BookShelfDao.insert ignores a second row with the same id, and the caller has to use update
 * instead. The two date columns are plain strings and stay null until they are set.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the "BookShelf" table: the subscription state recorded for a bookshelf.
 * SubscriptionStatus -1 means not recorded.
 */
@Entity(tableName = "BookShelf")
public class BookShelf {

    /**
     * The empty-string default means a new object already fills the non-null key column.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "BookShelfId")
    private String bookShelfId = "";

    /**
     * A row inserted without setting this value stores -1, which means "not recorded".
     */
    @ColumnInfo(name = "SubscriptionStatus")
    private int subscriptionStatus = -1;

    @ColumnInfo(name = "SubscriptionStartDate")
    private String subscriptionStartDate;

    @ColumnInfo(name = "SubscriptionExpiryDate")
    private String subscriptionExpiryDate;

    @NonNull
    public String getBookShelfId() {
        return bookShelfId;
    }

    public void setBookShelfId(@NonNull String v) {
        this.bookShelfId = v;
    }

    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(int v) {
        this.subscriptionStatus = v;
    }

    public String getSubscriptionStartDate() {
        return subscriptionStartDate;
    }

    public void setSubscriptionStartDate(String v) {
        this.subscriptionStartDate = v;
    }

    public String getSubscriptionExpiryDate() {
        return subscriptionExpiryDate;
    }

    public void setSubscriptionExpiryDate(String v) {
        this.subscriptionExpiryDate = v;
    }
}
