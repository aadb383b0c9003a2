/*
 * Maps one trip purpose onto the Purpose table, tied to a Category by category_id and referenced
 * by Drive rows through purpose_id. DatabaseHelper.getPurpose finds purposes by title within a
 * category, refreshing lastUsed and clearing deleted, or creates them.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "Purpose")
public class Purpose implements Serializable {
	private static final long serialVersionUID = 2L;
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String title;

	@DatabaseField
	private String hashID;

    @DatabaseField
    private Date lastUsed;

    /**
     * In databases upgraded from version 1, DatabaseHelper.onUpgrade adds this column with a
     * default of false, so older rows read as not deleted.
     */
    @DatabaseField
    private boolean deleted;

    public static final String CATEGORY_ID_FIELD_NAME = "category_id";
    @DatabaseField(foreign = true, columnName = CATEGORY_ID_FIELD_NAME, foreignAutoRefresh = true)
    private Category category;

    @ForeignCollectionField
	private ForeignCollection<Drive> drives;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public ForeignCollection<Drive> getDrives() {
		return drives;
	}

	public String getHashID() {
		return hashID;
	}

	public void setHashID(String hashID) {
		this.hashID = hashID;
	}

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getId() {
		return id;
	}

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
