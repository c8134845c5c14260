package app.radio;

// One offered update from update.json: version, notes in the UI language and the APK link.
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String notes;
    public final String downloadUrl;
    public final boolean mandatory;

    public UpdateInfo(long versionCode, String versionName, String notes, String downloadUrl, boolean mandatory) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.downloadUrl = downloadUrl;
        this.mandatory = mandatory;
    }
}
