/*
 * Turns a title id or an internal link into a started component screen. openTitle checks that the
 * title has home.xml, sets PapyrusConst.CURRENT_BOOK_ID, loads the home properties into
 * HomeComponentProperties, records the title as last read and passes the start-up link to
 * navigateToComponent. navigateToComponent splits the link into instance id and query, loads
 * components/<instanceId>.xml of the current title, maps the root's component attribute to an
 * Activity class, packs the query pairs into the extras and sets
 * PapyrusConst.CURRENT_COMPONENT_DATA before starting the screen. Because links resolve against
 * CURRENT_BOOK_ID, navigateToComponent does nothing until that id is set, for example by
 * openTitle.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Element;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.components.microapp.MA10;
import net.dravafen.papertrell.components.quiz.QZ01;

/**
 * Opens downloaded titles and navigates inside them.
 *
 * A title lives in PAPYRUS_BASE_DIRECTORY/<titleId>/ and holds home.xml (its home properties)
 * and components/<instanceId>.xml (one file per component instance, whose root element names
 * the component: &lt;sections component="MA10" instanceId="..."&gt;).
 *
 * An internal link is "<instanceId>" optionally followed by "?key=value&key=value" (values
 * URL-encoded). The key/value pairs reach the component as the serialized HashMap
 * "hashMapExtra" inside the "BundleExtra" bundle.
 */
public class NavigateToComponent {

    private static final String TAG = "NavigateToComponent";
    /**
     * SharedPreferences file where openTitle writes the last-read title id and getLastReadTitleId
     * reads it back.
     */
    private static final String PREF_NAME = "navigateToComponent";
    private static final String PREF_LAST_READ = "lastReadTitleId";
    private static final String HOME_PROPERTIES_FILE = "home.xml";
    /**
     * Folder under a title's directory where navigateToComponent looks for the <instanceId>.xml
     * files.
     */
    public static final String COMPONENTS_FOLDER = "components";

    private static NavigateToComponent instance;

    private NavigateToComponent() {
    }

    /**
     * Lazily created singleton; synchronized so that two threads calling at once cannot create two
     * instances. The object holds no fields, since all shared state lives in PapyrusConst.
     */
    public static synchronized NavigateToComponent getInstance() {
        if (instance == null)
            instance = new NavigateToComponent();
        return instance;
    }

