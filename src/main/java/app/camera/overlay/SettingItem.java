/*
 * A menu entry with an id, a label and an enabled flag that defaults to true. Equality and
 * hashCode use only id and enabled, so a label difference does not matter. Example: id 5 enabled
 * gives hash 156.
 */
package app.camera.overlay;

public class SettingItem {
    private int id;
    private String label;
    private boolean enabled;

    public SettingItem(int id, String label) {
        this.id = id;
        this.label = label;
        this.enabled = true;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof SettingItem)) {
            return false;
        }
        SettingItem item = (SettingItem) other;
        return id == item.id && enabled == item.enabled;
    }

    @Override
    public int hashCode() {
        return 31 * id + (enabled ? 1 : 0);
    }

    public SettingItem(int id, String label, boolean enabled) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
    }
}
