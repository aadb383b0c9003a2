/*
 * Run as a standalone program, it writes the ORMLite table configuration for the seven persisted
 * classes into the raw resource that DatabaseHelper's constructor loads.
 */
package fi.welnelor.piirturi.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    private static final Class<?>[] classes = new Class[] { Category.class,
            Drive.class, Location.class, Purpose.class, User.class, Expense.class, Stop.class };

    public static void main(String[] args) throws SQLException, IOException {
        writeConfigFile(new File("src/main/res/raw/ormlite_config.txt"), classes);
    }
}
