package net.dravafen.papertrell.sociallayer;

import java.lang.ref.WeakReference;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;

/**
 * Holds a weak reference to the running base library activity (set by that activity).
 */
public class MBComponent {

    public static WeakReference<PapyrusBaseLibraryActivity> baseLibraryActivity =
            new WeakReference<PapyrusBaseLibraryActivity>(null);
}
