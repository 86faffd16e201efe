/*
 * Voting message whose action stops, starts, hands out tickets or adjusts counts. It carries
 * tickets and Parcelable candidate entries.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.net.msg.Msg;

/**
 * 投票
 */
public class MsgVote extends Msg {
	public static final int ACTION_STOP = 0;// 停止投票
	public static final int ACTION_START = 1;// 开始投票
	public static final int ACTION_TICKET = 2;// 老师下发选票
	public static final int ACTION_ADD = 2;// 投票+1
	public static final int ACTION_MINUS = 3;// 投票-1

	public int action;
	public String[] tickets;// 选票
	public Candidate[] candidates;// 候选人

	/**
	 * Candidate entry that can be written to an Android Parcel; its fields are written and read
	 * back in the same order.
	 */
	public static class Candidate implements Parcelable {
		public String uniqueId;
		public String name;
		public String icon;

		public Candidate() {
		}

		public Candidate(String uniqueId, String name, String icon) {
			this.uniqueId = uniqueId;
			this.name = name;
			this.icon = icon;
		}

		@Override
		public int describeContents() {
			// Returning 0 declares that the parcel holds no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(uniqueId);
			dest.writeString(name);
			dest.writeString(icon);
		}

		/**
		 * Android unparcels through this static CREATOR, which hands off to the private Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<Candidate> CREATOR = new Creator<Candidate>() {
			@Override
			public Candidate createFromParcel(Parcel source) {
				return new Candidate(source);
			}

			@Override
			public Candidate[] newArray(int size) {
				return new Candidate[size];
			}
		};

		/**
		 * Reads uniqueId, name and icon in exactly writeToParcel's order; changing one order
		 * without the other shifts every field.
		 */
		private Candidate(Parcel source) {
			this.uniqueId = source.readString();
			this.name = source.readString();
			this.icon = source.readString();
		}
	}
}
