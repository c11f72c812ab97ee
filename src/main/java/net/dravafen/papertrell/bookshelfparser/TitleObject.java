/*
 * Holds one book title's catalog, purchase, download, share and shelf data, and implements
 * Serializable so instances can go through Java serialization. Three constructors fill different
 * subsets of fields. The first takes catalog, price, version, size, sample and subscription data;
 * the second adds shelf ID, title type and shelf name; the third takes a stored row id, download
 * URL and download status. Fields a constructor skips keep their initializers (titleType 1,
 * ZipStatus -1, empty strings for shelf, share and expiry text) or Java defaults. Most members are
 * plain accessors; the two price getters normalize blank values and write the result back into the
 * field.
 */
package net.dravafen.papertrell.bookshelfparser;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import net.dravafen.papertrell.purchase.PurchaseStates;

public class TitleObject implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after compatible class changes; changing it
	 * makes earlier serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String titleName;
	private String titleAuthorName;
	private String titleID;
	private String productIdentifier;
	private String titleImage;
	private String cdnTitleImage=null;
	private String imageChecksum;
	private String bookChecksum;
	private int purchasedUnderSubscription;
	/**
	 * Stored as passed, and getMapTags hands out the same map, so callers share it with this
	 * object.
	 */
	private HashMap<String, Boolean> mapTags;
	/**
	 * Set only by the third constructor or setDownloadStatus; the other constructors leave it at
	 * 0.
	 */
	private int downloadStatus;
	private String price;
	/**
	 * Each constructor maps an int code to a PurchaseStates value through PurchaseStates.getValue;
	 * the setter takes the enum directly.
	 */
	private PurchaseStates titlePurchaseState;
	/**
	 * Stays 0 until setProgress; the search list uses it as a row's starting progress before live
	 * updates arrive.
	 */
	private int progress;
	private String bookVersion;
	private String bookDownloadedDate;
	private String bookSize;
	private String SampleTitleChecksum = null;
	private String isSampleTitleExist = null;
	private String titleSubscribedPrice = "";
	private String zipFilePath;
	/**
	 * No constructor sets it, so it reads -1 until setZipStatus is called.
	 */
	private int ZipStatus = -1;
	private String shelfId = "";
	private String shelfName = "";
	/**
	 * Stays 1 unless the shelf constructor or setTitleType changes it.
	 */
	private int titleType = 1;
	private String expiryMessage = "";
	private String listPrice;
	private String shareText = "";
	private String shareUrl = "";
	/**
	 * No constructor sets it; only setOrder changes it from 0.
	 */
	private int order=0;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	
	/**
	 * Set only by the third constructor or setBookDownloadUrl; the other constructors leave it
	 * null.
	 */
	private String bookDownloadUrl;

	/**
	 * Leaves id, downloadStatus, bookDownloadUrl, unzipLocation and the shelf fields at their
	 * defaults.
	 */
	public TitleObject(String titleID, String title_name, String title_image,
			String titleAuthorName, String product_identifier,
			String title_checksum, String imageChecksum,
			HashMap<String, Boolean> mapTags, String book_price,
			int book_purchase_state, String bookversion,
			String bookDownloadedDate, String bookSize,String isSampleExist,
			String SampleTitleChecksum,String titleSubscribedPrice,
			int sUnderSubscription,String cdnTitleImage) {

		this.titleID = titleID;
		this.titleName = title_name;
		this.titleImage = title_image;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = product_identifier;
		this.bookChecksum = title_checksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.price = book_price;
		// The int code is mapped once, at construction; later changes go through
		// setTitlePurchaseState.
		this.titlePurchaseState = PurchaseStates.getValue(book_purchase_state);
		this.bookVersion = bookversion;
		this.bookDownloadedDate = bookDownloadedDate;
		this.bookSize = bookSize;
		this.isSampleTitleExist = isSampleExist;
		this.SampleTitleChecksum = SampleTitleChecksum;
		this.titleSubscribedPrice=titleSubscribedPrice;
		this.purchasedUnderSubscription = sUnderSubscription;
		this.cdnTitleImage = cdnTitleImage;

	}
	/**
	 * Same assignments as the first constructor, plus shelf ID, title type and shelf name. Passing
	 * null for a shelf value replaces its empty-string default with null.
	 */
	public TitleObject(String titleID, String title_name, String title_image,
			String titleAuthorName,String product_identifier,
			String title_checksum, String imageChecksum,
			HashMap<String, Boolean> mapTags, String book_price,
			int book_purchase_state, String bookversion,
			String bookDownloadedDate, String bookSize,String isSampleExist,
			String SampleTitleChecksum,String titleSubscribedPrice,
			int sUnderSubscription,String cdnTitleImage,String shelfId,int type,String shelfName) {

		this.titleID = titleID;
		this.titleName = title_name;
		this.titleImage = title_image;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = product_identifier;
		this.bookChecksum = title_checksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.price = book_price;
		this.titlePurchaseState = PurchaseStates.getValue(book_purchase_state);
		this.bookVersion = bookversion;
		this.bookDownloadedDate = bookDownloadedDate;
		this.bookSize = bookSize;
		this.isSampleTitleExist = isSampleExist;
		this.SampleTitleChecksum = SampleTitleChecksum;
		this.titleSubscribedPrice=titleSubscribedPrice;
		this.purchasedUnderSubscription = sUnderSubscription;
		this.cdnTitleImage = cdnTitleImage;
		this.shelfId = shelfId;
		this.titleType = type;
		this.shelfName = shelfName;
	}

	/**
	 * Used where a stored row id, download URL and download status are known. It leaves version,
	 * downloaded date, size, sample checksum, subscription price, subscription flag and shelf data
	 * at their defaults.
	 */
	public TitleObject(int id, String titleID, String title_name,
			String title_image, String product_identifier,
			String title_checksum, String imageChecksum,
			HashMap<String, Boolean> mapTags, String bookDownloadUrl,
			int downloadStatus, String price, int title_purchase_state, 
				String isSampleExist , String cdnTitleImage) {

		this.id = id;
		this.titleID = titleID;
		this.titleName = title_name;
		this.titleImage = title_image;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = product_identifier;
		this.bookChecksum = title_checksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.downloadStatus = downloadStatus;
		this.setBookDownloadUrl(bookDownloadUrl);
		this.titlePurchaseState = PurchaseStates
				.getValue(title_purchase_state);
		this.price = price;
		this.isSampleTitleExist = isSampleExist;
		this.cdnTitleImage = cdnTitleImage;

	}

	public String getTitleAuthorName() {
		return titleAuthorName;
	}

	public String getTitleID() {
		return titleID;
	}

	public String getTitleName() {
		return titleName;
	}

	public String getTitleImage() {
		return titleImage;
	}

	public String getCdnTitleImage() {

		return cdnTitleImage;
	}
	public String getProductIdentifier() {
		return productIdentifier;
	}

	public String getBookChecksum() {
		return bookChecksum;
	}

	public String getImageChecksum() {
		return imageChecksum;
	}

	public String getBookVersion() {
		return bookVersion;
	}

	public String getBookDownloadedDate() {
		return bookDownloadedDate;
	}

	public String getBookSize() {
		return bookSize;
	}

	public String getSampleTitleChecksum() {
		return SampleTitleChecksum;
	}
	public void setSampleTitleChecksum(String checksum) {
		this.SampleTitleChecksum  = checksum;
	}
	
	public String getIsSampleTitleExist() {
		return isSampleTitleExist;
	}
	
	public void SetIsSampleTitleExist(String isSampleTitleExist) {
		this.isSampleTitleExist  = isSampleTitleExist;
	}


	public String setBookVersion() {
		return bookVersion;
	}

	public String setBookDownloadedDate() {
		return bookDownloadedDate;
	}

	public String setBookSize() {
		return bookSize;
	}

	public void setBookChecksum(String bookChecksum) {
		this.bookChecksum = bookChecksum;
	}

	public HashMap<String, Boolean> getMapTags() {
		return this.mapTags;
	}

	public String getPrice() {
		// A null or empty price is written back as "0.0", so the first call changes the field and
		// every later call returns "0.0". getPriceFloat relies on this to always have text to
		// parse.
		if (price==null || price.equals("")) {
			price = "0.0";
		} 
		return price;
	}
	
	public String gettitleSubscribedPrice() {
		// Null or empty becomes "0.0", and "0.00" in any case becomes "FREE"; both are stored in
		// the field. Other values such as "0.0" or "0" come back unchanged.
		if (titleSubscribedPrice==null || titleSubscribedPrice.equals("")) {
			titleSubscribedPrice = "0.0";
		} else if(titleSubscribedPrice.equalsIgnoreCase("0.00")){
			titleSubscribedPrice = "FREE";
		}
		Log.v("Checking_mira", "Checking_mira "+titleSubscribedPrice);
		return titleSubscribedPrice;
	}

	public boolean isFreeTitle(){
		// A title counts as free when the parsed price is exactly zero, including the fallback 0
		// for unparsable text. For example, "0.0" and "N/A" both count as free.
		return getPriceFloat() == 0;
	}

	public float getPriceFloat(){
		try {
			// getPrice never returns null or empty, so only malformed text such as "$4.99" reaches
			// the catch.
			return Float.parseFloat(getPrice());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any parse failure is reported as a price of 0, which isFreeTitle then treats as free.
		return 0;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	public void settitleSubscribedPrice( String  subscribedPrice) {
		this.titleSubscribedPrice = subscribedPrice;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getBookDownloadUrl() {
		return bookDownloadUrl;
	}

	public void setBookDownloadUrl(String bookDownloadUrl) {
		this.bookDownloadUrl = bookDownloadUrl;
	}

	public String getUnzipLocation() {
		return unzipLocation;
	}

	public void setUnzipLocation(String unzipLocation) {
		this.unzipLocation = unzipLocation;
	}

	public int getProgress() {
		return progress;
	}

	public int getZipStatus() {
		return ZipStatus;
	}

	public void setZipStatus(int zpStatus) {
		ZipStatus = zpStatus;
	}

	/**
	 * No range check is made; any int is stored and later shown as a row's starting progress.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getZipFilePath() {
		return zipFilePath;
	}

	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShelfId() {
		return shelfId;
	}

	public int getTitleType() {
		return titleType;
	}

	public void setTitleType(int type) {
		this.titleType = type;
	}
	
	public String getShelfName() {
		return shelfName;
	}
	
	
	
	/**
	 * Never assigned by a constructor; only setUnzipLocation sets it, and it stays null until
	 * then.
	 */
	private String unzipLocation;
	
	
	public String getListPrice() {
		return listPrice;
	}
	
	public String getShareUrl(){
		return shareUrl;
	}
	
	public String getShareText(){
		return shareText;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public String getExpiryMessage() {
		return expiryMessage;
	}

	public void setExpiryMessage(String expiryMessage) {
		this.expiryMessage = expiryMessage;
	}
	
	public PurchaseStates getTitlePurchaseState(){
		return titlePurchaseState;
	}
	
	public int getpurchasedUnderSubscription(){
		return purchasedUnderSubscription;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public void setTitleImage(String titleImage) {
		this.titleImage = titleImage;
	}

	/**
	 * Changing the ID after a row is bound does not re-key the search list's shared view map,
	 * which stays under the old ID.
	 */
	public void setTitleID(String titleID) {
		this.titleID = titleID;
	}

	public void setImageChecksum(String imageChecksum) {
		this.imageChecksum = imageChecksum;
	}

	/**
	 * Takes the enum directly, unlike the constructors, which take the int code and map it through
	 * PurchaseStates.getValue.
	 */
	public void setTitlePurchaseState(PurchaseStates titlePurchaseState) {
		this.titlePurchaseState = titlePurchaseState;
	}
	
	public void setpurchasedUnderSubscription(int purchasedUnderSubscription) {
		this.purchasedUnderSubscription = purchasedUnderSubscription;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}
	

}
