package mr.battery.dr.util;

import java.io.Serializable;

/**
 * One save mode, with its record id and name. wifi, mobileData, sync and bluetooth are "0" off or
 * "1" on; ringer is the ringer mode, haptic the haptic feedback, timeout the screen timeout ("15s"
 * to "30m") and brightness "1000" (automatic) or "10%" to "100%". running 1 marks the running mode.
 */
public class DataRecord implements Serializable {

    private int id;
    private int running;
    private String name;
    private String wifi;
    private String mobileData;
    private String sync;
    private String bluetooth;
    private String ringer;
    private String haptic;
    private String timeout;
    private String brightness;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getRunning() { return running; }
    public void setRunning(int running) { this.running = running; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getWifi() { return wifi; }
    public void setWifi(String wifi) { this.wifi = wifi; }
    public String getMobileData() { return mobileData; }
    public void setMobileData(String mobileData) { this.mobileData = mobileData; }
    public String getSync() { return sync; }
    public void setSync(String sync) { this.sync = sync; }
    public String getBluetooth() { return bluetooth; }
    public void setBluetooth(String bluetooth) { this.bluetooth = bluetooth; }
    public String getRinger() { return ringer; }
    public void setRinger(String ringer) { this.ringer = ringer; }
    public String getHaptic() { return haptic; }
    public void setHaptic(String haptic) { this.haptic = haptic; }
    public String getTimeout() { return timeout; }
    public void setTimeout(String timeout) { this.timeout = timeout; }
    public String getBrightness() { return brightness; }
    public void setBrightness(String brightness) { this.brightness = brightness; }
}
