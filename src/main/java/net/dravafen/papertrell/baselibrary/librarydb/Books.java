/*
 * Room entity that BooksDao reads and changes through generated queries and raw SQL using these
 * same column names. BooksDao.ORDER_COLUMNS lists every one of them for ORDER BY, so renaming a
 * column here also needs a change there, or sorting by it falls back to BookOrder. pk is the row
 * key that Room assigns, while bookID identifies the title for lookups, deletes and per-title
 * status updates. Field defaults decide what a row inserted from a new object holds.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One row of the "Books" table: a title the user has downloaded (or is downloading). Column
 * names are the ones BooksViewModel.updateBook writes. bookID is unique, so inserting a second
 * row for the same title fails with a constraint error. BookName holds the URL-encoded name.
 * Status codes: DownloadStatus 0 not downloaded, 1 downloading, 2 downloaded, 3 unzipping,
 * 4 update available, 5 updating; ZipStatus -1 none, 0 full title, 1 sample.
 */
@Entity(tableName = "Books", indices = {@Index(value = {"bookID"}, unique = true)})
public class Books {

    // When pk is 0 on a new object, Room assigns the next id on insert. With insertOrReplace, a
    // bookID conflict deletes the old row, so the replacement gets a new pk unless the object
    // carries the old one.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pk")
    private int pk;

    // The empty default keeps the non-null column filled. BooksDao matches single titles by this
    // value, never by pk.
    @NonNull
    @ColumnInfo(name = "bookID")
    private String bookID = "";

    // BooksDao LIKE searches compare against the stored encoded form, so a search pattern must be
    // encoded the same way.
    @ColumnInfo(name = "BookName")
    private String bookName;

    // loadAllBooks sorts by this column with ties broken by pk, and it is the fallback when a
    // requested ORDER BY is not a column name.
    @ColumnInfo(name = "BookOrder")
    private int bookOrder;

    @ColumnInfo(name = "BookVersion")
    private String bookVersion;

    // The int default is 0. BooksDao.changeDownloadStatus moves every row with one code to another
    // code in a single update.
    @ColumnInfo(name = "DownloadStatus")
    private int downloadStatus;

    // getWhereZipNotEquals and getBooksSampleZipStatus filter on this value.
    @ColumnInfo(name = "ZipStatus")
    private int zipStatus = -1;

    @ColumnInfo(name = "ZipUrl")
    private String zipUrl;

    // A text column, so ORDER BY compares prices as text; for example, "10" sorts before "9".
    @ColumnInfo(name = "TitlePrice")
    private String titlePrice = "0";

    @ColumnInfo(name = "TitlePurchaseStatus")
    private int titlePurchaseStatus;

    @ColumnInfo(name = "TitleType")
    private int titleType = 1;

    // Also text with a "0" default, so sorting by Size is text ordering as well.
    @ColumnInfo(name = "Size")
    private String size = "0";

    @ColumnInfo(name = "DownloadedChecksum")
    private String downloadedChecksum;

    @ColumnInfo(name = "BookImageCheckSum")
    private String bookImageCheckSum;

    @ColumnInfo(name = "AccessToken")
    private String accessToken;

    // A boxed Integer lets this column hold NULL; Room maps the primitive int fields to NOT NULL
    // columns.
    @ColumnInfo(name = "isStatsAccessToken")
    private Integer isStatsAccessToken;

    // The field name differs in case from the column UnzipPath, and raw SQL has to use the column
    // name.
    @ColumnInfo(name = "UnzipPath")
    private String unzippath;

    // Stored as a string, so sorting by it follows the text of the stored format.
    @ColumnInfo(name = "DownloadedDateTime")
    private String downloadedDateTime;

    @ColumnInfo(name = "SplashImage")
    private String splashImage;

    @ColumnInfo(name = "ImgUrl")
    private String imgUrl;

    @ColumnInfo(name = "CdnUrl")
    private String cdnUrl;

    public int getPk() {
        return pk;
    }

    public void setPk(int v) {
        this.pk = v;
    }

    @NonNull
    public String getBookID() {
        return bookID;
    }

    public void setBookID(@NonNull String v) {
        this.bookID = v;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String v) {
        this.bookName = v;
    }

    public int getBookOrder() {
        return bookOrder;
    }

    public void setBookOrder(int v) {
        this.bookOrder = v;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(String v) {
        this.bookVersion = v;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int v) {
        this.downloadStatus = v;
    }

    public int getZipStatus() {
        return zipStatus;
    }

    public void setZipStatus(int v) {
        this.zipStatus = v;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String v) {
        this.zipUrl = v;
    }

    public String getTitlePrice() {
        return titlePrice;
    }

    public void setTitlePrice(String v) {
        this.titlePrice = v;
    }

    public int getTitlePurchaseStatus() {
        return titlePurchaseStatus;
    }

    public void setTitlePurchaseStatus(int v) {
        this.titlePurchaseStatus = v;
    }

    public int getTitleType() {
        return titleType;
    }

    public void setTitleType(int v) {
        this.titleType = v;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String v) {
        this.size = v;
    }

    public String getDownloadedChecksum() {
        return downloadedChecksum;
    }

    public void setDownloadedChecksum(String v) {
        this.downloadedChecksum = v;
    }

    public String getBookImageCheckSum() {
        return bookImageCheckSum;
    }

    public void setBookImageCheckSum(String v) {
        this.bookImageCheckSum = v;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String v) {
        this.accessToken = v;
    }

    public Integer getIsStatsAccessToken() {
        return isStatsAccessToken;
    }

    public void setIsStatsAccessToken(Integer v) {
        this.isStatsAccessToken = v;
    }

    public String getUnzippath() {
        return unzippath;
    }

    public void setUnzippath(String v) {
        this.unzippath = v;
    }

    public String getDownloadedDateTime() {
        return downloadedDateTime;
    }

    public void setDownloadedDateTime(String v) {
        this.downloadedDateTime = v;
    }

    public String getSplashImage() {
        return splashImage;
    }

    public void setSplashImage(String v) {
        this.splashImage = v;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String v) {
        this.imgUrl = v;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String v) {
        this.cdnUrl = v;
    }

}
