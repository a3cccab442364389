/*
 * Lets the application decide, per issue downloaded on a push, which texts, icons and intents
 * PushReceiver shows; a null TaskInfo shows none.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Gives what the notifications of an issue downloaded on a push show (see PushReceiver).
 */
public abstract class TaskInfoPushFactory {

    public abstract TaskInfo getTaskInfo(IssueKiosk issueKiosk, Context context);
}
