/*
 * Holds one parameter definition bound by JAXB from the attributes of a parameter element. It
 * gives the key it overrides, the replacement default, the version whose marker enables it, and
 * whether it is decided per cluster rather than per tenant.
 */
package kd.bos.base.parameter;

import javax.xml.bind.annotation.XmlAttribute;

public class NewTenantParamDef {
    private String key;
    private String newDefaultValue;
    private int enableVersion;
    /**
     * Defaults to false, so an element without isClusterParam is decided per tenant.
     */
    private boolean isClusterParam = false;

    @XmlAttribute(name = "isClusterParam")
    public boolean isClusterParam() {
        return isClusterParam;
    }

    public void setClusterParam(boolean clusterParam) {
        isClusterParam = clusterParam;
    }

    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlAttribute
    public String getNewDefaultValue() {
        return newDefaultValue;
    }

    public void setNewDefaultValue(String newDefaultValue) {
        this.newDefaultValue = newDefaultValue;
    }

    @XmlAttribute
    public int getEnableVersion() {
        return enableVersion;
    }

    public void setEnableVersion(int enableVersion) {
        this.enableVersion = enableVersion;
    }

}
