/*
 * Maps one recorded trip onto the Drive table: its endpoints with coordinates and addresses,
 * dates, odometer readings, length, payment, sync, recording and deleted flags. It also holds
 * foreign links to its User, Category and Purpose. Its Stop and Location rows are reached through
 * foreign collections ordered by time. DatabaseHelper reads the recording, deleted and coordinate
 * columns to find the active drive and to suggest addresses near a point.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Drive")
public class Drive {
	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField
	private String hashID;
    @DatabaseField
    private Date changedDate;

    public static final String CATEGORY_ID_FIELD_NAME = "category_id";
    /**
     * Stored as the category_id column; foreignAutoRefresh loads the whole Category row whenever
     * the drive is read.
     */
    @DatabaseField(foreign = true, columnName = CATEGORY_ID_FIELD_NAME, foreignAutoRefresh = true)
    private Category category;

    public static final String PURPOSE_ID_FIELD_NAME = "purpose_id";
    /**
     * Column purpose_id is the key through which Purpose.getDrives finds this drive.
     */
    @DatabaseField(foreign = true, columnName = PURPOSE_ID_FIELD_NAME, foreignAutoRefresh = true)
    private Purpose purpose;

    /**
     * The column is created with a default of true.
     */
    @DatabaseField(defaultValue = "true")
    private Boolean needSync;

    public Boolean getNeedSync() {
        return needSync;
    }

    public void setNeedSync(Boolean needSync) {
        this.needSync = needSync;
    }

    /**
     * Stops come back sorted by their startDate column, earliest first.
     */
    @ForeignCollectionField(orderColumnName = "startDate", orderAscending = true)
    private ForeignCollection<Stop> stops;

    public ForeignCollection<Stop> getStops() {
        return stops;
    }

    public void setStops(ForeignCollection<Stop> stops) {
        this.stops = stops;
    }

    /**
     * Location rows are read in ascending timestamp order, so iteration follows recording time.
     */
    @ForeignCollectionField(orderColumnName = "timestamp", orderAscending = true)
	private ForeignCollection<Location> locations;

    /**
     * DatabaseHelper matches the departure and arrival coordinates against a box of 0.01 degrees
     * around a point, then measures them in meters.
     */
    @DatabaseField
    private double departureLatitude;

    @DatabaseField
    private double departureLongitude;

    @DatabaseField
    private double arrivalLatitude;

    @DatabaseField
    private double arrivalLongitude;

	/**
	 * Both addresses serve as suggestions for points within 1000 meters, and a null or empty
	 * address is never suggested.
	 */
	@DatabaseField
	private String departureAddress;

	@DatabaseField
	private String arrivalAddress;

	// Determines if this drive is currently being recorded
	@DatabaseField
	private Boolean recording;

	/**
	 * ORMLite derives the column name from the field name, so the column is also called
	 * totalLenght and renaming the field renames the column.
	 */
	@DatabaseField
	private double totalLenght;
	
	@DatabaseField
	private double odometerStart;
	
	@DatabaseField
	private double odometerEnd;

	@DatabaseField
	private float payment;

	@DatabaseField
	private String information;

    /**
     * A boxed Boolean, so the column may hold null. The address query matches only rows where it
     * equals false, which leaves out null rows.
     */
    @DatabaseField
    private Boolean deleted;

	@DatabaseField
	private Date departureDate;

	@DatabaseField
	private Date arrivalDate;
	
	public ForeignCollection<Location> getLocations() {
		return locations;
	}
	
	public Integer getId() {
		return id;
	}

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Column user_hash holds the user's key. DatabaseHelper filters drives by this name as a
     * literal string, so the literal there and this constant must stay equal.
     */
    public static final String USER_HASH_FIELD_NAME = "user_hash";
    @DatabaseField(foreign = true, columnName = USER_HASH_FIELD_NAME, foreignAutoRefresh = true)
    private User user;

    public String getHashID() {
		return hashID;
	}

	public void setHashID(String hashID) {
		this.hashID = hashID;
	}

	public Date getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(Date arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

    public Date getChangedDate() {
		return changedDate;
	}

	public void setChangedDate(Date changedDate) {
		this.changedDate = changedDate;
	}

    public Date getDepartureDate() {
		return departureDate;
	}

	public void setDepartureDate(Date departureDate) {
		this.departureDate = departureDate;
	}

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}
	
	public double getOdometerStart() {
		return odometerStart;
	}
	
	public void setOdometerStart(double odometerStart) {
		this.odometerStart = odometerStart;
	}

	public double getOdometerEnd() {
		return odometerEnd;
	}

	public void setOdometerEnd(double odometerEnd) {
		this.odometerEnd = odometerEnd;
	}

	public float getPayment() {
		return payment;
	}

	public void setPayment(float payment) {
		this.payment = payment;
	}
	
	public Boolean getRecording() {
		return recording;
	}

	public void setRecording(Boolean recording) {
		this.recording = recording;
	}
	
	public double getTotalLenght() {
		return totalLenght;
	}

	public void setTotalLenght(double totalLenght) {
		this.totalLenght = totalLenght;
	}

	public String getArrivalAddress() {
		return arrivalAddress;
	}

	public void setArrivalAddress(String arrivalAddress) {
		this.arrivalAddress = arrivalAddress;
	}

	public String getDepartureAddress() {
		return departureAddress;
	}

	public void setDepartureAddress(String departureAddress) {
		this.departureAddress = departureAddress;
	}

	public double getArrivalLongitude() {
		return arrivalLongitude;
	}

	public void setArrivalLongitude(double arrivalLongitude) {
		this.arrivalLongitude = arrivalLongitude;
	}

	public double getArrivalLatitude() {
		return arrivalLatitude;
	}

	public void setArrivalLatitude(double arrivalLatitude) {
		this.arrivalLatitude = arrivalLatitude;
	}

	public double getDepartureLongitude() {
		return departureLongitude;
	}

	public void setDepartureLongitude(double departureLongitude) {
		this.departureLongitude = departureLongitude;
	}

	public double getDepartureLatitude() {
		return departureLatitude;
	}

	public void setDepartureLatitude(double departureLatitude) {
		this.departureLatitude = departureLatitude;
	}
}
