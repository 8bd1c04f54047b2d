package de.lorvovio.android.mgate;

/**
 * One purchasable option of a user dialog: name, article number, price, description and icon; any
 * of them but the name may be null.
 */
public class Option {
    private String name;
    private String number;
    private String price;
    private String description;
    private String icon;

    public Option(String name, String number, String price, String description, String icon) {
        this.name = name;
        this.number = number;
        this.price = price;
        this.description = description;
        this.icon = icon;
    }

    /**
     * The chosen option as a click records it: price, description and icon stay null.
     */
    public Option(String name, String number) {
        this(name, number, null, null, null);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Option{name=" + name + ", number=" + number + "}";
    }
}
