/*
 * Maps one row of the Category table through ORMLite annotations and links each category to its
 * owning User by the user_hash column. It also exposes the Drive and Purpose rows that point back
 * at it. DatabaseHelper creates two default categories for each new user and creates further ones
 * on demand by title.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "Category")
public class Category implements Serializable{
    private static final long serialVersionUID = 1L;
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String title;

    @DatabaseField
    private boolean defaultCategory;

    @DatabaseField
    private float defaultRate;

	@DatabaseField
	private String hashID;

    @DatabaseField
    private Date lastUsed;

	/**
	 * Filled by ORMLite from Drive rows whose category_id column matches this category's id.
	 */
	@ForeignCollectionField
	private ForeignCollection<Drive> drives;

    public static final String USER_HASH_FIELD_NAME = "user_hash";
    /**
     * foreignAutoRefresh makes ORMLite load the full User row whenever a category is read, not
     * only its user_hash key.
     */
    @DatabaseField(foreign = true, columnName = USER_HASH_FIELD_NAME, foreignAutoRefresh = true)
    private User user;

    /**
     * Purposes come back most recently used first, because the collection orders by lastUsed
     * descending; DatabaseHelper.getPurpose bumps lastUsed to move a purpose to the front.
     */
    @ForeignCollectionField(orderAscending = false, orderColumnName = "lastUsed")
    private ForeignCollection<Purpose> purposes;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


	public ForeignCollection<Drive> getDrives() {
		return drives;
	}

    public ForeignCollection<Purpose> getPurposes() {
        return purposes;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public void setDefaultCategory(boolean defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public float getDefaultRate() {
        return defaultRate;
    }

    public void setDefaultRate(float defaultRate) {
        this.defaultRate = defaultRate;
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
}
