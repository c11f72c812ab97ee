package net.dravafen.papertrell.baselibrary;

/**
 * One component instance of a title: its instance id and the path of its configuration XML
 * (read by DataProcessor.parseProperties through XMLParser).
 */
public class ComponentData {

    private final String instanceID;
    private final String xmlFilePath;

    public ComponentData(String instanceID, String xmlFilePath) {
        this.instanceID = instanceID;
        this.xmlFilePath = xmlFilePath;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getXmlFilePath() {
        return xmlFilePath;
    }
}
