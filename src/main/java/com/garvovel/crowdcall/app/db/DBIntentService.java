/*
 * Runs database commands sent by Intent on the IntentService worker thread, one intent at a time.
 * The only handled command, DELETE_CALL_HISTORY, walks every stored call, removes the contacts and
 * group that the call points to and then the call itself, and reports back through the
 * ResultReceiver in the intent. Any other command value does nothing and sends no result.
 */
package com.garvovel.crowdcall.app.db;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garvovel.crowdcall.app.MainApplication;
import com.garvovel.crowdcall.app.core.vo.GroupCall;

import java.util.ArrayList;

/**
 * Executes the database commands.
 */
public class DBIntentService extends IntentService {

    public static final String SERVICE_COMMAND = "command";
    public static final String SERVICE_RECEIVER = "receiver";
    
    public static final int UNKNOWN = 0;
    public static final int DELETE_CALL_HISTORY = 1;
    
    private DBAdapter database;
    
    public DBIntentService() {
        super(DBIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainApplication app = (MainApplication) getApplication();
        // The adapter comes from MainApplication, so the service uses the app's shared instance
        // rather than opening its own.
        database = app.getDBAdapter();
        
        ResultReceiver receiver = intent.getParcelableExtra(SERVICE_RECEIVER);
        int command = intent.getIntExtra(SERVICE_COMMAND, UNKNOWN);
        Bundle b = null;
        switch (command) {
        case DELETE_CALL_HISTORY:
            ArrayList<GroupCall> groupCalls = database.getGroupCalls();
            // The reported count is the number of calls loaded, not the number of rows the deletes
            // confirmed.
            int deleteCount = groupCalls.size();
            for (GroupCall groupCall : groupCalls) {
                deleteGroupAndContactRecords(groupCall.getGroupId());
                database.deleteGroupCall(groupCall.getId());
            }
            b = new Bundle();
            b.putInt("deleteCount", deleteCount);
            // The result code is the command itself, so the receiver can tell which command
            // finished. An intent carrying this command must include a receiver.
            receiver.send(command, b);
            break;
        default:
            break;
        }
    }
    
    /**
     * Removes the contacts before the group and returns true only when a group row existed. When
     * two calls share a group, the second pass finds nothing and returns false.
     */
    private boolean deleteGroupAndContactRecords(long groupId) {
        database.deletePersonRecordsByGroupId(groupId);
        int deleteCount = database.deleteGroupRecord(groupId);
        if (deleteCount > 0) {
            return true;
        }
        return false;
    }
}
