package app.bluetooth;

/**
 * One scanned device in the dock or remote list: role "1" (dock) or "2" (remote), MAC address and
 * name.
 */
public class DeviceEntry {
    public String role;
    public String address;
    public String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return role;
    }

    public void setType(String type) {
        this.role = type;
    }
}
