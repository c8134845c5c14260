// Stand-in for the transport runtime's alarm receiver: only its field a is read, by a branch nothing takes.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
