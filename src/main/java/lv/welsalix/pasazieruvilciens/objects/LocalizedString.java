package lv.welsalix.pasazieruvilciens.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A text in the app's three languages, read from {"lv": …, "en": …, "ru": …}.
 */
public class LocalizedString implements Parcelable {

    private String lv;
    private String en;
    private String ru;

    public LocalizedString() { }

    protected LocalizedString(Parcel in) {
        lv = in.readString();
        en = in.readString();
        ru = in.readString();
    }

    public static final Creator<LocalizedString> CREATOR = new Creator<LocalizedString>() {
        @Override
        public LocalizedString createFromParcel(Parcel in) {
            return new LocalizedString(in);
        }

        @Override
        public LocalizedString[] newArray(int size) {
            return new LocalizedString[size];
        }
    };

    /**
     * A null object gives null. A missing language becomes an empty string through optString.
     */
    public static LocalizedString from(JSONObject j) {
        if (j == null)
            return null;

        LocalizedString ls = new LocalizedString();
        ls.lv = j.optString("lv");
        ls.en = j.optString("en");
        ls.ru = j.optString("ru");
        return ls;
    }

    /**
     * The text for "en" or "ru"; any other code, including the empty one Settings gives before a
     * language is chosen, gets the Latvian text, as the app's default resources are Latvian.
     */
    public String get(String lang) {
        if ("en".equals(lang))
            return en;
        if ("ru".equals(lang))
            return ru;
        return lv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lv);
        dest.writeString(en);
        dest.writeString(ru);
    }
}