    /**
     * Id of the title opened last, or null when none was opened or its folder is gone.
     */
    public static String getLastReadTitleId(Context context) {
        String titleId = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_LAST_READ, null);
        // The stored id is checked against the disk, so a title deleted after it was opened yields
        // null instead of a stale id.
        if (titleId == null || !getTitleDirectory(titleId).isDirectory())
            return null;
        return titleId;
    }

    private static File getTitleDirectory(String titleId) {
        // The id becomes a child path of the base directory; for example, "1012" resolves to
        // <PAPYRUS_BASE_DIRECTORY>/1012.
        return new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, titleId);
    }

    /**
     * Makes the title current, reads its home properties and opens its start-up component.
     */
    public void openTitle(Context context, String titleId) {
        File homeFile = new File(getTitleDirectory(titleId), HOME_PROPERTIES_FILE);
        // Returns before CURRENT_BOOK_ID changes, so a title without home.xml leaves the
        // previously open title current and nothing is recorded.
        if (!homeFile.isFile()) {
            Log.e(TAG, "openTitle: no home properties at " + homeFile.getAbsolutePath());
            return;
        }
        // Must be set before navigateToComponent runs below, because that method builds the
        // component folder path from this id.
        PapyrusConst.CURRENT_BOOK_ID = titleId;

        // Only the first matching properties block is used. A null result (unreadable file) or no
        // match gives an empty map, so setHomeComponentProperties always receives a map and never
        // null.
        ArrayList<HashMap<String, String>> homeProperties = DataProcessor.parseProperties(
                "/sections/section[@name='HomeProperties']/properties", homeFile.getAbsolutePath());
        HashMap<String, String> properties = (homeProperties != null && homeProperties.size() > 0)
                ? homeProperties.get(0) : new HashMap<String, String>();
        HomeComponentProperties.getInstance().setHomeComponentProperties(properties);

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_LAST_READ, titleId);
        // commit writes synchronously, so the last-read id is already stored before the start-up
        // component is launched.
        editor.commit();

        // If the home properties name no start-up link, navigateToComponent only logs and returns;
        // the title still stays current and recorded.
        navigateToComponent(context, HomeComponentProperties.getInstance().getStartUpComponentUrl(), false, null);
    }

    /**
     * Opens the component instance named by the link in the current title. Every caller passes
     * false and null as the last two arguments.
     */
    public void navigateToComponent(Context context, String link, boolean executeOnly, Bundle extras) {
        // Each guard case returns before any global state changes or any screen starts.
        if (link == null || link.length() == 0 || PapyrusConst.CURRENT_BOOK_ID == null) {
            Log.e(TAG, "navigateToComponent: nothing to open for link " + link);
            return;
        }
        String instanceId = link;
        String query = null;
        // The link is split at the first '?': "quiz01?mode=review&page=2" gives instanceId
        // "quiz01" and query "mode=review&page=2". Any later '?' remains in the query.
        int queryStart = link.indexOf('?');
        if (queryStart >= 0) {
            instanceId = link.substring(0, queryStart);
            query = link.substring(queryStart + 1);
        }
        // The id is decoded only after the split, so an encoded %3F inside the id cannot be
        // mistaken for the start of the query.
        instanceId = Uri.decode(instanceId);

        File componentFile = new File(new File(getTitleDirectory(PapyrusConst.CURRENT_BOOK_ID), COMPONENTS_FOLDER), instanceId + ".xml");
        if (!componentFile.isFile()) {
            Log.e(TAG, "navigateToComponent: no component instance " + componentFile.getAbsolutePath());
            return;
        }
        String componentName = null;
        // Reads the root element, such as <sections component="MA10">. If the root or its
        // attribute is missing, componentName stays null, and getComponentClass then returns null.
        Element root = (Element) new XMLParser(componentFile.getAbsolutePath()).parse("/sections", XPathConstants.NODE);
        if (root != null)
            componentName = root.attributeValue("component");
        Class<?> componentClass = getComponentClass(componentName);
        if (componentClass == null) {
            Log.e(TAG, "navigateToComponent: unknown component " + componentName + " in " + componentFile.getAbsolutePath());
            return;
        }

        // Empty pairs from "&&" or a trailing "&" are skipped. A pair without '=' gets the value
        // "", and a repeated key keeps its last value: "a=1&&b&a=2" gives {a="2", b=""}.
        HashMap<String, Object> mapExtras = new HashMap<String, Object>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.length() == 0)
                    continue;
                int eq = pair.indexOf('=');
                String key = Uri.decode(eq >= 0 ? pair.substring(0, eq) : pair);
                String value = eq >= 0 ? Uri.decode(pair.substring(eq + 1)) : "";
                mapExtras.put(key, value);
            }
        }

        Bundle bundle = new Bundle();
        // The map is put even when empty, so the component always finds the extra.
        bundle.putSerializable("hashMapExtra", mapExtras);

        // Set before startActivity so the new screen can read its instance id and XML path from
        // PapyrusConst. Each later navigation overwrites it.
        PapyrusConst.CURRENT_COMPONENT_DATA = new ComponentData(instanceId, componentFile.getAbsolutePath());

        Intent intent = new Intent(context, componentClass);
        intent.putExtra("BundleExtra", bundle);
        // Android requires NEW_TASK when an Activity is started from a context that is not an
        // Activity, such as the application context.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The match ignores case, so "ma10" and "MA10" both give MA10. Any other name, including null,
     * gives null.
     */
    private static Class<?> getComponentClass(String componentName) {
        if ("MA10".equalsIgnoreCase(componentName))
            return MA10.class;
        if ("QZ01".equalsIgnoreCase(componentName))
            return QZ01.class;
        return null;
    }
}
