package de.lorvovio.android.mgate;

/**
 * One button of a dialog overlay: its label and an optional icon address (may be null).
 */
public class DialogButton {
    private String name;
    private String icon;

    public DialogButton(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
