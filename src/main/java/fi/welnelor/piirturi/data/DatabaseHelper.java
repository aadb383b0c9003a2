/*
 * Opens the SQLite database through ORMLite, creates or migrates its tables, hands out one cached
 * DAO per entity and wraps the common lookups. The signed-in user lives in the "Piirturi"
 * SharedPreferences file. setCurrentUser writes it there, and getCurrentUser reads it back and
 * caches the User in a static field shared by every helper instance. Most other queries start from
 * that user. getAddressSuggestionsForLatLng collects addresses of past drives near a point, and
 * getAddressForLatLng picks the nearest of them.
 */
package fi.welnelor.piirturi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fi.welnelor.piirturi.Global;
import fi.welnelor.piirturi.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "Piirturi.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 2;

    /**
     * Static, so the cached user and drive are shared by all DatabaseHelper instances in the
     * process and are kept across close().
     */
    static User currentUser = null;
    static Drive currentDrive = null;

    /**
     * Each DAO is fetched lazily by its getter and cached here until close() resets it to null.
     */
    private Dao<User, String> userDao = null;
    private Dao<Drive, Integer> driveDao = null;
    private Dao<Category, Integer> categoryDao = null;
    private Dao<Purpose, Integer> purposeDao = null;
    private Dao<Location, Integer> locationDao = null;
    private Dao<Expense, Integer> expenseDao = null;
    private Dao<Stop, Integer> stopDao = null;

    public DatabaseHelper(Context context) {
        // The last argument loads the table configuration that DatabaseConfigUtil generates into
        // the raw resource.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Runs when the database file is first created. Any failure is logged and rethrown as a
        // RuntimeException, so opening the database fails instead of continuing without tables.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Drive.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Purpose.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Expense.class);
            TableUtils.createTable(connectionSource, Stop.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Global.log("PiirturiDatabase", "Upgrade from "  + oldVersion + " to version " + newVersion);
        // Only an upgrade from version 1 changes anything, and upgrades from any other version do
        // nothing. It adds the deleted column to Purpose with a default of false, so existing rows
        // read as not deleted. A failure is printed and not rethrown.
        if(oldVersion == 1) {
            // Add column, no need for new table
            try {
                Dao<Purpose, Integer> purposeDao = getPurposeDao();
                purposeDao.executeRaw("ALTER TABLE `Purpose` ADD COLUMN deleted BOOLEAN DEFAULT false;");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The User DAO is keyed by String because users are looked up by their hash; the other getters
     * follow the same lazy pattern.
     */
    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Drive, Integer> getDriveDao() throws SQLException {
        if (driveDao == null) {
            driveDao = getDao(Drive.class);
        }
        return driveDao;
    }

    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<Purpose, Integer> getPurposeDao() throws SQLException {
        if (purposeDao == null) {
            purposeDao = getDao(Purpose.class);
        }
        return purposeDao;
    }

    public Dao<Location, Integer> getLocationDao() throws SQLException {
        if (locationDao == null) {
            locationDao = getDao(Location.class);
        }
        return locationDao;
    }

    public Dao<Expense, Integer> getExpenseDao() throws SQLException {
        if (expenseDao == null) {
            expenseDao = getDao(Expense.class);
        }
        return expenseDao;
    }

    public Dao<Stop, Integer> getStopDao() throws SQLException {
        if (stopDao == null) {
            stopDao = getDao(Stop.class);
        }
        return stopDao;
    }

    /**
     * Looks up the user whose id is hash. If none is found, or the lookup throws, it creates the
     * user plus two default categories with rates 0.45 and 0. Either way the given names, email
     * and hash are then written to preferences, making this user current for getCurrentUser. For
     * an existing user the stored row is not updated. The method returns true or throws.
     */
    public boolean setCurrentUser(String email, String firstName, String lastName, String hash, String type) throws SQLException {
        User usr = null;
        try {
            usr = getUserDao().queryForId(hash);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if(usr == null) {
            User user = new User();
            user.setEmail(email);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setHash(hash);
            user.setType(type);
            userDao.create(user);

            // Add some default categories
            Category tyo = new Category();
            tyo.setDefaultCategory(true);
            tyo.setDefaultRate(0.45f);
            tyo.setLastUsed(new Date());
            tyo.setTitle("Työ");
            tyo.setUser(user);
            getCategoryDao().create(tyo);

            Category hlkohtainen = new Category();
            hlkohtainen.setDefaultCategory(true);
            hlkohtainen.setDefaultRate(0f);
            hlkohtainen.setLastUsed(new Date());
            hlkohtainen.setTitle("Henkilökohtainen");
            hlkohtainen.setUser(user);
            getCategoryDao().create(hlkohtainen);
        }
        // commit writes synchronously, so the preferences are saved before this method returns.
        SharedPreferences prefs = Global.getInstance().getContext().getSharedPreferences("Piirturi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With the three-argument overload both names are empty, so the stored name is a single
        // space.
        editor.putString("currentUserName", firstName + " " + lastName);
        editor.putString("currentUser", email);
        editor.putString("currentUserHash", hash);
        editor.commit();
        return true;
    }

    public boolean setCurrentUser(String email, String hash, String type) throws SQLException {
        return setCurrentUser(email, "", "", hash, type);
    }

    /**
     * Loads the current user's drives still flagged as recording, highest id first. It keeps the
     * first as the static currentDrive and deletes every other one, so at most one recording drive
     * remains. Example: recording drives 7 and 5 give currentDrive 7, and drive 5 is deleted. If
     * none match, currentDrive keeps whatever value it already had.
     */
    public Drive getCurrentDrive(Context context) throws SQLException {
        User user = getCurrentUser(context);
        List<Drive> drives = getDriveDao().queryBuilder().orderBy("id", false).where().eq("recording", true).and().eq("user_hash", user.getHash()).query();
        int count = 0;
        for(Drive drive : drives) {
            if(count == 0) {
                currentDrive = drive;
            }else {
                // Remove other drives in recording state
                getDriveDao().delete(drive);
            }
            count++;
        }
        return currentDrive;
    }

    /**
     * Clears only the cached reference; the drive row and its recording flag are left untouched.
     */
    public void removeCurrentDrive() {
        currentDrive = null;
    }

    /**
     * Resolves the current user from the hash stored by setCurrentUser. A null context falls back
     * to the app context from Global, and if that is null too the method returns null. A missing
     * or empty hash clears the cache and returns null.
     */
    public User getCurrentUser(Context context) throws SQLException {
        if(context == null) {
            context = Global.getInstance().getContext();
            if(context == null) {
                return null;
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("Piirturi", Context.MODE_MULTI_PROCESS);
        String current_user_hash = prefs.getString("currentUserHash", null);
        if(current_user_hash == null || current_user_hash.length() <= 0) {
            currentUser = null;
        }else {
            // The cache is reused only when the cached user's email equals the stored hash string.
            // Otherwise the user is reloaded by id, which may give null.
            if (currentUser != null && currentUser.getEmail() != null && currentUser.getEmail().equals(current_user_hash)) {
                return currentUser;
            }
            currentUser = getUserDao().queryForId(current_user_hash);
        }
        if(currentUser != null) {
            // Tags crash reports with the user's email whenever a user is found.
            Crashlytics.setUserEmail(currentUser.getEmail());
        }
        return currentUser;
    }

    /**
     * Forgets the user both in memory and in preferences, so getCurrentUser returns null until
     * setCurrentUser runs again.
     */
    public void removeCurrentUser() {
        currentUser = null;
        SharedPreferences prefs = Global.getInstance().getContext().getSharedPreferences("Piirturi", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentUserName");
        editor.remove("currentUser");
        editor.remove("currentUserHash");
        editor.commit();
    }

    /**
     * Matches by exact title within the given category, and only the first match is used if
     * several exist. An existing purpose is revived by setting deleted to false and gets a new
     * lastUsed, which moves it to the front of Category.getPurposes. Otherwise a new purpose is
     * created under the category loaded by id.
     */
    public Purpose getPurpose(String purpose_str, Integer category_id) throws SQLException {
        List<Purpose> purposes = getPurposeDao().queryBuilder().where().eq("title", purpose_str).and().eq("category_id", category_id).query();
        Purpose purpose = null;
        if(purposes != null && purposes.size() > 0) {
            purpose = purposes.get(0);
            purpose.setDeleted(false);
            purpose.setLastUsed(new Date());
            getPurposeDao().update(purpose);
        }else {
            // Purpose not found create new
            purpose = new Purpose();
            Category category = getCategoryDao().queryForId(category_id);
            purpose.setCategory(category);
            purpose.setLastUsed(new Date());
            purpose.setTitle(purpose_str);
            purpose.setDeleted(false);
            getPurposeDao().create(purpose);
        }
        return purpose;
    }

    /**
     * Returns null when there is no current user. Otherwise it returns the first of that user's
     * categories with this exact title, or creates a non-default one with rate 0 and lastUsed set
     * to now.
     */
    public Category getCategoryForTitle(String category_str, Context context) throws SQLException {
        Category category = null;
        User user = getCurrentUser(context);
        if(user != null) {
            List<Category> categories = getCategoryDao().queryBuilder().where().eq("title", category_str).and().eq("user_hash", user.getHash()).query();
            if(categories.size() > 0) {
                category = categories.get(0);
            }else {
                // Create new category
                category = new Category();
                category.setDefaultCategory(false);
                category.setDefaultRate(0f);
                category.setLastUsed(new Date());
                category.setTitle(category_str);
                category.setUser(user);
                getCategoryDao().create(category);
            }
        }
        return category;
    }

    /**
     * Takes the first, nearest suggestion and returns its address only if it lies under 50 meters
     * away; otherwise it returns an empty string. Example: a nearest entry of "32.5" gives its
     * address, while "120.0" gives "". A distance that fails to parse stays 0, which passes the
     * test.
     */
    public String getAddressForLatLng(Context context, LatLng location) {
        String address = "";
        ArrayList<ArrayList> addresses = getAddressSuggestionsForLatLng(context, location);
        if(addresses.size() > 0) {
            float distance = 0;
            try {
                distance = Float.parseFloat((String) addresses.get(0).get(0));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(distance < 50) {
                address = (String) addresses.get(0).get(1);
            }
        }
        return address;
    }

    /**
     * Returns [distance, address] string pairs for the current user's past drives, nearest first.
     * Candidates are at most 100 drives that are not recording and not deleted, whose departure or
     * arrival lies within 0.01 degrees of the point in both latitude and longitude. Each endpoint
     * within 1000 meters adds its non-empty address once, and a repeated address keeps the first
     * entry found. An SQL error is printed and yields an empty list.
     */
    public ArrayList<ArrayList> getAddressSuggestionsForLatLng(Context context, LatLng location) {
        ArrayList<ArrayList> addressList = new ArrayList<ArrayList>();
        try {
            double latitude = location.latitude;
            double longitude = location.longitude;
            double latAdjust = 0.01;
            double longAdjust = 0.01;
            double latNegAdjust = latitude - latAdjust;
            double latPosAdjust = latitude + latAdjust;
            double longNegAdjust = longitude - longAdjust;
            double longPosAdjust = longitude + longAdjust;
            QueryBuilder<Drive, Integer> queryBuilder = getDriveDao().queryBuilder();
            queryBuilder.limit(100L);
            // where.and(3) joins the three clauses before it, and() joins each latitude/longitude
            // pair, or(2) joins the two boxes, and the final and(2) combines both groups. The
            // result is: user AND not recording AND not deleted AND (departure box OR arrival
            // box).
            Where<Drive, Integer> where = queryBuilder.where();
            where.eq("user_hash", getCurrentUser(context).getHash());
            where.eq("recording", false);
            where.eq("deleted", false);
            where.and(3);
            where.between("departureLatitude", latNegAdjust, latPosAdjust).and().between("departureLongitude", longNegAdjust, longPosAdjust);
            where.between("arrivalLatitude", latNegAdjust, latPosAdjust).and().between("arrivalLongitude", longNegAdjust, longPosAdjust);
            where.or(2);
            where.and(2);
            List<Drive> drives = queryBuilder.query();
            ArrayList<ArrayList> distanceAddressList = new ArrayList<ArrayList>();
            // Calculate distances up to 100 result
            android.location.Location currentLocation = new android.location.Location("");
            currentLocation.setLatitude(latitude);
            currentLocation.setLongitude(longitude);
            float max_distance = 1000;
            for(Drive drive : drives) {
                ArrayList<String> tmp = new ArrayList<String>();
                boolean exists = false;
                android.location.Location departureLocation = new android.location.Location("");
                departureLocation.setLatitude(drive.getDepartureLatitude());
                departureLocation.setLongitude(drive.getDepartureLongitude());
                double distance = currentLocation.distanceTo(departureLocation);
                if(distance < max_distance) {
                    for(ArrayList item : distanceAddressList) {
                        if(item.get(1).equals(drive.getDepartureAddress())) {
                            exists = true;
                        }
                    }
                    if(!exists) {
                        if(drive.getDepartureAddress() != null && drive.getDepartureAddress().length() > 0) {
                            // The distance is stored as its decimal string, so 37.2 becomes
                            // "37.2", and it is parsed back by the comparator and by
                            // getAddressForLatLng.
                            tmp.add(distance + "");
                            tmp.add(drive.getDepartureAddress());
                            distanceAddressList.add(tmp);
                        }
                    }
                }
                // A fresh list and flag keep the arrival check independent of the departure check
                // for the same drive.
                tmp = new ArrayList<String>();
                exists = false;
                android.location.Location arrivalLocation = new android.location.Location("");
                arrivalLocation.setLatitude(drive.getArrivalLatitude());
                arrivalLocation.setLongitude(drive.getArrivalLongitude());
                distance = currentLocation.distanceTo(arrivalLocation);
                if(distance < max_distance) {
                    for(ArrayList item : distanceAddressList) {
                        if(item.get(1).equals(drive.getArrivalAddress())) {
                            exists = true;
                        }
                    }
                    if(!exists) {
                        if(drive.getArrivalAddress() != null && drive.getArrivalAddress().length() > 0) {
                            tmp.add(distance + "");
                            tmp.add(drive.getArrivalAddress());
                            distanceAddressList.add(tmp);
                        }
                    }
                }
            }
            // Sort results
            Collections.sort(distanceAddressList, new Comparator<ArrayList>() {
                @Override
                public int compare(ArrayList lhs, ArrayList rhs) {
                    // Orders pairs by ascending numeric distance. Parsing matters because in
                    // string order "120.0" would sort before "32.5".
                    return Double.parseDouble((String) lhs.get(0)) == Double.parseDouble((String) rhs.get(0)) ? 0 :
                            Double.parseDouble((String) lhs.get(0)) < Double.parseDouble((String) rhs.get(0)) ? -1 : 1;
                }
            });
            addressList.addAll(distanceAddressList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addressList;
    }

    /**
     * Close the database connections and clear cached DAOs.
     */
    @Override
    public void close() {
        // Dropping the cached DAOs makes each getter fetch a new one after reopening; the static
        // user and drive are not cleared.
        userDao = null;
        driveDao = null;
        categoryDao = null;
        purposeDao = null;
        locationDao = null;
        expenseDao = null;
        stopDao = null;
        super.close();
    }
}
