/*
 * A Parcelable record of one crash. It is built from a Throwable on the crashing side and rebuilt
 * from a Parcel on the receiving side. The Parcel constructor and writeToParcel must keep the same
 * field order, and CREATOR is what Android uses to rebuild the object.
 */
package com.galtenor.lbsdk.debug;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * What the crash handler sends to the crash report service about one crash.
 */
public class CrashReport implements Parcelable {
    /**
     * Values of crashType; the Throwable constructor always sets JAVA.
     */
    public static final int JAVA = 1;
    public static final int NATIVE = 2;

    public int crashType;
    public String exceptionClassName;
    public String exceptionMessage;
    public String throwFileName;
    public String throwClassName;
    public String throwMethodName;
    public int throwLineNumber;
    public String stackTrace;

    /**
     * A Java crash. The throw site is the top frame of the root cause.
     */
    public CrashReport(Throwable e) {
        crashType = JAVA;
        Throwable root = e;
        // Walks to the innermost cause, and the self-check stops at a Throwable whose cause is
        // itself. Example: a RuntimeException wrapping an IOException reports IOException and the
        // IOException's top frame.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        exceptionClassName = root.getClass().getName();
        exceptionMessage = root.getMessage();
        StackTraceElement[] trace = root.getStackTrace();
        // With an empty trace the throw fields stay null and throwLineNumber stays 0.
        if (trace.length > 0) {
            throwFileName = trace[0].getFileName();
            throwClassName = trace[0].getClassName();
            throwMethodName = trace[0].getMethodName();
            throwLineNumber = trace[0].getLineNumber();
        }
        // Uses the outer Throwable, so the text holds the whole cause chain and not just the root.
        stackTrace = Log.getStackTraceString(e);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
     * field.
     */
    private CrashReport(Parcel in) {
        crashType = in.readInt();
        exceptionClassName = in.readString();
        exceptionMessage = in.readString();
        throwFileName = in.readString();
        throwClassName = in.readString();
        throwMethodName = in.readString();
        throwLineNumber = in.readInt();
        stackTrace = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(crashType);
        dest.writeString(exceptionClassName);
        dest.writeString(exceptionMessage);
        dest.writeString(throwFileName);
        dest.writeString(throwClassName);
        dest.writeString(throwMethodName);
        dest.writeInt(throwLineNumber);
        dest.writeString(stackTrace);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public static final Creator<CrashReport> CREATOR = new Creator<CrashReport>() {
        @Override
        public CrashReport createFromParcel(Parcel in) {
            return new CrashReport(in);
        }

        @Override
        public CrashReport[] newArray(int size) {
            return new CrashReport[size];
        }
    };
}
