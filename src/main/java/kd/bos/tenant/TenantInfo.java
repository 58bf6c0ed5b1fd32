/*
 * Holds a tenant's id and name, with its creation time and the versions it was created with, as a
 * serializable value. Equality and hashCode use only id and name. Two instances that differ only
 * in creation time or versions are therefore equal, and they count as the same key in a set or
 * map.
 */
package kd.bos.tenant;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class TenantInfo implements Serializable {

    /**
     * Set explicitly, so the serialized form's id does not depend on the default that the JVM
     * computes from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Long createTime;
    private Map<String, Object> createVersion;

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Epoch milliseconds.
     */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * Product number to the version the tenant was created with.
     */
    public Map<String, Object> getCreateVersion() {
        return createVersion;
    }

    public void setCreateVersion(Map<String, Object> createVersion) {
        this.createVersion = createVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TenantInfo)) {
            return false;
        }
        TenantInfo other = (TenantInfo) o;
        // Objects.equals lets a null id or name match another null.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects give equal hash codes.
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        // Creation time and versions are left out of the text.
        return "TenantInfo[id=" + id + ", name=" + name + "]";
    }
}
