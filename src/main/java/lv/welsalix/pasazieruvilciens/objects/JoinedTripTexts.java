/*
 * Holds a time, an icon and a LocalizedString text, and can be built from a JSONObject or carried
 * through a Parcel. from handles the JSON. The Parcel constructor and writeToParcel must keep the
 * same field order: time, icon, then text.
 */
package lv.welsalix.pasazieruvilciens.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JoinedTripTexts implements Parcelable {

    private String time;
    private String icon;
    private LocalizedString text;

    public JoinedTripTexts() { }

    protected JoinedTripTexts(Parcel in) {
        time = in.readString();
        icon = in.readString();
        // The LocalizedString class loader lets Android find that type's CREATOR when it reads the
        // nested text.
        text = in.readParcelable(LocalizedString.class.getClassLoader());
    }

    public static final Creator<JoinedTripTexts> CREATOR = new Creator<JoinedTripTexts>() {
        @Override
        public JoinedTripTexts createFromParcel(Parcel in) {
            return new JoinedTripTexts(in);
        }

        @Override
        public JoinedTripTexts[] newArray(int size) {
            return new JoinedTripTexts[size];
        }
    };


    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public LocalizedString getText() {
        return text;
    }

    public void setText(LocalizedString text) {
        this.text = text;
    }

    /**
     * A null input gives a null result, so callers such as a JoinedTripItem can hold no texts at
     * all.
     */
    public static JoinedTripTexts from(JSONObject j) {
        if (j == null)
            return null;

        // For a missing key, optString returns an empty string rather than null.
        String time = j.optString("time");
        String icon = j.optString("icon");

        // optJSONObject returns null when "text" is absent or not an object, and that null is
        // passed on to LocalizedString.from.
        LocalizedString text = LocalizedString.from(j.optJSONObject("text"));

        JoinedTripTexts jtt = new JoinedTripTexts();
        jtt.setTime(time);
        jtt.setIcon(icon);
        jtt.setText(text);

        return jtt;
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them.
        dest.writeString(time);
        dest.writeString(icon);
        dest.writeParcelable(text, flags);
    }
}
