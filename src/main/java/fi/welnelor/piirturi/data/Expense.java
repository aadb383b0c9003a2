package fi.welnelor.piirturi.data;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fi.welnelor.piirturi.Global;
import fi.welnelor.piirturi.R;

import java.util.Date;

/**
 * Expense table. One fuel, food or other cost of a user, owned through user_hash. A receipt value
 * of "ok" means the image is stored as the internal file "receipt" plus the id.
 */
@DatabaseTable(tableName = "Expense")
public class Expense {
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String hashID;

    /**
     * ExpenseListActivity and SyncAdapter filter on the literal "user_hash".
     */
    public static final String USER_HASH_FIELD_NAME = "user_hash";
    @DatabaseField(foreign = true, columnName = USER_HASH_FIELD_NAME, foreignAutoRefresh = true)
    private User user;

    @DatabaseField(defaultValue = "true")
    private Boolean needSync;

    @DatabaseField
    private Date date;

    @DatabaseField
    private float cost;

    /**
     * 0 fuel, 1 food, 2 other.
     */
    @DatabaseField
    private int category;

    @DatabaseField
    private String information;

    /**
     * "ok" when a receipt file is stored, null or "" when not.
     */
    @DatabaseField
    private String receipt;

    @DatabaseField
    private Boolean deleted;

    public Integer getId() {
        return id;
    }

    public String getHashID() {
        return hashID;
    }

    public void setHashID(String hashID) {
        this.hashID = hashID;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Boolean getNeedSync() {
        return needSync;
    }

    public void setNeedSync(Boolean needSync) {
        this.needSync = needSync;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * The category's name in the current language; an unknown number reads as fuel.
     */
    public String getCategoryString() {
        Context context = Global.getInstance().getContext();
        switch (category) {
            case 1:
                return context.getString(R.string.Expense_food);
            case 2:
                return context.getString(R.string.Expense_other);
            default:
                return context.getString(R.string.Expense_fuel);
        }
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
