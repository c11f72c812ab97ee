package net.dravafen.papertrell.baselibrary;

/**
 * Layout sizes computed from the screen: the height of the screens' top bar and the font size
 * of the title name shown in it.
 */
public class LayoutHeights {

    private final int topBarHeight;
    private final float bookNameFontSize;

    public LayoutHeights() {
        // 56 dp on phones, 64 dp on tablets
        topBarHeight = Math.round((PapyrusConst.IS_TABLET ? 64 : 56) * PapyrusConst.DISPLAY_DENSITY);
        bookNameFontSize = PapyrusConst.IS_TABLET ? 22f : 18f;
    }

    /** Top bar height in px. */
    public int getTopBarHeight() {
        return topBarHeight;
    }

    /** Title font size in sp. */
    public float getBookNameFontSize() {
        return bookNameFontSize;
    }
}
