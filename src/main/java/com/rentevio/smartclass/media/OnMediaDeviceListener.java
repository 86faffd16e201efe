package com.rentevio.smartclass.media;

import java.util.List;

/**
 * Receives a full MediaDevice list, plus single additions, removals and updates.
 */
public interface OnMediaDeviceListener {
	/**
	 * 设备列表
	 */
	void onListMediaDevices(List<MediaDevice> mdList);

	void onAddMediaDevice(MediaDevice md);

	void onRemoveMediaDevice(MediaDevice md);

	void onUpdateMediaDevice(MediaDevice md);
}
