package net.dravafen.papertrell.purchase;

/**
 * Purchase state of a title, as the server sends it in TitlePurchaseStatus and as the Books table
 * stores it: 0 not purchased, 1 purchased, 2 coming soon.
 */
public enum PurchaseStates {
    NOT_PURCHASED(0),
    PURCHASED(1),
    COMING_SOON(2);

    private final int value;

    PurchaseStates(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * State for a stored code; an unknown code counts as not purchased.
     */
    public static PurchaseStates getValue(int value) {
        for (PurchaseStates state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NOT_PURCHASED;
    }
}
