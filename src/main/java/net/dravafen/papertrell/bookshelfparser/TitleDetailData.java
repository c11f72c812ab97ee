package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;

/**
 * A title's details as DetailsXMLParser reads them: the detail properties (TitleName, TitlePrice,
 * Checksum, ...) and the activity counts ("Like", "Comment": [0] = count; "Rating": [0] rating,
 * [1] rating text, [2] the user's own rating, 0 = none yet).
 */
public class TitleDetailData {

    private final HashMap<String, String> mapDetailsProperties;
    private final HashMap<String, String[]> mapTitleActivityProperties;

    public TitleDetailData(HashMap<String, String> mapDetailsProperties,
                           HashMap<String, String[]> mapTitleActivityProperties) {
        this.mapDetailsProperties = mapDetailsProperties;
        this.mapTitleActivityProperties = mapTitleActivityProperties;
    }

    public HashMap<String, String> getMapDetailsProperties() {
        return mapDetailsProperties;
    }

    public HashMap<String, String[]> getMapTitleActivityProperties() {
        return mapTitleActivityProperties;
    }
}
