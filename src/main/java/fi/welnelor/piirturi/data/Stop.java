/*
 * Maps one stop of a drive to an OrmLite row of the Stop table, linked to its drive through the
 * drive_id foreign column. The fields have plain getters and setters, so any order between
 * startDate and endDate is kept by the callers.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Stop table. A pause of a drive at one point, with an optional purpose text; Drive.stops loads
 * them oldest startDate first.
 */
@DatabaseTable(tableName = "Stop")
public class Stop {
    /**
     * Null until the row is created; OrmLite fills it then.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Same column name as in Location, so both tables refer to a drive through drive_id.
     */
    public static final String DRIVE_ID_FIELD_NAME = "drive_id";
    /**
     * Without foreignAutoRefresh only the drive's id is loaded with a stop.
     */
    @DatabaseField(foreign = true, columnName = DRIVE_ID_FIELD_NAME)
    private Drive drive;

    /**
     * Drive.stops orders by this column name.
     */
    @DatabaseField
    private Date startDate;

    /**
     * An object type, so the column can hold null.
     */
    @DatabaseField
    private Date endDate;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private String information;

    public Integer getId() {
        return id;
    }

    public Drive getDrive() {
        return drive;
    }

    public void setDrive(Drive drive) {
        this.drive = drive;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }
}
