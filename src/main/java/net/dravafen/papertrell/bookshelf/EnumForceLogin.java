package net.dravafen.papertrell.bookshelf;

/**
 * Actions that may require the user to sign in first (CustomBookShelfUtils.doShowFoceLogin).
 * Liking and commenting post as the user, so they need a sign-in; opening a title and the local
 * library do not.
 */
public enum EnumForceLogin {
    MBLURBCOMMENT(true),
    MBLURBLIKELOVE(true),
    OPENLIBRARY(false),
    OPENTITLE(false);

    private final boolean requiresLogin;

    EnumForceLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }
}
