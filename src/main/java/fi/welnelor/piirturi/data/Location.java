/*
 * Maps one stored GPS fix to an OrmLite row of the Location table, linked to its drive through the
 * drive_id foreign column. The tracking service fills each field but id and verticalAccuracy from
 * an android.location.Location, and it rebuilds its in-memory track from these rows when it
 * starts.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Location table. One GPS fix of a drive; Drive.locations loads them oldest timestamp first.
 */
@DatabaseTable(tableName = "Location")
public class Location {
    /**
     * Null until the row is created; OrmLite fills it then.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Column name for queries that select the fixes of one drive.
     */
    public static final String DRIVE_ID_FIELD_NAME = "drive_id";
    /**
     * Without foreignAutoRefresh only the drive's id is loaded with a fix; its other fields stay
     * empty until the drive is refreshed.
     */
    @DatabaseField(foreign = true, columnName = DRIVE_ID_FIELD_NAME)
    private Drive drive;

    /**
     * Drive.locations orders by this column name.
     */
    @DatabaseField
    private Date timestamp;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private double altitude;

    /**
     * Metres per second, as Location.getSpeed gives it, widened from float.
     */
    @DatabaseField
    private double speed;

    /**
     * Metres, from Location.getAccuracy.
     */
    @DatabaseField
    private double horizontalAccuracy;

    @DatabaseField
    private double verticalAccuracy;

    /**
     * The tracking service stores false on each fix it creates.
     */
    @DatabaseField
    private Boolean deleted;

    public Integer getId() {
        return id;
    }

    public Drive getDrive() {
        return drive;
    }

    public void setDrive(Drive drive) {
        this.drive = drive;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
