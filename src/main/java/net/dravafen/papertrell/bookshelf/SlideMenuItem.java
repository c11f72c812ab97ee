package net.dravafen.papertrell.bookshelf;

/**
 * One entry of the bookshelf slide menu: its menu id (BookStoreSlideMenu MENU_* code), the label
 * shown and the icon drawable shown before the label.
 */
public class SlideMenuItem {

    private final int id;
    private final String title;
    private final int iconResId;

    public SlideMenuItem(int id, String title, int iconResId) {
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    int getIconResId() {
        return iconResId;
    }
}
