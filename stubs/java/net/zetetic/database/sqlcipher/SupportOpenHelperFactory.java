// Stand-in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose native
// library can't load on the JVM. It hands on to androidx.sqlite's framework factory and ignores the
// key: the database file it opens is NOT encrypted.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SupportOpenHelperFactory(byte[] password) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
