/*
 * Plain data holder for one schedule entry. The constructor and most setters take strings and
 * parse them with Integer.parseInt, while the getters return ints.
 */
package mr.battery.dr.schedule;

/**
 * One schedule entry: start and end time, mode id, recovery mode id and enabled flag. Values arrive as
 * strings and are parsed into ints.
 */
public class ScheduleItem {

	private int hour;
	private int minute;
	private int modeId;
	private int endHour;
	private int endMinute;
	private int recoveryModeId;
	private boolean enabled;

	public ScheduleItem(String enabled, String hour, String minute, String endHour, String endMinute, String id,
			String recoveryModeId) {
		// Only the exact string "true" enables the entry; "TRUE", "1" or anything else leaves it
		// disabled.
		if (enabled.equals("true")) {
			this.enabled = true;
		} else
			this.enabled = false;
		// Empty or non-numeric text throws NumberFormatException, so no object is created. There
		// is no range check, so an hour of 25 is stored as given.
		this.hour = Integer.parseInt(hour);
		this.minute = Integer.parseInt(minute);
		this.endHour = Integer.parseInt(endHour);
		this.endMinute = Integer.parseInt(endMinute);
		// The id argument becomes modeId.
		this.modeId = Integer.parseInt(id);
		this.recoveryModeId = Integer.parseInt(recoveryModeId);
	}

	/**
	 * Each string setter parses the same way; on bad text it throws and keeps the old value.
	 */
	public void setHour(String hour) {
		this.hour = Integer.parseInt(hour);
	}

	/**
	 * The only setter that takes a typed value rather than a string.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getHour() {
		return hour;
	}

	public void setMinute(String minute) {
		this.minute = Integer.parseInt(minute);
	}

	public int getMinute() {
		return minute;
	}

	public void setEndHour(String hour) {
		this.endHour = Integer.parseInt(hour);
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndMinute(String minute) {
		this.endMinute = Integer.parseInt(minute);
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setModeId(String id) {
		this.modeId = Integer.parseInt(id);
	}

	public int getModeId() {
		return modeId;
	}

	public void setRecoveryModeId(String recoveryModeId) {
		this.recoveryModeId = Integer.parseInt(recoveryModeId);
	}

	public int getRecoveryModeId() {
		return recoveryModeId;
	}

}
