/*
 * Hosts a sync adapter used to wake the push core service: each sync the system runs for the
 * account signals a change on the account provider's URI and starts the core service. One adapter
 * is shared process-wide and returned to the system from onBind.
 */
package com.priberel.taskmsg.push;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

public class AccountLiveService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static AcountSyncAdapter sSyncAdapter = null;

    public AccountLiveService() {

    }

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Built once under the lock, so repeated onCreate calls reuse the same adapter.
                sSyncAdapter = new AcountSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    static class AcountSyncAdapter extends AbstractThreadedSyncAdapter {

        public AcountSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            Utility.DebugMsg("------账号保活---------");
            // The false argument keeps this change notice from requesting a network sync.
            getContext().getContentResolver().notifyChange(AccountContentProvider.CONTENT_URI, null, false);

            ServiceHelper.StartCoreService(getContext());
        }
    }
}
