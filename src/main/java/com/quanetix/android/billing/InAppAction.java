/*
 * Holds one action offered by the server, built from JSON and passed between components as a
 * Parcelable; the getters only read final fields.
 */
package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One action the server offers: a message, a catalog page, or a store purchase of sku.
 */
public class InAppAction implements Parcelable {

	public enum InAppActionType {
		message, catalog, purchase
	}

	private final InAppActionType type;
	private final String displayText;
	private final String url;
	private final String message;
	private final String sku;

	/** From the server's JSON; members that are absent stay null. Throws on an unknown type. */
	public InAppAction(JSONObject json) {
		// optString gives an empty string for a missing type, so a missing or unrecognised type
		// makes valueOf throw IllegalArgumentException. Billing.getInAppActions catches that
		// exception and skips the entry.
		type = InAppActionType.valueOf(json.optString("type"));
		displayText = opt(json, "display_text");
		url = opt(json, "url");
		message = opt(json, "message");
		sku = opt(json, "sku");
	}

	private InAppAction(Parcel in) {
		type = InAppActionType.values()[in.readInt()];
		displayText = in.readString();
		url = in.readString();
		message = in.readString();
		sku = in.readString();
	}

	private static String opt(JSONObject json, String name) {
		// isNull is true both for an absent key and for JSON null, so either becomes null; any
		// other value comes back in its string form.
		return json.isNull(name) ? null : json.optString(name);
	}

	public InAppActionType getType() {
		return type;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getUrl() {
		return url;
	}

	public String getMessage() {
		return message;
	}

	String getSku() {
		return sku;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order the Parcel constructor reads them. The type goes as its
		// ordinal, so the enum order and both methods must change together.
		dest.writeInt(type.ordinal());
		dest.writeString(displayText);
		dest.writeString(url);
		dest.writeString(message);
		dest.writeString(sku);
	}

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(in);
		}

		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};
}
