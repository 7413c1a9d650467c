package com.google.android.gms.tasks;

import app.notification.NotifyUtils;

/** Stand-in for Play services' Tasks: await hands on to NotifyUtils.await. */
public final class Tasks {
    @SuppressWarnings("unchecked")
    public static <T> T await(U.o_2 task) throws Exception {
        return (T) NotifyUtils.await(task);
    }
}
