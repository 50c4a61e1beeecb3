package com.lanribex.grip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

/**
 * One row of the notes table. A note belongs to a weighbill by its serial and is sent to the
 * server (waybill/add_note) by NoteManager.sendNote until it is flagged synced. The natural order
 * is ascending by timestamp, oldest first.
 */
public class Note implements Parcelable, Comparable<Note> {

    /**
     * A note on a deployed waybill, sent by NoteService.
     */
    public static final int STATUS_NOTE = 0;
    /**
     * A note waiting for the next deploy. Its text goes with deploy_template/.
     */
    public static final int STATUS_DEPLOY = 1;

    private int dbId;
    private String weighbillSerial;
    private String noteText;
    private String user;
    private String relation;
    private GregorianCalendar timestamp;
    private double latitude, longitude, altitude;
    private boolean synced;
    private int status;

    /**
     * dbId, user and relation are not constructor arguments. A new note is unsynced.
     */
    public Note(String noteText, String weighbillSerial, double latitude, double longitude,
                double altitude, GregorianCalendar timestamp, int status) {
        this.noteText = noteText;
        this.weighbillSerial = weighbillSerial;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestamp = timestamp;
        this.status = status;
        this.synced = false;
    }

    public Note(Parcel in) {
        dbId = in.readInt();
        weighbillSerial = in.readString();
        noteText = in.readString();
        user = in.readString();
        relation = in.readString();
        timestamp = new GregorianCalendar();
        timestamp.setTimeInMillis(in.readLong());
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        synced = (in.readInt() == 1);
        status = in.readInt();
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getWeighbillSerial() {
        return weighbillSerial;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public GregorianCalendar getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is the wire format read by Note(Parcel). timestamp must be non-null here.
        parcel.writeInt(dbId);
        parcel.writeString(weighbillSerial);
        parcel.writeString(noteText);
        parcel.writeString(user);
        parcel.writeString(relation);
        parcel.writeLong(timestamp.getTimeInMillis());
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(altitude);
        parcel.writeInt(synced ? 1 : 0);
        parcel.writeInt(status);
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public int compareTo(Note another) {
        return getTimestamp().compareTo(another.getTimestamp());
    }
}
