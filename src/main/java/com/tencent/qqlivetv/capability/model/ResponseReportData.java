/*
 * Parcelable with no state: writeToParcel writes nothing and CREATOR reads nothing, so any
 * instance round-trips to a fresh empty one.
 */
package com.tencent.qqlivetv.capability.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the report_list extra of the network-quality broadcast.
 */
public class ResponseReportData implements Parcelable {

    public ResponseReportData() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ResponseReportData> CREATOR = new Creator<ResponseReportData>() {
        @Override
        public ResponseReportData createFromParcel(Parcel source) {
            // This must read exactly what writeToParcel wrote, which is nothing; adding fields
            // means changing both methods.
            return new ResponseReportData();
        }

        @Override
        public ResponseReportData[] newArray(int size) {
            return new ResponseReportData[size];
        }
    };
}
