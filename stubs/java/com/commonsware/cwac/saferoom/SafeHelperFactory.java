// Stand-in for CWAC SafeRoom (com.commonsware.cwac.saferoom.SafeHelperFactory), which no registry
// serves. It does NOT encrypt: it hands Room the plain framework SQLite helper
// (androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory) and ignores the passphrase.
package com.commonsware.cwac.saferoom;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SafeHelperFactory(char[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
