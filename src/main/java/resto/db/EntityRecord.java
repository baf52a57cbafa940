package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row of the table {@code entity}: the id, the entity's class name ({@code type}), its XML,
 * the revision it was last written with, the deleted flag and the node that changed it last.
 */
public class EntityRecord {
    /**
     * The id and type are final, so a record never changes identity or class; the XML, revision,
     * deleted flag and last node are updated in place.
     */
    @NotNull
    private final Guid id;
    @NotNull
    private final String type;
    @NotNull
    private String xml;
    private int revision;
    private boolean deleted;
    @Nullable
    private Guid lastModifyNode;

    /**
     * The last modifying node is not a constructor argument and starts out null until
     * setLastModifyNode is called.
     */
    public EntityRecord(@NotNull Guid id, @NotNull String type, @NotNull String xml, int revision, boolean deleted) {
        this.id = id;
        this.type = type;
        this.xml = xml;
        this.revision = revision;
        this.deleted = deleted;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getXml() {
        return xml;
    }

    public void setXml(@NotNull String xml) {
        this.xml = xml;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    public Guid getLastModifyNode() {
        return lastModifyNode;
    }

    public void setLastModifyNode(@Nullable Guid lastModifyNode) {
        this.lastModifyNode = lastModifyNode;
    }

    @Override
    public String toString() {
        // Only the type and id are shown, so the text stays short whatever the size of the XML.
        return type + "[" + id + "]";
    }
}
