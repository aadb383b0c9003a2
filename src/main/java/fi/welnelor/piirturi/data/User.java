/*
 * Maps one row of the ORMLite "User" table, keyed by a caller-supplied string, holding profile
 * fields, sync state and web-service values. Getters and setters expose each column, while the
 * drive and category collections are filled by ORMLite from related tables rather than stored as
 * columns.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName="User")
public class User {

	/**
	 * Primary key set by the caller, not generated, so it must be filled in before the row is
	 * created because the column is declared not null.
	 */
	@DatabaseField(id=true,canBeNull=false)
	private String hash;

	/**
	 * The table schema defaults this column to true, but the Java field itself still starts as
	 * false in a newly constructed object.
	 */
	@DatabaseField(defaultValue="true")
	private boolean needSync;

	@DatabaseField
	private String email;

    @DatabaseField
    private String type;

	@DatabaseField
	private String firstName;

	@DatabaseField
	private String lastName;
	
	@DatabaseField
	private Date lastChecked;

	@DatabaseField
	private double lastOdometerValue;

	@DatabaseField
	private Date wsExpires;

	/**
	 * Boxed so an unset id can stay null instead of reading as zero.
	 */
	@DatabaseField
	private Integer wsId;

    /**
     * Null on a newly constructed object until ORMLite assigns it, such as when the user is read
     * through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<Drive> drives;

    @ForeignCollectionField
    private ForeignCollection<Category> categories;

    public boolean isNeedSync() {
        return needSync;
    }

    public void setNeedSync(boolean needSync) {
        this.needSync = needSync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ForeignCollection<Drive> getDrives() {
        return drives;
    }

    public void setDrives(ForeignCollection<Drive> drives) {
        this.drives = drives;
    }

    public void setCategories(ForeignCollection<Category> categories) {
        this.categories = categories;
    }

    public ForeignCollection<Category> getCategories() {
        return categories;
    }

    /**
     * ORMLite needs this no-argument constructor to build objects from query results.
     */
    public User() {}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String authHash) {
		this.hash = authHash;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Date getLastChecked() {
		return lastChecked;
	}

	public void setLastChecked(Date lastChecked) {
		this.lastChecked = lastChecked;
	}

	public double getLastOdometerValue() {
		return lastOdometerValue;
	}

	public void setLastOdometerValue(double lastOdometerValue) {
		this.lastOdometerValue = lastOdometerValue;
	}

	public Date getWsExpires() {
		return wsExpires;
	}

	public void setWsExpires(Date wsExpires) {
		this.wsExpires = wsExpires;
	}

	public Integer getWsId() {
		return wsId;
	}

	public void setWsId(Integer wsId) {
		this.wsId = wsId;
	}

}
